/*
 * Runs scripted scenes as a stack of scene ids, each walked through numbered sub-steps.
 * setSceneStep moves the top scene's sub-step and calls stepScene, which passes down the chain
 * stepSceneB … stepSceneO until a handler matches the scene id. A sub-step either finishes at once
 * or calls a helper (setDelay, playSceneSound, crossFade, loadTextPair, startPanCinema,
 * setupTargetScene, startSequence, startScopeScene) that writes a wait kind into sceneState, and
 * stepping stops there until nextStep or a wrapper runs it again. Every field is static and
 * public, so GameMenuScreen and BattleScene share this state directly. The same class also holds
 * the path-actor phases of runLevelPhase, the zoomable scope view with its HUD, and the queued
 * subtitle window.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class LevelScript extends BattleScene {
    public static boolean unusedFlagL;
    public static boolean unusedFlagN;

    public static long colorFadeDelay;
    public static long colorFadeTime;
    public static boolean unusedFlagK;
    public static int loadPhase;
    public static long clock2;
    public static int queuedWaitKind = -1;
    public static boolean unusedFlagB2;
    public static int targetTime;
    public static int targetCount;
    public static boolean bit2;
    public static boolean waitFlag2;
    public static boolean bit3;
    public static int pendingWaitKind;
    public static long sceneTimeB;


    /**
     * Wait kind of the sub-step just run. setSceneStep puts -1 here before each sub-step and keeps
     * stepping while it is still -1 afterwards. Helpers in this class write 0, 2, 3, 4, 5, 6, 7,
     * 15 and 23, and menu steps write 27 before selectItem; any value other than -1 stops the
     * stepping loop.
     */
    public static int sceneState;
    public static boolean lastStepFlag;
    /**
     * Makes the next setSceneStep treat its argument as an absolute sub-step rather than an
     * offset; setSceneStep clears it after one use. pushScene, repeatStep and setStepOffset with
     * absolute true set it.
     */
    public static boolean stepForced;
    /**
     * Top level of the scene stack; -1 means empty. When a pop takes it below 0, setSceneStep
     * switches to screen 105 and clears the saved game.
     */
    public static int stackIndex = -1;
    /**
     * Parallel arrays indexed by stack level: the scene id, its current sub-step and, in
     * sceneResult, the sceneState it last stopped on. Twenty entries allow at most twenty nested
     * pushes, since pushScene writes without a bound check.
     */
    public static int[] sceneStack = new int[20];
    public static int[] sceneSubStep = new int[20];
    public static int[] sceneResult = new int[20];
    public static int pathState;
    public static int levelPhase;
    public static int pathActor;
    public static boolean pathLinked;
    /**
     * Time handed over with the current wait: setDelay's pause, playSceneSound's play time,
     * crossFade's start delay, the six-argument playPanCinema's time and setCameraParams's
     * duration.
     */
    public static long sceneDelay;
    public static long crossFadeDuration;
    /**
     * Extra value whose meaning depends on the wait kind: loop count for playSceneSound, sprite
     * slot for loadTextPair and startSequence (or arg2 for sequence type 1), min zoom percent for
     * the scope scene and text id for setCameraParams.
     */
    public static int sceneArg;
    public static int sceneParam;
    /**
     * Sprite slot passed along with a pan cinema or scope scene, -1 when none. Scene 3 sub-step 25
     * reads it as the first of the eight target slots filled in sub-step 22.
     */
    public static int camParam;
    /**
     * Target area settings copied in by setupTargetScene or startTargetSequence; targetRegion
     * takes the count argument.
     */
    public static int targetX;
    public static int targetY;
    public static int targetSize;
    public static int targetRange;
    public static int transitionTime;
    public static int targetKind;
    public static int targetRegion;
    public static int targetTimeout;
    public static int sequenceArg;
    /**
     * Timeout armed by setSceneTimed: the timer restarts at 0 and the scene level and sub-step to
     * use are kept in timeoutLevel and timeoutStep. checkEncounter and scene 6 clear
     * sceneTimerRunning to disarm it.
     */
    public static int sceneTimer;
    public static int sceneTimeout;
    public static int timeoutLevel;
    public static int timeoutStep;
    public static boolean sceneTimerRunning;
    /**
     * Shared by startCameraMove, setView, setTimedView and setLetterbox, so the latest of those
     * calls owns them. startCameraMove stores 14-bit fixed point, the other three store their
     * arguments as given.
     */
    public static int viewX;
    public static int viewY;
    public static int viewW;
    public static int viewH;
    public static int viewSpeed;
    public static long cameraDelay;
    public static long cameraDuration;
    public static boolean cameraSmooth;
    public static long focusTime;
    public static long fadeTime;
    public static long effectLength;
    public static long easing;
    public static long viewDuration;
    public static long viewDelay;
    public static boolean viewOpening;
    public static boolean viewMoving;
    public static boolean zoomRunning;
    public static boolean timedZoomFlag;
    public static int zoomStart;
    public static int zoomElapsed;
    public static int zoomTarget;
    public static int zoomStep;
    public static long frameDelay;
    public static long frameOpen;
    public static long frameHold;
    public static long frameClose;
    public static boolean cameraMoveRunning;
    public static boolean cameraHeld;
    public static boolean fadeRunning;
    public static boolean slideRunning;
    public static boolean mixRunning;
    public static boolean setupSceneActive;
    public static boolean zoomHeld;
    public static boolean frameHeld;
    public static boolean unusedFlagM;
    public static boolean shakeHeld;
    public static boolean wheelShown;
    public static boolean ringShown;
    public static boolean buttonsShown;
    public static boolean overlayHeld;
    /**
     * Count of remaining passes in scene 3's loop (sub-steps 24 to 26), set to 3 in sub-step 20
     * and to 2 by scene 26.
     */
    public static int passesLeft;
    /**
     * Set by scene 0 before it pushes scene 4; scene 4 sub-step 6 reads it to choose whether to
     * jump ahead.
     */
    public static boolean waitPending;
    /**
     * Round counter: scene 5 resets it, scene 6 counts up to 3, scene 5 sub-step 10 checks it, and
     * scene 26 counts it down from 3.
     */
    public static int loopCounter;
    /**
     * True when the last encounter result was 7 (see checkEncounter) or scene 6 finished its three
     * rounds; scene 5 sub-step 6 picks its actor sprites from it.
     */
    public static boolean waitFlag;
    /**
     * Cleared before scene 3's target scene; later sub-steps of scenes 3, 25 and 26 pick speaker 3
     * when it is set and speaker 6 when it is not.
     */
    public static boolean rusherHit;
    public static int sceneType;
    public static int menuTitle;
    public static int summaryText;
    /**
     * Text id range handed to the menu opened with selectItem(13); scene 38 uses 237..239, scene
     * 39 241..245 and scene 41 241..243.
     */
    public static int rangeStart;
    public static int rangeEnd;
    public static int menuOption;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuCount;
    public static int unusedBU;
    public static int popupText;
    public static int dialogText;
    public static int dialogExtra;
    public static int dialogRank;
    public static int dialogFooter;
    public static long playTime;
    public static boolean menuHeld;
    /**
     * True only while setSceneStep is inside stepScene; setStepOffset then edits the sub-step and
     * sets stepOffsetSet so the loop adds 0 instead of 1 on its next pass.
     */
    public static boolean stepActive;
    public static boolean stepOffsetSet;
    /**
     * Breakpoint checked by setSceneStep: reaching this scene id and sub-step calls
     * GameMenuScreen.startNewGame instead of running the step. The initial -1 pair matches nothing
     * the scripts push.
     */
    public static int breakLevel = -1;
    public static int breakStep = -1;
    /**
     * Subtitle or sequence wait. While true, setSceneStep stops after a handled sub-step and sets
     * advancePending; a second setWaitState call goes to nextSequence instead of replacing
     * sequenceType.
     */
    public static boolean sequenceRunning;
    public static int waitKind;
    public static int sequenceType;
    public static int nextSequence = -1;
    public static int hudOffsetX;
    public static int hudOffsetY;
    public static boolean saveModeActive = false;
    public static boolean advancePending;
    public static boolean saveDisabled = false;
    public static boolean waitFlagState;
    public static boolean saveBlocked;
    public static boolean levelCleared;
    public static boolean stopAllMusicFlag;
    public static boolean playStageTrack2;
    public static int hudCacheWidth;
    public static int hudCacheHeight;
    /**
     * Three color slots of six ints each (colorR, colorG, colorB, fgRed, fgGreen, fgBlue), used by
     * storeCamera and restoreCamera; slot 0 is taken by setupScene and startScopeScene.
     */
    public static int[] cameraStore = new int[18];
    /**
     * Delay of the next queued subtitle line, set by setTimedScene and cleared by clearQueue; a
     * positive value, like messageHold, keeps setSpriteStep from starting a subtitle wait.
     */
    public static long idleTimer;
    /**
     * Queue counters: setSpriteStep raises both, endSubtitle lowers only the start, and the line
     * shown is read at index (end − start) × 2. From a reset, two lines go to indexes 0 and 2; the
     * first is shown until endSubtitle makes the difference 1.
     */
    public static int subtitleQueueStart;
    public static int subtitleQueueEnd;
    /**
     * Five (speaker, text id) pairs; setSpriteStep writes at (start − 1) × 2, so start may not
     * pass 5 before the counters are reset.
     */
    public static int[] subtitleQueue = new int[10];
    /**
     * Time the subtitle window has been open, -1 while idle. The first 500 ms slide the window in
     * and draw the starfield; faces appear only after that.
     */
    public static long subtitleTime;
    public static boolean messageHold;
    public static int faceShakeY;
    public static int faceShakeX;
    public static int[] subtitleLines;
    public static Image spriteIconA;
    public static Image spriteIconB;
    public static Image spriteBarH;
    public static Image spriteBarV;
    public static Image spriteCap;
    public static Image textTileImage;
    public static Image markerImage;
    public static Image unusedImgC2;
    public static Image subtitleImage;
    public static Image faceImage0;
    public static Image faceImage1;
    public static Image unusedImgD2;
    public static Image unusedImgE2;
    public static Image unusedImgF2;
    public static Image unusedImgG2;
    public static Image unusedImgH2;
    public static Image unusedImgI2;
    public static Image unusedImgJ2;
    public static Image unusedImgK2;
    public static Image unusedImgL2;
    public static Image unusedImgM2;
    public static Image unusedImgN2;
    public static Image unusedImgO2;
    /**
     * First text line shown in the subtitle window; advanceSubtitleText adds one page
     * (subtitleStep lines) per key press.
     */
    public static byte subtitlePos;
    public static byte subtitleStepCopy;
    /**
     * Lines per page of the window, worked out once in loadSubtitleImages from the tile height and
     * lineSpacing.
     */
    public static byte subtitleStep;
    public static byte subtitleFlags;
    /**
     * Speaker labels indexed by the speaker id of the line shown, so speakers must stay within
     * 0..6, the same range paintSubtitle's face switch covers.
     */
    public static String[] CITY_NAMES = {"FURY", "ZORK", "YURI", "SETH", "KIRK", "ADES", "LEE"};
    public static int spriteCount;
    /**
     * Width available to subtitle text, set by startSubtitle from the frame piece widths.
     */
    public static int subtitleWidth;
    public static int gameFont;
    public static int dialogFont;
    /**
     * Size of the picture area seen through the scope at the current zoom, in screen pixels;
     * setHudBounds divides by both, so they must be non-zero before it runs.
     */
    public static int scopeViewW;
    public static int scopeViewH;
    public static Image hudLeft;
    public static Image hudTop;
    public static Image hudRight;
    public static Image hudBottom;
    /**
     * Size of the clear scope window inside the dark mask, set to 216 by 128 in setupHud.
     */
    public static int scopeWidth;
    public static int scopeHeight;
    public static ShapeAnimation hudPanel;
    /**
     * Lit bar of the gauge, bouncing between 0 and 7 in steps of one, with pulseRising giving the
     * direction.
     */
    public static byte pulseBar;
    public static boolean pulseRising;
    public static int pulseTimer;
    /**
     * Scope zoom as a 14-bit fraction of the zoom range: 0 at min zoom, 16384 at max.
     * updateHudTimers divides the pan speed by it, so larger zoom pans more slowly.
     */
    public static int zoomFactor;
    public static long timedSceneElapsed;
    /**
     * Sprite slot playSceneSound last loaded; updateTimedScene advances and replays that slot.
     */
    public static int activeSprite;
    public static byte[] subtitleBytes;
    // Sequence overlay run by GameMenuScreen: sequenceStep 0 saves the input, 1 runs the fade
    // (fadeStep 0..5) and the body, 2 restores the input. endingStep steps the ending animation.
    public static int sequenceStep;
    public static int fadeStep;
    public static int endingStep;
    public static int animationCenter;
    public static int[] savedKeyMask;
    public static byte savedKeyRepeat;
    // Frame and strip image ids of the current level, set by GameMenuScreen.resetPendingDelay.
    public static int frameIdA;
    public static int frameIdB;
    public static int stripIdA;
    public static int stripIdB;
    // Text ids of the countdown screen and of the two tiles of the choice screen.
    public static int timerTextId;
    public static int leftTextId;
    public static int rightTextId;
    public static int round;
    public static int bD;
    public static long fadeTimer;
    public static boolean limitedMode;
    public static boolean messagesHidden;
    public static boolean firstVisit = true;
    // Blink phases GameMenuScreen toggles for screen kinds 1, 2 and 3, and the HUD's blink states.
    public static boolean cursorBlink;
    public static boolean promptBlink;
    public static boolean hintBlink;
    public static boolean wheelPaused;
    public static boolean hasTimer;
    // Running flags and values of the effects GameMenuScreen updates each frame.
    public static boolean tintRunning;
    public static int effectStart;
    public static int effectEnd;
    public static int effectTarget;
    public static boolean effectFlag;
    public static boolean moveRunning;
    public static boolean quakeRunning;
    public static boolean swirlRunning;
    public static boolean rippleRunning;
    public static int moveX;
    public static int moveY;

    static {
        byte[] mapSize1 = {10, 10};
        byte[] mapCells1 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 19, 15, 15, 19, 15, 15, 16, 16, 15, 15, 15,
                17, 15, 15, 15, 15, 16, 16, 15, 19, 15, 15, 15, 15, 15, 19, 16, 16, 15, 15, 17, 15, 18, 15, 17, 15, 16,
                16, 15, 19, 15, 15, 15, 15, 15, 19, 16, 16, 15, 15, 15, 15, 17, 15, 15, 15, 16, 16, 15, 19, 15, 19, 15,
                19, 15, 15, 16, 16, 15, 15, 15, 15, 15, 15, 15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        byte[] mapSize2 = {12, 12};
        byte[] mapCells2 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 17, 15, 15, 15, 15, 15, 15, 15, 16, 16,
                16, 17, 15, 19, 15, 19, 15, 19, 15, 15, 15, 16, 16, 15, 15, 15, 15, 15, 15, 15, 19, 15, 15, 16, 16, 15,
                19, 15, 17, 15, 15, 17, 15, 19, 15, 16, 16, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16, 16, 15, 19, 15,
                15, 15, 18, 15, 15, 15, 15, 16, 16, 15, 15, 15, 17, 15, 15, 17, 15, 19, 15, 16, 16, 15, 19, 15, 15, 15,
                15, 15, 19, 15, 15, 16, 16, 15, 15, 19, 15, 19, 15, 19, 15, 15, 15, 16, 16, 16, 15, 15, 15, 15, 15, 15,
                15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        byte[] mapSize3 = {12, 12};
        byte[] mapCells3 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 17, 15, 15, 16, 15, 15, 15, 15, 16,
                16, 16, 16, 15, 15, 17, 15, 15, 17, 15, 16, 16, 16, 15, 15, 15, 15, 15, 19, 15, 15, 15, 15, 16, 16, 15,
                19, 15, 19, 15, 15, 15, 19, 15, 15, 16, 16, 15, 15, 17, 15, 15, 19, 15, 15, 15, 15, 16, 16, 16, 16, 15,
                18, 15, 15, 15, 17, 15, 16, 16, 16, 15, 15, 17, 15, 15, 19, 15, 15, 15, 15, 16, 16, 15, 19, 15, 19, 15,
                15, 15, 19, 15, 15, 16, 16, 15, 15, 15, 15, 15, 19, 15, 15, 15, 15, 16, 16, 16, 15, 16, 15, 16, 15, 15,
                16, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        byte[] mapSize4 = {12, 12};
        byte[] mapCells4 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 15, 19, 15, 15, 19, 15, 15, 15, 16,
                16, 16, 16, 16, 16, 15, 16, 16, 15, 19, 15, 16, 16, 15, 15, 15, 16, 19, 16, 16, 15, 15, 15, 16, 16, 15,
                18, 15, 16, 15, 19, 15, 15, 15, 15, 16, 16, 15, 15, 15, 16, 16, 16, 15, 16, 19, 16, 16, 16, 16, 15, 16,
                16, 15, 16, 19, 16, 15, 16, 16, 16, 16, 17, 16, 16, 15, 19, 15, 16, 19, 16, 16, 16, 16, 15, 15, 19, 15,
                16, 15, 15, 15, 15, 16, 16, 16, 15, 16, 16, 17, 16, 15, 19, 15, 15, 16, 16, 16, 15, 17, 15, 15, 16, 15,
                15, 15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        byte[] mapSize5 = {12, 12};
        byte[] mapCells5 = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16,
                16, 15, 17, 15, 17, 15, 17, 15, 17, 15, 15, 16, 16, 15, 15, 15, 15, 15, 15, 15, 15, 17, 15, 16, 16, 15,
                17, 15, 19, 15, 19, 15, 19, 15, 15, 16, 16, 15, 15, 19, 15, 19, 15, 19, 15, 17, 15, 16, 16, 15, 17, 15,
                19, 15, 18, 15, 19, 15, 15, 16, 16, 15, 15, 19, 15, 19, 15, 19, 15, 17, 15, 16, 16, 15, 17, 15, 19, 15,
                19, 15, 19, 15, 15, 16, 16, 15, 15, 17, 15, 17, 15, 17, 15, 17, 15, 16, 16, 15, 15, 15, 15, 15, 15, 15,
                15, 15, 15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        byte[] mapSize6 = {7, 11};
        byte[] mapCells6 = {0, 21, 0, 0, 0, 21, 0, 0, 0, 0, 0, 5, 7, 2, 9, 2, 7, 9, 2, 25, 0, 0, 1, 0, 0, 23, 0, 0, 1, 0, 0,
                0, 0, 6, 22, 0, 0, 0, 24, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public LevelScript(Display display) {
        super(display);
    }

    // Scene scripts, dispatched by the level id on top of the scene stack.
    // Each handler returns 0 when it handled the step, 1 when the step is unknown.

    public static final int stepScene() {
        // Only scene 27 is matched here; every other id goes on to stepSceneB and down the chain,
        // and the first handler whose switch matches the id runs it.
        switch (sceneStack[stackIndex]) {
            case 27:
                switch (sceneSubStep[stackIndex]) {
                    // Opening of scene 27. setCameraParams writes sceneState 0, so stepping waits
                    // here; sub-steps 1 to 3 have no case and are skipped when stepping resumes,
                    // landing on 4.
                    case 0:
                        GameMenuScreen.playStageTrack();
                        setRingShown(false);
                        setWheelShown(false);
                        setButtonsShown(false);
                        summaryText = 221;
                        unusedBU = -1;
                        BattleScene.resetStage();
                        BattleScene.frameIds[0] = 999;
                        BattleScene.frameIds[2] = 999;
                        setCamera(0, 0, 0, 0, 0, 0);
                        setCameraParams(4000L, 89);
                        setTimedView(320, 3000, 100, true);
                        break;
                    case 4:
                        setSpriteStep(3, 93);
                        break;
                    // playSceneSound leaves sceneState 2, so this step waits while /lt1 plays for
                    // 3000 ms. The fade starts from the current six colors and ends at 255, 255,
                    // 255, 0, 0, 0, and setView opens the view over 1500 ms.
                    case 5:
                        playSceneSound("/lt1", 3000L, 0, false);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        break;
                    // Sets no wait, so after it the loop runs sub-step 7 at once.
                    case 6:
                        GameMenuScreen.spriteList[1].loadFromResource("/lt1");
                        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[1]);
                        GameMenuScreen.spriteActive[1] = true;
                        break;
                    // Two subtitle lines are queued before the 2000 ms delay; screenKind selects
                    // what GameMenuScreen shows, here 1, then 2 in sub-step 9 and 10 in sub-step
                    // 11.
                    case 7:
                        setSpriteStep(3, 66);
                        setSpriteStep(3, 59);
                        setButtonsShown(true);
                        GameMenuScreen.screenKind = 1;
                        setDelay(2000L);
                        break;
                    case 9:
                        setSpriteStep(3, 60);
                        setButtonsShown(false);
                        setWheelShown(true);
                        GameMenuScreen.screenKind = 2;
                        setDelay(2000L);
                        break;
                    // Switches BattleScene into tutorial mode 1 and phase 1; sub-step 21 sets both
                    // back to 0.
                    case 11:
                        setSpriteStep(3, 61);
                        setWheelShown(false);
                        setRingShown(false);
                        GameMenuScreen.screenKind = 10;
                        BattleScene.applyTutorialStage();
                        BattleScene.tutorialMode = 1;
                        BattleScene.setPhase(1);
                        setDelay(2000L);
                        break;
                    // Clears all flag bits and then sets bits 1 to 9 one by one, leaving bit 0
                    // clear.
                    case 14:
                        setSpriteStep(3, 62);
                        setSpriteStep(3, 63);
                        GameMenuScreen.flagBits = 0;
                        GameMenuScreen.setBit(1, true);
                        GameMenuScreen.setBit(2, true);
                        GameMenuScreen.setBit(3, true);
                        GameMenuScreen.setBit(4, true);
                        GameMenuScreen.setBit(5, true);
                        GameMenuScreen.setBit(6, true);
                        GameMenuScreen.setBit(7, true);
                        GameMenuScreen.setBit(8, true);
                        GameMenuScreen.setBit(9, true);
                        setDelay(2000L);
                        break;
                    // loadTextPair sets sceneParam to -1, so the assignment after it is the value
                    // that stays: 1.
                    case 16:
                        setSpriteStep(3, 64);
                        GameMenuScreen.spriteActive[1] = false;
                        BattleScene.setSlot(0, true);
                        BattleScene.tutorialActive = true;
                        GameMenuScreen.screenKind = 7;
                        loadTextPair("/lt1", "/UA_LEVTUTO_frame");
                        sceneParam = 1;
                        break;
                    case 19:
                        setTimedScene(1000L, false, 3, 94);
                        loadTextPair("/lt1", "/UA_LEVTUTO_frame_2");
                        break;
                    case 20:
                        setSpriteStep(3, 65);
                        GameMenuScreen.spriteActive[1] = true;
                        break;
                    // Closing of the first lesson: HUD parts hidden, tutorial mode and phase back
                    // to 0, and a fade toward all zero colors while the view closes.
                    case 21:
                        setWheelShown(false);
                        setRingShown(false);
                        setButtonsShown(false);
                        BattleScene.tutorialMode = 0;
                        BattleScene.setPhase(0);
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        break;
                    // The view length is the line count of text 90 at width 180 times lineSpacing,
                    // plus one spare line; 5 lines at spacing 14 give 84. setCameraParams waits
                    // here, and on resume sub-steps 23 to 39 are skipped up to 40.
                    case 22:
                        setCameraParams(4000L, 90);
                        BattleScene.clock = 0L;
                        setTimedView(BaseGameCanvas.getLineCount(90, 180) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, true);
                        break;
                    // Same opening pattern as sub-steps 5, 80 and 120: scroll and clock reset,
                    // slot 1 hidden, /lt1 played for 3000 ms with a fade up and an opening view.
                    case 40:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.spriteActive[1] = false;
                        playSceneSound("/lt1", 3000L, 0, false);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        break;
                    // Second lesson: slot 0 and slot 2 on, frameIds[0] and levels[0] set to 0
                    // before the text pair loads.
                    case 42:
                        setSpriteStep(3, 73);
                        BattleScene.tutorialActive = false;
                        GameMenuScreen.screenKind = 3;
                        BattleScene.setSlot(0, true);
                        BattleScene.setSlot(2, true);
                        BattleScene.frameIds[0] = 0;
                        BattleScene.levels[0] = 0;
                        GameMenuScreen.spriteActive[1] = false;
                        loadTextPair("/lt1", "/UA_LEVTUTO_frame2");
                        break;
                    case 43:
                        setSpriteStep(3, 76);
                        setSpriteStep(3, 77);
                        GameMenuScreen.screenKind = 0;
                        GameMenuScreen.spriteActive[1] = true;
                        break;
                    case 44:
                        setWheelShown(false);
                        setRingShown(false);
                        setButtonsShown(false);
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        break;
                    case 45:
                        setCameraParams(4000L, 91);
                        BattleScene.clock = 0L;
                        setTimedView(BaseGameCanvas.getLineCount(91, 180) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, true);
                        break;
                    case 80:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.spriteActive[1] = false;
                        playSceneSound("/lt1", 3000L, 0, false);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        break;
                    case 84:
                        setTimedScene(0L, true, 3, 78);
                        setSpriteStep(3, 79);
                        GameMenuScreen.spriteActive[1] = true;
                        BattleScene.frameIds[0] = 999;
                        BattleScene.levels[0] = 10;
                        BattleScene.setSlot(0, true);
                        BattleScene.setSlot(2, false);
                        GameMenuScreen.spriteActive[1] = false;
                        startTargetScene("/lt1", "/UA_LEVTUTO_precision", 50, 50, 50, 50, 20, 150, 1000, 1, 0, 5000, true);
                        break;
                    // Checks the target round. With BattleScene.result 3, sub-steps 86 to 89 run
                    // and 89 steps back 5 to 84, replaying the round; with any other result the
                    // step jumps 5 to 90 and runs it at once.
                    case 85:
                        GameMenuScreen.playStageTrack();
                        setWheelShown(false);
                        setRingShown(false);
                        setButtonsShown(false);
                        GameMenuScreen.spriteActive[1] = true;
                        if (BattleScene.result != 3) {
                            setStepOffset(5, false);
                        }
                        break;
                    case 86:
                        setSpriteStep(3, 81);
                        break;
                    case 87:
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        break;
                    case 88:
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        break;
                    // Relative jump back to 84; setStepOffset only edits the sub-step here, and
                    // the loop then runs 84 without adding 1.
                    case 89:
                        setStepOffset(-5, false);
                        break;
                    case 90:
                        setSpriteStep(3, 80);
                        setSpriteStep(3, 82);
                        break;
                    case 91:
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        break;
                    case 92:
                        setCameraParams(4000L, 92);
                        BattleScene.clock = 0L;
                        setTimedView(BaseGameCanvas.getLineCount(92, 180) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, true);
                        break;
                    case 120:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.spriteActive[1] = false;
                        playSceneSound("/lt1", 3000L, 0, false);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        break;
                    // Sets the flag on GameMenuScreen, not the field of the same name in this
                    // class, before the /UA_LEVTUTO_snipe pan cinema starts.
                    case 121:
                        setSpriteStep(3, 83);
                        setSpriteStep(3, 84);
                        GameMenuScreen.stopAllMusicFlag = true;
                        GameMenuScreen.spriteActive[1] = false;
                        GameMenuScreen.screenKind = 4;
                        BattleScene.tutorialActive = true;
                        playPanCinema("/lt1", "/UA_LEVTUTO_snipe", 300, 1000);
                        break;
                    case 122:
                        BattleScene.tutorialActive = false;
                        setWheelShown(false);
                        setRingShown(false);
                        setButtonsShown(false);
                        setDelay(1500L);
                        setCameraFade(0L, 1000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        break;
                    case 123:
                        setSpriteStep(3, 88);
                        break;
                    // Last handled sub-step of scene 27. After its delay, sub-steps 125 to 199 are
                    // skipped and 200 pops the scene, so the caller's sub-step moves on by one.
                    case 124:
                        GameMenuScreen.spriteActive[1] = false;
                        setDelay(2000L);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneB();
        }
    }

    public static final int stepSceneB() {
        // Handles scene 0, whose cinematics use /e resources and start at sub-step 40, and scene
        // 34, which runs scene 0 and then unloads to the menu. Other ids go on to stepSceneC.
        switch (sceneStack[stackIndex]) {
            case 0:
                switch (sceneSubStep[stackIndex]) {
                    // Scene 0 is entered at 40 by pushScene(0, 40), so sub-steps below 40 are
                    // never run.
                    case 40:
                        BattleScene.stopSlide();
                        BattleScene.resetStage();
                        shakeCamera(0, 3, 3, 2000);
                        playSceneSound("/e12", false);
                        GameMenuScreen.spriteList[1].loadFromResource("/e47");
                        GameMenuScreen.spriteActive[1] = true;
                        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[1]);
                        break;
                    case 41:
                        playSceneSound("/e13", false);
                        GameMenuScreen.spriteList[1].reset();
                        GameMenuScreen.spriteActive[1] = false;
                        break;
                    // setupScene stores the colors in slot 0 and starts zoom; endSetupScene in
                    // sub-step 51 restores them. Phase 20 builds the first guard path.
                    case 43:
                        playSceneSound("/e14", 2500L, 0, false);
                        setupScene();
                        setCameraTimed(415, 487, 550, 250L, 2000L, true);
                        setPhaseIndex(20);
                        break;
                    case 45:
                        setSpriteStep(3, 5);
                        setDelay(750L);
                        setPhaseIndex(21);
                        setCameraTimed(500, 500, 150, 0L, 750L, true);
                        break;
                    case 46:
                        setDelay(2500L);
                        setCameraTimed(830, 550, 400, 250L, 2000L, true);
                        break;
                    case 47:
                        setSpriteStep(3, 6);
                        setDelay(2200L);
                        setPhaseIndex(22);
                        break;
                    // Releases every path actor made by phases 20 to 22 before the camera moves
                    // back to the center.
                    case 49:
                        clearScene();
                        setDelay(500L);
                        setCameraTimed(500, 500, 100, 0L, 500L, true);
                        break;
                    case 51:
                        endSetupScene();
                        playSceneSound("/e15", false);
                        break;
                    case 52:
                        playSceneSound("/e16", 1500L, 0, false);
                        setCameraTimed(400, 860, 300, 0L, 1500L, true);
                        startFocus(1500L, 120, 240);
                        break;
                    case 53:
                        playSceneSound("/e17", false);
                        shakeCamera(0, 40, 40, 500);
                        break;
                    case 54:
                        loadTextPair("/e1", "/UA_LEV01_Cin01");
                        break;
                    // Sub-steps 55 to 80 have no case, so after the text pair of 54 stepping
                    // resumes here.
                    case 81:
                        loadTextPair("/e2", "/UA_LEV01_Cin02");
                        break;
                    case 83:
                        loadTextPair("/e3", "/UA_LEV01_Cin03");
                        break;
                    case 85:
                        playSceneSound("/e4", 1000L, 0, false);
                        break;
                    case 87:
                        requestQuickSave();
                        break;
                    case 97:
                        playSceneSound("/e4", 1000L, 0, false);
                        break;
                    case 99:
                        setSpriteStep(3, 7);
                        GameMenuScreen.clearSprites();
                        playSceneSound("/e4", 500L, 0, false);
                        break;
                    case 100:
                        loadTextPair("/e5", "/UA_LEV01_Cin04");
                        break;
                    case 125:
                        playSceneSound("/e4", 500L, 0, false);
                        requestQuickSave();
                        break;
                    // Sequence type 0, so startSequence marks BattleScene finished; sceneState 7
                    // makes this step wait.
                    case 129:
                        GameMenuScreen.resetSprites();
                        startSequence("/e6", "/UA_LEV01_Cin05", 0, 0, 0, 0);
                        break;
                    case 160:
                        playSceneSound("/e6", 500L, 0, false);
                        setSpriteStep(3, 9);
                        break;
                    // Runs scene 155 nested. When it pops at 200, this scene's sub-step goes from
                    // 161 to 162, which has no case, so stepping reaches 163 and pushes scene 160.
                    case 161:
                        pushScene(155, 0);
                        break;
                    case 163:
                        pushScene(160, 0);
                        break;
                    case 164:
                        loadTextPair("/e7", "/UA_LEV01_Cin06");
                        requestQuickSave();
                        break;
                    case 167:
                        break;
                    // waitPending is set before scene 4 is pushed, and scene 4 sub-step 6 reads
                    // it; sub-step 169 pushes the same scene with it cleared.
                    case 168:
                        waitPending = true;
                        pushScene(4, 0);
                        break;
                    case 169:
                        waitPending = false;
                        pushScene(4, 0);
                        break;
                    case 171:
                        pushScene(5, 0);
                        break;
                    case 186:
                        setSpriteStep(3, 11);
                        setSpriteStep(4, 12);
                        setSpriteStep(2, 14);
                        break;
                    case 187:
                        GameMenuScreen.spriteActive[1] = false;
                        break;
                    default:
                        return 1;
                }
                break;
            case 34:
                // Scene 34 runs scene 0 from sub-step 40; when scene 0 pops after sub-step 187,
                // this scene moves from 0 to 1, unloads the level and opens menu item 14 with
                // sceneState 27.
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        pushScene(0, 40);
                        break;
                    case 1:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.restoreScreen();
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    default:
                        return 1;
                }
                break;
            default:
                return stepSceneC();
        }
        return 0;
    }

    public static final int stepSceneC() {
        return stepSceneD();
    }

    public static final int stepSceneD() {
        // Handles scene 3, whose steps use /g resources, and scene 37, which runs scene 3 and then
        // unloads; other ids go on to stepSceneE.
        switch (sceneStack[stackIndex]) {
            case 3:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        BattleScene.stopSlide();
                        unusedBU = 4;
                        BattleScene.resetStage();
                        playSceneSound("/g34", 1000L, 0, false);
                        break;
                    case 1:
                        setSpriteStep(2, 28);
                        setSpriteStep(2, 29);
                        setSpriteStep(2, 30);
                        playSceneSound("/g9", true);
                        break;
                    case 3:
                        setSpriteStep(3, 31);
                        playSceneSound("/g9", true);
                        break;
                    // rusherHit is cleared before the latched target scene; the later speaker
                    // choices in this scene and in scenes 25 and 26 depend on its value
                    // afterwards.
                    case 5:
                        setTimedScene(0L, true, 6, 32);
                        setSpriteStep(2, 33);
                        summaryText = 33;
                        rusherHit = false;
                        startTargetSceneLatched("/g34", "/UA_LEV04_CIN_REBELS", 50, 60, 45, 60, 20, 200, 1000, 1, 5, -1, true);
                        break;
                    // Sets three passes for the loop of sub-steps 24 to 26 and releases the dialog
                    // latch set in sub-step 5.
                    case 20:
                        setSpriteStep(rusherHit ? 3 : 6, rusherHit ? 34 : 35);
                        GameMenuScreen.playStageTrack();
                        BattleScene.dialogLatched = false;
                        passesLeft = 3;
                        playSceneSound("/g34", 1000L, 0, false);
                        requestQuickSave();
                        break;
                    // With 20 sprite slots, id starts at 11 and the loop fills slots 11 to 18 with
                    // /g1 to /g8 and sets hitFlags[0] to hitFlags[7] to 1. The scope scene gets
                    // slot 11 as camParam, and the timeout names scene 23 after 5000.
                    case 22: {
                        // the last 8 sprite slots before the final one hold the targets
                        int id = GameMenuScreen.spriteList.length - 8 - 1;
                        if (rusherHit) setTimedScene(2500L, false, 3, 36);
                        else setTimedScene(2500L, false, 6, 37);
                        summaryText = rusherHit ? 36 : 37;
                        setSceneTimed(23, 0, 5000);
                        startScopeScene("/g32", 100, 1000, 8192, 8192, id, 20);
                        BattleScene.hitFlags = new byte[8];
                        for (int i = 1; i <= 8; i++, id++) {
                            GameMenuScreen.spriteList[id].loadFromResource("/g" + i + "");
                            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[id]);
                            GameMenuScreen.spriteFlag[id] = true;
                            GameMenuScreen.spriteActive[id] = true;
                            BattleScene.hitFlags[i - 1] = 1;
                        }
                        BattleScene.killCount = 0;
                        break;
                    }
                    // The six-argument playPanCinema stores the same first target slot in
                    // camParam, which sub-step 25 reads.
                    case 24:
                        clearHud();
                        restoreCamera(0);
                        playPanCinema("/g32", "/UA_LEV01_Cin05", 150, 600, GameMenuScreen.spriteList.length - 8 - 1, 6000L);
                        break;
                    // Each pass hides the eight target slots. From passesLeft 3, the first pass
                    // leaves 2 and loads the PONT pair; the second leaves 1, loads PONT2 and
                    // starts phase 105.
                    case 25:
                        passesLeft--;
                        CameraPath.zoomOverride = true;
                        for (int i = camParam; i < camParam + 8; i++) {
                            GameMenuScreen.spriteActive[i] = false;
                        }
                        if (passesLeft > 1) {
                            loadTextPair("/g35", "/UA_LEV04_CIN_PONT");
                            break;
                        }
                        CameraPath.zoomOverride = true;
                        loadTextPair("/g35", "/UA_LEV04_CIN_PONT2");
                        setPhaseIndex(105);
                        break;
                    // Steps back 2 to 24, so the pan cinema and sub-step 25 run again.
                    case 26:
                        CameraPath.zoomOverride = false;
                        setStepOffset(-2, false);
                        break;
                    // Sub-steps 27, 28 and 29 open the same letterbox at anchorX[1], anchorX[0]
                    // and anchorX[2], each with the height from anchorY[2] − anchorY[1], a shake
                    // and an 800 ms play of /g36.
                    case 27:
                        BattleScene.hitFlags = null;
                        setLetterbox(BattleScene.anchorX[1], BattleScene.anchorY[2] - BattleScene.anchorY[1],
                            BattleScene.anchorX[1] - BattleScene.anchorX[0], BattleScene.anchorY[1] - BattleScene.anchorY[0],
                            15, 0L, 0L, 250L, 250L);
                        shakeCamera(0, 10, 5, 800);
                        playSceneSound("/g36", 800L, 0, true);
                        break;
                    case 28:
                        setLetterbox(BattleScene.anchorX[0], BattleScene.anchorY[2] - BattleScene.anchorY[1],
                            BattleScene.anchorX[1] - BattleScene.anchorX[0], BattleScene.anchorY[1] - BattleScene.anchorY[0],
                            15, 0L, 0L, 250L, 250L);
                        shakeCamera(0, 10, 5, 800);
                        playSceneSound("/g36", 800L, 0, true);
                        break;
                    case 29:
                        setLetterbox(BattleScene.anchorX[2], BattleScene.anchorY[2] - BattleScene.anchorY[1],
                            BattleScene.anchorX[1] - BattleScene.anchorX[0], BattleScene.anchorY[1] - BattleScene.anchorY[0],
                            15, 0L, 0L, 250L, 250L);
                        shakeCamera(0, 10, 5, 800);
                        playSceneSound("/g36", 800L, 0, true);
                        break;
                    case 41: {
                        int forcedScriptIndex;
                        if (rusherHit) {
                            setSpriteStep(3, forcedScriptIndex = 38);
                        } else {
                            setSpriteStep(6, forcedScriptIndex = 39);
                        }
                        summaryText = forcedScriptIndex;
                        playSceneSound("/g9", true);
                        break;
                    }
                    case 44:
                        requestQuickSave();
                        break;
                    case 60:
                        pushScene(26, 0);
                        break;
                    case 62:
                        pushScene(25, 0);
                        break;
                    case 64:
                        playSceneSound("/g9", true);
                        break;
                    // Loads /g9 into slot 0 and /g41 into slot 1 and cross-fades from 0 to 1 over
                    // 1500 ms.
                    case 65:
                        crossFade("/g9", "/g41");
                        break;
                    // lastScreen −1 is what scene 38 sub-step 2 checks before it plays track 16.
                    case 66:
                        playSceneSound("/g41", 500L, 0, false);
                        GameMenuScreen.lastScreen = -1;
                        requestQuickSave();
                        break;
                    case 90:
                        GameMenuScreen.resetSprites();
                        startSequence("/g41", "/UA_LEV01_Cin05", 3, 0, 0, 0);
                        break;
                    case 115:
                        playSceneSound("/g30", true);
                        break;
                    // The trail starts for 4000 ms while the colors fade toward all zero over 5000
                    // ms; the 1000 ms delay is the wait kind.
                    case 116:
                        startFade(4000L);
                        setCameraFade(0L, 5000L, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                        setDelay(1000L);
                        break;
                    case 117:
                        startFocus(11000L, 120, 160);
                        setDelay(5000L);
                        break;
                    case 118:
                        setCameraParams(6000L, 58);
                        break;
                    // Last handled sub-step; 120 to 199 are skipped and 200 pops scene 3 back to
                    // its caller.
                    case 119:
                        BattleScene.finishStage();
                        GameMenuScreen.unloadLevel();
                        break;
                    default:
                        return 1;
                }
                break;
            case 37:
                // Same pattern as scene 34, running scene 3 instead of scene 0.
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        pushScene(3, 0);
                        break;
                    case 1:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.restoreScreen();
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    default:
                        return 1;
                }
                break;
            default:
                return stepSceneE();
        }
        return 0;
    }

    public static final int stepSceneE() {
        // Handles scene 1, with /k resources, and scene 35, which runs scene 1 and then unloads;
        // other ids go on to stepSceneF.
        switch (sceneStack[stackIndex]) {
            case 1:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        BattleScene.stopSlide();
                        unusedBU = 2;
                        BattleScene.resetStage();
                        playSceneSound("/k17", 1000L, 0, false);
                        break;
                    // Phase 50 builds its path actors first, then the scope opens /k17 with zoom
                    // 100% to 2500%, start position 6784, 5760 in 14-bit units, no target slot and
                    // start zoom 70%.
                    case 2:
                        setSpriteStep(3, 16);
                        setPhaseIndex(50);
                        startScopeScene("/k17", 100, 2500, 6784, 5760, -1, 70);
                        break;
                    // clearHud drops the scope images, and restoreCamera(0) restores the colors
                    // startScopeScene stored before setupScene stores them again.
                    case 4:
                        clearHud();
                        restoreCamera(0);
                        playSceneSound("/k17", 0L, 0, true);
                        setupScene();
                        setCameraTimed(260, 335, 2000, 0L, 2000L, true);
                        setPhaseIndex(90);
                        break;
                    case 9:
                        requestQuickSave();
                        break;
                    // endSetupScene runs only when sub-step 4's setupScene is still active, so the
                    // slot-0 colors are restored once.
                    case 10:
                        if (setupSceneActive) {
                            endSetupScene();
                            restoreCamera(0);
                        }
                        break;
                    case 11:
                        BattleScene.introHudFlag = false;
                        BattleScene.introAimFlag = false;
                        playPanCinema("/k17", "/UA_LEV02_CIN01", 600, 2000);
                        break;
                    case 12:
                        pushScene(10, 0);
                        break;
                    case 15:
                        playSceneSound("/k17", 500L, 0, false);
                        requestQuickSave();
                        break;
                    case 16:
                        setTimedScene(500L, false, 3, 22);
                        summaryText = 22;
                        break;
                    // Sequence type 1, so sceneArg takes 250 and sceneParam 750 in place of the
                    // sprite slot.
                    case 17:
                        startSequence("/k17", "/UA_LEV01_Cin05", 1, 1, 250, 750);
                        break;
                    case 18:
                        playSceneSound("/k17", 500L, 0, false);
                        setSpriteStep(3, 24);
                        break;
                    default:
                        return 1;
                }
                break;
            case 35:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        pushScene(1, 0);
                        break;
                    case 1:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.restoreScreen();
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    default:
                        return 1;
                }
                break;
            default:
                return stepSceneF();
        }
        return 0;
    }

    public static final int stepSceneF() {
        // Handles scenes 4, 5, 6, 155, 160 and 165, which run path actors from /UA_LEV01 path
        // files; other ids go on to stepSceneG.
        switch (sceneStack[stackIndex]) {
            case 4:
                switch (sceneSubStep[stackIndex]) {
                    // Loads /e8 into slot 0 and plays it once without looping. No wait is set, so
                    // sub-step 3 pushes scene 165 right away.
                    case 2:
                        GameMenuScreen.spriteList[0].loadFromResource("/e8");
                        GameMenuScreen.spriteActive[0] = true;
                        GameMenuScreen.spriteFlag[0] = false;
                        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[0]);
                        GameMenuScreen.spriteList[0].seek(0);
                        GameMenuScreen.spriteList[0].playWithLoop(false);
                        break;
                    case 3:
                        pushScene(165, 0);
                        break;
                    case 5:
                        loadTextPair("/e8", "/UA_LEV01_Cin07");
                        break;
                    // With waitPending clear the sub-step jumps to 12; no case follows, so
                    // stepping walks on to 200 and pops scene 4.
                    case 6:
                        if (!waitPending) {
                            setStepOffset(6, false);
                        }
                        break;
                    default:
                        return 1;
                }
                break;
            case 5:
                switch (sceneSubStep[stackIndex]) {
                    // Builds actor 0 with /a16 at speed 11 and actor 1 with /a23 at speed 6 from
                    // the same path file, placing them at nodes 0 and 1.
                    case 1:
                        playSceneSound("/e11", 500L, 0, true);
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a16"}, 11);
                        setPathCamera(0, 0, 0, false, false);
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a23"}, 6);
                        setPathCamera(1, 0, 1, false, false);
                        break;
                    // Both actors are released before the target scene; loopCounter restarts at 0,
                    // and the timeout names scene 6 sub-step 0 after 10000.
                    case 3:
                        setSpriteStep(3, 13);
                        releaseSlot(0);
                        releaseSlot(1);
                        loopCounter = 0;
                        startTargetScene("/e11", "/UA_LEV01_Cin16", 50, 50, 50, 50, 20, 150, 1000, 4, 11, 12000, false);
                        setSceneTimed(6, 0, 10000);
                        break;
                    // When checkEncounter finds no result, this step waits with sceneState 6 and
                    // rearms a 3000 timeout; when it finds one, the sub-step has already been set
                    // to 6 or 20.
                    case 4:
                        if (!checkEncounter()) {
                            sceneState = 6;
                            BaseGameCanvas.setFileBank(GameMenuScreen.gameFont);
                            setSceneTimed(6, 0, 3000);
                            break;
                        }
                        GameMenuScreen.playStageTrack();
                        break;
                    // With no result, the step goes back to 4, which sets the wait again.
                    case 5:
                        if (!checkEncounter()) {
                            setStepOffset(-1, false);
                        }
                        break;
                    // Reached by checkEncounter's absolute jump to 6; waitFlag, true after result
                    // 7, picks /a4 and /a23 for the actors, and otherwise /a51 and /a2.
                    case 6:
                        if (waitFlag) {
                            playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a4"}, 11);
                        } else {
                            playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a51"}, 11);
                        }
                        setPathCamera(0, 0, 0, false, false);
                        if (waitFlag) {
                            playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a23"}, 6);
                        } else {
                            playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a2"}, 6);
                        }
                        setPathCamera(1, 0, 1, false, false);
                        playSceneSound("/e11", 333L, 0, false);
                        break;
                    case 7:
                        releaseSlot(0);
                        break;
                    // Sub-step 7 released only actor 0, so actor 1 is rebuilt only when its slot
                    // is empty.
                    case 8:
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a20"}, 11);
                        setPathCamera(0, 0, 0, false, false);
                        if (GameMenuScreen.pathActors[1] == null) {
                            playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a23"}, 6);
                            setPathCamera(1, 0, 1, false, false);
                        }
                        playSceneSound("/e11", 500L, 0, false);
                        break;
                    // Centers on the middle of actor 0's bounds at its top edge, with zoom (w × 10
                    // − 5440) × 100 / −5430 from width w: w 200 gives 63 and w 544 gives 0.
                    case 9:
                        GameMenuScreen.pathActors[0].pathSetup().getBounds(BattleScene.boundsBuffer);
                        CameraPath.autoCenter = false;
                        CameraPath.focusOn(BattleScene.boundsBuffer[0] + (BattleScene.boundsBuffer[2] >> 1), BattleScene.boundsBuffer[1],
                            (BattleScene.boundsBuffer[2] * 10 - 5440) * 100 / -5430, 6);
                        playSceneSound("/e11", 700L, 0, false);
                        break;
                    // After three rounds the route is released and roundPhase set to 2 before
                    // every actor is cleared.
                    case 10:
                        if (loopCounter >= 3) {
                            BattleScene.roundPhase = 2;
                            BattleScene.releaseRoute();
                        }
                        clearScene();
                        break;
                    case 11:
                        shakeCamera(0, 30, 30, 1000);
                        setLetterbox(-48, 160, 96, 160, 20, 0L, 100L, 1000L, 500L);
                        playSceneSound("/e10", 1500L, 0, false);
                        break;
                    // Actor 1 is placed at the last frame of its animation before actor 0 is
                    // built.
                    case 13:
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a2"}, 6);
                        setPathCamera(1, 0, 1, false, false);
                        GameMenuScreen.pathActors[1].pathSetup().seek(GameMenuScreen.pathActors[1].pathSetup().frameCount - 1);
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a23"}, 11);
                        setPathCamera(0, 0, 0, false, false);
                        playSceneSound("/e11", 1000L, 0, false);
                        break;
                    // Jumps to 100, skipping 15 to 99; sub-steps 20 and 21 are reached only by
                    // checkEncounter's jump to 20.
                    case 14:
                        releaseSlot(0);
                        releaseSlot(1);
                        CameraPath.autoCenter = true;
                        setStepOffset(100, true);
                        break;
                    case 20:
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a1"}, 11);
                        setPathCamera(0, 0, 0, false, false);
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a23"}, 6);
                        setPathCamera(1, 0, 1, false, false);
                        playSceneSound("/e11", 2000L, 0, false);
                        break;
                    case 21:
                        setSpriteStep(3, 10);
                        releaseSlot(0);
                        releaseSlot(1);
                        setWaitFlag(false);
                        break;
                    // After 100 the walk reaches 200 and pops scene 5.
                    case 100:
                        GameMenuScreen.stopAllMusic();
                        GameMenuScreen.playStageTrack();
                        break;
                    default:
                        return 1;
                }
                break;
            case 6:
                // Scene 6 runs above scene 5: sub-step 2 pops one level itself and sets scene 5's
                // sub-step.
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a51"}, 11);
                        setPathCamera(0, 0, 0, false, false);
                        playPath("/UA_LEV01_Cin16.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a23"}, 6);
                        setPathCamera(1, 0, 1, false, false);
                        playSceneSound("/e11", 1100L, 0, false);
                        break;
                    case 1:
                        clearScene();
                        break;
                    // loopCounter starts at 0 from scene 5 sub-step 3; on the third pass the
                    // timeout is disarmed, scene 6 is popped by hand and scene 5 jumps to sub-step
                    // 8, which the loop runs next.
                    case 2:
                        loopCounter++;
                        if (loopCounter >= 3) {
                            waitFlag = true;
                            sceneTimerRunning = false;
                            stackIndex--;
                            setStepOffset(8, true);
                            break;
                        }
                        playSceneSound("/e10", 500L, 0, false);
                        break;
                    case 3:
                        setCameraFlash(3000, 60, 50);
                        setDelay(4000L);
                        break;
                    case 4:
                        playSceneSound("/e11", 100L, 0, false);
                        break;
                    case 5:
                        GameMenuScreen.clearSprites();
                        setWheelShown(true);
                        setRingShown(true);
                        setButtonsShown(true);
                        break;
                    default:
                        return 1;
                }
                break;
            // Scene 155 has no sub-step 0, so it starts at 1. setDelay runs after playSceneSound
            // and replaces sceneState 2 with 23, so the wait is 3500 ms, the length of the actor's
            // move.
            case 155:
                switch (sceneSubStep[stackIndex]) {
                    case 1: {
                        playSceneSound("/e28", -1L, 0, false);
                        String[] sprites = {"/a7"};
                        playPath("/UA_LEV01_Cin06b.path.csv", GameMenuScreen.spriteList[0], 0, sprites, 11);
                        setPathCamera(0, 0, 0, false, true);
                        moveActorOnPath(0, 0, 1, 3500, false);
                        setDelay(3500L);
                        break;
                    }
                    case 2:
                        releaseSlot(0);
                        break;
                    default:
                        return 1;
                }
                break;
            case 160:
                switch (sceneSubStep[stackIndex]) {
                    case 1: {
                        playSceneSound("/e7", -1L, 0, false);
                        String[] sprites = {"/a32"};
                        playPath("/UA_LEV01_Cin07b.path.csv", GameMenuScreen.spriteList[0], 0, sprites, 11);
                        setPathCamera(0, 0, 0, false, true);
                        moveActorOnPath(0, 0, 1, 3500, false);
                        setDelay(3500L);
                        break;
                    }
                    case 2:
                        releaseSlot(0);
                        break;
                    default:
                        return 1;
                }
                break;
            case 165:
                // Unlike 155 and 160, this scene handles sub-step 0, so the 2000 ms move starts as
                // soon as it is pushed.
                switch (sceneSubStep[stackIndex]) {
                    case 0: {
                        String[] sprites = {"/a32"};
                        playPath("/UA_LEV01_Cin07b.path.csv", GameMenuScreen.spriteList[0], 0, sprites, 11);
                        setPathCamera(0, 0, 0, false, true);
                        moveActorOnPath(0, 0, 1, 2000, false);
                        setDelay(2000L);
                        break;
                    }
                    case 2:
                        releaseSlot(0);
                        break;
                    default:
                        return 1;
                }
                break;
            default:
                return stepSceneG();
        }
        return 0;
    }

    public static final int stepSceneG() {
        // Scene 10 fixes the camera zoom at 2048 while its text pairs show and releases the
        // override in sub-steps 3 and 6.
        switch (sceneStack[stackIndex]) {
            case 10:
                switch (sceneSubStep[stackIndex]) {
                    case 1:
                        CameraPath.zoomOverride = true;
                        CameraPath.overrideZoom = 2048;
                        loadTextPair("/k48", "/UA_LEV02_CIN04a");
                        setPhaseIndex(130);
                        break;
                    case 3:
                        CameraPath.zoomOverride = false;
                        playPanCinema("/k17", "/UA_LEV02_CIN01_SECOND", 600, 2000);
                        break;
                    case 5:
                        CameraPath.zoomOverride = true;
                        CameraPath.overrideZoom = 2048;
                        loadTextPair("/k53", "/UA_LEV02_CIN06a");
                        break;
                    case 6:
                        CameraPath.zoomOverride = false;
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneH();
        }
    }

    public static final int stepSceneH() {
        return stepSceneI();
    }

    public static final int stepSceneI() {
        // Scene 23 has only a no-op sub-step 0; after it the walk reaches 200 and pops. Scene 3
        // names it as its timeout level.
        switch (sceneStack[stackIndex]) {
            case 23:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        break;
                    default:
                        return 1;
                }
                break;
            case 25:
                switch (sceneSubStep[stackIndex]) {
                    // Scene 25 starts with /g9 looping and a quick-save request.
                    case 0:
                        playSceneSound("/g9", true);
                        requestQuickSave();
                        break;
                    case 1:
                        crossFade("/g9", "/g37");
                        break;
                    // Copies stageDurations[4] into both stageResults[4] and objectColor[4].
                    case 2: {
                        playSceneSound("/g37", 500L, 0, false);
                        int text;
                        if (rusherHit) {
                            setSpriteStep(3, 40);
                            text = 40;
                        } else {
                            setSpriteStep(6, 41);
                            text = 41;
                        }
                        summaryText = text;
                        BattleScene.stageResults[4] = BattleScene.stageDurations[4];
                        BattleScene.objectColor[4] = BattleScene.stageDurations[4];
                        break;
                    }
                    // Sequence of type 2 with arg 4, target x 68, y 10, size −50, range 150, time
                    // 1000 and timeout 5000.
                    case 4:
                        startTargetSequence("/g37", "/UA_LEV04_CIN_ANTENNE2", 4, 65, 10, 68, 10, -50, 150, 1000, 5000);
                        break;
                    // When alarmed, jumps 2 to 7 and cross-fades away; otherwise zoom is fixed at
                    // 2662 for the antenna pan cinema.
                    case 5:
                        if (BattleScene.alarmed) {
                            setStepOffset(2, false);
                            break;
                        }
                        CameraPath.zoomOverride = true;
                        CameraPath.overrideZoom = 2662;
                        playPanCinema("/g37", "/UA_LEV04_CIN_ANTENNE", 150, 750);
                        break;
                    // When alarmed, the letterbox opens and nextStep runs sub-step 7 nested; when
                    // not, the step goes back to 4 and replays the target sequence.
                    case 6:
                        if (BattleScene.alarmed) {
                            setLetterbox(BattleScene.anchorX[1], (BattleScene.anchorY[1] - BattleScene.anchorY[0]) / 2,
                                BattleScene.anchorX[1] - BattleScene.anchorX[0], BattleScene.anchorY[1] - BattleScene.anchorY[0],
                                15, 0L, 0L, 250L, 250L);
                            nextStep();
                            break;
                        }
                        setStepOffset(-2, false);
                        break;
                    case 7:
                        crossFade("/g37", "/g9");
                        break;
                    // Sub-steps 8 to 11 have no case and are skipped after the cross-fade of 7.
                    case 12:
                        summaryText = -1;
                        GameMenuScreen.spriteKinds[0] = 0;
                        GameMenuScreen.spriteActive[0] = false;
                        break;
                    case 13:
                        setStepOffset(2, false);
                        break;
                    // Requests sequence type 2; setSceneStep then stops with advancePending set.
                    case 14:
                        setWaitFlag(true);
                        break;
                    default:
                        return 1;
                }
                break;
            case 26:
                // Scene 26 starts with two passes and loopCounter 3 for sub-step 15.
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        playSceneSound("/g9", true);
                        passesLeft = 2;
                        loopCounter = 3;
                        break;
                    case 1:
                        crossFade("/g9", "/g39");
                        break;
                    case 3:
                        loadTextPair("/g39", "/UA_LEV04_CIN_CITYHALL_BAS3");
                        break;
                    case 4:
                        passesLeft--;
                        break;
                    case 6:
                        CameraPath.zoomOverride = true;
                        CameraPath.overrideZoom = 8192;
                        playPanCinema("/g38", "/UA_LEV04_CIN_CITYHALL_HAUT2", 150, 1000);
                        break;
                    case 7:
                    case 14:
                        break;
                    case 8:
                        loadTextPair("/g39", "/UA_LEV04_CIN_CITYHALL_BAS");
                        break;
                    case 10:
                        loadTextPair("/g44", "/UA_LEV04_CIN_CITYHALL_BAS2");
                        break;
                    case 13:
                        CameraPath.zoomOverride = true;
                        CameraPath.overrideZoom = 2170;
                        playPanCinema("/g38", "/UA_LEV04_CIN_CITYHALL_HAUT", 150, 1000);
                        break;
                    // Counts loopCounter down from 3: the first run leaves 2 and loads BAS, the
                    // next leaves 1 and loads BAS2.
                    case 15:
                        loopCounter--;
                        if (loopCounter > 1) {
                            loadTextPair("/g39", "/UA_LEV04_CIN_CITYHALL_BAS");
                        } else {
                            loadTextPair("/g39", "/UA_LEV04_CIN_CITYHALL_BAS2");
                        }
                        break;
                    case 16:
                        playSceneSound("/g39", 500L, 0, false);
                        requestQuickSave();
                        break;
                    case 17:
                        playSceneSound("/g39", 500L, 0, false);
                        setSpriteStep(rusherHit ? 3 : 6, 56);
                        break;
                    case 18:
                        crossFade("/g39", "/g33");
                        break;
                    case 28:
                        playPanCinema("/g33", "/UA_LEV04_CIN_CITYSNIPE", 150, 1200);
                        break;
                    case 29:
                        playSceneSound("/g33", 500L, 0, false);
                        setSpriteStep(rusherHit ? 3 : 6, 57);
                        break;
                    case 30:
                        crossFade("/g33", "/g9");
                        break;
                    default:
                        return 1;
                }
                break;
            default:
                return stepSceneJ();
        }
        return 0;
    }

    public static final int stepSceneJ() {
        // Scene 22 orders the whole run: 0 pushes 38, and each pushed scene on popping moves this
        // sub-step on by one, so 1 pushes scene 0 from 40, the walk reaches 40 for scene 39, 41
        // for scene 1, 80 for scene 40, 120 for scene 41 and 121 for scene 3.
        switch (sceneStack[stackIndex]) {
            case 22:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        pushScene(38, 0);
                        break;
                    case 1:
                        pushScene(0, 40);
                        break;
                    case 40:
                        pushScene(39, 0);
                        break;
                    case 41:
                        pushScene(1, 0);
                        break;
                    case 80:
                        pushScene(40, 0);
                        break;
                    case 120:
                        pushScene(41, 0);
                        break;
                    case 121:
                        pushScene(3, 0);
                        break;
                    case 160:
                        // Unloads the level and state, loads text bank 9 and resets budget to 600
                        // and coins to 375, with updateAnimation(100L) after each load or unload
                        // call.
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        GameMenuScreen.updateAnimation(100L);
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.budget = 600;
                        GameMenuScreen.coinCount = 375;
                        GameMenuScreen.restoreScreen();
                        break;
                    // On menu position 0 without the bonus unlocked, dialog 235 opens with
                    // sceneState 27; separately, onResumeRequest runs whenever waitFlagState is
                    // clear.
                    case 161:
                        if (GameMenuScreen.menuAt == 0 && !GameMenuScreen.bonusUnlocked) {
                            dialogText = 235;
                            dialogExtra = -1;
                            dialogRank = -1;
                            dialogFooter = -1;
                            GameMenuScreen.drawBackdrop = false;
                            sceneState = 27;
                            GameMenuScreen.selectItem(16);
                        }
                        if (!GameMenuScreen.waitFlagState) {
                            GameMenuScreen.onResumeRequest();
                        }
                        break;
                    case 162:
                        GameMenuScreen.drawBackdrop = true;
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneK();
        }
    }

    public static final int stepSceneK() {
        switch (sceneStack[stackIndex]) {
            // Scene 38: with unlockedFlag set a menu opens at once; otherwise soundEnabled is set
            // so sub-step 1 loads the practice level and pushes scene 27. When scene 27 pops, this
            // scene moves to 2, which loads level 0.
            case 38:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        BaseGameCanvas.loadTextBank(9);
                        if (GameMenuScreen.unlockedFlag) {
                            sceneState = 27;
                            GameMenuScreen.selectItem(18);
                            break;
                        }
                        GameMenuScreen.soundEnabled = true;
                        break;
                    case 1:
                        if (GameMenuScreen.soundEnabled) {
                            GameMenuScreen.screenId = 1;
                            GameMenuScreen.enterLoadingScreen();
                            GameMenuScreen.unloadState();
                            BattleScene.budget = 600;
                            GameMenuScreen.coinCount = 375;
                            GameMenuScreen.restoreScreen();
                            BaseGameCanvas.loadTextBank(7);
                            GameMenuScreen.startLevel(-1);
                            pushScene(27, 0);
                        }
                        break;
                    case 2:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        if (!GameMenuScreen.soundEnabled) {
                            GameMenuScreen.unloadState();
                        }
                        if (!GameMenuScreen.unlockedFlag) {
                            GameMenuScreen.unlockedFlag = true;
                            GameMenuScreen.saveSettings();
                        }
                        sceneType = 2;
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.loadLevel(0, true);
                        GameMenuScreen.stage = 0;
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.resetPendingDelay();
                        BaseGameCanvas.loadTextBank(10);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        BaseGameCanvas.loadTextBank(7);
                        GameMenuScreen.updateAnimation(100L);
                        // Track 16 plays only when lastScreen is −1, the value scene 3 sub-step 66
                        // sets.
                        if (GameMenuScreen.lastScreen == -1) {
                            GameMenuScreen.playTrack(16, 69000L);
                        }
                        GameMenuScreen.restoreScreen();
                        break;
                    // Sub-steps 4 to 10 each open dialog menu 16 with one text id and footer pair:
                    // 229 to 234 with footers 222 to 227, then 228 with no footer.
                    case 4:
                        dialogText = 229;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 222;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 5:
                        dialogText = 230;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 223;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 6:
                        dialogText = 231;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 224;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 7:
                        dialogText = 232;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 225;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 8:
                        dialogText = 233;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 226;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 9:
                        dialogText = 234;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = 227;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 10:
                        dialogText = 228;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = -1;
                        sceneState = 27;
                        GameMenuScreen.selectItem(16);
                        break;
                    // Scrolls a single line over 2000 ms while the 2000 ms delay is the wait.
                    case 11:
                        GameMenuScreen.stopAllMusic();
                        setDelay(2000L);
                        BattleScene.clock = 0L;
                        setTimedView(BaseGameCanvas.lineSpacing, 2000, 100, false);
                        break;
                    case 12:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        setWaitScene(true);
                        break;
                    case 14:
                        GameMenuScreen.messageSkipped = false;
                        dialogFooter = -1;
                        menuTitle = 210;
                        summaryText = 217;
                        sceneState = 27;
                        GameMenuScreen.selectItem(11);
                        break;
                    // No sceneState 27 is set before selectItem here, so the wait is the 2000 ms
                    // delay.
                    case 15:
                        setDelay(2000L);
                        dialogText = 246;
                        dialogExtra = -1;
                        dialogRank = -1;
                        GameMenuScreen.selectItem(16);
                        break;
                    // When the player skipped the message, no scroll runs and no delay is set, so
                    // stepping goes straight on; the flag is cleared either way.
                    case 16:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    case 17:
                        BattleScene.resetScroll();
                        rangeStart = 237;
                        rangeEnd = 239;
                        sceneState = 27;
                        GameMenuScreen.selectItem(13);
                        break;
                    case 18:
                        BattleScene.stopSlide();
                        setDelay(4000L);
                        dialogText = 175;
                        dialogExtra = -1;
                        dialogRank = 1;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 19:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    // Returns to screen 1 with progress, play time and loopCounter reset, fades
                    // from all zero to 255, 255, 255, 0, 0, 0 and clears the wheel, ring and
                    // buttons.
                    case 20:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.screenId = 1;
                        sceneState = -1;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadState();
                        GameMenuScreen.restoreScreen();
                        sceneType = -1;
                        playTime = 0L;
                        unusedBU = 1;
                        BattleScene.resetProgress();
                        BattleScene.budget = 600;
                        GameMenuScreen.coinCount = 375;
                        loopCounter = 0;
                        GameMenuScreen.spriteActive[4] = false;
                        GameMenuScreen.playStageTrack();
                        setCameraFade(0L, 1000L, 0, 0, 0, 0, 0, 0, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        setDelay(1500L);
                        setFlags(false, false, false, false);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneL();
        }
    }

    public static final int stepSceneL() {
        // Scene 39 loads level 1 and walks through its result menus; other ids go on to
        // stepSceneM.
        switch (sceneStack[stackIndex]) {
            case 39:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        GameMenuScreen.startLevel(1);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.resetPendingDelay();
                        BaseGameCanvas.loadTextBank(10);
                        GameMenuScreen.updateAnimation(100L);
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.budget = 600;
                        GameMenuScreen.coinCount = 375;
                        GameMenuScreen.restoreScreen();
                        break;
                    case 3:
                        GameMenuScreen.spriteActive[0] = false;
                        menuTitle = 211;
                        summaryText = -1;
                        sceneState = 27;
                        GameMenuScreen.selectItem(11);
                        break;
                    case 4:
                        BattleScene.stopSlide();
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    case 5:
                        BattleScene.stopSlide();
                        popupText = 220;
                        sceneState = 27;
                        GameMenuScreen.selectItem(15);
                        break;
                    // Dialog 113 with extra 11 opens while the view closes; scene 40 uses extra 5
                    // for the same text.
                    case 6:
                        GameMenuScreen.playStageTrack2 = false;
                        setDelay(1500L);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        dialogText = 113;
                        dialogExtra = 11;
                        dialogRank = -1;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 7:
                        BattleScene.stopSlide();
                        BattleScene.clock = 0L;
                        setDelay(4000L);
                        // Scroll length here has no spare line, unlike the skip-checked scrolls
                        // that add one lineSpacing.
                        setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing, 2000, 100, true);
                        break;
                    case 8:
                        BattleScene.resetScroll();
                        GameMenuScreen.messageSkipped = false;
                        setWaitScene(true);
                        break;
                    case 9:
                        unusedBU = 2;
                        menuTitle = 212;
                        summaryText = 218;
                        sceneState = 27;
                        GameMenuScreen.selectItem(11);
                        break;
                    case 10:
                        BattleScene.stopSlide();
                        setDelay(2000L);
                        dialogText = 246;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = -1;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 11:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    case 12:
                        BattleScene.resetScroll();
                        rangeStart = 241;
                        rangeEnd = 245;
                        sceneState = 27;
                        GameMenuScreen.selectItem(13);
                        break;
                    case 13:
                        BattleScene.stopSlide();
                        setDelay(4000L);
                        dialogText = 176;
                        dialogExtra = -1;
                        dialogRank = 2;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 14:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    case 15:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.screenId = 1;
                        sceneState = -1;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadState();
                        GameMenuScreen.restoreScreen();
                        sceneType = -1;
                        playTime = 0L;
                        GameMenuScreen.spriteActive[4] = false;
                        BattleScene.resetProgress();
                        GameMenuScreen.playStageTrack();
                        setCameraFade(0L, 1000L, 0, 0, 0, 0, 0, 0, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        setDelay(1500L);
                        setFlags(false, false, false, false);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneM();
        }
    }

    public static final int stepSceneM() {
        // Scene 40 loads level 3 and stops after sub-step 8; the walk then reaches 200 and pops
        // back to scene 22.
        switch (sceneStack[stackIndex]) {
            case 40:
                switch (sceneSubStep[stackIndex]) {
                    case 0:
                        GameMenuScreen.screenId = 3;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadLevel();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.stopSlide();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.unloadState();
                        GameMenuScreen.updateAnimation(100L);
                        sceneType = 2;
                        GameMenuScreen.startLevel(3);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.resetPendingDelay();
                        BaseGameCanvas.loadTextBank(10);
                        GameMenuScreen.updateAnimation(100L);
                        BaseGameCanvas.loadTextBank(9);
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.applyLevelKeys();
                        GameMenuScreen.updateAnimation(100L);
                        GameMenuScreen.clearState();
                        GameMenuScreen.updateAnimation(100L);
                        BattleScene.budget = 600;
                        GameMenuScreen.coinCount = 375;
                        GameMenuScreen.restoreScreen();
                        break;
                    case 3:
                        GameMenuScreen.spriteActive[0] = false;
                        menuTitle = 213;
                        summaryText = -1;
                        sceneState = 27;
                        GameMenuScreen.selectItem(11);
                        break;
                    case 4:
                        BattleScene.stopSlide();
                        sceneState = 27;
                        GameMenuScreen.selectItem(14);
                        break;
                    case 5:
                        BattleScene.stopSlide();
                        popupText = 220;
                        sceneState = 27;
                        GameMenuScreen.selectItem(15);
                        break;
                    case 6:
                        GameMenuScreen.playStageTrack2 = false;
                        setDelay(1500L);
                        setView(0, 240, 0, 320, 1500, 0L, 100, false);
                        dialogText = 113;
                        dialogExtra = 5;
                        dialogRank = -1;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 7:
                        BattleScene.stopSlide();
                        BattleScene.clock = 0L;
                        setDelay(4000L);
                        setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing, 2000, 100, true);
                        break;
                    case 8:
                        BattleScene.resetScroll();
                        GameMenuScreen.messageSkipped = false;
                        setWaitScene(true);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneN();
        }
    }

    public static final int stepSceneN() {
        // Scene 41 has no case below 9, so pushScene(41, 0) walks up and starts at 9.
        switch (sceneStack[stackIndex]) {
            case 41:
                switch (sceneSubStep[stackIndex]) {
                    case 9:
                        unusedBU = 4;
                        menuTitle = 214;
                        summaryText = 219;
                        sceneState = 27;
                        GameMenuScreen.selectItem(11);
                        break;
                    case 10:
                        BattleScene.stopSlide();
                        setDelay(2000L);
                        dialogText = 246;
                        dialogExtra = -1;
                        dialogRank = -1;
                        dialogFooter = -1;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 11:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    case 12:
                        BattleScene.resetScroll();
                        rangeStart = 241;
                        rangeEnd = 243;
                        sceneState = 27;
                        GameMenuScreen.selectItem(13);
                        break;
                    case 13:
                        BattleScene.stopSlide();
                        setDelay(4000L);
                        dialogText = 177;
                        dialogExtra = -1;
                        dialogRank = 3;
                        GameMenuScreen.selectItem(16);
                        break;
                    case 14:
                        if (!GameMenuScreen.messageSkipped) {
                            setDelay(3000L);
                            BattleScene.clock = 0L;
                            setTimedView(BaseGameCanvas.getLineCount(dialogText, 240) * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing, 3000, 100, false);
                        }
                        GameMenuScreen.messageSkipped = false;
                        break;
                    case 15:
                        BattleScene.resetScroll();
                        BattleScene.clock = 0L;
                        GameMenuScreen.screenId = 1;
                        sceneState = -1;
                        GameMenuScreen.enterLoadingScreen();
                        GameMenuScreen.unloadState();
                        GameMenuScreen.restoreScreen();
                        sceneType = -1;
                        playTime = 0L;
                        GameMenuScreen.spriteActive[4] = false;
                        BattleScene.resetProgress();
                        GameMenuScreen.playStageTrack();
                        setCameraFade(0L, 1000L, 0, 0, 0, 0, 0, 0, 255, 255, 255, 0, 0, 0);
                        setView(0, 240, 0, 320, 1500, 0L, 100, true);
                        setDelay(1500L);
                        setFlags(false, false, false, false);
                        break;
                    default:
                        return 1;
                }
                return 0;
            default:
                return stepSceneO();
        }
    }

    public static final int stepSceneO() {
        // Any scene id no earlier handler matched ends here and counts as handled, since 0 is
        // returned.
        return 0;
    }

    // Scene stepping

    public static final void nextStep() {
        // Offset 1 from the current sub-step; stepForced, if set, turns it into absolute sub-step
        // 1.
        setSceneStep(1, true);
    }

    public static final void setSceneStepTo(int step) {
        setSceneStep(step, true);
    }

    /**
     * Moves the current scene to a new sub-step and runs it; keeps running following
     * sub-steps as long as they neither start a wait state nor are handled.
     *
     * @param step offset from the current sub-step, or the absolute sub-step when stepForced is set
     */
    public static final void setSceneStep(int step, boolean stepFlag) {
        // Trace of scene 0 sub-step 161: pushScene(155, 0) runs 155 nested; after its sub-step 2,
        // steps 3 to 199 return 1 and are walked past, 200 pops, and stepping goes on at sub-step
        // 162 of scene 0.
        lastStepFlag = stepFlag;
        boolean callStepScene;
        do {
            callStepScene = false;
            // Reset so that a sub-step setting no wait leaves −1 and the loop goes on.
            sceneState = -1;
            if (stepForced) {
                sceneSubStep[stackIndex] = step;
                stepForced = false;
            } else {
                sceneSubStep[stackIndex] += step;
            }
            // Breakpoint set by setLastScene: the step is not run and the game restarts.
            if (breakLevel == sceneStack[stackIndex] && breakStep == sceneSubStep[stackIndex]) {
                GameMenuScreen.startNewGame();
                return;
            }
            // While stepActive is true, setStepOffset only edits the sub-step and sets
            // stepOffsetSet.
            stepActive = true;
            stepOffsetSet = false;
            int result = stepScene();
            stepActive = false;
            if (result == 1) {
                // sub-steps from 200 on end a pushed scene and return to the one below it
                if (sceneSubStep[stackIndex] >= 200) {
                    // Popping returns to the caller, and the loop then adds 1 to its sub-step, so
                    // a pushed scene resumes its caller just past the pushing sub-step.
                    stackIndex--;
                    if (stackIndex < 0) {
                        GameMenuScreen.screenId = 105;
                        GameMenuScreen.clearSavedGame();
                        return;
                    }
                }
                // An unhandled sub-step does not stop stepping; the walk goes on one by one until
                // a handled step or 200.
                callStepScene = true;
            } else if (result == 0 && sceneState == -1) {
                // With a subtitle wait pending (sequenceRunning), the loop stops even though no scene
                // wait was set. The wait's own handling resumes stepping later.
                if (!sequenceRunning && !saveModeActive) {
                    // Handled without a wait: keep stepping unless a sequence or save mode is
                    // active, in which case advancePending marks that stepping stopped early.
                    callStepScene = stackIndex >= 0;
                } else {
                    advancePending = true;
                    callStepScene = false;
                }
            }
            // If the handler already moved the sub-step, the next pass runs that sub-step without
            // adding 1.
            step = stepOffsetSet ? 0 : 1;
        } while (callStepScene);
        if (stackIndex >= 0) {
            // Records the wait kind the top scene stopped on.
            sceneResult[stackIndex] = sceneState;
        }
    }

    public static final void pushScene(int level, int subStep) {
        // No bound check; pushing past 20 levels would run off the stack arrays.
        stackIndex++;
        sceneStack[stackIndex] = level;
        // The requested sub-step is taken as absolute, so pushScene(0, 40) starts scene 0 at 40.
        stepForced = true;
        setSceneStepTo(subStep);
    }

    public static final void repeatStep() {
        // Runs the current sub-step again by giving its own number as the absolute target.
        stepForced = true;
        setSceneStepTo(sceneSubStep[stackIndex]);
    }

    public static final void setLastScene(int level, int subStep) {
        // setSceneStep compares both values before each step, so a breakpoint fires only at that
        // exact scene and sub-step.
        breakLevel = level;
        breakStep = subStep;
    }

    public static final boolean checkEncounter() {
        // Results 7 and 4 jump to absolute sub-step 6 (4 also counts in resultCounter and 7 sets
        // waitFlag); result 5 jumps to 20; both stop the timeout. Any other result returns false
        // and changes nothing.
        if (BattleScene.result != 7 && BattleScene.result != 4) {
            if (BattleScene.result == 5) {
                sceneTimerRunning = false;
                setStepOffset(20, true);
                return true;
            }
            return false;
        }
        if (BattleScene.result == 4) {
            BattleScene.resultCounter++;
        }
        waitFlag = BattleScene.result == 7;
        sceneTimerRunning = false;
        setStepOffset(6, true);
        return true;
    }

    /**
     * Runs the path and camera setup for levelPhase. It returns 1 for a phase with no setup. The
     * return value is ignored by changeLevelPhase.
     */
    public static final int runLevelPhase() {
        // Each case sets up path actors for one phase. advancePhase moves to the next number, so
        // 50 can be followed by 51 to 57; 57 moves the scene one sub-step on, and 93 clears the
        // actors and does the same.
        switch (levelPhase) {
            case 20:
                // Actor 1 gets /a18 at speed 0 and is placed from node 0 at node 8.
                playPath("/UA_LEV01_Cin01c_SEB_GARDES.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a18"}, 0);
                setPathCamera(1, 0, 8, false, true);
                break;
            case 21:
                // Actor 2 is built from the path, and actors 3, 4 and 5 are copies of it at speed
                // 3, each placed at its own node; actors 6 and 7 follow the same pattern.
                playPath("/UA_LEV01_Cin01c_SEB_GARDES.path.csv", GameMenuScreen.spriteList[0], 2, new String[]{"/a18", "/a5"}, 0);
                setPathCamera(2, 0, 5, false, true);
                copyPathCamera(3, 2, 3);
                setPathCamera(3, 0, 29, false, true);
                copyPathCamera(4, 2, 3);
                setPathCamera(4, 0, 7, false, false);
                copyPathCamera(5, 2, 3);
                setPathCamera(5, 0, 3, false, true);
                playPath("/UA_LEV01_Cin01c_SEB_GARDES.path.csv", GameMenuScreen.spriteList[0], 6, new String[]{"/a5", "/a5"}, 3);
                setPathCamera(6, 0, 15, false, true);
                copyPathCamera(7, 6, 3);
                setPathCamera(7, 0, 2, false, true);
                break;
            case 22:
                // The four-argument setPathCamera moves actor 4 from node 7 to node 4 over 2200 ms
                // with the move linked; copies 6 and 7 move likewise.
                playPath("/UA_LEV01_Cin01c_SEB_GARDES.path.csv", GameMenuScreen.spriteList[0], 4, new String[]{"/a6", "/a5"}, 3);
                setPathCamera(4, 0, 0, false, true);
                setPathCamera(4, 7, 4, 2200);
                copyPathCamera(6, 4, 3);
                setPathCamera(6, 1, 0, true, true);
                setPathCamera(6, 15, 0, 2200);
                copyPathCamera(7, 4, 3);
                setPathCamera(7, 1, 0, true, true);
                setPathCamera(7, 2, 1, 2200);
                break;
            case 50:
                // Builds twelve actors, 0 to 11, from one path file; copies share the path of
                // their source and get their own speed and start node.
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 1, new String[]{"/a33", "/a34"}, 6);
                setPathCamera(1, 1, 49, false, true);
                copyPathCamera(2, 1, 6);
                setPathCamera(2, 1, 48, false, true);
                copyPathCamera(3, 1, 6);
                setPathCamera(3, 0, 50, false, true);
                copyPathCamera(4, 1, 6);
                setPathCamera(4, 0, 51, false, true);
                copyPathCamera(5, 1, 6);
                setPathCamera(5, 0, 31, false, true);
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 6, new String[]{"/a18", "/a5", "/a16"}, 12);
                setPathCamera(6, 0, 10, false, true);
                copyPathCamera(7, 6, 12);
                setPathCamera(7, 0, 9, false, true);
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 8, new String[]{"/a18"}, 12);
                setPathCamera(8, 0, 11, false, true);
                copyPathCamera(9, 8, 12);
                setPathCamera(9, 0, 12, false, true);
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 10, new String[]{"/a18", "/a16"}, 15);
                setPathCamera(10, 0, 47, false, false);
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 11, new String[]{"/a18", "/a1"}, 12);
                setPathCamera(11, 0, 0, false, false);
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a5", "/a18"}, 11);
                setPathCamera(0, 0, 6, false, true);
                setPathCamera(0, 6, 5, 2000);
                break;
            case 51:
                setPathCamera(0, 1, 5, false, true);
                setPathCamera(0, 5, 5, 2000);
                break;
            case 52:
                setPathCamera(6, 1, 10, false, true);
                setPathCamera(6, 10, 8, 2000);
                setPathCamera(7, 1, 9, false, true);
                setPathCamera(7, 9, 7, 2000);
                break;
            case 53:
                setPathCamera(6, 2, 8, true, false);
                setPathCamera(6, 8, 8, 2000);
                setPathCamera(7, 2, 7, true, false);
                setPathCamera(7, 7, 7, 2000);
                break;
            case 54:
                setPathCamera(0, 0, 5, false, true);
                setPathCamera(0, 5, 3, 5000);
                break;
            case 55:
                setPathCamera(0, 0, 3, false, true);
                setPathCamera(0, 3, 2, 2000);
                break;
            case 56:
                setSpriteStep(3, 17);
                setPathCamera(0, 0, 2, false, true);
                setPathCamera(0, 2, 1, 2000);
                break;
            // Moves the scene on by one sub-step; phase 57 sets no actors.
            case 57:
                setStepOffset(1, false);
                break;
            case 90:
                playPath("/UA_LEV02_Cirs.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/a18", "/a16"}, 11);
                setPathCamera(0, 0, 1, true, false);
                setPathCamera(0, 1, 1, 2000);
                break;
            case 91:
                setPathCamera(0, 1, 1, true, false);
                setPathCamera(0, 1, 1, 1000);
                break;
            case 92:
                // Queues four subtitle lines, the first held for 500 ms, then places actors 10 and
                // 11 and moves actor 0 on node 1 for 1000 ms.
                setTimedScene(500L, false, 2, 18);
                setSpriteStep(3, 19);
                setSpriteStep(2, 20);
                setSpriteStep(3, 21);
                setPathCamera(10, 1, 47, false, false);
                setPathCamera(11, 1, 0, true, false);
                setPathCamera(0, 1, 1, 1000);
                break;
            case 93:
                clearScene();
                setStepOffset(1, false);
                break;
            case 100:
                // A speed of −1 makes the actor fixed rather than moving at a speed; here the
                // shape passed is BattleScene.hudColor.
                playPath("/UA_LEV03_CINcam031.path.csv", BattleScene.hudColor, 0, new String[]{"/b9"}, -1);
                GameMenuScreen.pathActors[0].setFrameMask(507);
                setPathCamera(0, 0, 68, false, false);
                setPathCamera(0, 68, 69, 2000);
                break;
            case 101:
                setPathCamera(0, 69, 70, 2500);
                break;
            case 102:
                setPathCamera(0, 0, 70, false, false);
                setPathCamera(0, 70, 70, 2500);
                break;
            case 103:
                setPathCamera(0, 0, 70, false, false);
                setPathCamera(0, 70, 71, 2000);
                break;
            case 104:
                // Phases 104, 109 and 134 end a camera chain by releasing every actor.
                clearScene();
                break;
            case 105:
                playPath("/UA_LEV04_CIN_PONT2.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/b9"}, -1);
                GameMenuScreen.pathActors[0].setFrameMask(507);
                setPathCamera(0, 0, 69, false, false);
                setPathCamera(0, 69, 70, 2000);
                break;
            case 106:
                setPathCamera(0, 70, 71, 2500);
                break;
            case 107:
                setPathCamera(0, 0, 71, false, false);
                setPathCamera(0, 71, 71, 2500);
                break;
            case 108:
                setPathCamera(0, 0, 71, false, false);
                setPathCamera(0, 71, 72, 2000);
                break;
            case 109:
                clearScene();
                break;
            case 130:
                playPath("/UA_LEV02_CIN04a.path.csv", GameMenuScreen.spriteList[0], 0, new String[]{"/b9", "/b21", "/b20"}, -1);
                GameMenuScreen.pathActors[0].setFrameMask(507);
                setPathCamera(0, 0, 62, false, false);
                setPathCamera(0, 62, 63, 2000);
                break;
            case 131:
                setPathCamera(0, 63, 64, 2500);
                break;
            case 132:
                setPathCamera(0, 1, 64, false, false);
                setPathCamera(0, 64, 64, 2500);
                break;
            case 133:
                setPathCamera(0, 2, 64, false, false);
                setPathCamera(0, 64, 65, 2000);
                break;
            case 134:
                clearScene();
                break;
            default:
                return 1;
        }
        return 0;
    }

    public static final void advancePhase() {
        // Relative change by one; this is also what actorDone calls.
        changeLevelPhase(1, false);
    }

    public static final void changeLevelPhase(int levelPhaseIn, boolean setLevelPhase) {
        // pathState goes to −1 before the new phase, and the helpers the phase calls set it again.
        pathState = -1;
        levelPhase = setLevelPhase ? levelPhaseIn : levelPhase + levelPhaseIn;
        runLevelPhase();
    }

    public static final void setPhaseTo(int phase) {
        changeLevelPhase(phase, true);
    }

    public static final void setWaitFlag(boolean b) {
        // true requests sequence type 2, false type 3.
        setWaitState(b ? 2 : 3);
    }

    public static final void setWaitState(int waitCase) {
        // Starts a sequence when none is running; otherwise the request waits in nextSequence and
        // the running type stays.
        if (!sequenceRunning) {
            sequenceRunning = true;
            sequenceType = waitCase;
            return;
        }
        nextSequence = waitCase;
    }

    /**
     * Ends the body of a sequence of type 2 or 3: GameMenuScreen then fades back in (fadeStep 4 and
     * 5) and closes the sequence.
     */
    public static final void finishSequence() {
        fadeStep = 4;
    }

    public static final void setCamera(int red, int green, int blue, int fgR, int fgG, int fgB) {
        // Slot −1 makes storeAndSetCamera store nothing, so only the six colors change.
        storeAndSetCamera(-1, red, green, blue, fgR, fgG, fgB);
    }

    public static final void storeAndSetCamera(int index, int red, int green, int blue, int fgR, int fgG, int fgB) {
        // The old colors are saved before they are overwritten.
        storeCamera(index);
        BattleScene.colorR = red;
        BattleScene.colorG = green;
        BattleScene.colorB = blue;
        BattleScene.fgRed = fgR;
        BattleScene.fgGreen = fgG;
        BattleScene.fgBlue = fgB;
    }

    public static final void storeCamera(int index) {
        // Slot index × 6 gives the first entry: slot 2 uses entries 12 to 17. Index −1 skips the
        // store; only 0, 1 and 2 fit in the 18 entries.
        if (index != -1) {
            cameraStore[index * 6 + 0] = BattleScene.colorR;
            cameraStore[index * 6 + 1] = BattleScene.colorG;
            cameraStore[index * 6 + 2] = BattleScene.colorB;
            cameraStore[index * 6 + 3] = BattleScene.fgRed;
            cameraStore[index * 6 + 4] = BattleScene.fgGreen;
            cameraStore[index * 6 + 5] = BattleScene.fgBlue;
        }
    }

    public static final void restoreCamera(int index) {
        // Same layout as storeCamera; −1 leaves the colors as they are.
        if (index != -1) {
            BattleScene.colorR = cameraStore[index * 6 + 0];
            BattleScene.colorG = cameraStore[index * 6 + 1];
            BattleScene.colorB = cameraStore[index * 6 + 2];
            BattleScene.fgRed = cameraStore[index * 6 + 3];
            BattleScene.fgGreen = cameraStore[index * 6 + 4];
            BattleScene.fgBlue = cameraStore[index * 6 + 5];
        }
    }

    public static final void setSceneTimed(int level, int subStep, int timeout) {
        // The timeout's target level and sub-step are only stored here.
        sceneTimerRunning = true;
        sceneTimer = 0;
        sceneTimeout = timeout;
        timeoutLevel = level;
        timeoutStep = subStep;
    }

    public static final void setDelay(long timeRemainingStored) {
        // Wait kind 23 with the given time.
        sceneState = 23;
        sceneDelay = timeRemainingStored;
    }

    public static final void setCameraParams(long sceneTime, int textId) {
        // Wait kind 0: a text wait with the text id in sceneArg and its time in sceneDelay; the
        // state timer restarts and the wheel, ring and buttons are hidden.
        sceneState = 0;
        sceneArg = textId;
        sceneDelay = sceneTime;
        GameMenuScreen.stateTimer = 0L;
        setFlags(false, false, false, false);
    }

    public static final void playSceneSound(String name, boolean transition) {
        // Loops 1 with no play time; the sprite slot is 0 and the ring is shown.
        playSceneSound(name, transition, 0, true);
    }

    public static final void playSceneSound(String name, boolean transition, int sprite, boolean overlay) {
        playSceneSound(name, 0L, 1, transition, sprite, overlay);
    }

    public static final void playSceneSound(String name, boolean transition, int sprite) {
        playSceneSound(name, 0L, 1, transition, sprite, true);
    }

    public static final void playSceneSound(String name, long sceneTime, int loops, boolean transition, int sprite, boolean overlay) {
        // Wait kind 2. The named resource is loaded into the sprite slot, seeked to frame 0 and
        // played, looping only when sceneTime is non-zero; loops goes to sceneArg for
        // updateTimedScene.
        sceneState = 2;
        activeSprite = sprite;
        GameMenuScreen.spriteList[sprite].loadFromResource(name);
        GameMenuScreen.spriteActive[sprite] = true;
        sceneDelay = sceneTime;
        sceneArg = loops;
        GameMenuScreen.spriteFlag[sprite] = transition;
        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[sprite]);
        GameMenuScreen.spriteList[sprite].seek(0);
        GameMenuScreen.spriteList[sprite].playWithLoop(sceneTime != 0L);
        BattleScene.clearEffects();
        // Only the ring follows the overlay flag; wheel and buttons are hidden.
        setFlags(false, false, overlay, false);
        GameMenuScreen.pendingReset = true;
    }

    public static final void playSceneSound(String name, long sceneTime, int loops, boolean transition) {
        playSceneSound(name, sceneTime, loops, transition, 0, true);
    }

    public static final void crossFade(int from, int to, long sceneTime, long sceneTimeEnd) {
        // The int-only overload passes the literal "" for both names; since these strings are
        // compared by reference, the loading block is skipped and the slots keep what they hold.
        crossFade("", "", from, to, sceneTime, sceneTimeEnd);
    }

    public static final void crossFade(String name1, String name2, int from, int to, long sceneTime, long sceneTimeEnd) {
        if (name1 != "" && name2 != "") {
            GameMenuScreen.spriteList[from].loadFromResource(name1);
            GameMenuScreen.spriteList[to].loadFromResource(name2);
            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[from]);
            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[to]);
            GameMenuScreen.pendingReset = true;
        }
        // Wait kind 3; both slots are switched off, and the cross-fade runs from the from slot to
        // the to slot after sceneTime for sceneTimeEnd.
        sceneState = 3;
        GameMenuScreen.crossFadeFrom = from;
        GameMenuScreen.spriteActive[GameMenuScreen.crossFadeFrom] = false;
        GameMenuScreen.crossFadeTo = to;
        GameMenuScreen.spriteActive[GameMenuScreen.crossFadeTo] = false;
        sceneDelay = sceneTime;
        crossFadeDuration = sceneTimeEnd;
    }

    public static final void crossFade(String name1, String name2) {
        crossFade(name1, name2, 0, 1);
    }

    public static final void crossFade(String name1, String name2, int from, int to) {
        // Loads both resources here and then cross-fades with no start delay over 1500 ms.
        GameMenuScreen.spriteList[from].loadFromResource(name1);
        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[from]);
        GameMenuScreen.spriteList[to].loadFromResource(name2);
        GameMenuScreen.applyPalette(GameMenuScreen.spriteList[to]);
        crossFade(from, to, 0L, 1500L);
    }

    public static final void loadTextPair(String text1, String text2) {
        // Sprite slot 0 is used by default.
        loadTextPair(text1, text2, 0);
    }

    public static final void loadTextPair(String text1, String text2, int sprite) {
        // Wait kind 4. sceneParam becomes −1, so callers that need another value set it
        // afterwards; slot 0 and the given slot are hidden and the wheel, ring and buttons shown.
        sceneState = 4;
        sceneArg = sprite;
        sceneParam = -1;
        GameMenuScreen.spriteActive[sprite] = false;
        BattleScene.isOnline = false;
        GameMenuScreen.spriteActive[0] = false;
        setFlags(false, true, true, true);
        BattleScene.clearEffects();
        BattleScene.finished = true;
        BattleScene.loadStage(text1, text2);
    }

    public static final void playPanCinema(String text1, String text2, int arg, int param, int sprite, long sceneTime) {
        // The six-argument form sets inBattle, the sprite slot and a time; the four-argument form
        // clears inBattle and camParam.
        BattleScene.inBattle = true;
        camParam = sprite;
        sceneDelay = sceneTime;
        startPanCinema(text1, text2, arg, param);
    }

    public static final void playPanCinema(String text1, String text2, int arg, int param) {
        BattleScene.inBattle = false;
        camParam = -1;
        startPanCinema(text1, text2, arg, param);
    }

    public static final void startPanCinema(String text1, String text2, int arg, int param) {
        // Wait kind 5 with arg and param in sceneArg and sceneParam.
        sceneState = 5;
        GameMenuScreen.spriteActive[0] = false;
        BattleScene.isOnline = false;
        sceneArg = arg;
        sceneParam = param;
        setWheelShown(true);
        setButtonsShown(true);
        BattleScene.startLevel(text1, text2);
    }

    public static final void startTargetSceneLatched(String text1, String text2, int unused1, int unused2, int x, int y, int size,
            int range, int time, int count, int kind, int timeout, boolean repeat) {
        // setupTargetScene clears dialogLatched, so the latched form sets it after the setup call.
        BattleScene.isRouted = true;
        setupTargetScene(text1, text2, unused1, unused2, x, y, size, range, time, count, kind, timeout, repeat);
        BattleScene.dialogLatched = true;
    }

    public static final void startTargetScene(String text1, String text2, int unused1, int unused2, int x, int y, int size,
            int range, int time, int count, int kind, int timeout, boolean repeat) {
        BattleScene.isRouted = true;
        setupTargetScene(text1, text2, unused1, unused2, x, y, size, range, time, count, kind, timeout, repeat);
    }

    public static final void setupTargetScene(String text1, String text2, int unused1, int unused2, int x, int y, int size,
            int range, int time, int count, int kind, int timeout, boolean repeat) {
        // Wait kind 6. Track 14 plays and the target values are copied; repeat goes to
        // BattleScene.actionPending and count to targetRegion.
        GameMenuScreen.playTrack(14, 122000L);
        sceneState = 6;
        GameMenuScreen.spriteActive[0] = false;
        BattleScene.isOnline = false;
        targetX = x;
        targetY = y;
        targetSize = size;
        targetRange = range;
        transitionTime = time;
        targetKind = kind;
        targetRegion = count;
        targetTimeout = timeout;
        BattleScene.actionPending = repeat;
        BattleScene.dialogLatched = false;
        setFlags(false, true, true, true);
        BattleScene.clearEffects();
        BattleScene.initRoute(text1, text2);
    }

    public static final void startTargetSequence(String text1, String text2, int arg, int unused1, int unused2, int x, int y,
            int size, int range, int time, int timeout) {
        // Copies the target values and runs a type-2 sequence without routing or latch.
        BattleScene.isRouted = false;
        targetX = x;
        targetY = y;
        targetSize = size;
        targetRange = range;
        transitionTime = time;
        targetTimeout = timeout;
        BattleScene.actionPending = false;
        BattleScene.dialogLatched = false;
        startSequence(text1, text2, arg, 2, 0, 0);
    }

    public static final void startSequence(String name1, String name2, int arg, int type, int arg2, int param) {
        // Uses the second-to-last sprite slot by default.
        startSequence(name1, name2, arg, type, arg2, param, GameMenuScreen.spriteList.length - 2);
    }

    public static final void startSequence(String name1, String name2, int arg, int type, int arg2, int param, int sprite) {
        // Wait kind 7. The sequence type is stored in BattleScene.availableDragons: type 1
        // replaces sceneArg and sceneParam with arg2 and param, type 0 marks BattleScene finished.
        GameMenuScreen.playTrack(2, 120000L);
        sceneState = 7;
        sceneArg = sprite;
        sequenceArg = arg;
        BattleScene.availableDragons = (byte) type;
        BattleScene.isOnline = true;
        setFlags(false, true, true, true);
        GameMenuScreen.clearSprites();
        if (BattleScene.availableDragons == 1) {
            sceneArg = arg2;
            sceneParam = param;
        } else if (BattleScene.availableDragons == 0) {
            BattleScene.finished = true;
        }
        BattleScene.showMessage(name1, name2);
    }

    public static final void startScopeScene(String text, int minZoom, int maxZoom, int x, int y, int sprite, int zoom) {
        // Wait kind 15. The y start goes through the same mapping as startCameraMove's: y 5760
        // gives 5760 × 12288 >> 14 = 4320, plus 2048, so 6368. Slot 0 keeps the old colors before
        // the scope colors are set.
        sceneState = 15;
        GameMenuScreen.spriteActive[0] = false;
        setFlags(false, false, false, false);
        BaseGameCanvas.setFileBank(GameMenuScreen.gameFont);
        sceneArg = minZoom;
        sceneParam = maxZoom;
        camParam = sprite;
        startScope(text, minZoom, maxZoom, x, 2048 + (int) (y * 12288L >> 14), zoom);
        storeAndSetCamera(0, 158, 221, 140, 20, 50, 10);
    }

    public static final void setTimedScene(long delay, boolean hold, int speaker, int textId) {
        // Sets the delay and hold flag read by setSpriteStep before it queues the line.
        idleTimer = delay;
        messageHold = hold;
        setSpriteStep(speaker, textId);
    }

    /** Queues a subtitle line: speaker index and text id. */
    public static final void setSpriteStep(int speaker, int textId) {
        // Example: a line queued with no delay and no hold while no sequence runs starts sequence
        // type 0. A delayed or held line instead cancels any running sequence. A plain line during
        // a running sequence leaves it as it is.
        subtitleQueueStart++;
        subtitleQueueEnd++;
        subtitleQueue[(subtitleQueueStart - 1) * 2] = speaker;
        subtitleQueue[(subtitleQueueStart - 1) * 2 + 1] = textId;
        if (idleTimer <= 0L && !messageHold) {
            if (!sequenceRunning) {
                setWaitState(0);
                return;
            }
        } else if (sequenceRunning) {
            sequenceRunning = false;
            sequenceType = -1;
        }
    }

    public static final void setCameraTimed(int x, int y, int zoom, long delay, long duration, boolean smooth) {
        setCameraTimed(x, y, zoom, delay, duration, smooth, 0, 0);
    }

    public static final void setCameraTimed(int x, int y, int zoom, long delay, long duration, boolean smooth, int startIndex, int endIndex) {
        // Marks slots startIndex to endIndex, both inclusive, visible and active; the six-argument
        // form covers slot 0 only.
        for (int i = startIndex; i <= endIndex; i++) {
            GameMenuScreen.spriteVisible[i] = true;
            GameMenuScreen.spriteActive[i] = true;
        }
        startCameraMove(x, y, zoom, delay, duration, smooth);
    }

    public static final void startCameraMove(int x, int y, int zoom, long delay, long duration, boolean smooth) {
        // x per mille becomes 14-bit: 415 gives 6799. y maps 0..1000 onto 2048..14336: 487 gives
        // 7979, then 5984, then 8032. Zoom percent becomes 14-bit: 550 gives 90112.
        cameraMoveRunning = true;
        viewX = (x << 14) / 1000;
        viewY = 2048 + (int) ((y << 14) / 1000 * 12288L >> 14);
        viewW = (zoom << 14) / 100;
        cameraDelay = delay;
        cameraDuration = duration;
        cameraSmooth = smooth;
    }

    public static final void setupScene() {
        // Zoom starts at once, and the colors are saved to slot 0 before the fixed setup colors
        // are set.
        setupSceneActive = true;
        BattleScene.startZoom(0L);
        storeAndSetCamera(0, 158, 221, 140, 20, 50, 10);
        setFlags(false, false, false, false);
    }

    public static final void endSetupScene() {
        // The timer is reset only when a camera move was still running.
        if (cameraMoveRunning) {
            BattleScene.resetTimer();
            cameraMoveRunning = false;
        }
        setupSceneActive = false;
        zoomRunning = false;
        BattleScene.stopZoom();
        restoreCamera(0);
    }

    public static final void startFade(long time) {
        // Sets the fade time and starts the trail effect.
        fadeTime = time;
        BattleScene.startTrail();
    }

    public static final void startFocus(long time, int x, int y) {
        // Sets the focus time and starts the stars at the given point.
        focusTime = time;
        BattleScene.initStars(x, y);
    }

    public static final void setCameraFade(long delay, long time, int fromR, int fromG, int fromB, int fromFgR, int fromFgG, int fromFgB,
            int toR, int toG, int toB, int toFgR, int toFgG, int toFgB) {
        // The start colors are applied at once through setCamera, so the first frame already shows
        // them.
        BattleScene.resetTransition();
        fadeRunning = true;
        effectLength = delay;
        easing = time;
        BattleScene.waveStartA = fromR;
        BattleScene.waveStartB = fromG;
        BattleScene.waveStartC = fromB;
        BattleScene.waveStartD = fromFgR;
        BattleScene.waveStartE = fromFgG;
        BattleScene.waveStartF = fromFgB;
        BattleScene.waveEndA = toR;
        BattleScene.waveEndB = toG;
        BattleScene.waveEndC = toB;
        BattleScene.waveEndD = toFgR;
        BattleScene.waveEndE = toFgG;
        BattleScene.waveEndF = toFgB;
        setCamera(BattleScene.waveStartA, BattleScene.waveStartB, BattleScene.waveStartC, BattleScene.waveStartD, BattleScene.waveStartE, BattleScene.waveStartF);
    }

    public static final void setView(int x, int y, int w, int h, int duration, long delay, int speed, boolean opening) {
        // Stores the rectangle and timing and starts the slide with the same values.
        slideRunning = true;
        viewMoving = true;
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        viewDuration = duration;
        viewDelay = delay;
        viewSpeed = speed;
        viewOpening = opening;
        BattleScene.startSlide(viewX, viewY, viewW, viewH, viewDuration, viewSpeed, viewOpening);
    }

    public static final void setTimedView(int x, int y, int zoom, boolean opening) {
        setTimedView(x, y, zoom, opening, false);
    }

    public static final void setTimedView(int x, int y, int zoom, boolean opening, boolean reverse) {
        // The opening flag picks zoomStep 240, otherwise 1; zoomStart takes x, and zoomElapsed
        // restarts at 0.
        unusedFlagM = true;
        viewX = x;
        viewY = y;
        viewW = zoom;
        viewOpening = opening;
        timedZoomFlag = reverse;
        zoomStart = x;
        zoomElapsed = 0;
        zoomTarget = zoom;
        zoomStep = opening ? 240 : 1;
    }

    public static final void setLetterbox(int x, int y, int w, int h, int speed, long delay, long open, long hold, long close) {
        // Stores delay, open, hold and close times with the rectangle; nothing here starts a
        // timer.
        mixRunning = true;
        frameDelay = delay;
        frameOpen = open;
        frameHold = hold;
        frameClose = close;
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        viewSpeed = speed;
    }

    public static final void setCameraFlash(int duration, int strength, int speed) {
        // Turns the meters on before initializing them.
        BattleScene.meterOn = true;
        BattleScene.initMeters(duration, strength, speed);
    }

    public static final void shakeCamera(int mode, int amountX, int amountY, int duration) {
        BattleScene.startFlash(mode, amountX, amountY, duration);
    }

    public static final void setFlags(boolean background, boolean flag, boolean flag1, boolean flag2) {
        // background is not read; the other three set wheel, ring and buttons in order.
        setWheelShown(flag);
        setRingShown(flag1);
        setButtonsShown(flag2);
    }

    public static final void setWheelShown(boolean flag) {
        wheelShown = flag;
    }

    public static final void setRingShown(boolean flag) {
        ringShown = flag;
    }

    public static final void setButtonsShown(boolean flag) {
        buttonsShown = flag;
    }

    public static final void setPhaseIndex(int phase) {
        setPhaseTo(phase);
    }

    public static final void playPath(String path, ShapeAnimation shape, int actorId, String[] sprites, int speed) {
        // The actor in actorId is replaced, and speed −1 makes it fixed. Its effect layer starts
        // at 1 until setPathCamera sets the node's layer.
        pathState = 0;
        CameraPath.loadPath(path, shape, true);
        GameMenuScreen.pathActors[actorId] = new Actor(shape, sprites, CameraPath.pathData);
        if (speed != -1) {
            GameMenuScreen.pathActors[actorId].setSpeed(speed);
        } else {
            GameMenuScreen.pathActors[actorId].setFixed(true);
        }
        GameMenuScreen.effectLayer[actorId] = 1;
        GameMenuScreen.pendingReset = true;
    }

    public static final void copyPathCamera(int actorId, int sourceId, int speed) {
        pathState = 0;
        // The new actor is built from the one in sourceId, which must already exist.
        GameMenuScreen.pathActors[actorId] = new Actor(GameMenuScreen.pathActors[sourceId]);
        if (speed != -1) {
            GameMenuScreen.pathActors[actorId].setSpeed(speed);
        } else {
            GameMenuScreen.pathActors[actorId].setFixed(true);
        }
        GameMenuScreen.effectLayer[actorId] = 1;
    }

    public static final void releaseSlot(int actorId) {
        // The slot must hold an actor; clearScene checks for null first, a direct call does not.
        pathState = -1;
        GameMenuScreen.pathActors[actorId].release();
        GameMenuScreen.effectLayer[actorId] = -1;
        GameMenuScreen.pathActors[actorId] = null;
    }

    public static final void clearScene() {
        pathState = -1;
        for (int i = 0; i < GameMenuScreen.pathActors.length; i++) {
            if (GameMenuScreen.pathActors[i] != null) {
                releaseSlot(i);
            }
        }
    }

    public static final void setPathCamera(int actorId, int startNode, int endNode, boolean reverse, boolean bool2) {
        // Places the actor at endNode and takes the layer of that node; reverse and bool2 go to
        // the actor before placing.
        pathState = 1;
        GameMenuScreen.pathActors[actorId].setReverse(reverse);
        GameMenuScreen.pathActors[actorId].setStartNode(startNode, bool2);
        CameraPath.placeAtNode(GameMenuScreen.pathActors[actorId], endNode);
        GameMenuScreen.pathActors[actorId].setTime(0L);
        GameMenuScreen.effectLayer[actorId] = CameraPath.nodeLayers[endNode];
    }

    public static final void setPathCamera(int actorId, int fromNode, int toNode, int duration) {
        // The move is linked.
        moveActorOnPath(actorId, fromNode, toNode, duration, true);
    }

    public static final void moveActorOnPath(int actorId, int fromNode, int toNode, int duration, boolean linked) {
        // pathState 3 marks a move in progress, with the actor and linked flag kept for whoever
        // watches it.
        pathActor = actorId;
        pathLinked = linked;
        CameraPath.moveBetweenNodes(GameMenuScreen.pathActors[pathActor], fromNode, toNode, duration);
        GameMenuScreen.effectLayer[pathActor] = CameraPath.nodeLayers[fromNode];
        pathState = 3;
    }

    public static final void requestQuickSave() {
        // The quick form only enters save mode.
        setWaitScene(false);
    }

    public static final void setWaitScene(boolean fullSave) {
        // Nothing is saved while waitFlagState, saveBlocked or saveDisabled is set. A full save
        // shows the loading screen around saveGameState.
        if (!GameMenuScreen.waitFlagState && !GameMenuScreen.saveBlocked && !saveDisabled) {
            if (!fullSave) {
                GameMenuScreen.enterSaveMode();
                return;
            }
            GameMenuScreen.enterLoadingScreen();
            GameMenuScreen.saveGameState(true);
            GameMenuScreen.restoreScreen();
        }
    }

    public static final void exitLevel() {
        // A cleared level outside a wait shows stats screen 108 with dialog 182; anything else
        // starts a new game.
        GameMenuScreen.stopAllMusic();
        if (GameMenuScreen.levelCleared && !GameMenuScreen.waitFlagState) {
            GameMenuScreen.initStats();
            GameMenuScreen.spriteActive[0] = false;
            GameMenuScreen.screenId = 108;
            GameMenuScreen.enterLoadingScreen();
            GameMenuScreen.updateAnimation(100L);
            sceneType = 3;
            GameMenuScreen.clearSavedGame();
            GameMenuScreen.updateAnimation(100L);
            GameMenuScreen.clearState();
            GameMenuScreen.updateAnimation(100L);
            GameMenuScreen.restoreScreen();
            dialogText = 182;
            dialogExtra = -1;
            dialogRank = -1;
            dialogFooter = -1;
            GameMenuScreen.selectItem(16);
            return;
        }
        GameMenuScreen.startNewGame();
    }

    /** Inside a running step only the sub-step is changed; otherwise the scene steps at once. */
    public static final void setStepOffset(int offset, boolean absolute) {
        // Example from outside a step: setStepOffset(−1, false) moves back one sub-step and runs
        // it at once.
        if (stepActive) {
            if (absolute) {
                sceneSubStep[stackIndex] = offset;
            } else {
                sceneSubStep[stackIndex] += offset;
            }
            stepOffsetSet = true;
            return;
        }
        stepForced = absolute;
        setSceneStepTo(offset);
    }

    public static final void updateTimedScene(long elapsedTime) {
        updateTimedScene(elapsedTime, 0L);
    }

    public static final void updateTimedScene(long elapsedTime, long timeRemaining) {
        // With timeRemaining non-zero the step ends after that much time. With 0, each stop of the
        // clip lowers sceneArg: loops 1 ends after one play; a count starting at 0 goes negative
        // and only restarts the clip.
        GameMenuScreen.spriteList[activeSprite].advance(elapsedTime);
        if (timeRemaining != 0L) {
            timedSceneElapsed += elapsedTime;
            if (timedSceneElapsed >= timeRemaining) {
                timedSceneElapsed = 0L;
                nextStep();
            }
        } else if (!GameMenuScreen.spriteList[activeSprite].playing) {
            sceneArg--;
            if (sceneArg == 0) {
                nextStep();
            } else {
                GameMenuScreen.spriteList[activeSprite].seek(0);
                GameMenuScreen.spriteList[activeSprite].play();
            }
        }
        GameMenuScreen.updateBlink(elapsedTime);
    }

    // Telescope scope view; zoom values are 14-bit fixed point.

    public static final void startScope(String artName, int minZoom, int maxZoom, int x, int y, int zoom) {
        // The art is tinted with a fixed override color and played in slot 0.
        GameMenuScreen.spriteList[0].loadFromResource(artName);
        GameMenuScreen.spriteList[0].setOverrideColor(16777215);
        GameMenuScreen.spriteList[0].play();
        GameMenuScreen.spriteActive[0] = true;
        // For art 480 by 320, minZoom 100 gives scopeMinZoom 16384, view 480 by 320; maxZoom 1000
        // gives 163840 and max height 3200.
        BattleScene.scopeMinZoom = (minZoom << 14) / 100;
        int aspect = 320 * ((GameMenuScreen.spriteList[0].width << 14) / GameMenuScreen.spriteList[0].height);
        BattleScene.scopeMinW = (int) ((long) aspect * BattleScene.scopeMinZoom >> 14) >> 14;
        BattleScene.scopeMinH = 320 * BattleScene.scopeMinZoom >> 14;
        BattleScene.scopeMaxZoom = (maxZoom << 14) / 100;
        BattleScene.scopeMaxW = (int) ((long) aspect * BattleScene.scopeMaxZoom >> 14) >> 14;
        BattleScene.scopeMaxH = 320 * BattleScene.scopeMaxZoom >> 14;
        // 1392640 is 85 in 14-bit units; with max zoom 163840, zoomedHeight is 1760, so speed X is
        // 791 and speed Y 791 × 12288 >> 14 = 593.
        int zoomedHeight = 176 * BattleScene.scopeMaxZoom >> 14;
        BattleScene.scopeSpeedX = 1392640 / zoomedHeight;
        BattleScene.scopeSpeedY = (int) (1392640 / zoomedHeight * 12288L >> 14);
        BattleScene.scopeX = x;
        BattleScene.scopeY = y;
        BattleScene.scopeCenterX = 120;
        BattleScene.scopeCenterY = 160;
        // zoom 20 gives zoomFactor 3276 and zoom time 1000 of 5000, so currentZoom is 16384 +
        // 147456 × 1000 / 5000 = 45875, a view 1343 by 895 for that art.
        zoomFactor = (zoom << 14) / 100;
        BattleScene.scopeZoomTime = 5000 * zoom / 100;
        // The range times zoom time must fit an int: at 5000 ms this holds only while maxZoom −
        // minZoom stays under about 2620 percent.
        int currentZoom = BattleScene.scopeMinZoom + (BattleScene.scopeMaxZoom - BattleScene.scopeMinZoom) * BattleScene.scopeZoomTime / 5000;
        aspect = 320 * ((GameMenuScreen.spriteList[0].width << 14) / GameMenuScreen.spriteList[0].height);
        scopeViewW = (int) ((long) aspect * currentZoom >> 14) >> 14;
        scopeViewH = 320 * currentZoom >> 14;
        // Every active sprite is placed for the start position before the HUD is set up.
        for (int i = 0; i < GameMenuScreen.spriteList.length; i++) {
            if (GameMenuScreen.spriteActive[i]) {
                BattleScene.placeSprite(GameMenuScreen.spriteList[i], BattleScene.scopeX, BattleScene.scopeY, BattleScene.scopeCenterX, BattleScene.scopeCenterY, scopeViewW, scopeViewH);
            }
        }
        setupHud();
        setHudBounds();
        BaseGameCanvas.setKeyRepeat(2);
    }

    public static final void setupHud() {
        // The window is 216 by 128; (320 − 128) >> 2 = 48 is the panel height, so the panel
        // viewport is y 272 to 320 and the grid sits half that, 24, above it at y 248.
        scopeWidth = 216;
        scopeHeight = 128;
        BaseGameCanvas.initDefaults();
        hudLeft = BaseGameCanvas.loadSpriteNoFlip((short) 24848, (byte) 0, null);
        hudTop = BaseGameCanvas.loadSprite((short) 24848, (byte) 0, null, (byte) 1);
        hudRight = BaseGameCanvas.loadSprite((short) 24848, (byte) 0, null, (byte) 2);
        hudBottom = BaseGameCanvas.loadSprite((short) 24848, (byte) 0, null, (byte) 8);
        BaseGameCanvas.releaseResources();
        hudPanel = new ShapeAnimation();
        hudPanel.loadFromResource("/a63");
        hudPanel.layer = 4;
        hudPanel.setVisible(true);
        // Shift binds looser than subtraction, so 320 − scopeHeight >> 2 means (320 − scopeHeight)
        // >> 2.
        hudPanel.setViewport(0, 320 - (320 - scopeHeight >> 2), 240, 320 - scopeHeight >> 2);
        BattleScene.setGrid(63, 320 - (320 - scopeHeight >> 2) - (320 - scopeHeight >> 2 >> 1), 34, 320 - scopeHeight >> 2 >> 1, 1000);
        pulseBar = 0;
        pulseTimer = 0;
        pulseRising = true;
        GameMenuScreen.pendingReset = true;
    }

    public static final void clearHud() {
        hudLeft = null;
        hudTop = null;
        hudRight = null;
        hudBottom = null;
        // hudPanel is reset only when it exists, so clearHud may run twice.
        if (hudPanel != null) {
            hudPanel.reset();
            hudPanel = null;
        }
        BaseGameCanvas.setKeyRepeat(0);
    }

    /** Draws the dark mask around the scope window, its corners and the crosshair. */
    public static final void paintHud(Graphics graphics) {
        // With 216 by 128, xOffset is 12 and yOffset 96; four black rectangles cover everything
        // outside 12..228 by 96..224.
        int xOffset = 240 - scopeWidth >> 1;
        int yOffset = 320 - scopeHeight >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, yOffset);
        graphics.fillRect(0, yOffset, xOffset, scopeHeight);
        graphics.fillRect(xOffset + scopeWidth, yOffset, 240 - xOffset - scopeWidth, scopeHeight);
        graphics.fillRect(0, yOffset + scopeHeight, 240, 320 - yOffset - scopeHeight);
        // hudLeft, hudRight, hudBottom and hudTop go at the bottom-left, bottom-right, top-right
        // and top-left corners of the window.
        graphics.drawImage(hudLeft, xOffset, yOffset + scopeHeight, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(hudRight, xOffset + scopeWidth, yOffset + scopeHeight, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(hudBottom, xOffset + scopeWidth, yOffset, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(hudTop, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

        // crossLeft 23, crossWidth 194, crossTop 103 and crossHeight 115 for the 216 by 128
        // window.
        int crossLeft = xOffset + scopeWidth * 5 / 100 + 1;
        int crossWidth = scopeWidth * 90 / 100;
        int crossTop = yOffset + scopeHeight * 5 / 100 + 1;
        int crossHeight = scopeHeight * 90 / 100;

        graphics.setColor(1921805);
        // A 2-pixel vertical line at x 119 and horizontal line at y 159 cross at the screen
        // center, each with short ticks at its ends.
        graphics.fillRect(119, crossTop, 2, crossHeight);
        graphics.fillRect(116, crossTop, 8, 1);
        graphics.fillRect(116, crossTop + crossHeight, 8, 1);
        graphics.fillRect(crossLeft, 159, crossWidth, 2);
        graphics.fillRect(crossLeft, 156, 1, 8);
        graphics.fillRect(crossLeft + crossWidth, 156, 1, 8);
        // Corner brackets sit a sixth of the way in: the top-left one at 55, 122, drawn in two
        // colors with the inner one offset by a pixel.
        graphics.fillRect(crossLeft + crossWidth / 6, crossTop + crossHeight / 6, 7, 3);
        graphics.fillRect(crossLeft + crossWidth / 6, crossTop + crossHeight / 6, 3, 9);
        graphics.setColor(4571935);
        graphics.fillRect(crossLeft + crossWidth / 6 + 1, crossTop + crossHeight / 6 + 1, 5, 1);
        graphics.fillRect(crossLeft + crossWidth / 6 + 1, crossTop + crossHeight / 6 + 1, 1, 7);

        graphics.setColor(1921805);
        // The right brackets mirror the left ones around 240: 240 − 55 − 7 = 178.
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 7, crossTop + crossHeight / 6, 7, 3);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 3, crossTop + crossHeight / 6, 3, 9);
        graphics.setColor(4571935);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 7 + 1, crossTop + crossHeight / 6 + 1, 5, 1);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 3 + 1, crossTop + crossHeight / 6 + 1, 1, 7);

        graphics.setColor(1921805);
        // The bottom brackets mirror the top ones around 320: 320 − 122 − 3 = 195.
        graphics.fillRect(crossLeft + crossWidth / 6, 320 - (crossTop + crossHeight / 6) - 3, 7, 3);
        graphics.fillRect(crossLeft + crossWidth / 6, 320 - (crossTop + crossHeight / 6) - 9, 3, 9);
        graphics.setColor(4571935);
        graphics.fillRect(crossLeft + crossWidth / 6 + 1, 320 - (crossTop + crossHeight / 6) - 2, 5, 1);
        graphics.fillRect(crossLeft + crossWidth / 6 + 1, 320 - (crossTop + crossHeight / 6) - 9 + 1, 1, 7);

        graphics.setColor(1921805);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 7, 320 - (crossTop + crossHeight / 6) - 3, 7, 3);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 3, 320 - (crossTop + crossHeight / 6) - 9, 3, 9);
        graphics.setColor(4571935);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 7 + 1, 320 - (crossTop + crossHeight / 6) - 2, 5, 1);
        graphics.fillRect(240 - (crossLeft + crossWidth / 6) - 3 + 1, 320 - (crossTop + crossHeight / 6) - 9 + 1, 1, 7);

        paintDialFrame(graphics);

        // The clip is set back to the full 240 by 320 screen for later drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    /** Draws the gauge panel under the scope with its pulsing level bars. */
    public static final void paintDialFrame(Graphics graphics) {
        graphics.setColor(1921805);
        hudPanel.paint(graphics);
        // With window height 128 the box is 80 by 24 at x 100, y 248, and lineY is 320 − 48 − 12 −
        // 24 = 236.
        graphics.drawRect(100, 320 - (320 - scopeHeight >> 2) - (320 - scopeHeight >> 2 >> 1), 80, 320 - scopeHeight >> 2 >> 1);
        graphics.fillRect(180, 320 - (320 - scopeHeight >> 2) - (320 - scopeHeight >> 2 >> 1 >> 1), 30, 1);
        int lineY = 320 - (320 - scopeHeight >> 2) - (320 - scopeHeight >> 2 >> 1 >> 1) - (320 - scopeHeight >> 2 >> 1);
        graphics.fillRect(210, lineY, 1, 320 - scopeHeight >> 2 >> 1);
        graphics.fillRect(30, lineY, 180, 1);
        graphics.fillRect(30, lineY, 1, 320 - scopeHeight >> 2 >> 1);
        graphics.fillRect(30, lineY + (320 - scopeHeight >> 2 >> 1), 30, 1);
        BattleScene.drawGrid(graphics, 4571935);
        // i1 = 24 − 10 = 14 and i2 = 267: bar heights 7, 9, 11 and 14 grow toward the middle, at x
        // 110 and 166, 118 and 158, 126 and 150, 134 and 142.
        int i1 = (320 - scopeHeight >> 2 >> 1) - 10;
        int i2 = 320 - (320 - scopeHeight >> 2) - 5;
        // Eight bars light in turn as pulseBar runs 0..7. Each bar not lit keeps a dim shade
        // of its own.
        graphics.setColor((pulseBar == 0) ? 0xff00 : 0x3300);
        graphics.fillRect(0x6e, i2 - (i1 / 2), 3, i1 / 2);
        graphics.setColor((pulseBar == 7) ? 0xff00 : 0x3300);
        graphics.fillRect(0xa6, i2 - (i1 / 2), 3, i1 / 2);
        graphics.setColor((pulseBar == 1) ? 0xff00 : 0x6600);
        graphics.fillRect(0x76, i2 - ((4 * i1) / 6), 3, (4 * i1) / 6);
        graphics.setColor((pulseBar == 6) ? 0xff00 : 0x6600);
        graphics.fillRect(0x9e, i2 - ((4 * i1) / 6), 3, (4 * i1) / 6);
        graphics.setColor((pulseBar == 2) ? 0xff00 : 0x9900);
        graphics.fillRect(0x7e, i2 - ((5 * i1) / 6), 3, (5 * i1) / 6);
        graphics.setColor((pulseBar == 5) ? 0xff00 : 0x9900);
        graphics.fillRect(0x96, i2 - ((5 * i1) / 6), 3, (5 * i1) / 6);
        graphics.setColor((pulseBar == 3) ? 0xff00 : 0x9900);
        graphics.fillRect(0x86, i2 - i1, 3, i1);
        graphics.setColor((pulseBar == 4) ? 0xff00 : 0x9900);
        graphics.fillRect(0x8e, i2 - i1, 3, i1);
    }

    public static final void updateHudFrame(long elapsedTime) {
        // Input first moves the scope, then every active sprite is placed for the new position,
        // then the gauge and effects advance.
        updateHudTimers(elapsedTime);
        for (int i = 0; i < GameMenuScreen.spriteList.length; i++) {
            if (GameMenuScreen.spriteActive[i]) {
                BattleScene.placeSprite(GameMenuScreen.spriteList[i], BattleScene.scopeX, BattleScene.scopeY, BattleScene.scopeCenterX, BattleScene.scopeCenterY, scopeViewW, scopeViewH);
            }
        }
        updateHudTimers2(elapsedTime);
    }

    public static final void updateHudTimers2(long elapsedTime) {
        // Example: 250 ms added to 0 gives 250, which drops to 50 and steps one bar; the bar moves
        // at most one step per call, however long the frame.
        pulseTimer = (int) (pulseTimer + elapsedTime);
        boolean stepped = false;
        if (pulseTimer > 100) {
            stepped = true;
            while (pulseTimer > 100) {
                pulseTimer -= 100;
            }
        }
        if (stepped) {
            // The direction flips on reaching 0 or 7, so the lit bar bounces across all eight.
            pulseBar = (byte) (pulseRising ? pulseBar + 1 : pulseBar - 1);
            if (pulseBar == 0) {
                pulseRising = true;
            }
            if (pulseBar == 7) {
                pulseRising = false;
            }
        }
        BattleScene.advanceElapsed(elapsedTime);
    }

    public static final void updateHudTimers(long elapsedTime) {
        int baseMoveX = BattleScene.scopeMarginX;
        int baseMoveY = BattleScene.scopeMarginY;
        int moveStepX;
        int moveStepY;
        if (zoomFactor != 0) {
            // Pan speed per second, scaled down by zoom: speed 791 at zoomFactor 3276 gives 3955,
            // so 40 ms moves the scope 158 units. zoomFactor 0 falls back to 16384.
            moveStepX = (int) (((long) BattleScene.scopeSpeedX << 14) / zoomFactor);
            moveStepY = (int) (((long) BattleScene.scopeSpeedY << 14) / zoomFactor);
        } else {
            moveStepX = 16384;
            moveStepY = 16384;
        }
        // Every ready key is handled in the same frame, so zoom and pan keys combine.
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case 1: {
                    // zoom in
                    BattleScene.scopeZoomTime = (int) (BattleScene.scopeZoomTime + elapsedTime);
                    if (BattleScene.scopeZoomTime >= 5000) {
                        BattleScene.scopeZoomTime = 5000;
                    }
                    // Recomputes zoom and view size from the new zoom time the same way startScope
                    // does.
                    zoomFactor = (BattleScene.scopeZoomTime << 14) / 5000;
                    int currentZoom = BattleScene.scopeMinZoom + (BattleScene.scopeMaxZoom - BattleScene.scopeMinZoom) * BattleScene.scopeZoomTime / 5000;
                    int aspect = 320 * ((GameMenuScreen.spriteList[0].width << 14) / GameMenuScreen.spriteList[0].height);
                    scopeViewW = (int) ((long) aspect * currentZoom >> 14) >> 14;
                    scopeViewH = 320 * currentZoom >> 14;
                    setHudBounds();
                    break;
                }
                // Zooming out shrinks the view, so the margins from setHudBounds grow and the
                // current position can fall outside them; zoom in needs no clamp.
                case 262144: {
                    // zoom out, then keep the view inside the picture
                    BattleScene.scopeZoomTime = (int) (BattleScene.scopeZoomTime - elapsedTime);
                    if (BattleScene.scopeZoomTime <= 0) {
                        BattleScene.scopeZoomTime = 0;
                    }
                    zoomFactor = (BattleScene.scopeZoomTime << 14) / 5000;
                    int currentZoom = BattleScene.scopeMinZoom + (BattleScene.scopeMaxZoom - BattleScene.scopeMinZoom) * BattleScene.scopeZoomTime / 5000;
                    int aspect = 320 * ((GameMenuScreen.spriteList[0].width << 14) / GameMenuScreen.spriteList[0].height);
                    scopeViewW = (int) ((long) aspect * currentZoom >> 14) >> 14;
                    scopeViewH = 320 * currentZoom >> 14;
                    setHudBounds();
                    if (BattleScene.scopeX < BattleScene.scopeMarginX) {
                        BattleScene.scopeX = BattleScene.scopeMarginX;
                    } else if (BattleScene.scopeX > 16384 - BattleScene.scopeMarginX) {
                        BattleScene.scopeX = 16384 - BattleScene.scopeMarginX;
                    }
                    if (BattleScene.scopeY < BattleScene.scopeMarginY) {
                        BattleScene.scopeY = BattleScene.scopeMarginY;
                        break;
                    }
                    if (BattleScene.scopeY > 16384 - BattleScene.scopeMarginY) {
                        BattleScene.scopeY = 16384 - BattleScene.scopeMarginY;
                    }
                    break;
                }
                // This key code lowers scopeX and clamps it at the margin; the next three codes
                // raise scopeX, lower scopeY and raise scopeY, each clamped.
                case 524304:
                    BattleScene.scopeX = (int) (BattleScene.scopeX - moveStepX * elapsedTime / 1000L);
                    if (BattleScene.scopeX < baseMoveX) {
                        BattleScene.scopeX = baseMoveX;
                    }
                    break;
                case 1048640:
                    BattleScene.scopeX = (int) (BattleScene.scopeX + moveStepX * elapsedTime / 1000L);
                    if (BattleScene.scopeX > 16384 - baseMoveX) {
                        BattleScene.scopeX = 16384 - baseMoveX;
                    }
                    break;
                case 2097156:
                    BattleScene.scopeY = (int) (BattleScene.scopeY - moveStepY * elapsedTime / 1000L);
                    if (BattleScene.scopeY < baseMoveY) {
                        BattleScene.scopeY = baseMoveY;
                    }
                    break;
                case 4194560:
                    BattleScene.scopeY = (int) (BattleScene.scopeY + moveStepY * elapsedTime / 1000L);
                    if (BattleScene.scopeY > 16384 - baseMoveY) {
                        BattleScene.scopeY = 16384 - baseMoveY;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final void setHudBounds() {
        // Half of the window as a 14-bit share of the viewed picture: window 216 (plus 2) over
        // view width 1343 gives 2659, halved to 1329, so scopeX stays in 1329..15055.
        BattleScene.scopeMarginX = (scopeWidth + 2 << 14) / scopeViewW >> 1;
        BattleScene.scopeMarginY = (scopeHeight + 2 << 14) / scopeViewH >> 1;
        // A margin over 8192 means the window is wider than the picture; capping at half pins the
        // center.
        if (BattleScene.scopeMarginX > 8192) {
            BattleScene.scopeMarginX = 8192;
        }
        if (BattleScene.scopeMarginY > 8192) {
            BattleScene.scopeMarginY = 8192;
        }
    }

    // Subtitle message window

    /** Loads the subtitle frame pieces and the speaker faces and prebuilds the frame image. */
    public static final void loadSubtitleImages() {
        // Any exception skips the rest, leaving the images loaded so far; subtitlePos is reset
        // either way.
        try {
            subtitleTime = -1L;
            spriteIconA = BaseGameCanvas.loadSpriteNoFlip((short) 24320, (byte) 0, null);
            spriteIconB = BaseGameCanvas.loadSpriteNoFlip((short) 24321, (byte) 0, null);
            spriteBarH = BaseGameCanvas.loadSpriteNoFlip((short) 24322, (byte) 0, null);
            spriteBarV = BaseGameCanvas.loadSpriteNoFlip((short) 24323, (byte) 0, null);
            spriteCap = BaseGameCanvas.loadSpriteNoFlip((short) 24324, (byte) 0, null);
            textTileImage = BaseGameCanvas.loadSpriteNoFlip((short) 24325, (byte) 0, null);
            markerImage = BaseGameCanvas.loadSpriteNoFlip((short) 24332, (byte) 0, null);
            BaseGameCanvas.loadSprite((short) 24332, (byte) 0, null, (byte) 16);
            unusedImgC2 = BaseGameCanvas.loadSprite((short) 24332, (byte) 0, null, (byte) 4);
            BaseGameCanvas.loadSprite((short) 24332, (byte) 0, null, (byte) 0);
            BaseGameCanvas.loadSprite((short) 24332, (byte) 0, null, (byte) 8);
            // Counts the bar tiles that fit across: with icon widths 8 and bar width 10, (240 − 16
            // − 10 − 8 − 10) / 10 = 19, raised to 20 when the total with the cap stays under 230.
            spriteCount = (240 - spriteIconB.getWidth() * 2 - spriteBarH.getWidth() - spriteIconA.getWidth() - 10) / spriteBarH.getWidth();
            if (spriteCap.getWidth() + spriteBarH.getWidth() * spriteCount + spriteIconB.getWidth() < 230) {
                spriteCount++;
            }
            // The frame is 230 wide and as tall as the bar halves, icon and cap stacked, so it is
            // built once and drawn as one image.
            subtitleImage = Image.createImage(230,
                    spriteBarH.getHeight() / 2 + spriteIconA.getHeight() + spriteBarV.getHeight() / 2 + spriteCap.getHeight());
            Graphics graphics = subtitleImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, subtitleImage.getWidth(), subtitleImage.getHeight());
            graphics.drawImage(spriteBarH, spriteIconA.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(spriteBarV, spriteIconA.getWidth(),
                    spriteBarH.getHeight() / 2 + spriteIconA.getHeight() - spriteBarV.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(spriteIconA, 0, spriteBarH.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(spriteIconB, spriteIconA.getWidth() + spriteBarH.getWidth(), spriteBarH.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(spriteCap, 0, spriteBarH.getHeight() / 2 + spriteIconA.getHeight() + spriteBarV.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
            int i18 = spriteIconA.getWidth() + spriteIconB.getWidth() + spriteBarH.getWidth();
            // Fills three rows of text tiles after the left pieces, then lays the top and bottom
            // bars across the same width.
            for (int i19 = 0; i19 < 4 * spriteCount; i19++) {
                graphics.drawImage(textTileImage, i18 + i19 * textTileImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(textTileImage, i18 + i19 * textTileImage.getWidth(), textTileImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(textTileImage, i18 + i19 * textTileImage.getWidth(), textTileImage.getHeight() * 2, Graphics.LEFT | Graphics.TOP);
            }
            for (int i19 = 0; i19 < spriteCount; i19++) {
                graphics.drawImage(spriteBarH, i18 + i19 * spriteBarH.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(spriteBarV, i18 + i19 * spriteBarV.getWidth(),
                        subtitleImage.getHeight() - spriteBarV.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            // The right edge is drawn from spriteIconB in three clipped pieces: top half, middle
            // and bottom half.
            graphics.setClip(subtitleImage.getWidth() - 2, 1, spriteIconB.getWidth(), spriteIconB.getHeight() / 2);
            graphics.drawImage(spriteIconB, subtitleImage.getWidth() - 2, 1, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(subtitleImage.getWidth() - 2, spriteIconB.getHeight() / 2, spriteIconB.getWidth(),
                    spriteIconB.getHeight() / 2);
            graphics.drawImage(spriteIconB, subtitleImage.getWidth() - 2, spriteIconB.getHeight() / 2 - 2, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(subtitleImage.getWidth() - 2, subtitleImage.getHeight() - spriteIconB.getHeight() / 2 - 1,
                    spriteIconB.getWidth(), spriteIconB.getHeight() / 2);
            graphics.drawImage(spriteIconB, subtitleImage.getWidth() - 2,
                    subtitleImage.getHeight() - spriteIconB.getHeight() / 2 - 1 - spriteIconB.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 240, 320);
            faceImage0 = BaseGameCanvas.loadSpriteNoFlip((short) 24064, (byte) 0, null);
            faceImage1 = BaseGameCanvas.loadSpriteNoFlip((short) 24067, (byte) 0, null);
            unusedImgD2 = BaseGameCanvas.loadSpriteNoFlip((short) 24070, (byte) 0, null);
            unusedImgE2 = BaseGameCanvas.loadSpriteNoFlip((short) 24073, (byte) 0, null);
            unusedImgF2 = BaseGameCanvas.loadSpriteNoFlip((short) 24076, (byte) 0, null);
            unusedImgG2 = BaseGameCanvas.loadSpriteNoFlip((short) 24079, (byte) 0, null);
            unusedImgH2 = BaseGameCanvas.loadSpriteNoFlip((short) 24082, (byte) 0, null);
            unusedImgI2 = BaseGameCanvas.loadSpriteNoFlip((short) 24065, (byte) 0, null);
            unusedImgJ2 = BaseGameCanvas.loadSpriteNoFlip((short) 24068, (byte) 0, null);
            unusedImgK2 = BaseGameCanvas.loadSpriteNoFlip((short) 24071, (byte) 0, null);
            unusedImgL2 = BaseGameCanvas.loadSpriteNoFlip((short) 24074, (byte) 0, null);
            unusedImgM2 = BaseGameCanvas.loadSpriteNoFlip((short) 24077, (byte) 0, null);
            unusedImgN2 = BaseGameCanvas.loadSpriteNoFlip((short) 24080, (byte) 0, null);
            unusedImgO2 = BaseGameCanvas.loadSpriteNoFlip((short) 24083, (byte) 0, null);
            // text lines that fit into the window
            subtitleStep = (byte) ((textTileImage.getHeight() * 3 - 4) / BaseGameCanvas.lineSpacing);
        } catch (Exception ignored) {
        }
        subtitlePos = 0;
    }

    /** Draws the subtitle window with the speaker face, the current text page and the continue marker. */
    public static final void paintSubtitle(Graphics graphics) {
        // The line shown is the queue entry at (end − start) × 2: speaker first, text id second.
        int entry = (subtitleQueueEnd - subtitleQueueStart) * 2;
        subtitleStepCopy = subtitleStep;
        int n2 = textTileImage.getHeight() * 3;
        graphics.drawImage(subtitleImage, 5, 5, Graphics.LEFT | Graphics.TOP);
        if (subtitleTime > 500L) {
            Image bubbleCtrlMain = null;
            Image bubbleCtrlSub = null;
            // Faces appear after the 500 ms slide-in; a speaker outside 0..6 leaves both images
            // null.
            switch (subtitleQueue[entry]) {
                case 0:
                    bubbleCtrlMain = faceImage0;
                    bubbleCtrlSub = unusedImgI2;
                    break;
                case 1:
                    bubbleCtrlMain = faceImage1;
                    bubbleCtrlSub = unusedImgJ2;
                    break;
                case 2:
                    bubbleCtrlMain = unusedImgD2;
                    bubbleCtrlSub = unusedImgK2;
                    break;
                case 3:
                    bubbleCtrlMain = unusedImgE2;
                    bubbleCtrlSub = unusedImgL2;
                    break;
                case 4:
                    bubbleCtrlMain = unusedImgF2;
                    bubbleCtrlSub = unusedImgM2;
                    break;
                case 5:
                    bubbleCtrlMain = unusedImgG2;
                    bubbleCtrlSub = unusedImgN2;
                    break;
                case 6:
                    bubbleCtrlMain = unusedImgH2;
                    bubbleCtrlSub = unusedImgO2;
                    break;
                default:
                    break;
            }
            graphics.setClip(5 + spriteIconA.getWidth(), 5 + spriteBarH.getHeight(), bubbleCtrlMain.getWidth(),
                    bubbleCtrlMain.getHeight());
            graphics.drawImage(bubbleCtrlMain, 5 + spriteIconA.getWidth(), 5 + spriteBarH.getHeight(), Graphics.LEFT | Graphics.TOP);
            // The second face image follows faceShakeX and faceShakeY, which updateSubtitle sets
            // to −1, 0 or 1.
            graphics.drawImage(bubbleCtrlSub, 5 + spriteIconA.getWidth() + faceShakeX, 5 + spriteBarH.getHeight() + faceShakeY,
                    Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 240, 320);
        }
        int textX = 5 + spriteBarH.getWidth() + spriteIconA.getWidth() * 2 + 6;
        int textWidth = subtitleWidth;
        int textY = 5 + spriteBarH.getHeight() + 2;
        int textHeight = n2 - 4;
        BaseGameCanvas.drawWrapped(graphics, subtitleQueue[entry + 1], textX, textY, textWidth, textHeight, subtitlePos, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 320);
        // While lines remain past the current page, the marker blinks, shown for the first 251 ms
        // of each 500; on the last page a solid box is drawn in its place.
        if (subtitlePos + subtitleStepCopy < BaseGameCanvas.getLineCount(subtitleQueue[entry + 1], textWidth)) {
            if (subtitleTime % 500L <= 250L) {
                graphics.drawImage(unusedImgC2, textX + textWidth - markerImage.getHeight() / 2, textY + textHeight - 2,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        } else {
            graphics.setColor(65280);
            graphics.fillRect(textX + textWidth - markerImage.getHeight() / 2, textY + textHeight - markerImage.getWidth() - 2,
                    markerImage.getHeight(), markerImage.getWidth());
        }
        if (subtitleTime <= 500L) {
            BattleScene.drawStarfield(graphics);
        }
        // The speaker label from startSubtitle is drawn last, over the frame.
        BaseGameCanvas.drawBytesSimple(graphics, subtitleBytes, 5 + spriteIconA.getWidth() * 2, 5 + spriteIconA.getHeight());
    }

    public static final void startSubtitle() {
        // The dialog font is chosen before the label is encoded and key repeat is turned off.
        BaseGameCanvas.setFileBank(GameMenuScreen.dialogFont);
        BaseGameCanvas.setKeyRepeat(0);
        BattleScene.startSlide(7, 5 + spriteBarH.getWidth(), 7, 5 + spriteIconA.getHeight(), 500L, 10, true);
        // Encodes the label of the speaker of the line now at the head of the queue.
        subtitleBytes = BaseGameCanvas.encodeText(CITY_NAMES[subtitleQueue[(subtitleQueueEnd - subtitleQueueStart) * 2]]);
        subtitleWidth = 240 - spriteCap.getWidth() - spriteIconB.getWidth() - markerImage.getHeight() - 4 - 10;
    }

    public static final void endSubtitle() {
        // subtitleTime goes back to −1 so the next window slides in again; the start counter does
        // not go below 0.
        subtitleTime = -1L;
        subtitlePos = 0;
        BattleScene.stopSlide();
        subtitleQueueStart--;
        if (subtitleQueueStart < 0) {
            subtitleQueueStart = 0;
        }
    }

    /** Drops every queued subtitle line and its delay; GameMenuScreen resets the counters. */
    public static final void clearQueue() {
        // Zeroes all five pairs and the pending delay.
        for (int i = 0; i < subtitleQueue.length; i++) {
            subtitleQueue[i] = 0;
        }
        idleTimer = 0L;
    }

    public static final void updateSubtitle(long elapsedTime) {
        // Slides the window in only during the first 500 ms.
        subtitleTime += elapsedTime;
        if (subtitleTime <= 500L) {
            BattleScene.updateSlide(elapsedTime, 500L, 0L, true);
        }
        // the face shakes during the first half of every second
        if (subtitleTime % 1000L > 500L || subtitleTime % 1000L < 0L) {
            faceShakeY = 0;
            faceShakeX = 0;
        } else {
            faceShakeY = GameMenuScreen.randomInRange(-1, 1);
            faceShakeX = GameMenuScreen.randomInRange(-1, 1);
        }
        advanceSubtitleText();
    }

    /** Scrolls the text by a page on key press, or closes the window after the last page. */
    public static final void advanceSubtitleText() {
        subtitleStepCopy = subtitleStep;
        // Only the first matching key is handled per call, since each case returns.
        for (int i1 = 0; i1 < BaseGameCanvas.readyCount; i1++) {
            switch (BaseGameCanvas.readyKeys[i1]) {
                case 4096: {
                    // This key closes the window only when the current page shows the last line;
                    // otherwise it does nothing.
                    int k2 = BaseGameCanvas.getLineCount(subtitleQueue[(subtitleQueueEnd - subtitleQueueStart) * 2 + 1], subtitleWidth);
                    if (subtitlePos + subtitleStepCopy >= k2) {
                        closeSubtitle();
                    }
                    return;
                }
                case 4195327: {
                    // This key pages forward. Example: 7 lines, 3 per page: position 0, then 3,
                    // then 6; at 6, 6 + 3 ≥ 7, so the next press closes.
                    int k2 = BaseGameCanvas.getLineCount(subtitleQueue[(subtitleQueueEnd - subtitleQueueStart) * 2 + 1], subtitleWidth);
                    if (subtitlePos + subtitleStepCopy >= k2) {
                        closeSubtitle();
                        return;
                    }
                    subtitlePos += subtitleStepCopy;
                    return;
                }
                default:
                    break;
            }
        }
    }

    public static final void closeSubtitle() {
        endSubtitle();
    }

    public static final int hudWidth() {
        // Four times the bar width.
        return 3 * spriteBarH.getWidth() + spriteBarH.getWidth();
    }

    /*
     * The menu screen and the battle scenes call these script steps by other names than the ones
     * written above; each name runs the step it stands for.
     */
    public static final void queueMessage(int speaker, int textId) {
        // Same as setSpriteStep: queues speaker and text id.
        setSpriteStep(speaker, textId);
    }

    public static final void closeScreen() {
        nextStep();
    }

    public static final void goBack() {
        nextStep();
    }

    public static final void onLevelStart() {
        // Runs the current sub-step again.
        repeatStep();
    }

    public static final void finishLayout() {
        loadSubtitleImages();
    }

    public static final void setCursor(int level, int subStep) {
        setLastScene(level, subStep);
    }

    public static final void startSequence(int waitCase) {
        setWaitState(waitCase);
    }

    public static final void changeMode(int level, int subStep) {
        // Pushes and runs the given scene at the given sub-step.
        pushScene(level, subStep);
    }

    public static final void actorDone() {
        // Moves runLevelPhase on by one phase.
        advancePhase();
    }

    public static final void beginFadeOut(int index) {
        // Saves the current colors in the given slot; beginFadeIn restores them.
        storeCamera(index);
    }

    public static final void beginFadeIn(int index) {
        restoreCamera(index);
    }

    public static final void startColorFade(long delay, long time, int fromR, int fromG, int fromB, int fromFgR, int fromFgG, int fromFgB,
            int toR, int toG, int toB, int toFgR, int toFgG, int toFgB) {
        setCameraFade(delay, time, fromR, fromG, fromB, fromFgR, fromFgG, fromFgB, toR, toG, toB, toFgR, toFgG, toFgB);
    }

    public static final void setFadeColors(int red, int green, int blue, int fgR, int fgG, int fgB) {
        setCamera(red, green, blue, fgR, fgG, fgB);
    }

    public static final void setLayers(boolean background, boolean flag, boolean flag1, boolean flag2) {
        setFlags(background, flag, flag1, flag2);
    }

    public static final void loadAnimation(String name, boolean transition, int sprite) {
        playSceneSound(name, transition, sprite);
    }

    public static final void startQueue() {
        startSubtitle();
    }

    public static final void updateQueue(long elapsedTime) {
        updateSubtitle(elapsedTime);
    }

    public static final void updateDialog(long elapsedTime) {
        updateTimedScene(elapsedTime);
    }

    public static final void stopWait() {
        // Drops the scope HUD images and panel.
        clearHud();
    }

    public static final void stopQuake() {
        BattleScene.stopFlash();
    }

    public static final void endGame(boolean b) {
        // true requests sequence type 2, false type 3.
        setWaitFlag(b);
    }
}
