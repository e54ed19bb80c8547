import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Base for battle screens. All state is static, so every instance and subclass shares one set of
 * fields, and the static block sets it up once per class load.
 */
public abstract class BattleScene extends BaseScene {
    public static byte sceneMode;
    public static int[] layerOffsetsX;
    public static int[] layerOffsetsY;
    public static int[] layerDepths;
    public static int scrollX;
    public static int scrollY;
    public static byte menuMode;
    public static boolean paused;
    public static byte stageIndex;
    public static int stageTimer;
    public static byte levelIndex;
    public static byte worldIndex;
    public static boolean[] levelUnlocked;
    public static byte difficulty;
    public static byte[] levelStars;
    public static int[] comboRange;
    public static int[] comboWindow;
    public static int[] comboWindowTimerPressed;
    public static int[] comboWindowHoldPressed;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int coins;
    public static long levelStartTime;
    public static long levelElapsedTime;
    public static int comboCount;
    public static int maxCombo;
    public static int hitCount;
    public static int missCount;
    public static int bonusPoints;
    public static byte[] saveData;
    public static int saveVersion;
    public static int[] rankThresholds;
    public static byte[] settingsData;
    public static int soundVolume;
    public static boolean soundEnabled;
    public static byte vibrationMode;
    public static int languageIndex;
    public static int menuSelection;
    public static int menuScroll;
    public static byte menuPage;
    public static int[][] menuItemRects;
    public static int[][] touchAreas;
    public static int touchCount;
    public static long touchTime;
    public static byte touchState;
    public static int zoomScaleX;
    public static int zoomScaleY;
    public static int screenWidth;
    public static int screenHeight;
    public static int fixedOne;
    public static int viewOriginX;
    public static int viewOriginY;
    public static ShapeAnimation backgroundAnimation;
    public static int[] viewBounds;
    public static Image backgroundImage;
    public static Image foregroundImage;
    public static int activeObjectCount;
    public static Actor[] objects;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectSpeedX;
    public static int[] objectSpeedY;
    public static int[] objectType;
    public static boolean[] objectActive;
    public static boolean[] objectVisible;
    public static int[] objectState;
    public static int[] objectTimer;
    public static int[] objectFrame;
    public static int[] objectHealth;
    public static int[] objectWidth;
    public static int[] objectHeight;
    public static int[] objectTargetX;
    public static int[] objectTargetY;
    public static int[] objectDelay;
    public static int[] objectScore;
    public static byte[] objectLayer;
    public static int[] objectColor;
    public static int objectSpawnTimer;
    public static boolean spawnEnabled;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean playerHit;
    public static boolean playerDead;
    public static boolean levelComplete;
    public static int[][] objectParams;
    public static int spawnIndex;
    public static boolean spawnPending;
    public static int spawnRate;
    public static int[] playerBounds;
    public static int[] targetBounds;
    public static int spawnInterval;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int playerFrame;
    public static int[] playerPath;
    public static int playerHealth;
    public static int playerMaxHealth;
    public static int playerPower;
    public static byte playerState;
    public static int playerTimer;
    public static int[] aimPoint;
    public static int[] aimRect;
    public static int[] hitRect;
    public static int[] shotOrigin;
    public static int[] shotRect;
    public static int[] shotTimes;
    public static int[] objectHitTimes;
    public static long shotTime;
    public static boolean shooting;
    public static int shotCount;
    public static int orig_cx;
    public static int orig_cy;
    public static int ammo;
    public static int maxAmmo;
    public static int reloadTimer;
    public static int crosshairX;
    public static int crosshairY;
    public static int crosshairSpeed;
    public static boolean reloading;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeAlpha;
    public static int fadeSpeed;
    public static int fadeTarget;
    public static Image overlayImage;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int scoreX;
    public static int scoreY;
    public static int timerX;
    public static int timerY;
    public static int healthBarX;
    public static int healthBarY;
    public static int healthBarWidth;
    public static int healthBarHeight;
    public static int ammoX;
    public static int ammoY;
    public static int iconX;
    public static int iconY;
    public static int messageX;
    public static int messageY;
    public static boolean messageVisible;
    public static boolean hudVisible;
    public static int messageTimer;
    public static int messageIndex;
    public static boolean tutorialShown;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int cutsceneStep;
    public static int cutsceneTimer;
    public static int cutsceneX;
    public static int cutsceneY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static int cameraZoom;
    public static int cameraTargetZoom;
    public static int cameraTimer;
    public static int panStartX;
    public static int panStartY;
    public static int panEndX;
    public static int panEndY;
    public static ShapeAnimation introAnimation;
    public static ShapeAnimation outroAnimation;
    public static boolean[] objectHitFlags;
    public static int hitObjectIndex;
    public static int[] explosionRect;
    public static int[] explosionCenter;
    public static boolean exploding;
    public static long explosionTime;
    public static int explosionFrame;
    public static byte[] explosionFrames;
    public static boolean gameOver;
    public static boolean victory;
    public static ShapeAnimation gameOverAnimation;
    public static ShapeAnimation victoryAnimation;
    public static boolean resultShown;
    public static int resultScore;
    public static int resultBonus;
    public static int resultTotal;
    public static int resultTimer;
    public static int resultStep;
    public static int resultHits;
    public static int resultShots;
    public static int resultAccuracy;
    public static int resultRank;
    public static int resultStars;
    public static int resultCoins;
    public static int resultX;
    public static int resultY;
    public static int resultWidth;
    public static int resultHeight;
    public static int countUpScore;
    public static int countUpBonus;
    public static int countUpSpeed;
    public static int countUpTimer;
    public static boolean countUpDone;
    public static boolean newHighScore;
    public static boolean rankUp;
    public static boolean resultSkipped;
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossMaxHealth;
    public static int bossState;
    public static int bossTimer;
    public static int bossFrame;
    public static int bossAttack;
    public static int bossSpeed;
    public static int bossTargetX;
    public static int bossTargetY;
    public static int bossPhase;
    public static boolean bossVisible;
    public static boolean bossEnraged;
    public static int bossHitTimer;
    public static Actor boss;
    public static boolean bossSpawned;
    public static int weakPointX;
    public static int weakPointY;
    public static int weakPointRadius;
    public static int weakPointHealth;
    public static int weakPointTimer;
    public static boolean[] weakPointDestroyed;
    public static boolean weakPointsCleared;
    public static int[] weakPointHits;
    public static long weakPointTime;
    public static int[] partX;
    public static int[] partY;
    public static int[] partWidth;
    public static int[] partHeight;
    public static int[] partFrame;
    public static int[] partState;
    public static int[] partTimer;
    public static int[][] debrisParams;
    public static int[] partColors;
    public static int debrisCount;
    public static int[] stageDurations;
    public static int[] stageResults;
    public static boolean stageStarted;
    public static boolean stageEnded;
    public static boolean stageFailed;
    public static long stageTime;
    public static int stageTimeLeft;
    public static boolean timeUp;
    public static boolean timeWarning;
    public static String[][] backgroundPaths;
    public static int backgroundIndex;
    public static int[] backgroundOffsets;
    public static int backgroundCount;
    public static long loadStartTime;
    public static long loadTime;
    public static byte loadStep;
    public static int loadProgress;
    public static int loadTotal;
    public static Image loadingImage;
    public static Image logoImage;
    public static Image titleImage;
    public static long logoTime;
    public static boolean logoShown;
    public static int titleX;
    public static int titleY;
    public static int titleFrame;
    public static int titleTimer;
    public static boolean titleVisible;
    public static boolean pressStartVisible;
    public static boolean demoMode;
    public static boolean demoEnded;
    public static long demoTime;
    public static long idleTime;
    public static int blinkTimer;
    public static int blinkCount;
    public static int blinkInterval;
    public static int[] textColors;
    public static int[] shadowColors;
    public static boolean textVisible;
    public static boolean textScrolling;
    public static int textScroll;
    public static int[] textStyles;
    public static int textX;
    public static int textY;
    public static byte bonus;
    public static boolean dialogOpen;
    public static int dialogIndex;
    public static boolean dialogWaiting;
    public static long clock;
    public static long mixDenominator;
    public static int phaseStep;
    public static ShapeAnimation bonusSprite;
    public static ShapeAnimation cursorLayer;
    public static int mixX;
    public static int mixY;
    public static int mixWidth;
    public static int mixHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean clipEnabled;
    public static boolean[] layerEnabled;
    public static int layerCount;
    public static int[] layerX;
    public static int[] layerY;
    public static long[] layerTimes;
    public static int layerIndex;
    public static int layerFrame;
    public static int layerSpeed;
    public static int layerAlpha;
    public static int layerColor;
    public static long layerTime;
    public static byte[][] tileMap;
    public static boolean tileMapReady;
    public static int tileX;
    public static int tileY;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileColumns;
    public static int tileRows;
    public static int gridCursorX;
    public static int gridCursorY;
    public static int gridSelection;
    public static boolean gridSelecting;
    public static int dragStartX;
    public static int dragStartY;
    public static byte dragState;
    public static ShapeAnimation dragAnimation;
    public static boolean dragging;
    public static int[] pathX;
    public static int[] pathY;
    public static boolean[] pathVisited;
    public static int pathLength;
    public static int pathIndex;
    public static int pathTimer;
    public static int pathSpeed;
    public static int pathStep;
    public static boolean pathActive;
    public static boolean pathFinished;
    public static int moveStartX;
    public static int moveStartY;
    public static int moveEndX;
    public static int moveEndY;
    public static boolean moving;
    public static int moveTimer;
    public static boolean moveDone;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;
    public static int effectType;
    public static int[] effectColors;
    public static boolean mapReady;
    public static long transitionTime;
    public static int startScale;
    public static long transitionDuration;
    public static int[] starX;
    public static int[] starY;
    public static int starCount;
    public static int starIndex;
    public static long[] starTimes;
    public static int starFrame;
    public static int starSpeed;
    public static int[] sparkX;
    public static int[] sparkY;
    public static long[] sparkTimes;
    public static long sparkStartTime;
    public static long sparkDuration;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupState;
    public static int popupTimer;
    public static int popupIndex;
    public static int popupCount;
    public static int popupScroll;
    public static int popupSelection;
    public static int arrowX;
    public static int arrowY;
    public static int arrowFrame;
    public static int arrowTimer;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonState;
    public static int buttonTimer;
    public static long popupOpenTime;
    public static long popupCloseTime;
    public static int activeLayer;
    public static int[] popupRect;

    static {
        int[] comboLadder = {1000, 2000, 2000, 1000, 2000, 1500};
        // comboRange, comboWindow and the two pressed tables are read as columns, so all four need
        // the same six entries.
        comboRange = new int[]{10, 8, 32, 1, 8, 2};
        comboWindow = new int[]{20, 15, 6, 60, 10, 325};
        comboWindowTimerPressed = new int[]{300, 350, 0, 600, 0, 2000};
        comboWindowHoldPressed = new int[]{250, 350, 700, 0, 700, 700};
        // Half of fixedOne, since scale values here use 14-bit fixed point where 16384 is 1.0.
        zoomScaleX = 8192;
        zoomScaleY = 8192;
        // Must agree with the 120/160 centre and the 240/320 edges written as literals in
        // updateZoom; changing one without the other shifts the zoom centre.
        screenWidth = 240;
        screenHeight = 320;
        // 1.0 in the 14-bit fixed point that updateZoom also uses (the "<< 14" and ">> 14"
        // shifts).
        fixedOne = 16384;
        viewBounds = new int[4];
        // The object arrays below run in parallel with one slot per object, so all of them must
        // keep the same length of 16.
        objects = new Actor[16];
        objectX = new int[16];
        objectY = new int[16];
        objectSpeedX = new int[16];
        objectSpeedY = new int[16];
        objectType = new int[16];
        objectActive = new boolean[16];
        objectVisible = new boolean[16];
        objectState = new int[16];
        objectTimer = new int[16];
        objectFrame = new int[16];
        objectHealth = new int[16];
        objectWidth = new int[16];
        objectHeight = new int[16];
        objectTargetX = new int[16];
        objectTargetY = new int[16];
        objectDelay = new int[16];
        objectScore = new int[16];
        objectLayer = new byte[16];
        objectColor = new int[16];
        // Nine parameter rows, each indexed by the same 16 object slots.
        objectParams = new int[9][16];
        spawnRate = 2;
        playerBounds = new int[4];
        targetBounds = new int[4];
        spawnInterval = 600;
        aimPoint = new int[2];
        aimRect = new int[4];
        hitRect = new int[4];
        shotOrigin = new int[2];
        shotRect = new int[4];
        shotTimes = new int[10];
        objectHitTimes = new int[16];
        shooting = false;
        objectHitFlags = new boolean[16];
        explosionRect = new int[4];
        explosionCenter = new int[2];
        String[] enemyShapePaths = {null, null, "/enemy_scene1_perso_car_shoot.gp.vec", null, null, null};
        weakPointDestroyed = new boolean[]{false, false, false, false};
        weakPointHits = new int[]{8, 8, 8, 8};
        partX = new int[]{0, 0, 0, 0};
        partY = new int[]{0, 0, 0, 0};
        partWidth = new int[]{0, 0, 0, 0};
        partHeight = new int[]{0, 0, 0, 0};
        partFrame = new int[]{0, 0, 0, 0};
        partState = new int[]{0, 0, 0, 0};
        partTimer = new int[]{0, 0, 0, 0};
        debrisParams = new int[3][16];
        partColors = new int[]{16578820, 11447979, 14474457, 15592938};
        stageDurations = new int[]{2000, 480, 4000, 1750, 700, 9000};
        stageResults = new int[8];
        backgroundPaths = new String[][]{{"/b1", "/b2", "/b2", "/b3", "/b3", "/b4", "/b6", "/b6", "/b7", "/b8"},
                {"/b11", "/b11", "/b12", "/b13", "/b13"}, {"/b14", "/b15", "/b16", "/b17", "/b19"},
                {"/b25", "/b27", "/b27", "/b29", "/b30"}, {"/b31"},
                {"/b32", "/b33", "/b36", "/b37", "/b38", "/b39", "/b40", "/b41", "/b43"}};
        backgroundOffsets = new int[]{0, 0, 0, 0};
        int[] initialCounts = {0, 0, 0, 0};
        textColors = new int[]{16578820, 5036373, 16746496};
        shadowColors = new int[]{344826, 15405879, 10236392};
        textStyles = new int[]{2, 0, 0};
        transitionTime = 0L;
        starCount = 0;
        starIndex = 0;
        activeLayer = 0;
        popupRect = new int[4];
    }

    /**
     * All real setup is static; the constructor only passes the display on.
     */
    public BattleScene(Display display) {
        super(display);
    }

    /**
     * Morphs cursorLayer into bonusSprite in phases. It waits elapsedSc, equalises both shapes
     * (phase 1), then counts clock up to mixDuration (phase 2). The call after that finishes the
     * morph and moves the scene on.
     */
    public static final void updateMix(long elapsedGame, long elapsedSc, long mixDuration) {
        // Finish branch. Phase 2 caps clock at mixDenominator, so this runs on the call after the
        // morph is complete. Both sprite checks keep it from running before phase 1 has picked the
        // sprites.
        if (clock >= mixDenominator && bonusSprite != null && cursorLayer != null) {
            switch (GameMenuScreen.screenId) {
                // On this screen the script state is reset to -1 instead of moving to the next
                // scene.
                case 108:
                    clock = 0L;
                    LevelScript.sceneState = -1;
                    mapReady = false;
                    return;
                default:
                    clock = 0L;
                    mapReady = false;
                    // State 7 stays put and only counts bonus up. Every other state goes on to the
                    // next scene.
                    if (LevelScript.sceneState != 7) {
                        LevelScript.nextScene();
                        return;
                    }
                    bonus++;
                    return;
            }
        }
        // Before the morph starts, clock measures the delay against elapsedSc. After that it is
        // reset and measures progress against mixDenominator.
        clock += elapsedGame;
        if (clock >= elapsedSc) {
            // The first call past the delay resets clock, so phase 1 starts from zero and later
            // calls do not enter this block again until the finish branch clears mapReady.
            if (!mapReady) {
                clock = 0L;
                phaseStep = 1;
                mixDenominator = mixDuration;
                mapReady = true;
            }
            switch (phaseStep) {
                case 1: {
                    cursorLayer = GameMenuScreen.spriteList[GameMenuScreen.cursorLayerIndex];
                    // The cursor is shown on its last frame while the shapes are merged.
                    cursorLayer.seek(cursorLayer.frameCount - 1);
                    bonusSprite = GameMenuScreen.spriteList[GameMenuScreen.bonusSpriteIndex];
                    ShapeAnimation moreMember = null;
                    byte[] m = null;
                    byte[] lessMember = null;
                    byte[][] linkedCursorFrame;
                    // Short coordinates are brought down to bytes by keeping the high byte. For
                    // example 0x1234 becomes 0x12, and the low 8 bits are dropped. They are
                    // shifted back up by 8 when written back, so the low byte comes out zero.
                    if (cursorLayer.coordMode == 1) {
                        short[][] sfcur = cursorLayer.getShortFrame();
                        linkedCursorFrame = new byte[sfcur.length][];
                        for (int i = 0; i < sfcur.length; i++) {
                            linkedCursorFrame[i] = new byte[sfcur[i].length];
                            for (int j = 0; j < sfcur[i].length; j++) {
                                linkedCursorFrame[i][j] = (byte) (sfcur[i][j] >> 8);
                            }
                        }
                    } else {
                        linkedCursorFrame = cursorLayer.getByteFrame();
                    }
                    byte[][] linkedBonusFrame;
                    if (bonusSprite.coordMode == 1) {
                        short[][] sfb = bonusSprite.getShortFrame();
                        linkedBonusFrame = new byte[sfb.length][];
                        for (int i = 0; i < sfb.length; i++) {
                            linkedBonusFrame[i] = new byte[sfb[i].length];
                            for (int j = 0; j < sfb[i].length; j++) {
                                linkedBonusFrame[i][j] = (byte) (sfb[i][j] >> 8);
                            }
                        }
                    } else {
                        linkedBonusFrame = bonusSprite.getByteFrame();
                    }
                    // the animation with fewer frames is padded up to the frame count of the other one
                    byte[][] shorterFrames = null;
                    byte[][] longerFrames = null;
                    // With equal frame counts neither branch runs and moreMember stays null. The
                    // null check below then skips frame padding, so moreMember is never
                    // dereferenced.
                    if (linkedCursorFrame.length < linkedBonusFrame.length) {
                        moreMember = cursorLayer;
                        shorterFrames = linkedCursorFrame;
                        longerFrames = linkedBonusFrame;
                    } else if (linkedCursorFrame.length > linkedBonusFrame.length) {
                        moreMember = bonusSprite;
                        shorterFrames = linkedBonusFrame;
                        longerFrames = linkedCursorFrame;
                    }
                    if (longerFrames != null && shorterFrames != null) {
                        byte[][] hm = new byte[longerFrames.length][];
                        int lm = shorterFrames.length;
                        int ml = longerFrames.length;
                        if (ml - lm > 0) {
                            int li = 0;
                            int lj = 0;
                            // Frames past the end of the shorter animation are filled with a
                            // single point repeated through the whole frame. Each new frame takes
                            // the next point of the shorter animation, moving on to the next frame
                            // and wrapping back to the first.
                            for (int i = 0; i < ml; i++) {
                                if (i < lm) {
                                    hm[i] = new byte[shorterFrames[i].length];
                                    System.arraycopy(shorterFrames[i], 0, hm[i], 0, shorterFrames[i].length);
                                } else {
                                    // A padded frame takes the length of the matching frame in the
                                    // longer animation, so both animations have the same number of
                                    // bytes per frame index.
                                    hm[i] = new byte[longerFrames[i].length];
                                    byte r = shorterFrames[li][lj];
                                    byte g = shorterFrames[li][lj + 1];
                                    lj += 2;
                                    // Steps past the last full x,y pair of the current frame, so
                                    // an odd trailing byte is never read as a pair.
                                    if (lj >= shorterFrames[li].length - 1) {
                                        lj = 0;
                                        li++;
                                        if (li >= shorterFrames.length) {
                                            li = 0;
                                        }
                                    }
                                    for (int j = 0; j < hm[i].length; j += 2) {
                                        hm[i][j] = r;
                                        hm[i][j + 1] = g;
                                    }
                                }
                            }
                            // The padded frames are stored back in the owning sprite's own
                            // coordinate mode, so a short-mode sprite keeps short data.
                            if (moreMember.coordMode == 1) {
                                short[][] sfhm = new short[hm.length][];
                                for (int i = 0; i < hm.length; i++) {
                                    sfhm[i] = new short[hm[i].length];
                                    for (int j = 0; j < hm[i].length; j++) {
                                        sfhm[i][j] = (short) (hm[i][j] << 8);
                                    }
                                }
                                moreMember.setShortFrame(sfhm);
                            } else {
                                moreMember.setByteFrame(hm);
                            }
                            // The local copy is swapped for the padded frames, so the per-frame
                            // pass below sees equal frame counts.
                            if (linkedCursorFrame.length < linkedBonusFrame.length) {
                                linkedCursorFrame = hm;
                            } else if (linkedCursorFrame.length > linkedBonusFrame.length) {
                                linkedBonusFrame = hm;
                            }
                        }
                    }
                    // within each frame the shorter point list is padded up to the length of the other one
                    for (int ib = 0; ib < linkedBonusFrame.length; ib++) {
                        if (linkedCursorFrame[ib].length < linkedBonusFrame[ib].length) {
                            lessMember = linkedBonusFrame[ib];
                            m = linkedCursorFrame[ib];
                        } else if (linkedCursorFrame[ib].length > linkedBonusFrame[ib].length) {
                            m = linkedBonusFrame[ib];
                            lessMember = linkedCursorFrame[ib];
                        }
                        if (lessMember != null && m != null) {
                            int dal = lessMember.length - m.length;
                            byte[] hm = new byte[lessMember.length];
                            int lessMemberWidth = m.length;
                            if (dal > 0) {
                                System.arraycopy(m, 0, hm, 0, lessMemberWidth);
                                int j = 0;
                                // Steps by 2 to keep x and y together. This assumes both lengths
                                // are even.
                                for (int i = lessMemberWidth; i < hm.length; i += 2) {
                                    hm[i] = m[j];
                                    hm[i + 1] = m[j + 1];
                                    j += 2;
                                    if (j >= lessMemberWidth) {
                                        j = 0;
                                    }
                                }
                                Object sp;
                                // The padded row goes into the array returned by the sprite that
                                // had the shorter row at this index.
                                if (linkedCursorFrame[ib].length < linkedBonusFrame[ib].length) {
                                    if (cursorLayer.coordMode == 1) {
                                        short[] shm = new short[hm.length];
                                        for (int k = 0; k < hm.length; k++) {
                                            shm[k] = (short) (hm[k] << 8);
                                        }
                                        sp = cursorLayer.getShortFrame();
                                        ((short[][]) sp)[ib] = shm;
                                    } else {
                                        sp = cursorLayer.getByteFrame();
                                        ((byte[][]) sp)[ib] = hm;
                                    }
                                } else if (linkedCursorFrame[ib].length > linkedBonusFrame[ib].length) {
                                    if (bonusSprite.coordMode == 1) {
                                        short[] shm = new short[hm.length];
                                        for (int k = 0; k < hm.length; k++) {
                                            shm[k] = (short) (hm[k] << 8);
                                        }
                                        sp = bonusSprite.getShortFrame();
                                        ((short[][]) sp)[ib] = shm;
                                    } else {
                                        sp = bonusSprite.getByteFrame();
                                        ((byte[][]) sp)[ib] = hm;
                                    }
                                }
                            }
                        }
                    }
                    // Clock restarts so phase 2 measures morph progress from zero.
                    clock = 0L;
                    phaseStep = 2;
                    return;
                }
                case 2:
                    clock += elapsedGame;
                    // Clamped so the finish branch sees clock exactly equal to mixDenominator.
                    if (clock >= mixDenominator) {
                        clock = mixDenominator;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clearing transitionTime makes the next updateZoom call capture a new start scale and centre.
     */
    public static final void resetTimer() {
        transitionTime = 0L;
        LevelScript.zoomActive = false;
    }

    /**
     * Zooms all visible layers from their current viewport towards scale zm, centred on cx,cy,
     * over the given time. cx, cy and zm are 14-bit fixed point.
     */
    public static final void updateZoom(long deltaTime, int cx, int cy, int zm, long time, boolean resize) {
        int[] param = new int[4];
        // Start values come from the first visible sprite only, on the first call of a transition.
        if (transitionTime == 0L) {
            int j = 0;
            for (int i = 0; i < GameMenuScreen.spriteList.length && j == 0; i++) {
                if (GameMenuScreen.spriteVisible[i]) {
                    j = 1;
                    GameMenuScreen.spriteList[i].getViewport(param);
                    // Viewport height over screen height, so 16384 means the layer fills the
                    // screen exactly. For example, a height of 640 gives 32768, which is 2.0.
                    startScale = (param[3] << 14) / 320;
                    // Fraction of the layer width under the screen centre. The subtraction binds
                    // before the shift. For example, x = -120 and width 480 give (240 << 14) / 480
                    // = 8192, which is 0.5.
                    orig_cx = (120 - param[0] << 14) / param[2];
                    orig_cy = (160 - param[1] << 14) / param[3];
                }
            }
        }
        transitionTime += deltaTime;
        // Once the time is exceeded the transition ends without drawing that call, and zoomActive
        // is cleared.
        if (transitionTime > time) {
            resetTimer();
        } else {
            // Progress from 0 to 16384, where 16384 means the full duration.
            int coef = ((int) transitionTime << 14) / (int) time;
            // The difference is widened to long so a large scale times coef cannot overflow int
            // before the shift.
            int scalarScale = startScale + (int) (((long) (zm - startScale)) * (long) (coef) >> 14);
            int nWidth = (240 * scalarScale) >> 14;
            int nHeight = (320 * scalarScale) >> 14;
            // cubic ease-out of the centre position
            int c_x = 16384 - coef;
            // Cubic ease-out: 1 - (1 - t)^3. At t = 0.5, c_x is 8192, the cube is 2048 and
            // scalarCoef is 14336 (0.875), so the centre moves fast early and settles late.
            int scalarCoef = 16384 - (((c_x * c_x >> 14) * c_x) >> 14);
            int scalarCx = orig_cx + (((cx - orig_cx) * scalarCoef) >> 14);
            int scalery = orig_cy + (((cy - orig_cy) * scalarCoef) >> 14);
            for (int i = 0; i < GameMenuScreen.spriteList.length; i++) {
                if (GameMenuScreen.spriteVisible[i]) {
                    drawLayer(GameMenuScreen.spriteList[i], scalarCx, scalery, 120, 160, nWidth, nHeight);
                    if (resize) {
                        // keep the viewport covering the whole screen
                        GameMenuScreen.spriteList[i].getViewport(param);
                        // Pins each edge so the layer leaves no uncovered border. If the layer is
                        // narrower than 240 or shorter than 320, the second check of each pair
                        // wins and the right or bottom edge is aligned.
                        boolean mark = false;
                        if (param[0] > 0) {
                            param[0] = 0;
                            mark = true;
                        }
                        if (param[0] + param[2] < 240) {
                            param[0] = 240 - param[2];
                            mark = true;
                        }
                        if (param[1] > 0) {
                            param[1] = 0;
                            mark = true;
                        }
                        if (param[1] + param[3] < 320) {
                            param[1] = 320 - param[3];
                            mark = true;
                        }
                        if (mark) {
                            GameMenuScreen.spriteList[i].applyViewport(param);
                        }
                    }
                }
            }
        }
    }

    public static final void initTileMap() {
        // A new 30 by 30 map, all zeros, replaces any previous one.
        tileMap = new byte[30][30];
    }
}
