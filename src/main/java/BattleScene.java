import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for battle screens. All state is static, so every instance and subclass shares one set of
 * fields, and the static block sets it up once per class load.
 */
public abstract class BattleScene extends BaseScene {
    public static int spawnInterval;

    public static byte active4;
    public static int[] slotKinds;
    public static int[] kinds;
    public static int[] slotOffsetX;
    public static int[] slotOffsetY;
    public static int[] pickHigh;
    public static byte combo;
    public static int battleState;
    public static int tintColor;
    public static int emojiValue;
    public static int activeBalls;
    public static boolean[] ballActive;
    public static boolean ballsRunning;
    public static int[] ballKind;
    public static int[] trailColors;
    public static int[] hitTargets;
    public static int[] sampleDelay;
    public static int[] pathBufferB;
    public static byte lastIndex;
    public static String[][] labelTexts;
    public static byte difficulty;
    public static int[] scratchPos;
    public static boolean[] playerActive;
    public static int[] capacity;
    public static boolean animDone;
    public static byte roundState;
    public static int roundTimer;
    public static int pivotX;
    public static int pivotY;
    public static int health;
    public static int[] scratchB;
    public static byte subMode;
    public static int[] laneBounds;
    public static int[] laneEdges;
    public static boolean isFast;
    public static byte routePhase;
    public static int[] unitStates;
    public static byte[] ghostStates;
    public static Image buttonImage;
    public static byte activeSide;
    public static int[] lastAngles;
    public static byte playMode;
    public static int bgRed;
    public static int bgGreen;
    public static int bgBlue;
    public static int maskRed;
    public static int maskGreen;
    public static int maskBlue;
    public static int[] comboRange;
    public static int[] comboWindowTimerPressed;
    public static int[] comboWindowHoldPressed;
    public static int[] viewBounds;
    public static int[] objectX;
    public static int[] objectSpeedX;
    public static int[] objectState;
    public static int[][] objectParams;
    public static int spawnRate;
    public static int[] playerBounds;
    public static int[] targetBounds;
    public static int[] aimRect;
    public static int[] shotRect;
    public static int orig_cx;
    public static int orig_cy;
    public static boolean[] objectHitFlags;
    public static int[] explosionRect;
    public static boolean[] weakPointDestroyed;
    public static int[] weakPointHits;
    public static int[] partX;
    public static int[] partY;
    public static int[] partWidth;
    public static int[] partHeight;
    public static int[] partFrame;
    public static int[] partState;
    public static int[] partTimer;
    public static int[][] debrisParams;
    public static int[] backgroundOffsets;
    public static int[] shadowColors;
    public static int[] textStyles;
    public static byte[][] tileMap;
    public static int activeLayer;
    public static int[] popupRect;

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
    public static byte availableDragons;
    public static byte[] levelStars;
    public static int[] angles;
    public static int[] comboWindow;
    public static int[] colors;
    public static int[] animDurations;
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
    public static int[] boardBounds;
    public static Image backgroundImage;
    public static Image foregroundImage;
    public static int activeObjectCount;
    // Scope view of the scope scenes, which LevelScript sets up and moves.
    public static int scopeX;
    public static int scopeY;
    public static int scopeCenterX;
    public static int scopeCenterY;
    public static int scopeMinZoom;
    public static int scopeMaxZoom;
    public static int scopeMinW;
    public static int scopeMinH;
    public static int scopeMaxW;
    public static int scopeMaxH;
    public static int scopeSpeedX;
    public static int scopeSpeedY;
    public static int scopeZoomTime;
    public static int scopeMarginX;
    public static int scopeMarginY;
    public static Actor[] slots;
    public static int[] slotIndex;
    public static int[] objectY;
    public static int[] priorities;
    public static int[] objectSpeedY;
    public static int[] objectType;
    public static boolean[] objectActive;
    public static boolean[] objectVisible;
    public static int[] sortedOrder;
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
    public static int[][] cellItems;
    public static int spawnIndex;
    public static boolean spawnPending;
    public static int phaseIndex;
    /** X anchors of the board layout. */
    public static int[] anchorX;
    /** Y anchors of the board layout. */
    public static int[] anchorY;
    // Health of the player, 600 when full; applyDamage takes from it once the armour is gone.
    public static int budget;
    // Scratch box for GameMenuScreen's sequence ending, apart from the difficulty table comboWindow.
    public static int[] bounds;
    // Power pickTarget passes to findSlot; fireCell does not read it.
    public static int gridType;
    // Set once reset has stopped the track that startLevel plays on levels 2 and 3.
    public static boolean stageStopped;
    // State of the text box of script mode 30; 3 means it has been read. No script step opens it.
    public static int textState;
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
	/**
	 * Offsets per slot: hitTestUnit writes each slot's bounds here before getFullBounds fills the
	 * HUD extent, so any caller reading it afterwards sees only the last value written.
	 */
    public static int[] scratchRect;
    public static int[] hitRect;
    public static int[] shotOrigin;
    public static int[] pathBuffer;
    public static int[] shotTimes;
    public static int[] objectHitTimes;
    public static long shotTime;
    public static boolean shooting;
    public static int shotCount;
    public static int camX;
    public static int camY;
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
    public static boolean[] slotDone;
    public static int hitObjectIndex;
    public static int[] boundsBuffer;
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
    /** Per-slot "is this slot currently shown" flag. */
    public static boolean[] slotActive;
    public static boolean weakPointsCleared;
    public static int[] ballSize;
    public static long weakPointTime;
    public static int[] ballCell;
    public static int[] ballTargetX;
    public static int[] ballTargetY;
    public static int[] ballSpeed;
    public static int[] ballOffsetX;
    public static int[] ballOffsetY;
    /** Per-slot colour / lane value. */
    public static int[] slotLane;
    public static int[][] trail;
    public static int[] partColors;
    public static int debrisCount;
    /** Maximum health per stage kind. */
    public static int[] stageDurations;
    /** Current health per stage kind. */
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
    public static int[] bufferArr;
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
    public static int[] pickLow;
    public static boolean textVisible;
    public static boolean textScrolling;
    public static int textScroll;
    public static int[] shuffleOrder;
    public static int textX;
    public static int textY;
    /** Step of the bonus round sequence. */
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
    // 30x30 random values, some set to -1
    public static byte[][] gridCells;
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
    public static int slideStarCount;
    public static int[] flashPoint;

    public static byte gaugePhase, animStage, pendingSwitches, startPlayer;
    public static boolean[] weaponEnabled;
    public static byte charges;
    public static byte roundPhase;

    // ---- Point sets ----
    public static int[][] flamePoints, smokePoints;
    public static int renderMode;
    public static long frameTime;
    public static byte overlayState;
    public static int[] laneStarts, lanePoints, laneEnds, laneLengths, laneFlags, laneTimes;
    public static int[] cellLayout;

    // ---- Grid state ----
    public static int gridOriginX, gridOriginY, gridWidth, gridHeight;
    public static int cycleLength;
    public static long elapsed;
    public static boolean regenGrid;

    // ---- Panel state ----
    public static int targetX, targetY, startX, startY, pointX, pointY;
    public static int stepCount, totalTime, stepTime;
    public static byte dir;
    public static ShapeAnimation panel;
    public static boolean sceneActive;
    public static boolean useGradient;

    // ---- Meter state ----
    public static int[] meterData;              // 3 meters x 7 ints: [startX, startY, x, y, targetX, targetY, size]
    public static int[] meterTimers;
    public static boolean[] meterActive;
    public static int meterBaseX, meterBaseY;
    public static int meterElapsed, meterDuration, nextMeterAt;
    public static boolean meterOn, meterFlag;

    // ---- Trail and star effects ----
    public static long durationTimer;
    public static int[] trailPos, trailColor;
    public static int trailInnerOff, trailOuterOff;
    public static long[] durations;
    public static int trailHead, trailTail;
    public static int[] starActive, starColor;
    public static long[] stamps;
    public static long starTimer, starAccum;
    public static int starCenterX, starCenterY;
    public static int fgRed, fgGreen, fgBlue;

    public static byte currentPlayer;
    public static byte mode;
    public static int slideOffset;
    public static int slideTarget;
    public static int slideStart;
    public static int slidePhase;
    public static int slideMinX;
    public static int slideMaxX;
    public static int slideMinY;
    public static int slideMaxY;
    public static boolean fadeLevel;
    public static boolean[] eventUsed;
    public static int activeSlot;
    public static int[] eventData;
    public static int[] eventAges;
    public static long[] eventTimes;
    public static int scrollOffset;
    public static int scrollElapsed;
    public static int borderSize;
    public static boolean wideLayout;
    public static int flashDelay;
    public static boolean flashActive;
    public static int flashElapsed;
    public static int flashStepTimer;
    public static int flashMinSize;
    public static int flashMaxSize;
    public static int flashDuration;
    public static int[] flashBase;
    public static int waveStartA;
    public static int waveStartB;
    public static int waveStartC;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    public static int waveEndA;
    public static int waveEndB;
    public static int waveEndC;
    public static int waveStartD;
    public static int waveStartE;
    public static int waveStartF;
    public static int waveEndD;
    public static int waveEndE;
    public static int waveEndF;
    public static long slideTime;
    public static long slideElapsed;

	public static int[] levels;
	public static int[] frameIds;
	public static int[] cooldowns;
	public static boolean pending;
	public static byte[] barScales;
	public static boolean gaugeActive;
	public static int cursorX;
	public static int cursorY;
	public static int homeX;
	public static int homeY;
	public static int cursorDir;
	public static int cameraPointX;
	public static int gridSize;
	public static byte[] cellFlags;
	public static boolean modeFlag;
	public static int hardFlag;
	public static int angle;
	public static int[] probeBuf;
	public static int[] fadeSteps;
	public static int[] slotCenterY;
	public static int[] endPositions;
	public static int[] slotSpeed;
	public static int sparkCount;
    public static int animTimer;
    public static long gauge2Drain;
    public static long gauge4Drain;
    public static int cycleTimer;
    public static int frameRemainder;
    public static int[] particles;
    public static byte[] particleKinds;
    public static int particleCount;
    public static boolean isOnline;
    public static int pendingAction;
    public static int bonusTimer;
    public static int focusX;
    public static int focusY;
    public static boolean introActive;
    public static ShapeAnimation moveSprite;
    public static int ballsInPlay;
    public static int targetBall;
    public static boolean turnBackPending;
    public static boolean flag;
    public static boolean autoCorrect;
    public static boolean frameWidth;
    public static boolean flagH;

    // Players and their counters
    // Round start / end state machine
    public static int countdown;
    // Viewport
    public static int projA;
    public static int projB;
    public static ShapeAnimation boardSprite;
    public static Image imageNormal;
    public static Image imageAlt;
    public static int handoverStep;
    // Pools (room for simultaneous actors)
    // Sorted draw list by priority (simple insertion sort, no Comparator)
    public static int orderCount;
    public static boolean finished;
    public static boolean roundFlag;
    public static boolean winFlag;
    public static boolean loseFlag;
    public static boolean buttonFlag;
    public static boolean soundOn;
    // Grid anchors (cached)
    public static int offsetY;
    public static int offsetX;
    public static int shakeX;
    public static int shakeY;
    public static int hintTime;
    // Scratch buffers (avoid per-frame `new`)
    public static boolean autoHint;
    public static int idleTimer;
    public static boolean extraFlag;
    // Cursor sprites
    public static ShapeAnimation blockSprite;
    public static int[] bufferC;
    public static boolean alarmed;
    public static int[] extraValues;
    public static boolean stageLocked;
    public static byte stageVariant;
    public static ShapeAnimation overlaySprite;
    public static byte[][] mapData;
    public static int[] laneOffsets;
    public static boolean sceneReady;
    public static byte scenePhase;
    public static int baseWidth;
    public static int baseHeight;
    public static boolean orderDirty;
    public static int centerY;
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
    public static int selectViewW;
    public static int selectViewH;
    public static Image img;
    public static int imageWidth;
    public static int imageHeight;
    public static int edgeMarginX;
    public static int edgeMarginY;
    public static int fullBoundX;
    public static int boundY;
    public static int selectBoundX;
    public static int selectBoundY;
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
    // Max distance from the target point
    public static int rateScale;
    public static int introTimer;
    public static ShapeAnimation backColor;
    public static ShapeAnimation hudColor;
    public static int progress;
    public static boolean inBattle;
    public static long battleTimer;
    public static byte[] hitFlags;
    public static boolean decorated;
    public static boolean didHit;
    public static int baseX;
    public static int baseY;
    public static int startPathWidth;
    public static int startPathHeight;
    public static int pathWidth;
    public static int pathHeight;
    public static int fitWidth;
    public static int fitHeight;
    public static int routeFocusX;
    public static int routeFocusY;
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
    public static int routeTimeLeft;
    public static int result;
    public static int scaleTarget;
    public static int routePivotX;
    public static int routePivotY;
    public static int ptX0;
    public static int ptY0;
    public static int centerOffsetX;
    public static int centerOffsetY;
    public static boolean actionPending;
    public static boolean dialogLatched;
    /** Set while the closing messages of the bonus round are queued. */
    public static boolean blinkFlag;
    public static int[] bufferD;
    public static boolean hitPending;
    /** Set once the stage's health has dropped to zero. */
    public static boolean defeated;
    public static boolean exitRequested;
    public static boolean active;
    public static boolean[] slotHits;
    public static long[] slotTimes;
    public static long[] slotDelays;
	public static int[] levelTargets;
	public static int[] levelScores;
	public static byte activeTarget;
	public static byte activeMode;
	public static int[] slotValues;
	public static int[] slotDone_unused_guard_removed_placeholder_never_used;
	
    private static final int D_MAXVEL    = 15;
    /**
     * The acceleration range is -5..-1, so the drift always slows down during a stage; velocity is
     * kept at 0 or above.
     */
    private static final int D_MAXACCEL    = -1;

    // Random min/max values for movement.
    private static final int D_MINVEL = 1;
    private static final int D_MINACCEL = -5;

    // Random duration of each stage.
    private static final int D_MINDELTA   = 500;
    private static final int D_MAXDELTA   = 2000;
		
    public static int retargetTimer;
    public static int wanderMinX;
    public static int wanderMaxX;
    public static int wanderMinY;
    public static int wanderMaxY;
    public static int idleAccum;

    private static final int I_TIME =  3000;
    private static final int IDLE_WIDEN_TIME =  2000;
	
    // Idle-drift parameters
	public static int dirX, dirY; 		// Direction of movement: -1, 0, or 1
	public static int velX, velY; 		// Current velocity in fixed point.
	public static int accX, accY;      // Current acceleration in fixed point.
	public static int driftElapsed; 		// Time elapsed in the current stage, fixed point.
	public static int driftLimit;      // Randomly set stage duration.
		
	public static int targetAngle;
	public static int targetIndex;
	public static int viewMode, prevViewMode;	
	// View modes.
	public static final int VIEW_FULL   		= 0;
	public static final int VIEW_SELECT   = 1;
	public static final int VIEW_TRANSON  		= 2;
    public static final int VIEW_TRANSOFF  		= 3; 
	
	public static boolean hasFocus;

    // Scrolling parameters

    // View transitions
	private static final int VIEW_TRANSTIME   = 300;

	//tween time
	private static final int TWEEN_RATE   = 200;
	public static int modeTimer;

    // Pan speed range per view mode.
	public static int frameIndex;
	public static int pingX, pingY;
	public static int killCount;
	private static final int MAX_BOUND = (16384);
	
 	// Camera coordinates.
	public static boolean sceneLoaded;
	public static boolean scenePaused;
	public static boolean sceneVisible;
	public static boolean sceneDirty;
	public static int[] slotOrder;
	public static int[][] slotGrid;
	public static boolean slotsDirty;
	public static byte sceneStage;
	public static boolean overlayVisible;
	public static boolean overlayDirty;
	public static ShapeAnimation overlayShape;
	public static boolean[] slotFlags;
    public static boolean overlayShown;
    /** Current state of the stage's state machine. */
    public static int phase;
    /** Currently active stage actor. */
    public static Actor currentStage;
    /** Fade timer of the bonus round. */
    public static int tintFadeTime;
    /** Colour used while fading the stage sprite. */
    public static int colorValue;
    /** Rounds left before the bonus may be triggered at random. */
    public static int remainingRounds;
    /** Number of slots in use. */
    public static int activeCount;
    /** Set while the slots are launched. */
    public static boolean launched;
    public static long ballTimer;
    public static int trailDelay;
    public static int bonusCount;
    public static boolean aimVisible;
    public static int bonusColor;
    public static long phaseTime;
    public static int hitTime;
    public static int penaltyColor;
    public static Image startImage;
    public static Image endImage;
    public static Image bodyImage;
    public static long turnTime;
    public static int spinStep;
    public static int leftPad;
    public static int chain2Hidden;
    public static int chain3Hidden;
    public static boolean turnLeft;
    public static boolean turnRight;
    public static boolean rotating;
    public static int subState;
    public static int riseOffsetY;
    public static int counter;

    /* ------------------------------------------------------------------ */
    /* Static state                                                       */
    /* ------------------------------------------------------------------ */

    public static byte[] gridCells3;

    /** Time since the last flash colour swap. */
    public static long stepAccum;

    /** Total time spent flashing. */
    public static long totalElapsed;

    /** Current flash colour. */
    public static int currentTone;

    public static int toneHigh;

    public static int toneLow;

    public static int shuffleIndex;

    public static byte subPhase;
    public static int[] layoutX;
    public static int[] layoutDepth;
    public static byte stageStep;
    public static byte menuIndex;
    public static int[] levelValues;
    public static int[] levelLimits;
    public static int[] levelColors;
    public static byte bonusPhase;
    public static byte[] actorFlags;
    public static boolean aborted;
    public static boolean routeDone;
    public static boolean resetDone;
    public static boolean hitFlag;
    public static boolean stageReleased;
    public static boolean cameraUpdated;
    public static int act;
    public static boolean introShown;
    public static boolean outroShown;
    public static boolean transitionEnabled;
    public static int targetKind;
    public static long[] timers;
    public static byte stageType;

    // Colour fade of updateTransition: the time it has run and whether it has taken its length.
    public static long transitionElapsed;
    public static boolean transitionStarted;
    // Effect flags: startFlash sets flashRunning and stopFlash clears it; updateEvents and
    // resetScroll clear the other two.
    public static boolean flashRunning;
    public static boolean eventsPending;
    public static boolean scrollActive;
    // Set while the shatter trail and the star burst run (written as LevelScript.trailActive and
    // starsActive).
    public static boolean trailActive;
    public static boolean starsActive;
    // Cell blast of weapon 5 (LevelScript.startTime ... radius): its timing and its reach.
    public static long startTime;
    public static long duration;
    public static long endTime;
    public static int spanX;
    public static int spanY;
    public static int radius;
    // Route game (written as LevelScript.*): transitionActive is set while the view zooms onto the
    // route box.
    public static boolean transitionActive;
    // While set, action 1 does not count the boss as cleared.
    public static boolean locked;
    // Tutorial and intro state that the script sets.
    public static boolean tutorialActive;
    public static int tutorialMode;
    public static boolean introHudFlag;
    public static boolean introAimFlag;
    // Boss hits the script has counted in the route game.
    public static int resultCounter;

    static {
        int[] comboLadder = {1000, 2000, 2000, 1000, 2000, 1500};
        // comboRange, comboWindow and the two pressed tables are read as columns, so all four need
        // the same six entries.
        angles = new int[]{10, 8, 32, 1, 8, 2};
        comboWindow = new int[]{20, 15, 6, 60, 10, 325};
        colors = new int[]{300, 350, 0, 600, 0, 2000};
        animDurations = new int[]{250, 350, 700, 0, 700, 700};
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
        boardBounds = new int[4];
        // The object arrays below run in parallel with one slot per object, so all of them must
        // keep the same length of 16.
        slots = new Actor[16];
        slotIndex = new int[16];
        objectY = new int[16];
        priorities = new int[16];
        objectSpeedY = new int[16];
        objectType = new int[16];
        objectActive = new boolean[16];
        objectVisible = new boolean[16];
        sortedOrder = new int[16];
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
        cellItems = new int[9][16];
        phaseIndex = 2;
        anchorX = new int[4];
        anchorY = new int[4];
        budget = 600;
        bounds = new int[4];
        aimPoint = new int[2];
        scratchRect = new int[4];
        hitRect = new int[4];
        shotOrigin = new int[2];
        pathBuffer = new int[4];
        shotTimes = new int[10];
        objectHitTimes = new int[16];
        shooting = false;
        slotDone = new boolean[16];
        boundsBuffer = new int[4];
        explosionCenter = new int[2];
        String[] enemyShapePaths = {null, null, "/enemy_scene1_perso_car_shoot.gp.vec", null, null, null};
        slotActive = new boolean[]{false, false, false, false};
        ballSize = new int[]{8, 8, 8, 8};
        ballCell = new int[]{0, 0, 0, 0};
        ballTargetX = new int[]{0, 0, 0, 0};
        ballTargetY = new int[]{0, 0, 0, 0};
        ballSpeed = new int[]{0, 0, 0, 0};
        ballOffsetX = new int[]{0, 0, 0, 0};
        ballOffsetY = new int[]{0, 0, 0, 0};
        slotLane = new int[]{0, 0, 0, 0};
        trail = new int[3][16];
        partColors = new int[]{16578820, 11447979, 14474457, 15592938};
        stageDurations = new int[]{2000, 480, 4000, 1750, 700, 9000};
        stageResults = new int[8];
        backgroundPaths = new String[][]{{"/b1", "/b2", "/b2", "/b3", "/b3", "/b4", "/b6", "/b6", "/b7", "/b8"},
                {"/b11", "/b11", "/b12", "/b13", "/b13"}, {"/b14", "/b15", "/b16", "/b17", "/b19"},
                {"/b25", "/b27", "/b27", "/b29", "/b30"}, {"/b31"},
                {"/b32", "/b33", "/b36", "/b37", "/b38", "/b39", "/b40", "/b41", "/b43"}};
        bufferArr = new int[]{0, 0, 0, 0};
        int[] initialCounts = {0, 0, 0, 0};
        textColors = new int[]{16578820, 5036373, 16746496};
        pickLow = new int[]{344826, 15405879, 10236392};
        shuffleOrder = new int[]{2, 0, 0};
        transitionTime = 0L;
        starCount = 0;
        starIndex = 0;
        slideStarCount = 0;
        flashPoint = new int[4];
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
                        LevelScript.nextStep();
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
                    cursorLayer = GameMenuScreen.spriteList[GameMenuScreen.crossFadeFrom];
                    // The cursor is shown on its last frame while the shapes are merged.
                    cursorLayer.seek(cursorLayer.frameCount - 1);
                    bonusSprite = GameMenuScreen.spriteList[GameMenuScreen.crossFadeTo];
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
        LevelScript.cameraMoveRunning = false;
    }

    /**
     * The zoom of the night view: GameMenuScreen runs it while LevelScript.zoomRunning is set,
     * from time ms on.
     */
    public static final void startZoom(long time) {
        LevelScript.zoomElapsed = (int) time;
        LevelScript.zoomRunning = true;
    }

    public static final void stopZoom() {
        LevelScript.zoomRunning = false;
    }

    /**
     * The text box of script mode 30 is closed; see textState.
     */
    public static final void closeText() {
        textState = 0;
    }

    /**
     * No script step opens the text box, so there is nothing to advance.
     */
    public static final void updateTextBox(long elapsed) {
    }

    /**
     * The night view that startZoom starts is a fixed colour overlay (LevelScript.setupScene sets
     * it up once), so nothing changes from frame to frame.
     */
    public static final void updateZoom(long elapsed, long target) {
    }

    /**
     * GameMenuScreen runs and stops the tint, move and ripple effects while LevelScript's
     * tintRunning, moveRunning and rippleRunning are set, but no script step starts any of them,
     * so there is nothing to advance or undo.
     */
    public static final void updateTint(long elapsed, long start, long length, long end, long target, boolean flag) {
    }

    public static final void stopTint() {
    }

    public static final void updateMove(long elapsed, long x, long y, long easing) {
    }

    public static final void stopMove() {
    }

    public static final void updateRipple(long elapsed) {
    }

    public static final void stopRipple() {
    }

    /**
     * Grid step of the tutorial: the cursor starts on the centre cell.
     */
    public static final void applyTutorialStage() {
        resetCursor();
    }

    /**
     * End of the last stage: the shatter trail and the star burst on sprite 0 stop before the
     * level's sprites are unloaded.
     */
    public static final void finishStage() {
        stopTrail();
        stopStars();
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
                    camX = (120 - param[0] << 14) / param[2];
                    camY = (160 - param[1] << 14) / param[3];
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
            int scalarCx = camX + (((cx - camX) * scalarCoef) >> 14);
            int scalery = camY + (((cy - camY) * scalarCoef) >> 14);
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
        gridCells = new byte[30][30];
    }

    // Timed screen effects: a random background grid, a moving panel, meters,
    // shrinking point sets, a line trail and stars.

    /** Sets up the background grid with position, size, and animation cycle length. */
    public static final void setGrid(int x,int y,int w,int h,int period)
    {
        gridOriginX = x;
        gridOriginY = y;
        gridWidth = w;
        gridHeight = h;
        cycleLength = period;
        elapsed = 0L;
        regenGrid = true;
        regenerateGrid();
    }

    public static final void setRegenGrid(boolean regenGrid1)
    {
        regenGrid = regenGrid1;
    }

    /** Increments grid animation timer and regenerates the grid at cycle end. */
    public static final void advanceElapsed(long l)
    {
        elapsed += l;
        if(elapsed >= cycleLength && cycleLength != -1)
        {
            // Folds the overshoot back into one cycle, so a large step still triggers only one
            // regeneration and keeps the remainder; a cycleLength of -1 disables this, and a
            // cycleLength of 0 would loop forever here.
            for(; elapsed >= cycleLength; elapsed -= cycleLength);
            regenerateGrid();
        }
    }

    /** Fills the grid with random values; some cells become -1. */
    public static final void regenerateGrid()
    {
        // Cells stay frozen while regenGrid is false; updatePanel clears it during each pause so
        // the grid only reshuffles while the button is moving.
        if(!regenGrid)
            return;
        for(int i = 0; i < 30; i++)
        {
            for(int j = 0; j < 30; j++)
            {
                gridCells[i][j] = (byte)GameMenuScreen.randomInRange(0, 15);
                // Only a draw of 3 from 0..3 blanks a cell, so roughly one cell in four becomes
                // -1, assuming randomInRange includes both ends.
                if(GameMenuScreen.randomInRange(0, 3) == 3)
                    gridCells[i][j] = -1;
            }

        }

    }

    public static final void enterPanel(int x,int y,ShapeAnimation shape)
    {
        enterPanel(x, y, shape, false);
    }

    /** Starts the panel sequence: the button hops between random targets, then moves to (i, j). */
    public static final void enterPanel(int i,int j,ShapeAnimation shape,boolean flag)
    {
        useGradient = flag;
        stepCount = 0;
        buttonX = 120;
        targetX = 120;
        startX = 120;
        buttonY = 160;
        targetY = 160;
        startY = 160;
        pointX = i;
        pointY = j;
        stepCount = 0;
        totalTime = 0;
        stepTime = 0;
        panel = shape;
        dir = 0;
        setRegenGrid(true);
        setGrid(10, 120, 40, 80, 100);
        pickNewTargets();
    }

    public static final void clearPanel()
    {
        panel = null;
    }

    /** Randomizes next target position within screen bounds. */
    public static final void pickNewTargets()
    {
        startX = targetX;
        startY = targetY;
        targetX = 60 + GameMenuScreen.randomInRange(0, 120);
        targetY = 80 + GameMenuScreen.randomInRange(0, 80);
    }

    public static final void updatePanel(long l)
    {
        totalTime += l;
        stepTime += l;
        switch(dir)
        {
        case 0: // '\0'
            // Linear interpolation over 500 ms: with start 120, target 180 and stepTime 250,
            // buttonX is 120 + 60*250/500 = 150.
            buttonX = startX + (((targetX - startX) * stepTime) / 500);
            buttonY = startY + (((targetY - startY) * stepTime) / 500);
            // Snaps to the exact target because the last frame can overshoot 500 ms and integer
            // division can fall short.
            if(stepTime >= 500)
            {
                stepTime = 0;
                setRegenGrid(false);
                buttonX = targetX;
                buttonY = targetY;
                dir = 1;
            }
            break;

        case 1: // '\001'
            if(stepTime >= 500)
            {
                stepTime = 0;
                stepCount++;
                // The first three pauses pick random targets, the fourth sends the button to
                // (pointX, pointY), and the pause after that arrival moves on to state 2.
                if(stepCount == 4)
                {
                    startX = targetX;
                    startY = targetY;
                    targetX = pointX;
                    targetY = pointY;
                    setRegenGrid(true);
                    dir = 0;
                } else
                if(stepCount == 5)
                    dir = 2;
                else
                {
                    pickNewTargets();
                    setRegenGrid(true);
                    dir = 0;
                }
            }
            break;

        case 2: // '\002'
            // After a one second hold the state becomes 3, which no case handles, so the button
            // stays put from then on.
            if(stepTime >= 1000)
                dir = 3;
            break;
        }
        // The grid timer runs in every state, but regenerateGrid only acts while regenGrid is set.
        advanceElapsed(l);
    }

    /** Starts the level script on the first call, then updates it. */
    public static final void tickController(long l)
    {
        if(!sceneActive)
        {
            LevelScript.setupHud();
            LevelScript.scopeWidth = 216;
            LevelScript.scopeHeight = 128;
            GameMenuScreen.spriteFlag[0] = true;
            sceneActive = true;
        }
        LevelScript.updateHudFrame(l);
    }

    public static final void stopController()
    {
        LevelScript.clearHud();
        sceneActive = false;
    }

    /** Starts the meters with a duration and a target position given in percent. */
    public static final void initMeters(int i,int j,int k)
    {
        meterData = new int[21];
        meterTimers = new int[3];
        meterActive = new boolean[3];
        meterElapsed = 0;
        meterDuration = i;
        // Converts the percentage into 14-bit fixed point: 50 becomes 8192.
        j = (j << 14) / 100;
        // Maps k percent into 2048..14336 in 14-bit units: 0 gives 2048, 100 gives 2048 + 12288 =
        // 14336, and 50 gives 8192.
        k = 2048 + (int)((k << 14) / 100 * 12288L >> 14);
        int ai[] = new int[2];
        Actor.projectPoint(GameMenuScreen.spriteList[0], j, k, ai);
        meterBaseX = ai[0];
        meterBaseY = ai[1];
        meterFlag = false;
        spawnMeter();
    }

    /** Moves active meters toward their targets and spawns new ones on time. */
    public static final void updateMeters(long l)
    {
        meterElapsed += l;
        // All meter arrays are nulled once the duration runs out, so initMeters must be called
        // again before the next update.
        if(meterElapsed >= meterDuration)
        {
            clearMeters();
            return;
        }
        for(int i = 0; i < 3; i++)
        {
            // Each meter takes seven consecutive ints in meterData, laid out as the field comment
            // lists.
            int j = i * 7;
            if(meterActive[i])
            {
                meterTimers[i] += l;
                if(meterTimers[i] >= 300)
                {
                    meterActive[i] = false;
                    continue;
                }
                // Meters move linearly from start to target over 300 ms; starting at x -20 with
                // target 100 and 150 ms elapsed, x is -20 + 150*120/300 = 40.
                meterData[j + 2] = meterData[j] + (meterTimers[i] * (meterData[j + 4] - meterData[j])) / 300;
                meterData[j + 3] = meterData[j + 1] + (meterTimers[i] * (meterData[j + 5] - meterData[j + 1])) / 300;
                // The size shrinks from 40 (min(240,320)/6) to 3 over the same 300 ms: at 150 ms
                // it is 150*(3-40)/300 + 40 = 22.
                meterData[j + 6] = (meterTimers[i] * (3 - Math.min(240, 320) / 6)) / 300 + Math.min(240, 320) / 6;
            }
        }

        if(meterElapsed >= nextMeterAt)
            spawnMeter();
    }

    public static final void spawnMeter()
    {
        for(int i = 0; i < 3; i++)
        {
            int j = i * 7;
            if(meterActive[i])
                continue;
            // Each spawn schedules the next one 400 to 700 ms later, and only one meter starts per
            // call.
            nextMeterAt = meterElapsed + GameMenuScreen.randomInRange(400, 700);
            // After the first meter, any spawn that could not finish its 300 ms flight before
            // meterDuration is skipped; nextMeterAt is pushed past the end so no further spawns
            // occur.
            if(meterFlag && nextMeterAt + 300 > meterDuration)
            {
                nextMeterAt = meterDuration + 1;
                continue;
            }
            meterActive[i] = true;
            // Meters enter from just off the left edge, half their starting size (20) to the left.
            meterData[j] = meterData[j + 2] = -(Math.min(240, 320) / 6 >> 1);
            meterData[j + 1] = meterData[j + 3] = GameMenuScreen.randomInRange(80, 240);
            meterData[j + 4] = meterBaseX + GameMenuScreen.randomInRange(-5, 5);
            meterData[j + 5] = meterBaseY + GameMenuScreen.randomInRange(-5, 5);
            meterData[j + 6] = Math.min(240, 320) / 6;
            meterTimers[i] = 0;
            meterFlag = true;
            return;
        }

    }

    public static final void clearMeters()
    {
        meterData = null;
        meterActive = null;
        meterTimers = null;
        meterOn = false;
    }

    public static final void allocPoints()
    {
        // flamePoints is handled in pairs (even index, then index + 1), so its length must stay even.
        flamePoints = new int[14][3];
        smokePoints = new int[5][3];
    }

    public static final void freePoints()
    {
        GameMenuScreen.clearArrays(flamePoints);
        flamePoints = null;
        GameMenuScreen.clearArrays(smokePoints);
        smokePoints = null;
    }

    public static final void resetSequence()
    {
        LevelScript.mixRunning = false;
        renderMode = 0;
        frameTime = 0L;
    }

    public static final void updateSequence(long l,long l1,long l2,long l3,long l4,int i,int j,int k,
            int i1,int j1)
    {
        frameTime += l;
        if(frameTime < l1)
            return;
        // The sequence runs as a delay l1, a hold l2, then animation; it ends once frameTime
        // passes l1+l2+l3+l4.
        if(frameTime > l1 + l2 + l3 + l4)
        {
            resetSequence();
            return;
        }
        switch(renderMode)
        {
        case 0: // '\0'
            buildPoints(i, j, k, i1, j1);
            renderMode++;
            break;

        case 1: // '\001'
            if(frameTime < l1 + l2)
                break;
            // Rewinds frameTime to l1 when the hold ends, so the animation phase is timed from l1
            // again.
            frameTime = l1;
            renderMode++;
            break;

        case 2: // '\002'
            // Points begin shrinking once frameTime reaches 60 ms, and from then on they shrink on
            // every update.
            if(frameTime / 30L > 1L)
                advancePoints();
            break;
        }
    }

    public static final void buildPoints(int i,int j,int k,int l,int i1)
    {
        // Base size is a third of the average of width and height: for k=90 and l=60, j1 is 75/3 =
        // 25.
        int j1 = (l + k) / 2 / 3;
        smokePoints[0][2] = j1;
        smokePoints[0][0] = i;
        smokePoints[0][1] = j + j1 / 2;
        smokePoints[1][2] = j1;
        smokePoints[1][0] = i + j1;
        smokePoints[1][1] = j;
        smokePoints[2][2] = (j1 * 3) / 4;
        smokePoints[2][0] = (i + k) - smokePoints[2][2] * 2;
        smokePoints[2][1] = j + j1 / 2;
        smokePoints[3][2] = j1;
        smokePoints[3][0] = (i + k / 2) - j1 / 2;
        smokePoints[3][1] = (j + l / 2) - j1 / 4;
        smokePoints[4][2] = (j1 * 3) / 4;
        smokePoints[4][0] = (i + k) - smokePoints[4][2] * 2;
        smokePoints[4][1] = j + l / 2;
        // Sets sizes in pairs: the even entry gets i1 and the next gets three quarters of it; k1
        // advances by two per pass.
        for(int k1 = 0; k1 < flamePoints.length; k1++)
        {
            flamePoints[k1][2] = i1;
            flamePoints[k1 + 1][2] = (i1 * 3) / 4;
            k1++;
        }

        // Each point jitters by up to a thirtieth of the width on either side; the first three x
        // jitters stay on one side only.
        int l1 = -k / 30;
        int i2 = k / 30;
        int j2 = GameMenuScreen.randomInRange(l1, 0);
        flamePoints[0][0] = i + j2;
        flamePoints[1][0] = flamePoints[0][0] + (flamePoints[0][2] * 5) / 12 + j2;
        int k2 = GameMenuScreen.randomInRange(0, i2);
        flamePoints[2][0] = i + k2;
        flamePoints[3][0] = i + (flamePoints[2][2] * 5) / 12 + k2;
        int l2 = GameMenuScreen.randomInRange(l1, 0);
        flamePoints[4][0] = i + l2;
        flamePoints[5][0] = i + (flamePoints[4][2] * 5) / 12 + l2;
        int i3 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[6][0] = (i + k / 2) - flamePoints[6][2] + i3;
        flamePoints[7][0] = flamePoints[6][0] + (flamePoints[7][2] * 5) / 12 + i3;
        int j3 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[8][0] = (i + k / 2) - flamePoints[8][2] + j3;
        flamePoints[9][0] = flamePoints[8][0] + (flamePoints[9][2] * 5) / 12 + j3;
        int k3 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[10][0] = (i + k) - flamePoints[10][2] * 2 + k3;
        flamePoints[11][0] = flamePoints[10][0] + k3;
        int l3 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[12][0] = (i + k) - flamePoints[12][2] * 2 + l3;
        flamePoints[13][0] = flamePoints[12][0] + l3;
        int i4 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[0][1] = j + i4;
        flamePoints[1][1] = flamePoints[0][1] + (flamePoints[0][2] * 5) / 12 + i4;
        int j4 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[2][1] = (j + l / 2) - flamePoints[2][2] + j4;
        flamePoints[3][1] = flamePoints[2][1] + (flamePoints[3][2] * 5) / 12 + j4;
        int k4 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[4][1] = (j + l) - flamePoints[4][2] * 2 + k4;
        flamePoints[5][1] = flamePoints[4][1] + (flamePoints[5][2] * 5) / 12 + k4;
        int l4 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[6][1] = j + l4;
        flamePoints[7][1] = flamePoints[6][1] + (flamePoints[7][2] * 5) / 12 + l4;
        int i5 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[8][1] = (j + l / 2) - flamePoints[8][2] + i5;
        flamePoints[9][1] = flamePoints[8][1] + (flamePoints[9][2] * 5) / 12 + i5;
        int j5 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[10][1] = j + j5;
        flamePoints[11][1] = flamePoints[10][1] + (flamePoints[10][2] * 5) / 12 + j5;
        int k5 = GameMenuScreen.randomInRange(l1, i2);
        flamePoints[12][1] = (j + l) - flamePoints[12][2] * 2 + k5;
        flamePoints[13][1] = flamePoints[12][1] + k5;
    }

    public static final void advancePoints()
    {
        if(overlayState == 0)
        {
            for(int i = 0; i < smokePoints.length; i++)
            {
                int ai[] = smokePoints[i];
                // Each of the five points has its own drift direction, and every size decays by 5%
                // per step with a floor of 1.
                if(i == 1)
                    ai[1] -= ai[2] / 4;
                if(i == 2 || i == 4)
                    ai[0] += ai[2] / 2;
                if(i == 3)
                {
                    ai[0] += ai[2] / 10;
                    ai[1] += ai[2] / 4;
                }
                ai[2] = (ai[2] * 19) / 20;
                if(ai[2] <= 0)
                    ai[2] = 1;
            }

            // j steps by two so each pass handles a pair; the loop relies on flamePoints.length being
            // even, or flamePoints[j + 1] would overflow.
            for(int j = 0; j < flamePoints.length; j++)
            {
                int ai1[] = flamePoints[j];
                int ai2[] = flamePoints[j + 1];
                if(j == 2)
                {
                    ai1[0] -= ai1[2] / 4;
                    ai2[0] -= ai2[2] / 2;
                    ai1[1] += ai1[2] / 4;
                    ai2[1] += ai2[2] / 4;
                }
                if(j == 4)
                {
                    ai1[1] += (ai1[2] * 2) / 3;
                    ai2[1] += (ai2[2] * 2) / 3;
                    ai1[0] += ai1[2] / 4;
                    ai2[0] += ai2[2] / 4;
                }
                if(j == 6)
                {
                    ai1[1] -= ai1[2] / 4;
                    ai2[1] -= ai2[2] / 4;
                    ai1[0] += ai1[2] / 4;
                    ai2[0] += ai2[2] / 4;
                }
                if(j == 8)
                {
                    ai1[0] += ai1[2] / 4;
                    ai1[1] += (ai1[2] * 2) / 3;
                    ai2[0] += ai2[2] / 4;
                    ai2[1] += (ai2[2] * 2) / 3;
                }
                if(j == 10)
                {
                    ai1[0] += ai1[2] / 2;
                    ai2[0] += (ai2[2] * 2) / 3;
                }
                if(j == 12)
                {
                    ai1[0] += ai1[2] / 2;
                    ai2[0] += ai2[2] / 2;
                }
                // Even entries shrink faster (to 3/4) than odd ones (19/20), and unlike smokePoints
                // there is no floor, so these sizes can reach 0.
                ai1[2] = (ai1[2] * 3) / 4;
                ai2[2] = (ai2[2] * 19) / 20;
                j++;
            }

        } else
        {
            for(int k = 0; k < smokePoints.length; k++)
            {
                if(k == 2 || k == 4)
                    smokePoints[k][0] += smokePoints[k][2] / 2;
                if(k == 3)
                {
                    smokePoints[k][0] += smokePoints[k][2] / 4;
                    smokePoints[k][1] += (smokePoints[k][2] * 2) / 3;
                }
                smokePoints[k][2] = (smokePoints[k][2] * 3) / 4;
                if(smokePoints[k][2] <= 0)
                    smokePoints[k][2] = 1;
            }

            for(int l = 0; l < flamePoints.length; l++)
            {
                if(l == 2)
                {
                    flamePoints[l][1] += flamePoints[l][2] / 4;
                    flamePoints[l + 1][1] += flamePoints[l + 1][2] / 4;
                }
                if(l == 4)
                {
                    flamePoints[l][1] += (flamePoints[l][2] * 2) / 3;
                    flamePoints[l + 1][1] += (flamePoints[l + 1][2] * 2) / 3;
                }
                if(l == 6)
                {
                    flamePoints[l][0] += flamePoints[l][2] / 4;
                    flamePoints[l + 1][0] += flamePoints[l + 1][2] / 4;
                }
                if(l == 8)
                {
                    flamePoints[l][0] += flamePoints[l][2] / 4;
                    flamePoints[l][1] += (flamePoints[l][2] * 2) / 3;
                    flamePoints[l + 1][0] += flamePoints[l + 1][2] / 4;
                    flamePoints[l + 1][1] += (flamePoints[l + 1][2] * 2) / 3;
                }
                if(l == 10)
                {
                    flamePoints[l][0] += flamePoints[l][2] / 2;
                    flamePoints[l + 1][0] += (flamePoints[l + 1][2] * 2) / 3;
                }
                if(l == 12)
                {
                    flamePoints[l][0] += flamePoints[l][2] / 2;
                    flamePoints[l][1] += (flamePoints[l][2] * 2) / 3;
                    flamePoints[l + 1][0] += flamePoints[l + 1][2] / 2;
                    flamePoints[l + 1][1] += (flamePoints[l + 1][2] * 2) / 3;
                }
                flamePoints[l][2] = (flamePoints[l][2] * 3) / 4;
                flamePoints[l + 1][2] = (flamePoints[l + 1][2] * 3) / 4;
                l++;
            }

        }
    }

    public static final void startTrail()
    {
        LevelScript.trailActive = true;
        durations = new long[10];
        GameMenuScreen.spriteActive[0] = false;
    }

    public static final void stopTrail()
    {
        LevelScript.trailActive = false;
        durationTimer = 0L;
        trailPos = null;
        trailColor = null;
        durations = null;
        trailHead = 0;
        trailInnerOff = 0;
        trailOuterOff = 0;
        trailTail = 0;
    }

    public static final void updateTrail(long l,long l1)
    {
        if(durationTimer >= l1)
        {
            stopTrail();
            return;
        } else
        {
            durationTimer += l;
            return;
        }
    }

    public static final void drawTrail(Graphics g)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        // The head grows to index 9, then the tail follows, keeping a window of at most ten
        // recorded times.
        if(trailHead + 1 < 10)
            trailHead++;
        else
        if(trailTail + 1 < 10)
            trailTail++;
        durations[trailHead] = durationTimer;
        for(int j = trailTail; j <= trailHead; j++)
        {
            // Frames hold x,y byte pairs; consecutive vertices of a part are joined with the
            // foreground colour.
            for(int i = 0; i < GameMenuScreen.spriteList[0].getByteFrame().length; i++)
            {
                for(int j1 = 0; j1 < GameMenuScreen.spriteList[0].getByteFrame()[i].length; j1 += 2)
                {
                    i1++;
                    int k1 = GameMenuScreen.spriteList[0].toScreenX(GameMenuScreen.spriteList[0].getByteFrame()[i][j1]);
                    int l1 = GameMenuScreen.spriteList[0].toScreenY(GameMenuScreen.spriteList[0].getByteFrame()[i][j1 + 1]);
                    if(trailPos != null)
                    {
                        // sine and cosine appear to be scaled by 1,000,000, so dividing by 0xf4240
                        // (1,000,000) returns pixels; the points move outward along each vertex's
                        // stored angle.
                        int i2 = (int)(((k1 * 0xf4240) + ((trailInnerOff * BaseGameCanvas.sine(trailPos[i])) * durations[j])) / 0xf4240L);
                        int j2 = (int)(((l1 * 0xf4240) - ((trailInnerOff * BaseGameCanvas.cosine(trailPos[i])) * durations[j])) / 0xf4240L);
                        if(j == trailTail)
                        {
                            k1 = (int)(((k1 * 0xf4240) + ((trailOuterOff * BaseGameCanvas.sine(trailPos[i])) * durationTimer)) / 0xf4240L);
                            l1 = (int)(((l1 * 0xf4240) - ((trailOuterOff * BaseGameCanvas.cosine(trailPos[i])) * durationTimer)) / 0xf4240L);
                            g.setColor(trailColor[i], trailColor[i], trailColor[i]);
                            g.drawLine(i2, j2, k1, l1);
                            // Offsets grow with time at 80 and 100 pixels per second: after 500 ms
                            // they are 40 and 50.
                            trailInnerOff = (int)((80L * durationTimer) / 1000L);
                            trailOuterOff = (int)((100L * durationTimer) / 1000L);
                        }
                        k1 = i2;
                        l1 = j2;
                    }
                    if(j1 > 0)
                    {
                        g.setColor(fgRed, fgGreen, fgBlue);
                        g.drawLine(k, l, k1, l1);
                    }
                    k = k1;
                    l = l1;
                }

            }

        }

        // Angles and colours are built only on the first draw, after the vertex count i1 is known,
        // so the first frame draws without offsets.
        if(trailPos == null)
        {
            trailPos = new int[i1];
            trailColor = new int[i1];
            for(int i3 = 0; i3 < GameMenuScreen.spriteList[0].getByteFrame().length; i3++)
            {
                for(int l2 = 0; l2 < GameMenuScreen.spriteList[0].getByteFrame()[i3].length; l2 += 2)
                {
                    int j3 = GameMenuScreen.spriteList[0].toScreenX(GameMenuScreen.spriteList[0].getByteFrame()[i3][l2]);
                    int l3 = GameMenuScreen.spriteList[0].toScreenY(GameMenuScreen.spriteList[0].getByteFrame()[i3][l2 + 1]);
                    // Angle is measured from (120,160), with y flipped so that up is positive.
                    trailPos[i3] = BaseGameCanvas.angleOf(j3 - 120, -l3 + 160);
                    trailColor[i3] = GameMenuScreen.randomInRange(0, 250);
                }

            }

        }
    }

    public static final void initStars(int i,int j)
    {
        LevelScript.starsActive = true;
        starActive = new int[25];
        starColor = new int[25];
        stamps = new long[25];
        starCenterX = i;
        starCenterY = j;
        // Only the first ten of the 25 slots start active; the rest fill in through updateStars.
        for(int k = 0; k < 10; k++)
            resetStar(k);

    }

    public static final void stopStars()
    {
        LevelScript.starsActive = false;
        starActive = null;
        starColor = null;
        stamps = null;
        starTimer = 0L;
    }

    public static final void updateStars(long l, long l1)
    {
        // A limit of -1 keeps the stars running until stopStars is called.
        if(l1 != -1L && starTimer >= l1)
        {
            stopStars();
            return;
        }
        starTimer += l;
        for(int i = 0; i < 25; i++)
            if(starActive[i] != 0)
            {
                // A zero stamp marks a newly started star, which gets a random 1..100 start so
                // stars do not stay in step.
                if(stamps[i] == 0L)
                    stamps[i] = GameMenuScreen.randomInRange(1, 100);
                else
                    stamps[i] += l;
            }

        starAccum += l;
        if(starAccum >= 50L)
        {
            // Frees up to one slot per 50 ms of accumulated time; the remainder is dropped, not
            // carried over.
            int j = (int)(starAccum / 50L);
            for(int k = 0; k < 25 && j > 0; k++)
                if(starActive[k] == 0)
                {
                    j--;
                    resetStar(k);
                }

            starAccum = 0L;
        }
    }

    // This part draws the star field, the shape morph, the glyph grid and the framed button,
    // and it runs the colour transition, slide, event, scroll and flash timers.

    public static final void drawStars(Graphics graphics)
    {

        for (int i = 0; i < 25; i++)
        {

            if (starActive[i] != 0)
            {
                // Fixed-point projection: the cos/sin results are divided by 1000000 after being
                // multiplied by the distance in stamps[i], so a star moves outward along its angle
                // as stamps[i] grows. The near end uses factor 480 and the far end 1440, so each
                // streak is three times as far out as its start and lengthens as it travels.
                int x1 = (int)((starCenterX * 1000000 + 480 * BaseGameCanvas.cosine(starActive[i]) * stamps[i]) / 1000000L);
                int y1 = (int)((starCenterY * 1000000 - 480 * BaseGameCanvas.sine(starActive[i]) * stamps[i]) / 1000000L);
                int x2 = (int)((starCenterX * 1000000 + 1440 * BaseGameCanvas.cosine(starActive[i]) * stamps[i]) / 1000000L);
                int y2 = (int)((starCenterY * 1000000 - 1440 * BaseGameCanvas.sine(starActive[i]) * stamps[i]) / 1000000L);

                // Only the near end is tested against the 240x320 screen; once it leaves, the star
                // is respawned at the centre with a new angle and grey level instead of being
                // drawn.
                if (x1 > 0 && x1 < 240 && y1 > 0 && y1 < 320)
                {
                    graphics.setColor(starColor[i], starColor[i], starColor[i]);
                    graphics.drawLine(x1, y1, x2, y2);
                    // The second line, offset by one pixel on both axes, doubles the streak's
                    // thickness.
                    graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                }

                else
                    resetStar(i);
            }
        }
    }

    /**
     * Gives the star a random angle in 1..360 and a grey level in 0..250, and restarts its
     * distance at zero so it reappears at the centre. A nonzero angle is required because
     * drawStars skips entries whose angle is 0.
     */
    public static final void resetStar(int i)
    {
        starActive[i] = GameMenuScreen.randomInRange(1, 360);
        starColor[i] = GameMenuScreen.randomInRange(0, 250);
        stamps[i] = 0;
    }

    /**
     * Linear blend over Engine.transitionDuration. For example, with start 0, end 200, duration
     * 1000 and progress 250, the result is 50. Progress beyond the duration would extrapolate, so
     * the result is clamped to the end value. A duration of zero divides by zero.
     */
    public static final int lerpValue(int startvalue, int Endvalue, long progress)
    {
        // The products are computed in long, because progress is long, so a large start value
        // times the duration does not overflow int here.
        int result = (int)((startvalue * (transitionDuration - progress) + Endvalue * progress) / transitionDuration);

        // never overshoot the end value
        if (Endvalue > startvalue && result > Endvalue || Endvalue < startvalue && result < Endvalue)
            result = Endvalue;

        return result;
    }

    /**
     * The colour blend waits until limitTime has passed, then runs for delay more time units. The
     * duration is captured only on the first call, so changing delay mid-transition does not
     * change the blend speed, only the stop time.
     */
    public static final void updateTransition(long newtime, long limitTime, long delay)
    {

        if (!transitionStarted)
        {
            transitionDuration = (int)delay;
            transitionStarted = true;
        }

        transitionElapsed += newtime;

        // Each of the six channels is interpolated from its start value to its end value by the
        // same progress, which is the time elapsed beyond limitTime.
        if (transitionElapsed >= limitTime)
            LevelScript.setCamera( lerpValue(waveStartA, waveEndA, transitionElapsed - limitTime), lerpValue(waveStartB, waveEndB, transitionElapsed - limitTime), lerpValue(waveStartC, waveEndC, transitionElapsed - limitTime),
                                lerpValue(waveStartD, waveEndD, transitionElapsed - limitTime), lerpValue(waveStartE, waveEndE, transitionElapsed - limitTime), lerpValue(waveStartF, waveEndF, transitionElapsed - limitTime));

        // Reset only after the whole delay has passed, so the final lerp (clamped to the end
        // values) is already applied before the transition stops.
        if (transitionElapsed >= limitTime + delay)
            resetTransition();
    }

    public static final void resetTransition()
    {

        transitionElapsed = 0;
        LevelScript.fadeRunning = false;
        transitionStarted = false;
    }

    /**
     * With data2 false the slide runs forward from time 0. With data2 true it starts at the end
     * (time = time) with the vertical offset already at half height, and updateSlide runs it
     * backward.
     */
    public static final void startSlide(int minX, int maxX, int minY, int maxY, long time, int data, boolean data2)
    {

        LevelScript.slideRunning = true;
        slideStarCount = data;
        slideMinX = minX;
        slideMaxX = maxX;
        slideMinY = minY;
        slideMaxY = maxY;
        fadeLevel = false;
        slideElapsed = 0L;

        if (!data2)
        {
            slideTime = 0L;
            slideOffset = 0;
            slideStart = 0;
        }

        else
        {
            slideOffset = (slideMaxY - slideMinY) / 2;
            slideStart = 0;
            slideTime = time;
        }
    }

    /**
     * After an initial delay, the slide time moves forward or backward and passes through three
     * equal thirds of limitTime. The first third opens vertically to half the Y range, the second
     * opens horizontally to a quarter of the X range, and the last moves slideTarget and
     * slideStart apart. For example, with a Y range of 200 and limitTime 900, each delta of 30
     * adds 100*30*3/900 = 10 to slideOffset.
     */
    public static final void updateSlide(long delta, long limitTime, long delay, boolean data2)
    {

        slideElapsed += delta;

        if (slideElapsed >= delay)
        {

            if (!data2)
                slideTime += delta;

            else
                slideTime -= delta;

            // The phase is chosen from slideTime, not from slideElapsed, so the backward direction
            // passes through the phases in reverse order.
            if (slideTime < limitTime / 3L)
            {
                slidePhase = 0;

                if (!data2)
                {
                    slideOffset += (slideMaxY - slideMinY) / 2 * delta * 3L / limitTime;

                    if (slideOffset > (slideMaxY - slideMinY) / 2)
                        slideOffset = (slideMaxY - slideMinY) / 2;
                }

                else
                {
                    slideOffset -= (slideMaxY - slideMinY) / 2 * delta * 3L / limitTime;

                    if (slideOffset < slideMinY)
                        slideOffset = slideMinY;
                }
            }

            else if (slideTime >= limitTime / 3L && slideTime < limitTime * 2L / 3L)
            {
                slidePhase = 1;
                slideOffset = (slideMaxY - slideMinY) / 2;

                if (!data2)
                {
                    slideTarget += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;

                    if (slideTarget > (slideMaxX - slideMinX) / 4)
                        slideTarget = (slideMaxX - slideMinX) / 4;
                }

                else
                {
                    slideTarget -= (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;

                    if (slideTarget < slideMinX)
                        slideTarget = slideMinX;
                }

                // slideStart follows slideTarget during phase 1 so that phase 2 starts with both
                // edges at the same point.
                slideStart = slideTarget;
            }

            else
            {
                slidePhase = 2;

                if (!data2)
                {
                    slideTarget += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                    slideStart -= (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                }

                else
                {
                    slideTarget = (slideMaxX - slideMinX) / 4;
                    slideStart += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                }
            }

            // Stops when forward time reaches limitTime or backward time reaches zero.
            if (slideTime >= limitTime && !data2 || slideTime <= 0L && data2)
                stopSlide();
        }
    }

    public static final void stopSlide()
    {

        LevelScript.slideRunning = false;
        slideTime = 0L;
        slideTarget =  0;
    }

    /**
     * The event ring has 15 slots; eventData holds two ints (kind, data) for each slot. Arrays are
     * allocated only when they are null, so repeated calls reuse them and only clear the in-use
     * flags.
     */
    public static final void initBuffers()
    {

        if (eventUsed == null)
            eventUsed = new boolean[15];

        for (int i = 0; i < 15; i++)
            eventUsed[i] = false;

        if (eventData == null)
            eventData = new int[30];

        if (eventAges == null)
            eventAges = new int[15];

        if (eventTimes == null)
            eventTimes = new long[15];

        activeSlot = 0;
    }

    public static final void addEvent(int kind, int data)
    {
        queueEvent(kind, data, 0L);
    }

    public static final int queueEvent(int kind, int data, long delay)
    {
        // Ring insertion: if the next slot is still in use, the event is rejected with -1 rather
        // than overwriting it. Slot 0 is filled only after wrapping, since the first insert goes
        // to slot 1.
        int next = (activeSlot + 1) % 15;

        if (eventUsed[next])
            return -1;

        activeSlot = next;
        eventUsed[activeSlot] = true;
        eventTimes[activeSlot] = delay;
        eventAges[activeSlot] = 0;
        eventData[2 * activeSlot] = kind;
        eventData[2 * activeSlot + 1] = data;
        return activeSlot;
    }

    /**
     * Every slot ages, including free ones; a used slot is freed once its age exceeds 1500. When
     * no slot is in use, the pending flag on Screen is cleared.
     */
    public static final void updateEvents(long newtime)
    {
        boolean anyused = false;

        if (eventUsed != null)
        {

            for (int i =  0; i < 15; i++)
            {
                // eventAges is int while newtime is long; the compound assignment narrows the sum
                // silently.
                eventAges[i] += newtime;

                if (eventUsed[i])
                {
                    anyused = true;

                    if (eventAges[i] > 1500)
                        eventUsed[i] = false;
                }
            }

            if (eventsPending && !anyused)
                eventsPending = false;
        }
    }

    /**
     * A full restart nulls the arrays so initBuffers reallocates them, but eventTimes is kept.
     * Between that call and initBuffers, queueEvent would dereference null.
     */
    public static final void clearEvents(boolean restartAllIndexes)
    {

        if (restartAllIndexes)
        {
            eventUsed = null;
            eventData = null;
            eventAges = null;
        }

        else if (eventUsed != null)
            for (int i =  0; i < 15; i++)
                eventUsed[i] = false;

        activeSlot = 0;
    }

    public static final void updateScroll(long newtime, long limitTime, boolean widemode)
    {
        scrollElapsed += newtime;

        // The scroll width is 320 in wide layout and 240 otherwise.
        int maxX = wideLayout ? 320 : 240;

        // The offset grows linearly with elapsed time. For example, 240 width, limitTime 500 and
        // 250 elapsed gives 120. When widemode is set, the scroll runs from the right edge toward
        // zero.
        scrollOffset = (int)(scrollElapsed * maxX / limitTime);

        if (widemode)
            scrollOffset = (wideLayout ? 320 : 240) - scrollOffset;

        if (scrollElapsed > limitTime)
            resetScroll();
    }

    public static final void resetScroll()
    {
        borderSize = 0;
        scrollActive = false;
        scrollElapsed =   0;
        scrollOffset =  0;
    }

    public static final void startFlash(int delay, int minSize, int maxSize, int duration)
    {

        flashDelay = delay;
        flashActive = false;
        flashElapsed = 0;
        flashStepTimer =   0;
        // The sizes are given in thousandths of the shorter screen side (240). For example, 50
        // gives 12 pixels. A result of zero is raised to 1 so the shake always moves.
        flashMinSize = Math.min(240, 320) * minSize / 1000;
        flashMinSize = flashMinSize == 0 ? 1 : flashMinSize;
        flashMaxSize = Math.min(240, 320) * maxSize / 1000;
        flashMaxSize = flashMaxSize == 0 ? 1 : flashMaxSize;
        flashDuration = duration;
        // Two ints per sprite slot (x, y), indexed the same way as Engine.spriteList, so stopFlash
        // can restore every position. flashPoint must already be allocated with at least two
        // entries.
        flashBase = new int[GameMenuScreen.spriteList.length * 2];

        // remember the resting position of every active sprite
        for (int i =  0; i < GameMenuScreen.spriteList.length; i++)
            if (GameMenuScreen.spriteActive[i] && GameMenuScreen.spriteList[i] != null)
            {
                GameMenuScreen.spriteList[i].getViewport(flashPoint);
                flashBase[2 * i] = flashPoint[0];
                flashBase[2 * i + 1] = flashPoint[1];
            }

        flashRunning = true;
    }

    /**
     * Waits flashDelay, then runs for flashDuration. The elapsed counter restarts at activation,
     * so the amplitude ramp covers only the active part. Sprites are moved at most once every 60
     * time units.
     */
    public static final void updateFlash(long newtime)
    {

        int size;

        flashElapsed += newtime;

        if (flashActive)
        {

            if (flashElapsed >= flashDuration)
            {
                stopFlash();
                return;
            }
        }

        else if (flashElapsed >= flashDelay)
        {
            flashActive = true;
            flashElapsed = 0;
        }

        if (!flashActive)
            return;

        flashStepTimer += newtime;

        if (flashStepTimer < 60)
            return;

        flashStepTimer =   0;
        // The amplitude ramps linearly from min to max size across the duration. For example, min
        // 2, max 12, duration 1000 and elapsed 500 gives 7.
        size = flashMinSize + flashElapsed * (flashMaxSize - flashMinSize) / flashDuration;

        for (int i =  0; i < GameMenuScreen.spriteList.length; i++)
            if (GameMenuScreen.spriteActive[i] && GameMenuScreen.spriteList[i] != null)
            {
                GameMenuScreen.spriteList[i].getViewport(flashPoint);

                int firstX = flashPoint[0];
                int firstY = flashPoint[1];

                // pick a random offset that differs from the current position
                while (firstX == flashPoint[0] && firstY == flashPoint[1])
                {
                    int x = GameMenuScreen.randomInRange(-1, 1);
                    flashPoint[0] = flashBase[2 * i] + x * size;
                    int y = GameMenuScreen.randomInRange(-1, 1);
                    flashPoint[1] = flashBase[2 * i + 1] + y * size;
                }

                GameMenuScreen.spriteList[i].applyViewport(flashPoint);
            }
    }

    public static final void stopFlash()
    {

        for (int i =  0; i < GameMenuScreen.spriteList.length; i++)
            if (GameMenuScreen.spriteActive[i] && GameMenuScreen.spriteList[i] != null)
            {
                flashPoint[0] = flashBase[2 * i];
                flashPoint[1] = flashBase[2 * i + 1];
                GameMenuScreen.spriteList[i].applyViewport(flashPoint);
            }

        flashRunning = false;
        // Resetting the positions first requires flashBase, so it is cleared only after the loop.
        flashBase = null;
    }

    public static final void drawWaves(Graphics graphics)
    {

        int x0 =  0;
        int y0 =  0;
        int x1 =  0;
        int y1 =  0;

        if (bonusSprite != null && cursorLayer != null && mapReady)
        {
            short[][] shapes = null;
            byte[][] starLayer = null;
            byte[][] lineLayer = null;

            // In coordMode 1 the frame stores short coordinates. They are shifted right by 8 to
            // get the byte form that toScreenX and toScreenY take for the other mode.
            if (cursorLayer.coordMode ==  1)
            {
                shapes = cursorLayer.getShortFrame();
                starLayer = new byte[shapes.length][];

                for (int i =  0; i < shapes.length; i++)
                {
                    starLayer[i] = new byte[shapes[i].length];

                    for (int j =  0; j < shapes[i].length; j++)
                        starLayer[i][j] = (byte)(shapes[i][j] >> 8);
                }
            }

            else
                starLayer = cursorLayer.getByteFrame();

            if (bonusSprite.coordMode ==  1)
            {
                shapes = bonusSprite.getShortFrame();
                lineLayer = new byte[shapes.length][];

                for (int i =  0; i < shapes.length; i++)
                {
                    lineLayer[i] = new byte[shapes[i].length];

                    for (int j =  0; j < shapes[i].length; j++)
                        lineLayer[i][j] = (byte)(shapes[i][j] >> 8);
                }
            }

            else
                lineLayer = bonusSprite.getByteFrame();

            // blend each point of one shape towards the other and connect the points
            for (int a = 0; a < lineLayer.length; a++)
            {
                x0 = y0 =  0;

                for (int i =  0; i < lineLayer[a].length;)
                {
                    x1 = cursorLayer.toScreenX(starLayer[a][i]);
                    y1 = cursorLayer.toScreenY(starLayer[a][i + 1]);
                    int x2 = bonusSprite.toScreenX(lineLayer[a][i]);
                    int y2 = bonusSprite.toScreenY(lineLayer[a][i + 1]);
                    // The point is mixed by clock/mixDenominator. For example, clock 1 of 4 puts
                    // the point a quarter of the way from the cursorLayer shape to the bonusSprite
                    // shape. mixDenominator must not be zero.
                    int x3 = (int)(x1 + (x2 - x1) * clock / mixDenominator);
                    int y3 = (int)(y1 + (y2 - y1) * clock / mixDenominator);

                    // The first point of each polyline only sets the pen position; segments begin
                    // at the second point.
                    if (i > 0)
                        graphics.drawLine(x0, y0, x3, y3);

                    y0 = y3;
                    x0 = x3;
                    i += 2;
                }
            }
        }
    }

    public static final void drawGrid(Graphics graphics, int color)
    {
        int col =  0;

        int x = gridOriginX;
        int y = 0;

        // Each cell is 4 pixels wide and 5 tall, so the grid shows gridWidth/4 columns and
        // gridHeight/5 rows. Cell indices wrap every 30, so gridCells must be at least 30x30, and
        // the pattern repeats beyond that.
        int bx = gridWidth / 4;
        int by = gridHeight / 5;

        graphics.setColor(color);

        for (int i =  0; i < bx; i++)
        {
            y = gridOriginY;
            col = i;

            while (col >= 30)
                col -= 30;

            for (int j =  0; j < by; j++)
            {
                int cr = j;

                while (cr >= 30)
                    cr -= 30;

                // A value of -1 marks an empty cell. Values outside 0..15 also draw nothing, via
                // the default branch.
                if (gridCells[col][cr] != -1)
                    drawDigit(graphics, gridCells[col][cr], x, y);

                y += 5;
            }

            x += 4;
        }
    }

    // draws one 3x3 glyph made of filled rectangles
    public static final void drawDigit(Graphics graphics, byte data, int x, int y)
    {

        switch (data)
        {
            case 0:
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 1:
                graphics.fillRect(x + 1, y, 1, 3);
                graphics.fillRect(x, y + 2, 1, 1);
                break;

            case 2:
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 3:
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 4:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 5:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x + 1, y, 1, 3);
                break;

            case 6:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x, y + 1, 1, 1);
                break;

            case 7:
                graphics.fillRect(x, y, 1, 1);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                graphics.fillRect(x, y + 2, 1, 1);
                break;

            case 8:
                graphics.fillRect(x, y + 1, 1, 2);
                graphics.fillRect(x + 1, y, 1, 1);
                break;

            case 9:
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 10:
                graphics.fillRect(x, y, 3, 1);
                graphics.fillRect(x + 1, y, 1, 3);
                break;

            case 11:
                graphics.fillRect(x, y + 1, 1, 2);
                graphics.fillRect(x + 2, y + 1, 1, 2);
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x, y + 2, 3, 1);
                break;

            case 12:
                graphics.fillRect(x, y + 1, 3, 1);
                break;

            case 13:
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x, y + 1, 1, 1);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 14:
                graphics.fillRect(x, y, 3, 1);
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 2, y, 1, 3);
                break;

            case 15:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 2, y, 1, 3);
                break;

            default:
                return;
        }
    }

    public static final void drawFrame(Graphics gr)
    {
        // The previous palette override state is saved and restored after the panel is painted, so
        // the change does not leak to other draws.
        boolean palette = panel.setPaletteOverride(true);

        int i =  0;

        for (i = 0; i < 16; i++)
            if (BaseScene.isSlotVisible(i))
            {
                slots[slotIndex[i]].setFrameMask(10);
            }

        LevelScript.storeAndSetCamera(0, 188, 21, 40, 109, 5, 16);
        gr.setColor(colorR, colorG, colorB);
        gr.fillRect(0, 0, 240, 320);

        gr.setColor(fgRed, fgGreen, fgBlue);

        if (useGradient)
        {
            panel.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
            panel.paint(gr);
        }

        else
        {
            drawRoute(gr, panel);
        }

        panel.setPaletteOverride(palette);
        LevelScript.restoreCamera(0);

        // The slots refreshed above are restored only on the route path.
        if (!useGradient)

            for (i = 0; i < 16; i++)
                BaseScene.restoreSlot(i);

        int overlayColor = 0;

        switch (dir)
        {
            case 2:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;

            case 1:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;

            case 0:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;
        }

        // The grid is drawn last with the full-screen clip, so it sits on top of the panel and
        // button. overlayColor stays 0 when dir is not 0, 1 or 2.
        BaseGameCanvas.drawTextIndex(gr, 198, 120, 40, 33);

        gr.setClip(0, 0, 240, 320);
        drawGrid(gr, overlayColor);
    }

    public static final void drawButton(Graphics graphics)
    {

        // The button is a 45x45 box centred on (buttonX, buttonY). Its content is clipped to the
        // box, and the clip is reset to full screen before the outline and connector are drawn.
        graphics.setClip(buttonX - 22, buttonY - 22, 45, 45);
        // The colour set by the caller is kept for the outline and connector after the fill
        // changes it.
        int col = graphics.getColor();
        graphics.setColor(colorR, colorG, colorB);
        graphics.fillRect(buttonX - 22, buttonY - 22, 45, 45);

        graphics.setColor(fgRed, fgGreen, fgBlue);

        if (useGradient)
        {
            panel.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
            panel.paint(graphics);
        }

        else
        {
            drawRoute(graphics, panel);
        }

        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(col);
        graphics.drawRect(buttonX - 22, buttonY - 22, 45, 45);
        graphics.drawRect(buttonX - 22 - 1, buttonY - 22 - 1, 45 + 2, 45 + 2);

        // connector line from the grid to the button
        int halfX = gridOriginX + gridWidth + (buttonX - (gridOriginX + gridWidth) >> 1);
        int y = gridOriginY + gridHeight + 2;

        graphics.drawLine(gridOriginX, y, halfX, y);
        graphics.drawLine(halfX, y, buttonX - 22, buttonY);

        graphics.drawLine(gridOriginX, y + 1, halfX, y + 1);
        graphics.drawLine(halfX, y + 1, buttonX - 22, buttonY + 1);
    }

	public static final void drawMeters(Graphics graphics)
	{
		// Only the three meter slots 0..2 are walked; the arrays must hold at least 21 ints and 3
		// flags.
		for (int slot = 0; slot < 3; ++slot)
		{
			int base = slot * 7;
			int y;
			if (meterActive[slot])
			{
				graphics.setColor(0);
				GameMenuScreen.fillCircle(graphics, meterData[base + 2], meterData[base + 3], meterData[base + 6]);
				// meterData holds 7 ints per slot: indices 0 and 1 are one end of a track, 4 and 5
				// the other, 2 and 3 a circle position, 6 its size.
				int speedRaw = (meterData[base + 2] - (meterData[base + 6] >> 2) - meterData[base + 0]) * 300 / (meterData[base + 4] - meterData[base + 0]);
				y = speedRaw * (meterData[base + 5] - meterData[base + 1]) / 300 + meterData[base + 1];
				graphics.setColor(5592405);
				fillMeterMarker(graphics, meterData[base + 2] - (meterData[base + 6] >> 2), y, meterData[base + 6]);
			}
		}
	}

	private static void fillMeterMarker(Graphics graphics, int x, int y, int size)
	{
		GameMenuScreen.fillCircle(graphics, x, y, size);
	}

	public static final void drawHud(Graphics graphics)
	{
		GameMenuScreen.drawOverlay(graphics);
	}

	/**
	 * Modes 1 and 2 differ only in the colour of the smokePoints layer; any other renderMode draws
	 * nothing.
	 */
	public static final void drawTrails(Graphics graphics)
	{
		switch (renderMode)
		{
			case 1:
				graphics.setColor(10066329);
				for (int idx = 0; idx < smokePoints.length; ++idx)
				{
					GameMenuScreen.fillCircle(graphics, smokePoints[idx][0], smokePoints[idx][1], smokePoints[idx][2] * 2);
				}
				graphics.setColor(16763955);
				// Even entries of flamePoints take the first colour and odd entries the second, so the
				// two passes together cover every point once.
				for (int idx = 0; idx < flamePoints.length; idx += 2)
				{
					GameMenuScreen.fillCircle(graphics, flamePoints[idx][0], flamePoints[idx][1], flamePoints[idx][2] * 3 / 2);
				}
				graphics.setColor(16750848);
				for (int idx = 1; idx < flamePoints.length; idx += 2)
				{
					GameMenuScreen.fillCircle(graphics, flamePoints[idx][0], flamePoints[idx][1], flamePoints[idx][2] * 3 / 2);
				}
				break;
			case 2:
				graphics.setColor(13421772);
				for (int idx = 0; idx < smokePoints.length; ++idx)
				{
					GameMenuScreen.fillCircle(graphics, smokePoints[idx][0], smokePoints[idx][1], smokePoints[idx][2] * 2);
				}
				graphics.setColor(16763955);
				for (int idx = 0; idx < flamePoints.length; idx += 2)
				{
					GameMenuScreen.fillCircle(graphics, flamePoints[idx][0], flamePoints[idx][1], flamePoints[idx][2] * 3 / 2);
				}
				graphics.setColor(16750848);
				for (int idx = 1; idx < flamePoints.length; idx += 2)
				{
					GameMenuScreen.fillCircle(graphics, flamePoints[idx][0], flamePoints[idx][1], flamePoints[idx][2] * 3 / 2);
				}
				break;
		}
	}

	public static final void drawStarfield(Graphics graphics)
	{
		if (fadeLevel)
		{
			return;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// While sliding, drawing is clipped to a band starting slideTarget past slideMinX. Its
		// width is twice the distance from slideTarget to the half-width, so the band shrinks as
		// slideTarget grows.
		if (slidePhase != 0)
		{
			graphics.setClip(
					slideMinX + slideTarget,
					0,
					2 * (slideMaxX - (slideMinX + (slideMaxX - slideMinX) / 2) - slideTarget),
					320
				);
		}

		int starSize;
		for (int i = 0; i < slideStarCount; ++i)
		{
			starSize = GameMenuScreen.randomInRange(1, 2);
			if (slidePhase != 2)
			{
				// stars scattered over the whole area
				int pos0X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos0Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos1X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos1Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos2X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos2Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos3X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos3Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos4X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos4Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos5X = GameMenuScreen.randomInRange(slideMinX, slideMaxX);
				int pos5Y = GameMenuScreen.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);

				graphics.setColor(0);
				graphics.fillRect(pos0X, pos0Y, starSize, 1);
				graphics.setColor(5723991);
				graphics.fillRect(pos1X, pos1Y, starSize, 1);
				graphics.setColor(12237498);
				graphics.fillRect(pos2X, pos2Y, starSize, 1);
				graphics.setColor(14342874);
				graphics.fillRect(pos3X, pos3Y, starSize, 1);
				graphics.setColor(14869218);
				graphics.fillRect(pos4X, pos4Y, starSize, 1);
				graphics.setColor(16777215);
				graphics.fillRect(pos5X, pos5Y, starSize, 1);
			}

			// A zero sum of slideMaxY and slideMinY would divide by zero in the radius formula
			// below, so the polar stars are skipped.
			if (slideMaxY + slideMinY == 0)
			{
				continue;
			}

			// stars at random polar positions around the centre
			int centerX = (slideMinX + slideMaxX) / 2;
			int centerY = (slideMaxY + slideMinY) / 2;

			// The radius limit is slideStart scaled by (maxY-minY)/(maxY+minY) as a percentage,
			// then halved. Example: slideStart 200, Y range 40..280 gives 240*100/320 = 75, so the
			// limit is 200*75/200 = 75.
			int posA = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posB = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posC = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posD = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posE = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posF = GameMenuScreen.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int angleA = GameMenuScreen.randomInRange(0, 360);
			int angleB = GameMenuScreen.randomInRange(0, 360);
			int angleC = GameMenuScreen.randomInRange(0, 360);
			int angleD = GameMenuScreen.randomInRange(0, 360);
			int angleE = GameMenuScreen.randomInRange(0, 360);
			int angleF = GameMenuScreen.randomInRange(0, 360);

			starSize = GameMenuScreen.randomInRange(1, 2);

			graphics.setColor(0);
			// Engine.sine and Engine.cosine are scaled by 1000 here, so the product is divided
			// back. Angle 0 points straight up from the centre.
			graphics.fillRect(centerX + posA * BaseGameCanvas.sine(angleA) / 1000, centerY - posA * BaseGameCanvas.cosine(angleA) / 1000, starSize, 1);
			graphics.setColor(5723991);
			graphics.fillRect(centerX + posB * BaseGameCanvas.sine(angleB) / 1000, centerY - posB * BaseGameCanvas.cosine(angleB) / 1000, starSize, 1);
			graphics.setColor(10000536);
			graphics.fillRect(centerX + posC * BaseGameCanvas.sine(angleC) / 1000, centerY - posC * BaseGameCanvas.cosine(angleC) / 1000, starSize, 1);
			graphics.setColor(12237498);
			graphics.fillRect(centerX + posD * BaseGameCanvas.sine(angleD) / 1000, centerY - posD * BaseGameCanvas.cosine(angleD) / 1000, starSize, 1);
			graphics.setColor(14869218);
			graphics.fillRect(centerX + posE * BaseGameCanvas.sine(angleE) / 1000, centerY - posE * BaseGameCanvas.cosine(angleE) / 1000, starSize, 1);
			graphics.setColor(16777215);
			graphics.fillRect(centerX + posF * BaseGameCanvas.sine(angleF) / 1000, centerY - posF * BaseGameCanvas.cosine(angleF) / 1000, starSize, 1);
		}

		// The clip saved on entry is restored so later drawing is not confined to the slide band.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void drawBursts(Graphics graphics)
	{
		int minDimension;
		if (eventUsed != null)
		{
			// Events whose age has not yet reached their start time stay hidden. All highlights
			// are drawn in one pass and all alerts in a second, so every alert lies on top of
			// every highlight.
			for (int i = 0; i < 15; ++i)
			{
				if (eventAges[i] >= eventTimes[i]
					&& eventUsed[i])
				{
					// The smaller screen side, 240, gives a starting size of 240/11 = 21. This
					// shrinks linearly to 5 when eventAges reaches 1500, and goes below 5 after
					// that.
					minDimension = Math.min(240, 320);
					drawHighlight(graphics, eventData[2 * i], eventData[2 * i + 1], minDimension / 11 - (minDimension / 11 - 5) * eventAges[i] / 1500);
				}
			}

			for (int i = 0; i < 15; ++i)
			{
				if (eventAges[i] >= eventTimes[i]
					&& eventUsed[i])
				{
					minDimension = Math.min(240, 320);
					drawAlert(graphics, eventData[2 * i], eventData[2 * i + 1], minDimension / 11 - (minDimension / 11 - 5) * eventAges[i] / 1500);
				}
			}
		}
	}

	public static final void drawHighlight(Graphics graphics, int x, int y, int age)
	{
		drawArrowMarker(graphics, x, y, age + GameMenuScreen.randomInRange(0, 1), 16760832);
	}

	public static final void drawAlert(Graphics graphics, int x, int y, int age)
	{
		// The alert is 60% of the highlight size, so it sits inside it.
		drawArrowMarker(graphics, x, y, (age + GameMenuScreen.randomInRange(0, 1)) * 60 / 100, 16736256);
	}

	/**
	 * A filled circle is topped by three triangles, each one third of size wide, with randomly
	 * jittered peaks up to size/2 above y - size.
	 */
	public static final void drawArrowMarker(Graphics graphics, int x, int y, int size, int color)
	{
		graphics.setColor(color);
		int originX = x - (size >> 1);
		GameMenuScreen.fillCircle(graphics, originX, y - (size >> 1), size);
		int cell = size / 3;

		for (int i = 0; i < 3; ++i)
		{
			GameMenuScreen.fillTriangle(graphics,
				originX + i * cell, y,
				x + size - (3 - i + 1) * cell, y,
				originX + i * cell + (cell >> 1), y - size - GameMenuScreen.randomInRange(0, size >> 1));
		}
	}

	public static final void drawScrollEffect(Graphics graphics)
	{
		GameMenuScreen.animPending = true;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The full 240x320 screen is opened for this effect and the caller's clip is restored at
		// the end.
		graphics.setClip(0, 0, 240, 320);

		// The bars grow at half the scroll speed and are capped at half the screen length along
		// their axis: 160 of 320, or 120 of 240.
		int fadeHeight = scrollOffset / 2;
		if (wideLayout)
		{
			if (fadeHeight > 160)
			{
				fadeHeight = 160;
			}
		}
		else
		{
			if (fadeHeight > 120)
			{
				fadeHeight = 120;
			}
		}

		graphics.setColor(0);
		if (wideLayout)
		{
			graphics.fillRect(120 - borderSize / 2, 0, borderSize, fadeHeight);
			graphics.fillRect(120 - borderSize / 2, 320 - fadeHeight, borderSize, fadeHeight);
		}
		else
		{
			graphics.fillRect(0, 160 - borderSize / 2, fadeHeight, borderSize);
			graphics.fillRect(240 - fadeHeight, 160 - borderSize / 2, fadeHeight, borderSize);
		}

		for (int i = 0; i < sparkCount; ++i)
		{
			int starSize = GameMenuScreen.randomInRange(1, 2);
			if (scrollOffset != 0)
			{
				int offsetY;
				int offsetX;
				if (wideLayout)
				{
					offsetY = GameMenuScreen.randomInRange(160 - scrollOffset, 160 - fadeHeight);
					offsetX = GameMenuScreen.randomInRange(0, borderSize / 2);
				}
				else
				{
					offsetX = GameMenuScreen.randomInRange(120 - scrollOffset, 120 - fadeHeight);
					offsetY = GameMenuScreen.randomInRange(0, borderSize / 2);
				}

				// Each spark is mirrored into all four quadrants around the screen centre
				// (120,160).
				graphics.fillRect(120 + offsetX, 160 + offsetY, starSize, 1);
				graphics.fillRect(120 - offsetX, 160 - offsetY, starSize, 1);
				graphics.fillRect(120 - offsetX, 160 + offsetY, starSize, 1);
				graphics.fillRect(120 + offsetX, 160 - offsetY, starSize, 1);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Arrays are allocated only once and reused. Levels, frame ids and cooldowns are zeroed on
	 * every call, but weaponEnabled and barScales keep their old contents.
	 */
	public static final void allocateArrays()
	{
		if (levels == null)
		{
			levels = new int[6];
		}
		if (frameIds == null)
		{
			frameIds = new int[6];
		}
		if (cooldowns == null)
		{
			cooldowns = new int[6];
		}
		if (GameMenuScreen.pieceImages == null)
		{
			GameMenuScreen.pieceImages = new Image[6];
		}
		if (weaponEnabled == null)
		{
			weaponEnabled = new boolean[6];
		}
		if (barScales == null)
		{
			barScales = new byte[6];
		}
		for (int i = 0; i < 6; ++i)
		{
			levels[i] = 0;
			frameIds[i] = 0;
			cooldowns[i] = 0;
		}
		pending = false;
		charges = 0;
		gaugeActive = false;
	}

	public static final void applyDifficulty()
	{
		int strengthBase;
		int speedBase;
		if (GameMenuScreen.menuAt == 0)
		{
			strengthBase = 100;
			speedBase = 100;
		}
		else if (GameMenuScreen.menuAt == 1)
		{
			strengthBase = 200;
			speedBase = 75;
		}
		else
		{
			strengthBase = 75;
			speedBase = 125;
		}

		// Each bound is a base value scaled by the difficulty percentage. Example: menuAt 1 gives
		// 325*200/100 = 650 for bounds[5].
		int value = 20 * strengthBase / 100;
		comboWindow[0] = value;
		value = 6 * strengthBase / 100;
		comboWindow[1] = value;
		value = 15 * strengthBase / 100;
		comboWindow[2] = value;
		value = 60 * strengthBase / 100;
		comboWindow[3] = value;
		value = 10 * strengthBase / 100;
		comboWindow[4] = value;
		value = 325 * strengthBase / 100;
		comboWindow[5] = value;

		value = 0;
		for (int i = 0; i < BaseScene.speeds.length; ++i)
		{
			value = BaseScene.baseSpeeds[i] * speedBase / 100;
			// A speed or time that scales to zero or below is raised to 1, so waitTime is always
			// 1.
			BaseScene.speeds[i] = value <= 0 ? 1 : value;
		}
		value = 20 * speedBase / 100;
		BaseScene.stepTime = value <= 0 ? 1 : value;
		value = 40 * speedBase / 100;
		BaseScene.turnTime = value <= 0 ? 1 : value;
		value = 0 * speedBase / 100;
		BaseScene.waitTime = value <= 0 ? 1 : value;
		value = 20 * strengthBase / 100;
		BaseScene.hitPower = value <= 0 ? 1 : value;
	}

	public static final void setSlot(int slot, boolean on)
	{
		// charges counts true entries in weaponEnabled; it changes only on an actual flip, so repeated
		// calls with the same value leave the count unchanged.
		if (on != weaponEnabled[slot])
		{
			charges = (byte) (on ? charges + 1 : charges - 1);
			weaponEnabled[slot] = on;
		}
	}

	public static final void clearSlots()
	{
		for (int i = 0; i < 6; ++i)
		{
			weaponEnabled[i] = false;
		}

		charges = 0;
	}

	public static final void resetStage()
	{
		// Flag bit 4 is cleared during the rebuild and set again only after Engine.endReset.
		BaseGameCanvas.stateFlags &= ~4;
		BaseGameCanvas.initDefaults();
		setSlotValue(0, 999);

		// The slots are cleared through setSlot rather than directly, so charges stays in step
		// with weaponEnabled.
		for (int i = 0; i < 6; ++i)
		{
			setSlot(i, false);
		}

		switch (GameMenuScreen.currentLevel)
		{
			case 0:
				setSlot(0, true);
				setSlotValue(2, 64);
				setSlot(2, true);
				setSlotValue(1, 80);
				setSlot(1, true);
				break;
			case 1:
				setSlot(0, true);
				setSlotValue(5, 6);
				setSlot(5, true);
				setSlotValue(3, 99);
				break;
			case 2:
				setSlot(0, true);
				setSlotValue(1, 80);
				setSlot(1, true);
				setSlotValue(3, 99);
				break;
			case 3:
				setSlotValue(0, 990);
				setSlot(0, true);
				setSlotValue(4, 24);
				setSlot(4, true);
				setSlotValue(3, 99);
				break;
		}

		setState(0);
		BaseGameCanvas.releaseResources();
		startPlayer = (byte) -1;
		BaseGameCanvas.stateFlags |= 4;
		GameMenuScreen.resetFrameTimer();
	}

	/**
	 * Ends a loadout set up slot by slot, as resetStage does after its own: no weapon is left
	 * waiting for a reload.
	 */
	public static final void applyLimits()
	{
		startPlayer = (byte) -1;
	}

	public static final void reloadWeapons()
	{
		for (int i = 0; i < 6; ++i)
		{
			frameIds[i] += levels[i];
			levels[i] = 0;

			if (frameIds[i] > 0)
			{
				advanceLevel(i);
			}

			// Slots 0 and 3 stay enabled even at level 0; every other slot is switched off once
			// its level is empty.
			if (levels[i] == 0 && i != 0 && i != 3)
			{
				setSlot(i, false);
			}
		}
	}

	public static final void setSlotValue(int slot, int value)
	{
		// values above the cap go to frameIds
		if (value >= angles[slot])
		{
			levels[slot] = angles[slot];
			frameIds[slot] = value - levels[slot];
		}
		else
		{
			frameIds[slot] = 0;
			levels[slot] = value;
		}

		GameMenuScreen.buildGaugeBar(slot);
		GameMenuScreen.loadScreenImages(slot);
		resetCursor();

		switch (slot)
		{
			// Falls through on purpose: slot 2 also runs initParticles.
			case 2:
				initGrid();
			case 1:
				initParticles();
				break;
			case 4:
				initBuffers();
				comboCount = 0;
				break;
			default:
				break;
		}

		// Each slot's image resource id is 25344 plus the slot number.
		GameMenuScreen.pieceImages[slot] = BaseGameCanvas.loadSpriteNoFlip((short) (25344 + slot), (byte) 0, null);
	}

	public static final void initGrid()
	{
		if (cellFlags == null)
		{
			cellFlags = new byte[4];
		}

		// Cells are one fifth of the smaller anchor span.
		gridSize = Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5;
		angle = 0;
		cursorDir = 0;
	}

	public static final void resetCursor()
	{
		cursorX = gridCenterX(4);
		cursorY = gridCenterY(4);
		if (currentPlayer == 2 || currentPlayer == 4)
		{
			cameraPointX = cursorX;
			cameraY = cursorY;
			homeX = cursorX;
			homeY = cursorY;
		}
		mode = 4;
	}

	public static final void centerCursor()
	{
		cursorX = 120;
		cursorY = 160;
	}

	public static final void setState(int state)
	{
		currentPlayer = (byte) state;
		// Scene state 4 always recentres the cursor, but scene state 7 does so only when
		// difficulty is 0.
		if (LevelScript.sceneState == 4)
		{
			resetCursor();
		}
		if (LevelScript.sceneState == 7)
		{
			if (availableDragons == 0)
			{
				resetCursor();
			}
		}
		gaugePhase = 2;
		if (currentPlayer == 2)
		{
			gridSize = Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5;
			angle = 0;
			cursorDir = 0;
		}
		gaugeActive = false;
		BaseScene.onStateChanged(state);
		hardFlag = (currentPlayer != 0) ? 0 : 1;
		initParticles();
		advanceLevel(currentPlayer);
	}

	public static final void advanceState(int count)
	{
		int next = currentPlayer;

		// Each step moves to the next enabled slot, wrapping after slot 5. If every entry of
		// weaponEnabled is false, the inner loop never ends.
		while (count > 0)
		{
			do
			{
				next = (next + 1) % 6;
			}
			while (!weaponEnabled[next]);
			--count;
		}

		setState(next);
		// Reaching slot 2 while screenKind is 3 disables slot 0 and moves the screen on to kind 4.
		if (next == 2 && GameMenuScreen.screenKind == 3)
		{
			setSlot(0, false);
			GameMenuScreen.screenKind = 4;
			LevelScript.setSpriteStep(3, 74);
			LevelScript.setSpriteStep(3, 75);
			idleTime = 0L;
		}
	}

    /**
     * Runs down a drain timer for gauge 2 or 4: each time the stored total reaches limit, one
     * level is spent and the overflow carries into the next call.
     */
    public static final void accumulateTimer(int limit, long elapsedMs, int which) {
        long total = 0L;
        if (which == 2)
            total = gauge2Drain;
        else if (which == 4)
            total = gauge4Drain;
        // Only one limit is taken off per call, so a very long elapsedMs leaves a total still at
        // or above limit for the next call.
        total += elapsedMs;
        if (total >= limit) {
            total -= limit;
            levels[which]--;
            tryAdvance(which);
        }
        // Other values of which read and store nothing, so their totals start at zero on every
        // call.
        if (which == 2)
            gauge2Drain = total;
        else if (which == 4)
            gauge4Drain = total;
    }

    /**
     * Checks the ten slot records, 14 ints each, against grid cell targetIndex of a 3 by 3 grid;
     * offsets 6 and 7 hold the slot position.
     */
    public static final void checkCellHit(int targetIndex, int attack) {
        for (int i = 0; i < 10; i++) {
            int base = i * 14;
            // A record of kind 3 is cleared through the release path when hasTarget accepts
            // targetIndex, and it is never hit-tested.
            if (slotData[base + 0] == 3) {
                if (hasTarget(targetIndex)) {
                    ballsInPlay--;
                    release(targetBall, false);
                    slotData[i * 14 + 0] = -1;
                    resetBall(targetBall);
                }
                continue;
            }
            if (slotData[base + 0] == -1)
                continue;
            // The cell bounds read anchorX[col + 1] and anchorY[row + 1], so each anchor array
            // needs one more entry than there are columns or rows; the edges count as inside.
            int col = targetIndex % 3;
            int row = targetIndex / 3;
            if (slotData[base + 6] < anchorX[col])
                continue;
            if (slotData[base + 6] > anchorX[col + 1])
                continue;
            if (slotData[base + 7] < anchorY[row])
                continue;
            if (slotData[base + 7] > anchorY[row + 1])
                continue;
            fireCell(i, attack);
        }
    }

    /**
     * True when a ball (effect record of kind 3) is flying at grid cell cell; its record number,
     * which is also its ball number, goes to targetBall.
     */
    public static final boolean hasTarget(int cell) {
        for (int i = 0; i < 10; i++) {
            int base = i * 14;
            if (slotData[base + 0] == 3 && slotData[base + 4] == cell) {
                targetBall = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Shoots the first effect record in grid cell cell, with the power of the current weapon, and
     * returns its number; -1 when the cell holds none.
     */
    public static final int findSlot(int cell, int power) {
        for (int i = 0; i < 10; i++) {
            int base = i * 14;
            if (slotData[base + 0] == -1)
                continue;
            if (slotData[base + 0] == 3 ? slotData[base + 4] == cell : bandIndex(slotData[base + 6], slotData[base + 7]) == cell) {
                fireCell(i, power);
                return i;
            }
        }
        return -1;
    }

    /**
     * A shot ends effect record rec; a ball stops without reaching the player.
     */
    public static final void fireCell(int rec, int power) {
        BaseScene.finishEffect(rec, false);
        if (slotData[rec * 14 + 0] == 3) {
            ballsInPlay--;
            resetBall(rec);
        } else {
            BaseScene.clearEffect(rec);
        }
    }

    /**
     * comboCount gathers elapsed time, and every full 200 ms past the first runs one spawn pass
     * over all 15 event entries.
     */
    public static final void updateSpawns(long elapsedMs) {
        if (eventUsed == null)
            return;
        // A long frame can run several passes in one call, and the remainder stays in comboCount.
        for (comboCount = (int) (comboCount + elapsedMs); comboCount > 200; comboCount -= 200)
            for (int i = 0; i < 15; i++) {
                if (!eventUsed[i])
                    continue;
                trySpawn(bandIndex(eventData[2 * i], eventData[2 * i + 1]));
            }

    }

    /**
     * When findSlot finds nothing within 10, findTargetIndex is called.
     */
    public static final void trySpawn(int targetIndex) {
        if (findSlot(targetIndex, 10) != -1)
            return;
        findTargetIndex(targetIndex);
    }

    /**
     * Returns true when the cell already has a slot or one can be found; the hit and miss counters
     * only change when not online.
     */
    public static final boolean tryPlace(int targetIndex) {
        int idx = findSlot(targetIndex, comboWindow[currentPlayer]);
        if (idx != -1)
            return true;
        idx = 0;
        idx = findTargetIndex(targetIndex);
        if (idx != -1) {
            if (!isOnline)
                hitCount++;
            return true;
        }
        if (!isOnline)
            missCount++;
        return false;
    }

    /**
     * Points the cursor at the chosen target, and on failure at the center of the pendingAction
     * cell.
     */
    public static final boolean pickTarget(int targetIndex) {
        int idx = findSlot(targetIndex, gridType);
        if (idx == -1) {
            idx = findTargetIndex(targetIndex);
            if (idx != -1) {
                int[] pos = aimPoint;
                int[] bounds = scratchRect;
                // When the actor gives no anchor point, the center of its loaded bounds is used,
                // e.g. x 40 with width 20 gives 50.
                if (!slots[slotIndex[idx]].fetchBounds(9, pos)) {
                    loadBounds(idx, bounds);
                    pos[0] = bounds[0] + (bounds[2] >> 1);
                    pos[1] = bounds[1] + (bounds[3] >> 1);
                }
                if (!isOnline)
                    hitCount++;
                cursorX = pos[0];
                cursorY = pos[1];
                return true;
            }
            cursorX = gridCenterX(pendingAction);
            cursorY = gridCenterY(pendingAction);
            if (!isOnline)
                missCount++;
            return false;
        }
        int base = idx * 14;
        cursorX = slotData[base + 6];
        cursorY = slotData[base + 7];
        return true;
    }

    public static final void snapCursorHome() {
        cursorX = homeX;
        cursorY = homeY;
    }

    /**
     * Moves the cursor toward home at dx, dy pixels per second, in the direction from the camera
     * to home, and stops at home without passing it.
     */
    public static final void moveCursor(int dx, int dy, long elapsedMs) {
        if (cursorX != homeX || cursorY != homeY) {
            int ox = homeX < cameraPointX ? -1 : homeX > cameraPointX ? 1 : 0;
            int oy = homeY < cameraY ? -1 : homeY > cameraY ? 1 : 0;
            cursorX += ox * dx * elapsedMs / 1000L;
            cursorY += oy * dy * elapsedMs / 1000L;
            if ((ox > 0 && cursorX > homeX) || (ox < 0 && cursorX < homeX))
                cursorX = homeX;
            if ((oy > 0 && cursorY > homeY) || (oy < 0 && cursorY < homeY))
                cursorY = homeY;
            // If home is level with the camera on both axes no direction exists, so the cursor
            // snaps straight home.
            if (ox == 0 && oy == 0) {
                cursorX = homeX;
                cursorY = homeY;
            }
        }
    }

    /**
     * Draws the effect for the given gauge; type 5 also starts the LevelScript sweep while
     * bonusTimer runs.
     */
    public static final void drawStage(Graphics g, int slotIndex) {
        switch (slotIndex) {
            case 1: // '\001'
                drawParticles(g, 250);
                break;

            case 2: // '\002'
                drawParticles(g, 200);
                break;

            case 0: // '\0'
            case 3: // '\003'
                drawShake(g);
                break;

            case 5: // '\005'
                if (bonusTimer > 0) {
                    int igx = mode % 3;
                    int igy = mode / 3;
                    overlayState = 0;
                    LevelScript.elapsed = 0L;
                    LevelScript.startTime = 0L;
                    LevelScript.duration = 500L;
                    LevelScript.endTime = LevelScript.startTime + LevelScript.duration;
                    LevelScript.startX = anchorX[igx];
                    LevelScript.startY = anchorY[igy];
                    // The sweep span is the size of one grid cell, taken from the first column and
                    // row.
                    LevelScript.spanX = anchorX[1] - anchorX[0];
                    LevelScript.spanY = anchorY[1] - anchorY[0];
                    LevelScript.radius = 15;
                    LevelScript.active = true;
                }
                break;
        }
        drawBursts(g);
    }

    public static final void drawIcon(Graphics g, int slotIndex) {
        g.drawImage(GameMenuScreen.pieceImages[slotIndex], 2, GameMenuScreen.layoutWidth, 36);
    }

    /**
     * Draws the gauge frame, its number and the fill for one slot; the fill is cut from the top by
     * barOffset.
     */
    public static final void drawBar(Graphics g, int slotIndex) {
        int x = 238 - GameMenuScreen.gaugeBar.getWidth() - 0;
        g.drawImage(GameMenuScreen.gaugeFrame, x - GameMenuScreen.gaugeFrame.getWidth(), 304 - GameMenuScreen.gaugeFrame.getHeight(), 20);
        BaseGameCanvas.drawNumber(g, frameIds[slotIndex], x - 13, 299, 65);
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameMenuScreen.gaugeBar, 238 - GameMenuScreen.gaugeBar.getWidth(), 304 - GameMenuScreen.gaugeBar.getHeight(), 20);
        // Gauges 2 and 5 are drawn as two halves, so once the level drops below half only the
        // range of one half is used for the offset.
        int range = slotIndex != 2 && slotIndex != 5 ? angles[slotIndex] : levels[slotIndex] < angles[slotIndex] >> 1 ? angles[slotIndex] >> 1 : angles[slotIndex];
        // barOffset is the empty height: range 10, level 7 and scale 3 give 9 pixels hidden.
        int barOffset = (range - levels[slotIndex]) * barScales[slotIndex];
        if (GameMenuScreen.frameImages[slotIndex] != null)
            g.drawImage(GameMenuScreen.frameImages[slotIndex], 235 - GameMenuScreen.frameImages[slotIndex].getWidth(), 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.frameImages[slotIndex].getHeight(), 20);
        if (slotIndex == 2) {
            g.drawImage(GameMenuScreen.frameImages[slotIndex], 235 - GameMenuScreen.frameImages[slotIndex].getWidth() * 2 - 1, 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.frameImages[slotIndex].getHeight(), 20);
        } else if (slotIndex == 5)
            g.drawImage(GameMenuScreen.frameImages[slotIndex], 235 - GameMenuScreen.frameImages[slotIndex].getWidth() * 2 - 3, 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.frameImages[slotIndex].getHeight(), 20);
        if (slotIndex == 2 || slotIndex == 5) {
            // The first half is cut only once the level is below half; above that it is drawn
            // full.
            if (levels[slotIndex] < angles[slotIndex] >> 1)
                g.setClip(235 - GameMenuScreen.gaugeFills[slotIndex].getWidth(), 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight() + barOffset, GameMenuScreen.gaugeFills[slotIndex].getWidth(), GameMenuScreen.gaugeFills[slotIndex].getHeight() - barOffset);
            g.drawImage(GameMenuScreen.gaugeFills[slotIndex], 235 - GameMenuScreen.gaugeFills[slotIndex].getWidth(), 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight(), 20);
            // The second half appears only while the level is above half, set 1 pixel left for
            // gauge 2 and 3 pixels for gauge 5.
            if (levels[slotIndex] > angles[slotIndex] >> 1) {
                int igx = slotIndex != 2 ? 3 : 1;
                g.setClip(235 - GameMenuScreen.gaugeFills[slotIndex].getWidth() * 2 - igx, 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight() + barOffset, GameMenuScreen.gaugeFills[slotIndex].getWidth(), GameMenuScreen.gaugeFills[slotIndex].getHeight() - barOffset);
                g.drawImage(GameMenuScreen.gaugeFills[slotIndex], 235 - GameMenuScreen.gaugeFills[slotIndex].getWidth() * 2 - igx, 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight(), 20);
            }
        } else {
            g.setClip(235 - GameMenuScreen.gaugeFills[slotIndex].getWidth(), 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight() + barOffset, GameMenuScreen.gaugeFills[slotIndex].getWidth(), GameMenuScreen.gaugeFills[slotIndex].getHeight() - barOffset);
            g.drawImage(GameMenuScreen.gaugeFills[slotIndex], 235 - GameMenuScreen.gaugeFills[slotIndex].getWidth(), 320 - GameMenuScreen.frameOffsets[slotIndex] - GameMenuScreen.gaugeFills[slotIndex].getHeight(), 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The arrays are built only once; each call marks every particle with age 250, which is past
     * both draw limits, so all are hidden.
     */
    public static final void initParticles() {
        // each particle takes three entries: x, y and age
        if (particles == null) {
            particleCount = 9;
            particles = new int[particleCount * 3];
            particleKinds = new byte[particleCount];
        }
        for (int i = 0; i < particleCount; i++)
            particles[3 * i + 2] = Math.max(200, 250);

    }

    public static final void updateParticles(long elapsedMs) {
        flashTimer -= elapsedMs;
        ageParticles(elapsedMs, 200);
        // At most one particle respawns per 50 ms, and only particles older than 200 can be
        // reused.
        if (flashTimer <= 0) {
            for (int i = 0; i < particleCount; i++) {
                if (particles[3 * i + 2] <= 200)
                    continue;
                particles[3 * i + 0] = cursorX + GameMenuScreen.randomInRange(-gridSize, gridSize);
                particles[3 * i + 1] = cursorY + GameMenuScreen.randomInRange(-gridSize, gridSize);
                particles[3 * i + 2] = 0;
                particleKinds[i] = randomBit();
                flashTimer = 50;
                break;
            }

        }
    }

    public static final void drawParticles(Graphics g, int maxAge) {
        for (int i = 0; i < particleCount; i++) {
            if (!isParticleVisible(i, maxAge))
                continue;
            drawCursor(g, particles[3 * i], particles[3 * i + 1], particleKinds[i]);
        }

    }

    /**
     * Age at or below 0 means not yet started, which the delayed ages in selectCell rely on, and
     * an age at or above maxAge means it has ended.
     */
    public static final boolean isParticleVisible(int index, int maxAge) {
        if (particles[3 * index + 2] <= 0 || particles[3 * index + 2] >= maxAge)
            return false;
        return true;
    }

    /**
     * Particles past maxAge stop aging, which keeps large values from growing toward overflow.
     */
    public static final void ageParticles(long elapsedMs, int maxAge) {
        for (int i = 0; i < particleCount; i++)
            if (particles[3 * i + 2] <= maxAge)
                particles[3 * i + 2] = (int) (particles[3 * i + 2] + elapsedMs);

    }

    /**
     * Gauge 0 skips the cooldown check; every other gauge is ignored while its cooldown runs.
     */
    public static final void selectCell(int which, int action) {
        if (cooldowns[which] > 0 && which != 0)
            return;
        cooldowns[which] = colors[which];
        cameraPointX = cursorX;
        cameraY = cursorY;
        byte advancedSlot = 0;
        if (which == 2) {
            if (gaugeActive) {
                int igx = -1;
                int igy = -1;
                switch (action) {
                    case 0: // '\0'
                        igx = 1;
                        igy = 1;
                        break;

                    case 2: // '\002'
                        igx = 1;
                        igy = 2;
                        break;

                    case 6: // '\006'
                        igx = 2;
                        igy = 1;
                        break;

                    case 8: // '\b'
                        igx = 2;
                        igy = 2;
                        break;

                    case 1: // '\001'
                        igx = 1;
                        igy = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        break;

                    case 3: // '\003'
                        igx = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        igy = 1;
                        break;

                    case 5: // '\005'
                        igx = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        igy = 2;
                        break;

                    case 7: // '\007'
                        igx = 2;
                        igy = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        break;

                    case 4: // '\004'
                        igx = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        igy = GameMenuScreen.randomInRange(0, 1) != 0 ? 2 : 1;
                        break;
                }
                // The x anchor is taken from igy and the y anchor from igx, so the two are crossed
                // here, and cellFlags indexes with igx as the row.
                homeX = anchorX[igy];
                homeY = anchorY[igx];
                // The four cellFlags are the 2 by 2 cell block whose lower-right corner sits at
                // row igx, column igy; tryPlace runs over them every 100 ms.
                cellFlags[0] = (byte) (igx * 3 + igy);
                cellFlags[1] = (byte) (igx * 3 + (igy - 1));
                cellFlags[2] = (byte) ((igx - 1) * 3 + igy);
                cellFlags[3] = (byte) ((igx - 1) * 3 + (igy - 1));
            }
            mode = (byte) action;
            return;
        }
        if (which == 4) {
            if (gaugeActive) {
                homeX = gridCenterX(action);
                homeY = gridCenterY(action);
                mode = (byte) action;
                return;
            }
        } else {
            if (which == 1) {
                // igx is the first cell of the row that holds action, e.g. action 5 gives 3.
                int igx = action / 3 * 3 + 0;
                int width = anchorX[1] - anchorX[0] >> 1;
                int height = anchorY[1] - anchorY[0] >> 1;
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 3; j++) {
                        // Nine particles are spread over cells igx to igx+2, three per cell, with
                        // start delays of up to 125 ms.
                        particles[3 * (i * 3 + j)] = gridCenterX(i + igx) + GameMenuScreen.randomInRange(-width, width);
                        particles[3 * (i * 3 + j) + 1] = gridCenterY(i + igx) + GameMenuScreen.randomInRange(-height, height);
                        particles[3 * (i * 3 + j) + 2] = GameMenuScreen.randomInRange(-125, 0);
                        particleKinds[i * 3 + j] = randomBit();
                    }

                homeY = gridCenterY(action);
                homeX = gridCenterX(1);
                advancedSlot = 1;
                mode = (byte) (igx + advancedSlot);
                levels[1]--;
            } else {
                cooldowns[which] = colors[which];
                bonusTimer = 250;
                advancedSlot = currentPlayer;
                homeX = gridCenterX(action);
                homeY = gridCenterY(action);
                mode = (byte) action;
                levels[currentPlayer]--;
            }
            tryAdvance(advancedSlot);
            gaugeActive = true;
        }
    }

    /**
     * Switches gauge 2 or 4 on or off; when it turns off, home moves to the center cell 4 and the
     * old home becomes the camera point.
     */
    public static final void toggleMode(int which) {
        switch (which) {
            case 2: // '\002'
                if (GameMenuScreen.screenKind == 4)
                    GameMenuScreen.screenKind = 11;
                gaugeActive = !gaugeActive;
                if (!gaugeActive) {
                    gaugePhase = 3;
                    cameraPointX = homeX;
                    cameraY = homeY;
                    homeX = gridCenterX(4);
                    homeY = gridCenterY(4);
                    // An age of 201 ends every particle, so none remain on screen through the
                    // switch.
                    for (int i = 0; i < particleCount; i++)
                        particles[3 * i + 2] = 201;

                    break;
                }
                gaugePhase = 0;
                selectCell(2, 4);
                flashTimer = 0;
                cycleTimer = 0;
                for (int i = 0; i < particleCount; i++)
                    particles[3 * i + 2] = 201;

                break;

            case 4: // '\004'
                gaugeActive = !gaugeActive;
                if (!gaugeActive) {
                    gaugePhase = 3;
                    mode = 4;
                    cameraPointX = homeX;
                    cameraY = homeY;
                    homeX = gridCenterX(4);
                    homeY = gridCenterY(4);
                    break;
                }
                gaugePhase = 0;
                addEvent(cursorX + GameMenuScreen.randomInRange(-12, 12), cursorY + GameMenuScreen.randomInRange(-16, 16));
                break;
        }
    }

    /**
     * Cooldowns sitting at their full value drop by 1 only on the first tick and by elapsed time
     * after that, so a fresh cooldown lasts at least one whole frame.
     */
    public static final void advance(int which, long elapsedMs) {
        for (int i = 0; i < 6; i++) {
            if (cooldowns[i] > 0)
                cooldowns[i] = cooldowns[i] != colors[i] ? (int) (cooldowns[i] - elapsedMs) : cooldowns[i] - 1;
            if (cooldowns[i] < 0)
                cooldowns[i] = 0;
        }

        // animStage 1 slides the icon out over animDurations and stage 2 slides it back; a new
        // pendingSwitches during the return turns it around from the same place.
        if (animStage == 1 || animStage == 2)
            animTimer += elapsedMs;
        if (animStage == 1) {
            int igx = 320 + GameMenuScreen.pieceImages[which].getHeight();
            if (animTimer >= animDurations[which]) {
                animStage = 2;
                advanceState(pendingSwitches);
                pendingSwitches = 0;
                GameMenuScreen.layoutWidth = igx;
                animTimer = 0;
            } else {
                GameMenuScreen.layoutWidth = 304 + ((igx - 304) * animTimer) / animDurations[which];
            }
        } else if (animStage == 2) {
            if (pendingSwitches != 0) {
                animStage = 1;
                // Reversing uses the remaining time, so the slide picks up from its current
                // position and does not jump.
                animTimer = animDurations[which] - animTimer;
                return;
            }
            int igy = 320 + GameMenuScreen.pieceImages[which].getHeight();
            int igz = 0;
            if (animTimer >= animDurations[which]) {
                animStage = 0;
                GameMenuScreen.layoutWidth = 304;
            } else {
                GameMenuScreen.layoutWidth = igy + ((304 - igy) * animTimer) / animDurations[which];
            }
        } else {
            switch (which) {
                case 0: // '\0'
                    if (gaugeActive) {
                        if (pendingAction >= 0) {
                            pickTarget(pendingAction);
                            triggerShake(cursorX, cursorY);
                            BaseScene.refresh();
                        }
                        gaugeActive = false;
                    }
                    break;

                case 1: // '\001'
                    if (gaugeActive) {
                        // This reads cellItems[mode - 1] to [mode + 1], so mode must be the center
                        // of a row, as selectCell sets it.
                        for (int igx = mode - 1; igx <= mode + 1; igx++) {
                            for (int igy = 0; igy < cellItems[igx].length; igy++) {
                                if (cellItems[igx][igy] != -1)
                                    BaseScene.mark(cellItems[igx][igy], 1, comboWindow[1]);
                            }
                            checkCellHit(igx, comboWindow[1]);
                        }
                        snapCursorHome();
                        gaugeActive = false;
                        BaseScene.refresh();
                    }
                    ageParticles(elapsedMs, 250);
                    break;

                case 3: // '\003'
                    cursorX = homeX = focusX;
                    cursorY = homeY = focusY;
                    if (gaugeActive) {
                        triggerShake(cursorX, cursorY);
                        gaugeActive = false;
                        BaseScene.refresh();
                    }
                    break;

                case 5: // '\005'
                    if (gaugeActive) {
                        int igx = mode % 3;
                        int igy = mode / 3;
                        for (int i = 0; i <= 8; i++) {
                            // This covers the whole row and the whole column through the chosen
                            // cell, e.g. mode 4 takes cells 1, 3, 4, 5 and 7.
                            if (i % 3 != igx && i / 3 != igy)
                                continue;
                            for (int j = 0; j < cellItems[i].length; j++) {
                                if (cellItems[i][j] != -1)
                                    BaseScene.mark(cellItems[i][j], 5, comboWindow[5]);
                            }
                            checkCellHit(i, comboWindow[5]);
                        }
                        snapCursorHome();
                        gaugeActive = false;
                        BaseScene.refresh();
                    }
                    break;

                case 2: // '\002'
                    moveCursor(3 * (anchorX[1] - anchorX[0]), 3 * (anchorY[1] - anchorY[0]), elapsedMs);
                    // whole 50 ms steps, the remainder is carried over
                    long frames = (frameRemainder + elapsedMs) / 50L;
                    // This must follow the division, because it subtracts exactly the milliseconds
                    // that the frames above used up.
                    frameRemainder += elapsedMs - 50L * frames;
                    if (gaugeActive) {
                        updateParticles(elapsedMs);
                        if (levels[2] != 0) {
                            cycleTimer += elapsedMs;
                            for (; cycleTimer >= 100; cycleTimer -= 100) {
                                for (int i = 0; i < cellFlags.length; i++)
                                    tryPlace(cellFlags[i]);

                            }

                            // While the mode is on, gridSize grows by 2 per 50 ms step up to the
                            // smaller cell side minus 20, e.g. cells of 80 by 100 cap it at 60.
                            if (gridSize < Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) - 20)
                                gridSize += 2 * (int) frames;
                            // The clamp is needed because a long frame can step past the cap by
                            // several units.
                            if (gridSize > Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) - 20)
                                gridSize = Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) - 20;
                            if (GameMenuScreen.screenKind != 11)
                                accumulateTimer(200, elapsedMs, 2);
                            BaseScene.refresh();
                        } else if (gaugePhase == 1 || gaugePhase == 0)
                            toggleMode(2);
                    } else {
                        // While the mode is off, gridSize shrinks toward a fifth of the smaller
                        // cell side, e.g. 16 for cells of 80 by 100.
                        if (gridSize > Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5)
                            gridSize -= 2 * (int) frames;
                        if (gridSize < Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5)
                            gridSize = Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5;
                        // Reaching the exact floor marks the shrink as finished, so the clamp
                        // above is what lets this equality test ever pass.
                        if (gridSize == Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5) {
                            gaugePhase = 2;
                            if (pending) {
                                pending = false;
                                animStage = 1;
                                animTimer = 0;
                                gaugeActive = false;
                            }
                        }
                    }
                    // The angle only turns while the size is away from its floor, at 20 degrees
                    // per 50 ms step, and wraps once it passes 360.
                    if (gridSize == Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5)
                        angle = 0;
                    else if (frames > 0L) {
                        angle += 20L * frames;
                        if (angle > 360)
                            angle -= 360;
                    }
                    break;

                case 4: // '\004'
                    moveCursor(3 * (anchorX[1] - anchorX[0]), 3 * (anchorY[1] - anchorY[0]), elapsedMs);
                    if (gaugeActive) {
                        if (levels[4] != 0) {
                            if (eventAges[activeSlot] > 100)
                                addEvent(cursorX + GameMenuScreen.randomInRange(-12, 12), cursorY + GameMenuScreen.randomInRange(-16, 16));
                            accumulateTimer(600, elapsedMs, 4);
                            BaseScene.refresh();
                        } else if (gaugePhase == 1 || gaugePhase == 0)
                            toggleMode(4);
                    } else if (gaugePhase == 2 && pending) {
                        pending = false;
                        animStage = 1;
                        animTimer = 0;
                    }
                    // Turning off finishes once the cursor is back at home on x.
                    if (gaugePhase == 3 && cursorX == homeX)
                        gaugePhase = 2;
                    if (gaugePhase == 0)
                        gaugePhase = 1;
                    break;
            }
            // For instant gauges, a finished cooldown in scene state 4, or in state 7 at
            // difficulty 0, resets the cursor.
            if (which != 2 && which != 4 && which != 3)
                if (cooldowns[which] == 0 && (LevelScript.sceneState == 4 || (LevelScript.sceneState == 7 && availableDragons == 0)))
                    resetCursor();
        }
        if (eventUsed != null) {
            updateEvents(elapsedMs);
            updateSpawns(elapsedMs);
        }
    }

    /*
     Battle scene state and logic, kept in statics: turn and round handling,
     viewport and grid layout, hit testing, input dispatch and small effects.
     */

    /**
     * Moves as much of the reserve as fits into the player's current amount. For example, with
     * capacity 10, level 3 and reserve 5 the room is 7, so level becomes 8 and the reserve 0. With
     * reserve 9 instead, level becomes 10 and 2 stay in reserve.
     */
    public static final void advanceLevel(int player) {
        int room = angles[player] - levels[player];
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
        return (byte) GameMenuScreen.randomInRange(0, 1);
    }

    public static final void tryAdvance(int player) {
        if (GameMenuScreen.menuAt == 1 && levels[player] == 0 && GameMenuScreen.currentLevel != -1) {
            advanceLevel(player);
        }
    }

    public static final void resetRound() {
        roundPhase = 3;
        countdown = 300;
        handoverStep = 1;
        BaseGameCanvas.resetKeys();
    }

    /**
     * Returns true while the 300 ms start delay runs. Input stays frozen on every call until the
     * delay ends.
     */
    public static final boolean updateRoundStart(long elapsed) {
        BaseGameCanvas.resetKeys();
        advance(currentPlayer, elapsed);
        GameMenuScreen.updateBlink(elapsed);
        countdown = (int) (countdown - elapsed);
        if (countdown >= 0) {
            return true;
        }
        roundPhase = 0;
        // Only modes 4, and 7 with subMode 0, hand the turn back to the stored starting player
        // once the start delay ends.
        if ((LevelScript.sceneState == 4 || LevelScript.sceneState == 7 && availableDragons == 0) && startPlayer != -1 && startPlayer != currentPlayer) {
            advanceLevel(startPlayer);
            // If the starting player is still active and has nothing left after refilling, no turn
            // is handed over.
            // Nor is it to one that is no longer active, such as the scope's weapon 3 after the
            // scope's reset: the count below would never reach it.
            if (levels[startPlayer] == 0 || !weaponEnabled[startPlayer]) {
                return false;
            }
            pendingSwitches = 0;
            int player = currentPlayer;
            // Count the active players between the current one and the starting one
            while (player != startPlayer) {
                pendingSwitches++;
                do {
                    player = (player + 1) % 6;
                } while (!weaponEnabled[player]);
            }
            advanceTurn();
        }
        return false;
    }

    public static final void startWait() {
        if (LevelScript.sceneState == 4 || LevelScript.sceneState == 7 && availableDragons == 0) {
            startPlayer = currentPlayer;
        }
        roundPhase = 2;
        countdown = 300;
        // handoverStep 1 asks for the extra wait in updateRoundEnd once player 0 has control.
        handoverStep = currentPlayer == 0 ? 1 : 0;
    }

    /**
     * Returns true while the round-end sequence is still running. Control first passes to player
     * 0; after that, one extra 300 ms wait starts when handoverStep is still 1 and no animation is
     * running.
     */
    public static final boolean updateCountdown(long elapsed) {
        advance(currentPlayer, elapsed);
        GameMenuScreen.updateBlink(elapsed);
        if (currentPlayer != 0) {
            setState(0);
            return true;
        }
        if (animStage == 0 && handoverStep == 1) {
            handoverStep = 3;
            countdown = 300;
            return true;
        }
        countdown = (int) (countdown - elapsed);
        if (countdown >= 0) {
            return true;
        }
        roundPhase = 1;
        return false;
    }

    /**
     * Outside phase 2, the turn is marked pending, and the mode also toggles unless the phase is
     * 3. In phase 2 the animation starts instead, but only if none is already running.
     */
    public static final void advanceTurn() {
        if (gaugePhase != 2) {
            pending = true;
            if (gaugePhase != 3) {
                toggleMode(currentPlayer);
            }
        } else if (animStage == 0) {
            animStage = 1;
            animTimer = 0;
            gaugeActive = false;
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
        initTileMap();
    }

    /**
     * Start of a level that is not a reload of a saved game. No battle state is known to be set
     * up here: the script sets up each scene as it starts it.
     */
    public static final void beginLevel() {
    }

    /**
     * Level data of the battle scenes, loaded after BaseScene.initResources. The scenes load
     * their own sprites, paths and schedules as the script starts them; the level holds the
     * explosion's circles, which the script's setLetterbox plays.
     */
    public static final void loadLevelData() {
        allocPoints();
    }

    /**
     * Counterpart of loadLevelData when the level is unloaded.
     */
    public static final void unloadLevelData() {
        freePoints();
    }

    /**
     * The order matters here. Input flag 4 is cleared for the whole load and set again only at the
     * end. The current key mask is saved in cellLayout before the battle mask replaces it. The
     * viewport is set before the path loads, and boardBounds is read after the viewport is
     * updated.
     */
    public static final void loadStage(String name, String path) {
        BaseGameCanvas.stateFlags &= ~4;
        hintTime = 0;
        bonusTimer = 0;

        boardSprite = GameMenuScreen.spriteList[LevelScript.sceneArg];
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
            int slot = LevelScript.sequenceArg;
            BaseScene.selectSlot(slot);
            BaseScene.bindSprite(boardSprite, slot);
            loadStage(slot);
        } else {
            BaseScene.loadActivation(path + ".activate.csv");
            BaseScene.attachSprite(boardSprite);
            BaseScene.activateObjects();
        }

        setPhase(phaseIndex);

        cellLayout = BaseGameCanvas.getKeyMask();
        BaseGameCanvas.setKeyMask(GameMenuScreen.keyMasks);
        BaseGameCanvas.setKeyRepeat(0);

        boardSprite.getViewport(boardBounds);

        if (GameMenuScreen.screenKind != 7) {
            advanceLevel(currentPlayer);
        }

        resetRound();

        idleTimer = 0;
        BaseGameCanvas.stateFlags |= 4;

        GameMenuScreen.resetFrameTimer();

        GameMenuScreen.pendingReset = true;
    }

    public static final void unloadStage() {
        boardSprite.reset();
        BaseScene.resetObjects();
        BaseScene.releaseBuffers();
        clearEvents(false);
        System.gc();
    }

    public static final void setViewportBase() {
        screenWidth = 240;
        screenHeight = 320;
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
        int[] iArr = scratchRect;
        spriteSheet.getViewport(iArr);
        projA = (-iArr[0] << 14) / iArr[2];
        projB = (240 << 14) / iArr[2];
    }

    /**
     * zoom is 14-bit fixed point, so 16384 shows the view at 1:1. The pivot, also a fraction of
     * the scaled size, is placed at the screen centre (120, 160).
     */
    public static final void updateViewport() {
        int i = screenWidth * fixedOne >> 14;
        int i2 = screenHeight * fixedOne >> 14;
        int i3 = zoomScaleX * i >> 14;
        int i4 = zoomScaleY * i2 >> 14;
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
        int minDimension = screenWidth < screenHeight ? screenWidth : screenHeight;

        int boardSize = minDimension << 14;
        int cellWidth = boardSize / 3;
        int cellHeight = boardSize / 3;

        // Shifts bind looser than subtraction, so this is ((viewWidth - minDimension) << 14) >> 1,
        // the fixed-point half of the leftover width.
        int boardX = screenWidth - minDimension << 14 >> 1;
        int boardY = screenHeight - minDimension << 14 >> 1;

        // 16.14 fixed point, centered on the screen, rounded to pixels
        for (int i = 0; i < 4; i++) {
            int gridX = (120 << 14) + (boardX + i * cellWidth) - (screenWidth << 14 >> 1);
            anchorX[i] = 8192 + gridX >> 14;
        }

        for (int j = 0; j < 4; j++) {
            int gridY = (160 << 14) + (boardY + j * cellHeight) - (screenHeight << 14 >> 1);
            anchorY[j] = 8192 + gridY >> 14;
        }
    }

    public static final void resetProgress() {
        offsetX = 0;
        offsetY = 0;
        missCount = 0;
        hitCount = 0;
    }

    /**
     * The size unit is i5 scaled by 3276/16384, about one fifth, and then by one more 14-bit
     * shift. It is clamped to min(240, 320) / 64 = 3 and / 48 = 5 pixels. The pattern depends on
     * how i3 compares with four, three and two fifths of i4; at or below two fifths, nothing is
     * drawn.
     */
    public static final void drawFlame(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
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
            GameMenuScreen.fillCircle(graphics, i - i7 - i10, i2 - i7 - i10, i10 * 2);
            GameMenuScreen.fillCircle(graphics, i - i7 - i10, i2 + i7 - i10, i10 * 2);
            GameMenuScreen.fillCircle(graphics, i + i7 - i10, i2 - i7 - i10, i10 * 2);
            GameMenuScreen.fillCircle(graphics, i + i7 - i10, i2 + i7 - i10, i10 * 2);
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

            GameMenuScreen.fillCircle(graphics, i - i11 - i12, i2 - i11 - i12, i12 * 2);
            GameMenuScreen.fillCircle(graphics, i - i7 - i12, i2 + i7 - i12, i12 * 2);
            GameMenuScreen.fillCircle(graphics, i + i7 - i12, i2 - i7 - i12, i12 * 2);
            int i13 = 7 * i7 / 4;
            GameMenuScreen.fillCircle(graphics, i + i13 - i12, i2 + i13 - i12, i12 * 2);
        } else if (i3 > 2 * i4 / 5) {
            int i13 = 2 * i7;
            int i14 = 3 * i7 / 5;
            if (i14 == 0) {
                i14 = 1;
            }

            GameMenuScreen.fillCircle(graphics, i - i13 - i14, i2 - i13 - i14, i14 * 2);
            int i16 = 7 * i7 / 4;
            GameMenuScreen.fillCircle(graphics, i + i16 - i14, i2 + i16 - i14, i14 * 2);

            int i15 = 2 * i7 / 5;
            if (i15 == 0) {
                i15 = 1;
            }

            int i17 = 5 * i7 / 4;
            GameMenuScreen.fillCircle(graphics, i - i17 - i15, i2 + i17 - i15, i15 * 2);
            int i18 = 6 * i7 / 4;
            GameMenuScreen.fillCircle(graphics, i + i18 - i15, i2 - i18 - i15, i15 * 2);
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
        shakeX = i + GameMenuScreen.randomInRange(-2, 2);
        shakeY = i2 + GameMenuScreen.randomInRange(-2, 2);
        playerState = randomBit();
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
            drawCursor(graphics, shakeX, shakeY, playerState);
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

            GameMenuScreen.updateSprites(elapsed);

            for (int i2 = 0; i2 < 16; i2++) {
                BaseScene.updateObject(elapsed, i2);
            }

            refreshCellMarks();
            BaseScene.commitUpdate();
            advance(currentPlayer, elapsed);
            if (levels[currentPlayer] == 0) {
                if (GameMenuScreen.screenKind == 7) {
                    GameMenuScreen.screenKind = 8;
                    LevelScript.setSpriteStep(3, 70);
                } else if (autoHint) {
                    // When the player is out, a hint message is queued every 5000 ms for as long
                    // as autoHint stays set.
                    idleTimer = (int) (idleTimer + elapsed);
                    if (idleTimer >= 5000) {
                        idleTimer = 0;
                        LevelScript.setSpriteStep(3, 70);
                    }
                }
            } else {
                idleTimer = 0;
            }

            if (GameMenuScreen.screenKind == 3 || GameMenuScreen.screenKind == 4 || GameMenuScreen.screenKind == 11) {
                // After 10000 ms on these screens an idle hint is queued and the count restarts.
                // Phase 1 keeps resetting the count, so no hint appears in that phase.
                idleTime += elapsed;
                if (idleTime > 10000L) {
                    if (currentPlayer == 0) {
                        LevelScript.setSpriteStep(3, 73);
                    }

                    if (currentPlayer == 2 && gaugePhase == 2) {
                        LevelScript.setSpriteStep(3, 75);
                    }

                    idleTime = 0L;
                }

                if (gaugePhase == 1) {
                    idleTime = 0L;
                }
            }

            switch (pendingAction) {
                case 0:
                    GameMenuScreen.setBit(1, false);
                    break;
                case 1:
                    GameMenuScreen.setBit(2, false);
                    break;
                case 2:
                    GameMenuScreen.setBit(3, false);
                    break;
                case 3:
                    GameMenuScreen.setBit(4, false);
                    break;
                case 4:
                    GameMenuScreen.setBit(5, false);
                    break;
                case 5:
                    GameMenuScreen.setBit(6, false);
                    break;
                case 6:
                    GameMenuScreen.setBit(7, false);
                    break;
                case 7:
                    GameMenuScreen.setBit(8, false);
                    break;
                case 8:
                    GameMenuScreen.setBit(9, false);
            }

            GameMenuScreen.updateBlink(elapsed);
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
                int[] iArr = hitRect;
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
        if (levels[currentPlayer] == 0 && frameIds[currentPlayer] != 0 && GameMenuScreen.menuAt == 1 && GameMenuScreen.currentLevel != -1 && GameMenuScreen.screenKind != 3) {
            advanceLevel(currentPlayer);
        }

        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            if (levels[currentPlayer] == 0) {
                // A player other than player 0 who has neither amount nor reserve ends the action
                // automatically and frees their slot.
                if (frameIds[currentPlayer] == 0 && currentPlayer != 0 && animStage == 0 && GameMenuScreen.screenKind != 3) {
                    tryActionCommand();
                    setSlot(currentPlayer, false);
                } else {
                    switch (BaseGameCanvas.readyKeys[i]) {
                        case 1:
                            if (GameMenuScreen.screenKind == 8) {
                                GameMenuScreen.screenKind = 0;
                                LevelScript.setSpriteStep(3, 71);
                            }

                            advanceLevel(currentPlayer);
                            break;
                        case 1024:
                            tryActionCommand();
                    }
                }
            } else {
                switch (BaseGameCanvas.readyKeys[i]) {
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
                            pendingSwitches++;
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
            if (gaugePhase != 2) {
                pending = true;
                toggleMode(currentPlayer);
            } else {
                animTimer = 0;
                animStage = 1;
            }

            pendingSwitches++;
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
            if ((i4 = cellItems[i][i3]) != -1 && BaseScene.checkTarget(i4, currentPlayer, comboWindow[currentPlayer])) {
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
            hit = BaseScene.hitTarget(i3, currentPlayer, comboWindow[currentPlayer]);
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
        if (budget <= 0) {
            return;
        }
        // Armor absorbs the damage first; the rest goes to health
        if (GameMenuScreen.coinCount != 0) {
            if (GameMenuScreen.coinCount > amount) {
                GameMenuScreen.coinCount -= amount;
            } else {
                amount -= GameMenuScreen.coinCount;
                GameMenuScreen.coinCount = 0;
                budget -= amount;
            }
        } else {
            budget -= amount;
        }
        // The hint flash is slightly shorter while armor remains.
        hintTime = GameMenuScreen.coinCount > 0 ? 200 : 250;
        GameMenuScreen.notifyDamage();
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
            if (BaseScene.isActive(i)) {
                priorities[i] = slots[slotIndex[i]].priority;
            }
        }

        int count = 0;

        for (int i = 0; i < 16; i++) {
            if (BaseScene.isActive(i)) {
                int insertAt = 0;
                if (count != 0) {
                    if ((insertAt = findSlotBefore(priorities[i], count)) < count) {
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

    /**
     * Returns the first position in sortedOrder whose slot edge lies beyond value, or count when
     * none does; an empty order (count 0) returns 0. The scan assumes sortedOrder is ordered by
     * priorities.
     */
    public static final int findSlotBefore(int value, int count) {
        for (int index = 0; index < count; index++) {
            int slot = sortedOrder[index];
            if (value < priorities[slot]) {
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
        drawStage(g, currentPlayer);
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

                if (LevelScript.sceneState != 5) {
                    int shrinkX = 4 - (4 * hintTime / 250);
                    // As the hint runs out, shrinkX goes 0..4 and shrinkY goes 0..6, and the
                    // viewport widens by the same amount on each side; at hintTime 125 that is 2
                    // and 3.
                    int shrinkY = 6 - (6 * hintTime / 250);
                    scratchRect[0] = boardBounds[0] - shrinkX;
                    scratchRect[2] = boardBounds[2] + (shrinkX * 2);
                    scratchRect[1] = boardBounds[1] - shrinkY;
                    scratchRect[3] = boardBounds[3] + (shrinkY * 2);
                    sprite.applyViewport(scratchRect);
                }
            }
            g.setColor(color);
        } else {
            g.setColor(fgRed, fgGreen, fgBlue);
        }

        sprite.paintOffset(g, 16386, offsetX, offsetY);


        // Slot layers are skipped on screen 107 and when the end zoom is 1%. Layer 0 draws under
        // the coloured overlay pass and layer 1 draws above it.
        if (GameMenuScreen.screenId != 107 && LevelScript.sceneParam != 1) {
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


        if (GameMenuScreen.screenId != 107 && LevelScript.sceneParam != 1) {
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

        startPathWidth = (240 * LevelScript.targetSize) / 100;

        // The path box has a 2:1 aspect, so a width of 204 gives a height of 102.
        startPathHeight = startPathWidth * 75 / 150;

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
        routeTimeLeft = LevelScript.targetTimeout;


        BaseScene.loadPath(string2 + ".path.csv", blockSprite, false);

        if (isOnline) {
            BaseScene.clearSprites();
            int slot = LevelScript.sequenceArg;
            BaseScene.setSlotCount(slot);
            BaseScene.applySlot(blockSprite, slot);
            BattleScene.loadStage(slot);
        } else {
            BaseScene.loadActivation(string2 + ".activate.csv");
            BaseScene.buildActivation(blockSprite);
            BaseScene.finishActivation();
        }
        // The focus starts at a random point inside the path box, held in 14-bit fixed point.
        routeFocusX = (baseX + GameMenuScreen.randomInRange(0, pathWidth - 1)) << 14;
        routeFocusY = (baseY + GameMenuScreen.randomInRange(0, pathHeight - 1)) << 14;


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
        BattleScene.advanceLevel(currentPlayer);
        if (isRouted) {
            BattleScene.enterPanel(0, 0, moveSprite);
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
                if (BaseScene.getCellType(slot) == LevelScript.targetKind) {
                    slots[slotIndex[slot]].getRegion(LevelScript.targetRegion, region);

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
            BattleScene.clearPanel();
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
                if (roundPhase == 0) {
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
                BattleScene.updatePanel(elapsed);
            }
            if (!isRouted || dir == 3) {

                isAnimating = true;
                cooldown = (int)((long)cooldown - elapsed);
                if (cooldown <= 0) {

                    LevelScript.messageHold = false;
                    cooldown = 0;


                    // When the transition ends, the final scales are set once, straight from the
                    // percents, so that no rounding is left over from the lerp.
                    routePivotX = (LevelScript.targetX << 14) / 100;

                    // Maps the Y percent into a 2048..14336 range: 2048 plus the 14-bit value
                    // scaled by 12288/16384, so 50% gives 2048 + 6144 = 8192 (0.5).
                    routePivotY = 2048 + (int)((long)(((LevelScript.targetY << 14) / 100)) * 12288L >> 14);


                    scaleTarget = (LevelScript.targetRange << 14) / 100;

                    clipWidth = pathWidth;
                    clipHeight = pathHeight;

                    bossFrame = centerOffsetX;
                    bossAttack = centerOffsetY;
                    isAnimating = true;

                    BattleScene.resetRound();
                } else {

                    LevelScript.transitionActive = true;


                    // interpolate from the start view towards the route view
                    int done = LevelScript.transitionTime - cooldown;

                    // Both scales start at 8192 (50%) and move linearly towards their percent;
                    // with scaleXPercent 100 at half the transition, 8192 + 8192 / 2 = 12288.
                    int scaleX = 8192 + (((LevelScript.targetX - 50) << 14) / 100) * done / LevelScript.transitionTime;
                    int scaleY = 8192 + (((LevelScript.targetY - 50) << 14) / 100) * done / LevelScript.transitionTime;
                    routePivotX = scaleX;

                    routePivotY = 2048 + (int)((long)scaleY * 12288L >> 14);

                    // Zoom lerps from 16384 (1.0) towards zoomPercent; for zoomPercent 150 halfway
                    // through, 16384 + 8192 / 2 = 20480.
                    scaleTarget = 16384 + (((LevelScript.targetRange - 100) << 14) / 100) * done / LevelScript.transitionTime;


                    // The clip box grows or shrinks from the start path size to the route path
                    // size, and the target point moves from the sprite centre to the route centre
                    // at the same rate.
                    clipWidth = startPathWidth + ((pathWidth - startPathWidth) * done / LevelScript.transitionTime);
                    clipHeight = startPathHeight + ((pathHeight - startPathHeight) * done / LevelScript.transitionTime);
                    bossFrame = ptX0 + ((centerOffsetX - ptX0) * done / LevelScript.transitionTime);
                    bossAttack = ptY0 + ((centerOffsetY - ptY0) * done / LevelScript.transitionTime);


                    // Elapsed is zeroed so that sprites, slots and timers below do not advance
                    // while the transition is still playing.
                    elapsed = 0;
                }
            }
            clipX = bossFrame - (clipWidth >> 1);
            clipY = bossAttack - (clipHeight >> 1);
        } else if (roundPhase == 3) {
            updateRoundStart(elapsed);
            return 0;
        } else if (roundPhase == 2) {
            updateCountdown(elapsed);
            return result;
        } else if (roundPhase == 1) {
            BattleScene.releaseRoute();
            LevelScript.nextStep();
            return result;
        }

        if (isMoving) {
            int width = (fitWidth * scaleTarget) >> 14;
            int height = (fitHeight * scaleTarget) >> 14;
            placeSprite(blockSprite, routePivotX, routePivotY, bossFrame, bossAttack, width, height);
        } else {
            placeSprite(blockSprite, 8192, 8192, 120, 160, baseWidth, baseHeight);
        }

        blockSprite.getBounds(boardBounds);
        if (result != -1) {
            return result;
        }

        if (routeTimeLeft != -1 && result == -1 && !transitioning) {
            if (isOnline && exitRequested) {
                if (alarmed) {
                    return 3;
                }
            } else {
                routeTimeLeft = (int)((long)routeTimeLeft - elapsed);
                if (routeTimeLeft <= 0) {
                    routeTimeLeft = 0;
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
        cursorX = routeFocusX + 8192 >> 14;
        cursorY = routeFocusY + 8192 >> 14;

        moveSprite.advance(elapsed);
        blockSprite.advance(elapsed);
        for (int slot = 0; slot < 16; slot++) {
            BaseScene.updateSlot(elapsed, slot);
        }
        BaseScene.flushSlots();

        int outcome = 0;
        if (didHit) {

            int hitX = (routeFocusX + 8192) >> 14;
            int hitY = (routeFocusY + 8192) >> 14;
            if (result == -1) {
                int[] path = BattleScene.pathBuffer;
                int target = BattleScene.pickTarget(hitX, hitY, path);
                // A found target counts as a hit and an empty shot counts as a miss; result is
                // decided only on the first shot of the round.
                if (target != -1) {
                    ++hitCount;
                } else {
                    ++missCount;
                }
                if (!actionPending && !dialogLatched && !isOnline) {
                    if (target != -1) {
                        // 4 means a boss, 7 means the path reaches the target region and 5 covers
                        // the rest; the cursor stops moving once this result is set.
                        result = BaseScene.isBoss(target) ? 4 : (BaseScene.canReach(path, LevelScript.targetRegion) ? 7 : 5);
                        isAnimating = false;
                        isMoving = false;
                    } else {
                        outcome = 6;
                    }
                } else if (dialogLatched && target != -1 && BaseScene.getCellType(target) == 5) {
                    LevelScript.rusherHit = true;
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
            switch (BaseGameCanvas.keyCodes[index]) {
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
                    BattleScene.advanceLevel(currentPlayer);
                    break;
                }
                // A shot needs ammo at levels[currentPlayer] and a fire key released on the previous
                // frame, because needsRefresh holds this frame's firing state. When it goes
                // through, it falls through to the switch end.
                case 6176: {
                    firing = true;
                    if (levels[currentPlayer] == 0 || needsRefresh) break;
                    didHit = true;
                    BattleScene.levels[currentPlayer] = levels[currentPlayer] - 1;
                    BattleScene.tryAdvance(currentPlayer);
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
        routeFocusY = (int)(((long)routeFocusY - (((long)speed) * elapsed) / 1000L));

        if (routeFocusY >> 14 < clipY) {
            routeFocusY = clipY << 14;
        }
    }

    public static final void scrollDown(long elapsed, int speed) {

        routeFocusY = (int)(((long)routeFocusY + (((long)speed) * elapsed) / 1000L));

        // The focus stays inside [clipY, clipY + clipHeight - 1], so the lower edge is exclusive.
        if (routeFocusY >> 14 >= clipY + clipHeight) {
            routeFocusY = (clipY + clipHeight - 1) << 14;
        }
    }

    public static final void scrollLeft(long elapsed, int speed) {

        routeFocusX = (int)(((long)routeFocusX - (((long)speed) * elapsed) / 1000L));

        if (routeFocusX >> 14 < clipX) {
            routeFocusX = clipX << 14;
        }
    }

    public static final void scrollRight(long elapsed, int speed) {

        routeFocusX = (int)(((long)routeFocusX + (((long)speed) * elapsed) / 1000L));

        // The focus stays inside [clipX, clipX + clipWidth - 1] on the right edge.
        if (routeFocusX >> 14 >= clipX + clipWidth) {
            routeFocusX = (clipX + clipWidth - 1) << 14;
        }
    }

    public static final void drawTargetScene(Graphics g) {
        // Until the route reaches phase 3, only the frame is drawn.
        if (isRouted && dir != 3) {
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
        drawTargetScene(g);
        GameMenuScreen.paintScreen(g);
    }

    public static final void advance(long elapsed) {

        if (roundPhase == 3) {
            updateRoundStart(elapsed);
            return;
        }

        if (roundPhase == 2) {
            updateCountdown(elapsed);
            return;
        }

        if (roundPhase == 1) {
            unloadStage();

            LevelScript.nextStep();
            return;
        }

        int step = updateGame(elapsed);
        if (step != 0) {
            // Steps 2 and 3 go to phase 3 of the level script and do not wait.
            if (step == 2 || step == 3) {


                LevelScript.setSpriteStep(3, 10);
                LevelScript.setWaitFlag(false);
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
        BattleScene.setViewMode(VIEW_FULL);

        gaugeActive = true;


        backColor = new ShapeAnimation();
        backColor.loadFromResource(string);
        hudColor = new ShapeAnimation();
        hudColor.copyFrom(backColor);

        zoomScale = 24576;
        // The near view is 1.5x the screen; zoomScale 24576 gives 360x480.
        nearW = 240 * zoomScale >> 14;
        nearH = 320 * zoomScale >> 14;

        fromScale = (LevelScript.sceneArg << 14) / 100;
        farW = 240 * fromScale >> 14;
        farH = 320 * fromScale >> 14;

        toScale = (LevelScript.sceneParam << 14) / 100;
        selectViewW = 240 * toScale >> 14;
        selectViewH = 320 * toScale >> 14;

        // These constants divide by the view sizes, so a zoom percent of 0 would divide by zero.
        edgeMarginX = 1966080 / nearW;
        edgeMarginY = 2621440 / nearH;

        fullBoundX = 1310720 / nearW >> 1;
        boundY = 1310720 / nearH >> 1;
        selectBoundX = 3932160 / selectViewW >> 1;
        selectBoundY = 3932160 / selectViewH >> 1;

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

        img = BaseGameCanvas.loadSpriteNoFlip((short)24845, (byte)0, null);
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();

        BaseGameCanvas.releaseResources();

        progress = 0;

        BattleScene.initWander();
        introTimer = I_TIME;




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
        drawLayer(backColor, camX, camY, 120, 160, nearW, nearH);
        drawLayer(hudColor, camX, camY, 120, 160, farW, farH);

        BaseScene.loadPath(string2 + ".path.csv", hudColor, false);
        if (inBattle) {
            BaseScene.clearSprites();

            // Only the first 8 hit flags are read; a flag set to 1 activates the matching sprite
            // from spriteBase onwards.
            for (int index = 0; index < 8; index++) {
                if (hitFlags[index] != 1) continue;
                GameMenuScreen.spriteActive[index + LevelScript.camParam] = true;
            }
        } else if (isOnline) {
            BaseScene.clearSprites();
            int slot = LevelScript.sequenceArg;
            BaseScene.setSlotCount(slot);
            BaseScene.applySlot(hudColor, slot);
            BattleScene.loadStage(slot);
        } else {
            BaseScene.loadActivation(string2 + ".activate.csv");
            BaseScene.buildActivation(hudColor);
            BaseScene.finishActivation();
        }
        buttonHeight = 0;

        BaseGameCanvas.setKeyRepeat(2);

        BattleScene.setSlot(3, true);
        BattleScene.setState(3);
        BattleScene.advanceLevel(3);
        GameMenuScreen.pendingReset = true;
        idleTimer = 0;
        if (inBattle) {
            battleTimer = 0L;
            // The grid rounds before this one leave finished set, which would hold back the
            // eight-kill clear in runFrame.
            finished = false;
        }
        // Levels 2 and 3 start track 9.
        if (GameMenuScreen.currentLevel == 2 || GameMenuScreen.currentLevel == 3) {
            GameMenuScreen.playTrack(9, 56000L);
            stageStopped = false;
        }
        BaseGameCanvas.stateFlags |= 4;
        GameMenuScreen.resetFrameTimer();
    }

	public static final void reset() {
		if ( (GameMenuScreen.currentLevel == 2  || GameMenuScreen.currentLevel == 3) && !GameMenuScreen.stageStopped) {
            GameMenuScreen.stopStage();
        }
		
		setPhase(0);
		setSlot(3, false);
		BaseGameCanvas.setKeyMask(cellLayout);
		BaseGameCanvas.setKeyRepeat(0);
		img = null;
		
		if (backColor != null) {
			backColor.reset();
			backColor = null;
		}
		if (hudColor != null) {
			hudColor.reset();
			hudColor = null;
		}
		
		// Clear the per-slot visibility flags.
		for (int s = 0; s < 16; ++s) {
			slotDone[s] = false;
		}
		progress = 0;
		
		BaseScene.releaseScene();
		BaseScene.releaseSlots();
		
		System.gc();
	}
	
	/**
	 * Stops the track that startLevel plays on levels 2 and 3.
	 */
	public static final void stopStage() {
		GameMenuScreen.stopAllMusic();
		stageStopped = true;
	}

	public static final void update(long elapsed) {	
		hintTime-=elapsed;
		if (hintTime<0) hintTime=0;
        int nextState = runFrame(elapsed);
		if (nextState !=0){
			// 2 and 3 end the level.
			if (nextState == 2 || nextState == 3) {
				LevelScript.setSpriteStep(3, 25);
				LevelScript.setWaitFlag(false);
				return;
			} 
			if (!isOnline){
				reset();
				LevelScript.nextStep();	
			}
		}
	}

	public static final int runFrame(long elapsed ) {		
		// -1 means keep running this frame; any other value from the win or all-clear checks is
		// returned straight away and skips input and drawing.
		int nextState = -1;
	    if (isOnline) {			
			nextState = checkAllClear();
		} else if (!inBattle) {
			BaseScene.updateScene(elapsed);
			nextState = checkWinState();
        }
		if (nextState != -1) {
            return nextState;
        }
			
		decayShake(elapsed);
		hasFocus = false; 			
				
		// Read input in the two steady view modes.
		if (viewMode == VIEW_FULL || viewMode == VIEW_SELECT) {
			updateCamera(elapsed);		
		}	
			
		// Find the selectable slot under the camera point.
		int selected = -1; 
			
		if (hasFocus) {			
			if (inBattle){
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, 0, 0, nearW, nearH);	
						GameMenuScreen.spriteList[i].advance(elapsed);
					}
				}
			
				int[] showBounds = {0,0,0,0};
			
				// Ghost sprites occupy eight consecutive entries starting at LevelScript.ghostL,
				// and ghostStates is indexed from zero relative to that start.
				for (int i = LevelScript.camParam; i < (LevelScript.camParam+8); ++i) {
					GameMenuScreen.spriteList[i].getBounds(showBounds);
					// Map pixel bounds into the 0..16384 fixed-point range against a 320 by 240
					// screen; an x of 160 becomes 8192.
					showBounds[0] = (showBounds[0]<<14)/320;
					showBounds[1] = (showBounds[1]<<14)/240;
					showBounds[2] = (showBounds[2]<<14)/320;
					showBounds[3] = (showBounds[3]<<14)/240;
					
					// A ghost is hit when its bounds cover the origin.
					if (showBounds[0] <= 0 && (showBounds[0] + showBounds[2]) >= 0
							&& showBounds[1] <= 0 && (showBounds[1] + showBounds[3]) >= 0
							&& hitFlags[i - LevelScript.camParam] == 1) {
						hitFlags[i - LevelScript.camParam] = 0;
						GameMenuScreen.spriteActive[i] = false;
						drawFocusRing(2);
						killCount += 1;
						offsetX++;
					}						
				}
			}
				
			int[] bounds = pathBuffer;
			// The camera point is in the sprite's 14-bit space; the hit test takes it on screen.
			int[] point = aimPoint;
			Actor.mapToScreen(hudColor, camX, camY, point);
			selected = pickCell(point[0], point[1], bounds);
	
			showPing(camX,camY);
		
			if (!isOnline){
				if (selected != -1) {
					++hitCount;
				} else {
					++missCount;   			 
				}
			}
		}
		if (inBattle){
			battleTimer += elapsed;
			// The level fails when the timer reaches CLEAR_DELAY before eight kills, and it is
			// cleared as soon as eight kills are reached while the script has not yet finished.
			if (battleTimer >= LevelScript.sceneDelay && killCount < 8){
				battleTimer = 0;
				return 1;
			} else if (killCount >= 8 && !LevelScript.finished) {
				GameMenuScreen.clearSprites();
				reset();				
				LevelScript.setStepOffset(3,false);
				return 0;
			}
		}
			
		//View-mode tweening.
		if (viewMode == VIEW_TRANSON || viewMode == VIEW_TRANSOFF) {
			modeTimer += elapsed;
			if (modeTimer >= VIEW_TRANSTIME) {
				if (viewMode == VIEW_TRANSOFF) {
					clampCamera(fullBoundX, boundY);
				}
				setViewMode(viewMode == VIEW_TRANSON ? VIEW_SELECT : VIEW_FULL);
			}
		}

		updateDrift(elapsed);
				
		//adjust if near edge
		focusX = 120;
		focusY = 160;
		int drawX = camX;
		int drawY = camY;
		switch (viewMode) {
			
			case VIEW_FULL:			
				int LEFTt = edgeMarginX;
				int TOPt = edgeMarginY;
				int RIGHTt = MAX_BOUND-edgeMarginX;
				int BOTTOMt = MAX_BOUND-edgeMarginY;  	
				
				if (camX < LEFTt) { 
					drawX = LEFTt;
					// Near an edge the drawn camera stops at the margin and the focus point moves
					// off the 120,160 centre instead, scaled by nearW in 14-bit fixed point.
					focusX = 120 - (((LEFTt-camX)*nearW) >> 14);
				} else if (camX > RIGHTt) { 
					drawX = RIGHTt;
					focusX = 120 + (((camX-RIGHTt)*nearW) >> 14);
				}
				if (camY < TOPt) { 
					drawY = TOPt;
					focusY = 160 - (((TOPt-camY)*nearH) >> 14);
				} else if (camY > BOTTOMt) { 
					drawY = BOTTOMt;
					focusY = 160 + (((camY-BOTTOMt)*nearH) >> 14);
				}		
				// Background and units, then the overlay.
				drawLayer(backColor, drawX, drawY, 120, 160, nearW, nearH);
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], drawX, drawY, 120, 160, nearW, nearH);
						GameMenuScreen.spriteList[i].advance(elapsed); 
					}
				}
				
				// The HUD is drawn with the unclamped camera and the shifted focus, so it keeps
				// moving while the background is held at the edge.
				drawLayer(hudColor, camX, camY, focusX, focusY, farW, farH);	
				
				backColor.advance(elapsed);
				hudColor.advance(elapsed);
				computeTransform(hudColor);
				break;	
				
			case VIEW_SELECT: 
				drawLayer(hudColor, camX, camY, focusX, focusY, selectViewW, selectViewH);
				hudColor.advance(elapsed);
				computeTransform(hudColor);

				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, focusX, focusY, selectViewW, selectViewH);
						GameMenuScreen.spriteList[i].advance(elapsed); 
					}
				}
				break;
				
			case VIEW_TRANSON:
			case VIEW_TRANSOFF:
				// Tweening range.
				int amount = ((toScale-fromScale)*modeTimer)/VIEW_TRANSTIME; 
				int curZoom = (viewMode == VIEW_TRANSON ? fromScale+amount : toScale-amount);

				// Width of the HUD scaled to a 320 base from its aspect ratio in 14-bit fixed
				// point; 240 by 320 gives 320*12288, and the second >>14 below removes the extra
				// fixed-point factor.
				int hudwidth = 320 * ((hudColor.width<<14)/hudColor.height);

				// The widening to long is needed because hudwidth already carries one 14-bit
				// factor, so hudwidth*curZoom overflows an int at ordinary zoom values.
				int currentZoomX = ((int) (((long)hudwidth*curZoom)>>14))>>14;
				int currentZoomY = ((320*curZoom)>>14);

				if (viewMode == VIEW_TRANSOFF) {
					clampCamera(fullBoundX, boundY);
				}	
				
				drawLayer(hudColor, camX, camY, focusX, focusY, currentZoomX, currentZoomY);	
				hudColor.advance(elapsed);	
				computeTransform(hudColor);	
										
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, focusX, focusY, currentZoomX, currentZoomY);
						GameMenuScreen.spriteList[i].advance(elapsed);
					}
				}
				break;

			default:
				break;
		}
				
		// All 16 slots have to be updated before finishSlotUpdate, and updateSlots and
		// pickNearestTarget read the bounds those updates produce.
		for (int i = 0; i < 16; ++i) {
			BaseScene.updateSlot(elapsed, i);
		}
		BaseScene.finishSlotUpdate();
		
        updateSlots();
		pickNearestTarget();   
        // This has to be recorded after updateSlots, which compares it with viewMode to skip the
        // frame on which the mode changed.
        prevViewMode = viewMode;
				
		advance(currentPlayer, elapsed);

		if (autoHint){
			if(levels[currentPlayer] == 0) { 
				idleTimer += elapsed;
				if (idleTimer >= 5000) {
					idleTimer = 0;
					LevelScript.setSpriteStep(3, 70);
				}
			} else {
				idleTimer = 0;
			} 
		}

		GameMenuScreen.updateBlink(elapsed);
			
		return 0;
	}			

	public static final void drawLayer(ShapeAnimation img, int camX, int camY, int px, int py, int w, int h) {
		img.setViewport(px - ((camX * w) >> 14), py - ((camY * h) >> 14), w, h);
    }
	
    public static final void setViewMode(int mode) {
		viewMode = mode;
		switch (viewMode) {            
			case BattleScene.VIEW_SELECT:
				randomizeDrift();
				retargetTimer = 200;
				resetIntroTimer();
				return;

			case BattleScene.VIEW_TRANSON: 
			case BattleScene.VIEW_TRANSOFF:
				modeTimer = 0;
				break;

			default:
				break;
		}
    }
		
	public static final void updateCamera(long millis) {
		int newx = 0;
		int newy = 0;
		int highx = 0;
		int highy = 0;
		int lowx = 0;
		int lowy = 0;
		// Pan bounds for the current view mode.
		int Mboundx = fullBoundX;
		int Mboundy = boundY;
		if(viewMode == VIEW_FULL){
			Mboundx = fullBoundX;
			Mboundy = boundY;
			lowx = nearStepX;
			lowy = nearStepY;
			highx = ptX1;
			highy = ptY1;
		} else if(viewMode == VIEW_SELECT){
			Mboundx = selectBoundX; 
			Mboundy = selectBoundY;
			lowx = ptX2;
			lowy = ptY2;
			highx = ptX3;
			highy = ptY3;
		}
        
		// Pan speed eases from the low to the high value while a direction is held.
		newx = lowx+(((highx-lowx)*frameIndex)/TWEEN_RATE);                
		newy = lowy+(((highy-lowy)*frameIndex)/TWEEN_RATE);        
			
		// Key input.
		boolean rawData = false;
		boolean fired = false;
		boolean doneUp = false;
		boolean doneDown = false;
		boolean doneLeft = false;
		boolean doneRight = false;
		// Each direction is applied at most once per frame; the done flags keep a diagonal key and
		// a straight key from panning the same axis twice.
		for (int i = 0; i < BaseGameCanvas.keyCount; i+=1) {
			int pressedMask = BaseGameCanvas.readyKeys[i];
			switch (pressedMask) {
			case 1:
				advanceLevel(currentPlayer);
				break;
			case 2:
				if (!doneUp && !doneLeft) {
					panUp(millis, newy, Mboundy);
					panLeft(millis, newx, Mboundx);
					doneLeft = true;
					doneUp = true;
				}
				break;
			case 8:
				if (!doneUp && !doneRight) {
					panUp(millis, newy, Mboundy);
					panRight(millis, newx, Mboundx);
					doneRight = true;
					doneUp = true;
				}
				break;
			case 128:
				if (!doneDown && !doneLeft) {
					panDown(millis, newy, Mboundy);
					panLeft(millis, newx, Mboundx);
					doneLeft = true;
					doneDown = true;
				}
				break;
			case 512:
				if (!doneDown && !doneRight) {
					panDown(millis, newy, Mboundy);
					panRight(millis, newx, Mboundx);
					doneRight = true;
					doneDown = true;
				}
				break;
			// Firing needs a fresh press: fireLock holds the previous frame's fire state, so a
			// held key costs levels[currentPlayer] only once.
			case 6176:
				fired  = true;
				if ((!fireLock)  &&  (levels[currentPlayer] != 0)){					
					levels[currentPlayer]-=1;
					tryAdvance(currentPlayer);
					hasFocus = true;
					triggerShake(camX,  camY);
					if (!inBattle) {
						BaseScene.doMusic();
					}	
				}
				break;
			case 262144:
				if (GameMenuScreen.isPaused) { break; }
				if (GameMenuScreen.screenKind == 6) {
					GameMenuScreen.screenKind = 0;
				}
				rawData = true;
				if (!awaitingInput && (viewMode == VIEW_FULL || viewMode == VIEW_SELECT)) {
					setViewMode(viewMode == VIEW_FULL ? VIEW_TRANSON : VIEW_TRANSOFF);
				}
				resetIdle();
				// centerY and cameraX keep the pan position for X and Y respectively; the toggle
				// copies the current camera into them so panning carries on from there.
				centerY = camX;
				cameraX = camY;
				break;
			case 524304:
				if (!doneLeft) {
					panLeft(millis, newx, Mboundx);
					doneLeft = true;
				}
				break;
			case 1048640:
				if (!doneRight) {
					panRight(millis, newx, Mboundx);
					doneRight = true;
				}
				break;
			case 2097156:
				if (!doneUp) {
					panUp(millis, newy, Mboundy);
					doneUp = true;
				}
				break;
			case 4194560:
				if (!doneDown) {
					panDown(millis, newy, Mboundy);
					doneDown = true;
				}
				break;
			default:
				break;
			}
		}

		// Releasing every direction sets the pan speed back to its low value.
		if (!doneUp && !doneDown && !doneLeft && !doneRight) {
			frameIndex = 0;
		} else {
			frameIndex += millis;
			if (frameIndex > TWEEN_RATE) {
				frameIndex = TWEEN_RATE;
			}
		}
		// Both latches take this frame's key state, so each is cleared on the first frame without
		// the key.
		awaitingInput = rawData;
		fireLock = fired;
	}
	
	//In all pans, Apply and clamp.	 
    public static final void panUp(long millis, int panRate, int bound) {
        // panRate is in units per second; at 100 and 50 ms the pan is 5 units. The clamp keeps it
        // within bound of each edge of 0..MAX_BOUND.
        cameraX -= (panRate * millis) / 1000;
        if (cameraX < bound) {
            cameraX = bound;
        }
        camY = cameraX;
    }
		
    public static final void panDown(long millis, int panRate, int bound) {
        cameraX +=(panRate * millis) / 1000;
        if (cameraX > MAX_BOUND-bound) {
            cameraX = MAX_BOUND-bound;
        }
        camY = cameraX;
    }
		
    public static final void panLeft(long millis, int panRate, int bound) {
        centerY -= (panRate * millis) / 1000;
        if (centerY < bound) {
            centerY = bound;
        }
        camX = centerY;
    }
		
    public static final void panRight(long millis, int panRate, int bound) {
        centerY += (panRate * millis) / 1000;
        if (centerY > MAX_BOUND-bound) {
            centerY = MAX_BOUND-bound;
        }
        camX = centerY;
    }
	
   	/**
   	 * Restores both the pan position and the drawn camera to the bounded range, so drift and
   	 * panning start again from the same point.
   	 */
   	public static final void clampCamera(int boundX, int boundY) {
        if (centerY < boundX) {
        	camX = boundX;
        	centerY = boundX;
        } else if (centerY > MAX_BOUND-boundX) {
        	camX = MAX_BOUND-boundX;
        	centerY = MAX_BOUND-boundX;
        }
        if (cameraX < boundY) {
        	camY = boundY;
            cameraX = boundY;
        } else if(cameraX > MAX_BOUND-boundY) {
        	camY = MAX_BOUND-boundY;
       		cameraX = MAX_BOUND-boundY;
        }
    }
	
	//Refresh slot information.
	public static final void updateSlots() {
		// Skip while the view mode is changing.
		if (viewMode != prevViewMode) { return; }
		progress = 0;
		for (int s = 0; s < 16; ++s) {
			slotDone[s] = isSlotOnScreen(s);
			if (slotDone[s] && BaseScene.isSlotUsed(s) && BaseScene.isSlotEnabled(s)) {
				++progress;
			}
		}
    }
	
	public static final int distToFocusSq(int x, int y) {
        int dx = focusX - x;
        int dy = focusY - y;
        return dx*dx + dy*dy;
    }
	
	public static final boolean isSlotOnScreen(int allSlot) {
		int slotIdx = slotIndex[allSlot];
		// Slot unused.
		if (slotIdx == -1 || objectY[allSlot] == 4) { 
			return false;
		}
		Actor cur = slots[slotIdx];
		// Get bounds.
		int[] boundsBuf = BattleScene.boundsBuffer;
		cur.getBounds(boundsBuf);
		//get FOV
		int vSize = 240;
		if (viewMode == VIEW_FULL) {
			vSize = 80;
		} 
		int x0 = boundsBuf[0];
		int y0 = boundsBuf[1];
		int x1 = boundsBuf[0]+boundsBuf[2]-1;
		int y1 = boundsBuf[1]+boundsBuf[3]-1;			
		return (x1 >= (focusX - (vSize >> 1)) &&
                x0 <= (focusX + (vSize >> 1)) &&
                y1 >= (focusY - (vSize >> 1)) &&
                y0 <= (focusY + (vSize >> 1)));    
    }
	
	public static final void pickNearestTarget() {
	 	if (progress > 0) {
            targetIndex = -1;
            return;
        }

        // Find the nearest slot.
        int best_i = -1;
        int smallest = -1;
        int sx = 0;
        int sy = 0;

        for (int s = 0; s < 16; ++s) {
            int slotIdx = slotIndex[s];
            if (slotIdx != -1 &&
                BaseScene.isSlotUsed(s) && BaseScene.isSlotEnabled(s) && !slotDone[s]) {
                Actor slot = slots[slotIdx];
                int[] centerPoint = explosionCenter;

                // Anchor 2 is preferred when it exists, otherwise the slot centre is used as its
                // position.
                if (!slot.getAnchor(2, centerPoint)) {
                    slot.getCenter(centerPoint);
                }

                int center_x = centerPoint[0];
                int center_y = centerPoint[1];
                int distSq = distToFocusSq(center_x, center_y);

                if (smallest == -1 || distSq < smallest) {
                    best_i  = s;
                    smallest = distSq;
                    sx = center_x;
                    sy = center_y;
                }
            }
        }

        // Remember the nearest.
        targetIndex = best_i;
        if (best_i == -1) { return; }

        // Determine the direction toward that slot.
        int toX = sx - focusX;
        // Y is negated because screen Y points down, so the angle comes out counter-clockwise.
        int toY = -(sy - focusY);

        // Convert to an angle (degrees).
        int newangle = BaseGameCanvas.angleOf(toX, toY);

        // Normalize to [0,360).
        while (newangle < 0) { newangle += 360; }
        while (newangle >= 360) { newangle -= 360; }
        targetAngle = newangle;
	}	

	//--------------------------------------------------------------------------
	// Modulates movement.
	//--------------------------------------------------------------------------
	
	// Initialize movement parameters to random values.
	public static final void randomizeDrift() {
        int newXV = GameMenuScreen.randomInRange(D_MINVEL, D_MAXVEL);
        int newXA = GameMenuScreen.randomInRange(D_MINACCEL, D_MAXACCEL);
        int newYV = GameMenuScreen.randomInRange(D_MINVEL, D_MAXVEL);
        int newYA = GameMenuScreen.randomInRange(D_MINACCEL, D_MAXACCEL);
		int rateTime = GameMenuScreen.randomInRange(D_MINDELTA, D_MAXDELTA);

        // Randomly choose movement direction for each component.
	    // Use a bias to stay closer to base.
        int thrX = (camX*100)/(centerY);
		int rnd = GameMenuScreen.randomInRange(0, 100);
        int dir = ((centerY-camX) > 0 ? 1 : -1);
 
        if (rnd < thrX) {
            dirX = dir;  // Move towards origin.
        }

        thrX = (camY*100)/(cameraX);
		rnd = GameMenuScreen.randomInRange(0, 100);
        dir = ((cameraX-camY) > 0 ? 1 : -1); 

        if (rnd < thrX) {
            dirY = dir;  // Move towards origin.
        }

		//convert to fixed pt.
        velX = (newXV <<14)/selectViewW;
        velY = (newYV <<14)/selectViewH;
        accX = (newXA <<14)/selectViewW;
        accY = (newYA <<14)/selectViewH;
	
        driftElapsed = 0;
        // Stage duration in 14-bit fixed-point seconds; 1000 ms gives 16384, matching the units of
        // driftElapsed.
        driftLimit = (rateTime << 14)/1000;
	}

	public static final void initWander() {
		// Jitter range of a quarter to three quarters of a view pixel in fixed point; with a width
		// of 240 that is 68 to 204.
		wanderMinX = 16384/selectViewW;
		wanderMaxX = 49152/selectViewW;
		wanderMinY = 16384/selectViewH;       
		wanderMaxY = 49152/selectViewH;
		retargetTimer = 200;		
	}
	
	// Delay before the idle drift starts.
    public static final void resetIntroTimer() {
	   introTimer = I_TIME;
    }
	
	public static final void updateDrift(long millis) {
		if (!introActive) { return; }
		introTimer -= millis;
        if (introTimer > 0) { return; }
           	
		idleAccum += millis;
        // Each 2000 ms of accumulated idle time widens rateScale by one step.
        if (idleAccum > IDLE_WIDEN_TIME) decayIdle();	 
            
		introTimer = 0;

		int ox = camX; 
		int oy = camY;
		
		// Time in the current drift stage, fixed point.
		driftElapsed += (int) (millis << 14)/1000;
			
		// Get new random parameters if the time has been reached.
		if (driftElapsed >= driftLimit) {
			randomizeDrift();
		}
					
		int snX = 0;
		int snY = 0;

		retargetTimer -= millis;

        // Periodic random jitter.
        if (retargetTimer <= 0) {
            retargetTimer = 200;
            snX = GameMenuScreen.randomInRange(wanderMinX, wanderMaxX) *(GameMenuScreen.randomInRange(0,1) > 0 ? 1 : -1);
            snY = GameMenuScreen.randomInRange(wanderMinY, wanderMaxY) * (GameMenuScreen.randomInRange(0,1) > 0 ? 1 : -1);

			camX += snX;
			camY += snY; 
        }
       
		// Update velocity using current acceleration.
		int elapsedFP = (int) (millis << 14)/1000;
		// The long casts are needed because both factors are 14-bit fixed point and their product
		// does not fit in an int.
		velX += ((((long)accX * (long)elapsedFP)) >> 14);
		velY += ((((long)accY * (long)elapsedFP)) >> 14);
		
		// Don't move in negative direction.
		if (velX < 0) velX = 0;
		if (velY < 0) velY = 0;

		// Move the camera.
		int deltaX = ((int)(((long)velX * (long)elapsedFP) >> 14))
			*	dirX;
		int deltaY = ((int)(((long)velY * (long)elapsedFP) >> 14))
			*	dirY;
		
		camX += deltaX; 
		camY += deltaY;
			
		int focusRate = rateScale;
				
		// Each axis is reverted on its own when the drift goes more than rateScale away from the
		// pan position.
		if(((centerY-camX) > 00 ? (centerY-camX) : - (centerY-camX)) > focusRate) {
			// revert to last 'safe' camera origin. 
	   	    camX = ox;
        }
	 	if(((cameraX-camY) > 00 ? (cameraX-camY) : - (cameraX-camY)) > focusRate) {
			// revert to last 'safe' camera origin. 				 
			camY = oy;
        }

		int idleW = fullBoundX;
        int idleH = boundY;        
		if (viewMode != VIEW_FULL)  {
            idleW = selectBoundX;
            idleH = selectBoundY;
        }

		if (camX < idleW) {
			camX= idleW; 
		}
		else if (camX > (MAX_BOUND-idleW)) {
			camX= (MAX_BOUND-idleW); 
		}
		if (camY < idleH) {
			camY= idleH; 
		}
		else if (camY > (MAX_BOUND-idleH)) {
			camY= (MAX_BOUND-idleH); 
		}
	}	
	
	// Widen the allowed drift distance.
	public static final void decayIdle() {
		idleAccum -= IDLE_WIDEN_TIME;
		// rateScale grows by a quarter of the far view each time, up to 1.5 times its width (98304
		// = 6*16384).
		if (rateScale < 98304/farW) { 
			rateScale += 16384/farW;
		}
    }

	public static final void resetIdle() {
		idleAccum = 0;
        rateScale = 1;
		// After a zoom-out the drift starts again after 3 s, and after any other input after 6 s.
		introTimer = (viewMode == VIEW_TRANSOFF ? I_TIME : 2*I_TIME);
    }
	
	//--------------------------------------------------------------------------
	// Rendering
	//--------------------------------------------------------------------------
	
	public static final void showPing(int x, int y) {
		bonusTimer = 250;
        pingX = x;
        pingY = y;
        playerState = randomBit();
	}
	
	public static final void drawPing(Graphics G) {
		if (bonusTimer > 0) {
			int[] pingPoint = explosionCenter;
			Actor.mapToScreen(hudColor, pingX, pingY, pingPoint);
			drawCursor(G, pingPoint[0], pingPoint[1], playerState);
		}
    }
 
	/**
	 * Returns the first of the 16 slots under the point, or -1 if none is. A type-0 hit that is
	 * also inside the HUD returns -1 instead of the slot.
	 */
	public static final int hitTestUnit(int fx, int fy, int[] offsets) {
        hudColor.getRenderedBounds(scratchRect);

        for (int s = 0; s < 16; ++s) {
            int slotIdx = slotIndex[s];
            if (slotIdx == -1) { continue; }
            Actor slot = slots[slotIdx];

            boolean hit = false;

            if (slot.hasHitMask()) {
                slot.hitTest(fx, fy, offsets);
                hit = (BaseScene.countHits(offsets) > 0);
            }  else {
				// Slots without a hit mask use a rectangle test in which the right and bottom
				// edges are excluded, and the offsets are given fixed values.
				int[] tmpBounds = new int[4];
                BaseScene.getSlotBounds(s, tmpBounds);
                hit = (fx >= tmpBounds[0] && fx < tmpBounds[0]+tmpBounds[2] &&
                       fy >= tmpBounds[1] && fy < tmpBounds[1]+tmpBounds[3]);
                offsets[0] = 2;
                offsets[1] = -1;
			}

            if (hit) {
                int type = BaseScene.getSlotType(s);
                if (type == 0 && hudColor.containsPoint(fx, fy)) {
					return -1;
                }
				return s;
            }
        }

        return -1;
    }

    /**
     * Returns the claimed cell index in 0..15, or -1 when nothing was hit, the hit was rejected or
     * the claim failed. The first slot of is is reset to -1 before the lookup writes into it.
     */
    public static final int pickCell(int i, int i1, int[] is)
    {
        is[0] = -1;
        boolean claimed = false;
        int cell;
        if((cell = hitTestUnit(i, i1, is)) != -1 && !BaseScene.containsValue(is, 1) && !BaseScene.containsValue(is, 2) && !BaseScene.containsValue(is, 3))
            cell = -1;
        if(cell != -1)
            claimed = BaseScene.tryClaim(cell, currentPlayer, comboWindow[currentPlayer]);
        // every other cell is released for the active side
        for(int j = 0; j < 16; j++)
        {
            if(j != cell)
                BaseScene.release(j, currentPlayer);
        }

        if(claimed)
            return cell;
        return -1;
    }

    public static final void drawView(Graphics graphics)
    {
        drawScope(graphics);
        GameMenuScreen.drawOverlay(graphics);
    }

    public static final void drawScope(Graphics graphics)
    {
        ShapeAnimation.resetDrawCount();
        backColor.setOverrideColor(9812944);
        hudColor.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
        // The clip is reset to the full 240x320 screen so that earlier clipping cannot cut off the
        // background fill or the mask.
        graphics.setClip(0, 0, 240, 320);
        int radius;
        if(viewMode == VIEW_FULL)
        {
            graphics.setColor(colorR << 16 | colorG << 8 | colorB);
            graphics.fillRect(0, 0, 240, 320);
            int left = focusX - 40;
            int top = focusY - 40;
            drawRoute(graphics, hudColor);
            GameMenuScreen.drawSprites(graphics);
            graphics.setColor(7912163);
            graphics.drawRect(left, top, 79, 79);
            drawCrosshair(graphics, focusX, focusY, 80, 80);
            // In mode 0 the marker orbits just outside the 80x80 box: half the box (40) plus a
            // quarter of the marker image width. For a 32-pixel-wide image this gives 40 + 8 = 48.
            radius = 40 + (imageWidth >> 2);
        } else
        {
            graphics.setColor(colorR << 16 | colorG << 8 | colorB);
            graphics.fillRect(0, 0, 240, 320);
            drawRoute(graphics, hudColor);
            GameMenuScreen.drawSprites(graphics);
            graphics.setColor(fgRed << 16 | fgGreen << 8 | fgBlue);
            // Only the 240x240 band starting at y=40 is left unmasked, which matches the crosshair
            // size drawn next.
            fillAround(graphics, 0, 40, 240, 240);
            drawCrosshair(graphics, focusX, focusY, 240, 240);
            // This is half of the 240-pixel view, so the marker sits on the edge of the unmasked
            // square.
            radius = 120;
        }
        drawTargetMarker(graphics, radius);
        GameMenuScreen.drawHud(graphics);
        if(LevelScript.camParam != -1)
        {
            // Eight consecutive markers are painted, starting at hintIndex, so hintIndex + 7 must
            // stay inside markerVisible and markers.
            for(int j = LevelScript.camParam; j < LevelScript.camParam + 8; j++)
            {
                graphics.setColor(16711680);
                if(GameMenuScreen.spriteActive[j])
                    GameMenuScreen.spriteList[j].paint(graphics);
            }

        }
    }

    // Fills the whole screen except the given rectangle
    public static final void fillAround(Graphics graphics, int x, int y, int width, int height)
    {
        // Each strip is drawn only when it has a positive size. The left and right strips span the
        // full height, and the top and bottom strips span only the hole width, so no pixel is
        // filled twice.
        if(x > 0)
            graphics.fillRect(0, 0, x, 320);
        if(x + width < 240)
            graphics.fillRect(x + width, 0, 240 - (x + width), 320);
        if(y > 0)
            graphics.fillRect(x, 0, width, y);
        if(y + height < 320)
            graphics.fillRect(x, y + height, width, 320 - (y + height));
    }

    public static final void drawCrosshair(Graphics graphics, int cx, int cy, int width, int height)
    {
        // The half-width is split into 7 steps. The solid arm covers 6 of them, and the 5 ticks
        // sit at steps 1 to 5 from the outer edge. For width 80, stepX is 5 and each arm is 30
        // pixels long.
        int stepX = width / 14;
        int stepY = height / 14;
        int thick;
        int thin;
        if(viewMode == VIEW_FULL)
        {
            thick = 2;
            thin = 1;
        } else
        {
            thick = 4;
            thin = 2;
        }
        graphics.setColor(16647429);
        graphics.fillRect(cx - thick / 2, cy - thick / 2, thick, thick);
        graphics.setColor(7912163);
        graphics.fillRect(cx - (width >> 1), cy - thick / 2, stepX * 6, thick);
        graphics.fillRect(cx + (width >> 1) - stepX * 6, cy - thick / 2, stepX * 6, thick);
        graphics.fillRect(cx - thick / 2, cy - (height >> 1), thick, stepY * 6);
        graphics.fillRect(cx - thick / 2, cy + (height >> 1) - stepY * 6, thick, stepY * 6);
        int tick = thin;
        // scale ticks, the innermost one is longer
        for(int k = 0; k < 5; k++)
        {
            if(k == 4)
                tick = thick + thin;
            graphics.fillRect(cx - (width >> 1) + (k + 1) * stepX - thin / 2, cy - thick / 2 - tick, thin, thick + tick * 2);
            // The extra -1 mirrors the tick on the far side, so the ticks line up symmetrically
            // around the centre.
            graphics.fillRect(cx + (width >> 1) - (k + 1) * stepX - thin / 2 - 1, cy - thick / 2 - tick, thin, thick + tick * 2);
            graphics.fillRect(cx - thick / 2 - tick, cy - (height >> 1) + (k + 1) * stepY - thin / 2, thick + tick * 2, thin);
            graphics.fillRect(cx - thick / 2 - tick, cy + (height >> 1) - (k + 1) * stepY - thin / 2 - 1, thick + tick * 2, thin);
        }

    }

    // Places the marker image on the square of the given half-size, in the direction of targetAngle (degrees)
    public static final void drawTargetMarker(Graphics graphics, int i)
    {
        if(targetIndex == -1)
            return;
        int angle = targetAngle;
        int cos = BaseGameCanvas.cosine(angle);
        int sin = BaseGameCanvas.sine(angle);
        int dx;
        int dy;
        // The angle is split into four quadrant sectors that each end at a diagonal. In every
        // sector one coordinate is pinned to the square edge i and the other follows the tangent,
        // which puts the marker on the border of the square and not on a circle. Dividing by the
        // larger of sin and cos keeps the divisor away from zero. targetAngle is assumed to lie in
        // 0..359.
        if(angle > 45 && angle < 315)
        {
            if(angle <= 135)
            {
                dx = i * cos / sin;
                dy = i;
            } else
            if(angle <= 225)
            {
                dx = -i;
                dy = -(i * sin) / cos;
            } else
            {
                dx = -(i * cos) / sin;
                dy = -i;
            }
        } else
        {
            dx = i;
            // This sector also takes angles at or below 45 and at or above 315, so the right edge
            // covers the wrap around 0 degrees.
            dy = i * sin / cos;
        }
        int px = focusX + dx;
        // dy is subtracted because screen y grows downward while the angle's y grows upward.
        int py = focusY - dy;
        graphics.drawImage(img, px - (imageWidth >> 1), py - (imageHeight >> 1), 0);
    }

    /**
     * Always returns true. Only stages 0, 1, 3, 4 and 5 set currentStage. For 2 or any other
     * value, currentStage keeps its previous actor, which must be non-null for applyPose below.
     */
    public static final boolean loadStage(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            currentStage = slots[i];
            currentStage.moveTo(8192, 2048, 4096);
            phase = 2;
            blinkFlag = false;
            break;

        case 3: // '\003'
            currentStage = slots[i];
            currentStage.moveTo(-5461, 8192, 16384);
            phase = 0;
            // The images are loaded between loadImages and releaseResources, and bodyImage must be
            // loaded before its height is used in the three divisions below.
            BaseGameCanvas.initDefaults();
            startImage = BaseGameCanvas.loadSpriteNoFlip((short)23040, (byte)0, null);
            endImage = BaseGameCanvas.loadSprite((short)23040, (byte)0, null, (byte)2);
            bodyImage = BaseGameCanvas.loadSpriteNoFlip((short)23041, (byte)0, null);
            BaseGameCanvas.releaseResources();
            decorated = false;
            // Multiplying by 100 and then dividing by 100 gives back the plain quotient of the
            // anchor difference, halved and divided by the body height, so these values are
            // whole-number ratios. A body height of 0 would throw. updateTurn repeats the same
            // three formulas when the spin ends.
            leftPad = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            chain2Hidden = 100 * ((anchorY[3] + anchorY[2]) - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            chain3Hidden = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            spinStep = 0;
            penaltyColor = 250;
            blinkFlag = false;
            break;

        case 4: // '\004'
            currentStage = slots[i];
            currentStage.moveTo(8192, 8192, 16384);
            phase = 0;
            break;

        case 5: // '\005'
            currentStage = slots[i];
            currentStage.moveTo(8192, -2730, 16384);
            phase = 0;
            remainingRounds = 0;
            break;

        case 0: // '\0'
            currentStage = slots[i];
            currentStage.moveTo(8192, 8192, 6144);
            currentStage.setState(5, true);
            phase = 32;
            colorValue = 0xffffff;
            tintFadeTime = 4000;
            finished = false;
            remainingRounds = 0;
            bonusColor = 250;
            break;

        case 2: // '\002'
        default:
            break;
        }
        // Stage 4 keeps a positive stageResults value that differs from stageDurations. Every
        // other stage, and stage 4 when that value is unset or equal, resets both stageResults
        // and objectColor to stageDurations.
        if(stageResults[i] == stageDurations[i] || stageResults[i] <= 0 || i != 4)
        {
            objectColor[i] = stageDurations[i];
            stageResults[i] = stageDurations[i];
        }
        if(slots[i] != null)
            slots[i].step(0L);
        currentStage.applyPose(bufferArr);
        if(i == 5)
        {
            riseOffsetY = 10922;
            // The move is animated over 250 ms rather than snapped, so the actor rises by riseOffsetY
            // on screen.
            currentStage.animateTo(currentStage.posX, currentStage.posY + riseOffsetY, currentStage.posZ, 250);
            currentStage.setState(3, false);
            slots[i].step(0L);
            subState = 2;
            bonus = 10;
            frameWidth = true;
            tintFadeTime = 0;
            flag = false;
            counter = 0;
            blinkFlag = false;
            flagH = false;
        } else
        {
            subState = 0;
            bonus = 0;
        }
        ballTimer = 0L;
        trailDelay = 1;
        hitPending = false;
        aimVisible = false;
        launched = false;
        // All per-stage flags are cleared last so that no state from the previous stage leaks into
        // the first update.
        resetSlots();
        defeated = false;
        alarmed = false;
        exitRequested = false;
        active = false;
        return true;
    }

    public static final void showMessage(String title, String body)
    {
        if(availableDragons == 0)
        {
            loadStage(title, body);
            return;
        }
        if(availableDragons == 1)
        {
            startLevel(title, body);
            return;
        }
        initRoute(title, body);
    }

    public static final void releaseStage()
    {
        // Requires a loaded stage, since currentStage is dereferenced before it is cleared.
        currentStage.removeSelf();
        currentStage = null;
        clock = 0L;
        mapReady = false;
        frameWidth = false;
        startImage = null;
        endImage = null;
        bodyImage = null;
    }

    public static final void playEffect(int i)
    {
        consumeBudget(i);
    }

    /**
     * The boss hurts the player by amount: armour first, then health; the game ends when the
     * health is gone.
     */
    public static final void consumeBudget(int amount)
    {
        applyDamage(amount);
        GameMenuScreen.checkCooldown();
    }

    /**
     * Colour fade of the bonus round; the round moves to its next step once the fade is over.
     */
    public static final void runTransition(long elapsed, long limitTime, long delay)
    {
        updateTransition(elapsed, limitTime, delay);
        if (!transitionStarted)
            ++bonus;
    }

    /**
     * Backdrop of the bonus round: the sprite GameMenuScreen.crossFadeFrom names (/b34 or /b35).
     */
    public static final void drawBonusBackground(Graphics graphics)
    {
        GameMenuScreen.spriteList[GameMenuScreen.crossFadeFrom].paint(graphics);
    }

    public static final boolean updatePlay(long dt, int i)
    {
        if(exitRequested)
        {
            raiseAlarm(i);
            currentStage.halt();
            return true;
        }
        // Phase 9 is entered from phases 1 and 2 once the enemy is defeated. It waits until the
        // actor is no longer done, then goes back to phase 0.
        if(phase == 9)
        {
            launched = false;
            resetSlots();
            if(!currentStage.isDone() && phase == 9)
            {
                currentStage.setState(9, false);
                phase = 0;
                bonusCount = GameMenuScreen.randomInRange(4, 6);
            }
            currentStage.step(dt);
            return true;
        }
        if(!exitRequested && active)
        {
            // While bonus mode is active, the bonus only advances when the actor is idle, but the
            // actor is stepped every frame.
            if(!currentStage.isBusy())
                updateBonus(dt);
            currentStage.step(dt);
            return true;
        }
        if(launched)
        {
            updateSlots(dt, i);
            return true;
        }
        if(phase == 32)
            tweenTint(dt, 8192, 8192, 12288, 255, 255, 255, 0, 0, 0, 0, false);
        // The phase order is 0, then 3 or 4 at random. From 3 it goes to 7 and then 1; from 4 it
        // goes to 6 and then 2. Phases 1 and 2 lead to 9 once defeated, or otherwise apply the
        // level preset. Each transition happens only when the actor is idle. Phases 6 and 7 shift
        // posX by 5461 in opposite directions.
        if(!currentStage.isBusy())
        {
            currentStage.setState(phase, false);
            if(phase == 2 || phase == 4 || phase == 6)
                currentStage.setEnabled(true);
            if(phase == 6)
                currentStage.animateTo(currentStage.posX - 5461, currentStage.posY, currentStage.posZ, 1000);
            if(phase == 7)
                currentStage.animateTo(currentStage.posX + 5461, currentStage.posY, currentStage.posZ, 1000);
            switch(phase)
            {
            case 0: // '\0'
                switch(GameMenuScreen.randomInRange(0, 1))
                {
                case 0: // '\0'
                    phase = 3;
                    break;

                case 1: // '\001'
                    phase = 4;
                    break;
                }
                break;

            case 3: // '\003'
                phase = 7;
                break;

            case 4: // '\004'
                phase = 6;
                break;

            case 6: // '\006'
                phase = 2;
                break;

            case 7: // '\007'
                phase = 1;
                break;

            case 1: // '\001'
            case 2: // '\002'
                if(defeated)
                {
                    phase = 9;
                    break;
                }
                applyLevelPreset(i);
                break;

            case 8: // '\b'
                aimVisible = false;
                resetSlots();
                ballsInPlay = activeCount;
                for(int j = 0; j < ballsInPlay; j++)
                {
                    slotActive[j] = true;
                    if(ballCell[j] == 0)
                        assignSlot(j, i);
                }

                launched = true;
                // A launch uses up one round. remainingRounds is not checked here, so it can go
                // negative.
                remainingRounds--;
                phase = 8;
                break;
            }
        } else
        if(phase == 6 || phase == 7)
        {
            aimVisible = true;
            playEffect(1);
            // bonusColor counts down with frame time and wraps back to 250, which gives a blink
            // period of about 250 ms.
            bonusColor -= (int)dt;
            if(bonusColor <= 0)
                bonusColor = 250;
        }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateMove(long dt)
    {
        // i is the margin that keeps the actor inside 0..0x4000 on X. Any viewMode other than 0 or
        // 1 leaves it at 0.
        int i = 0;
        if(viewMode == VIEW_FULL)
            i = fullBoundX + edgeMarginX;
        else
        if(viewMode == VIEW_SELECT)
            i = selectBoundX + edgeMarginX;
        if(!currentStage.isBusy() && !currentStage.isDone() || phase == 2)
        {
            if(phase == 3 || phase == 0)
                currentStage.setEnabled(true);
            else
                currentStage.setEnabled(false);
            currentStage.setState(phase, false);
            switch(phase)
            {
            case 0: // '\0'
                phase = 2;
                break;

            case 1: // '\001'
                phase = 2;
                break;

            case 4: // '\004'
                phase = 1;
                currentStage.animateTo(currentStage.posX + 2048, currentStage.posY, currentStage.posZ, 1500);
                break;

            case 3: // '\003'
                phase = 0;
                currentStage.animateTo(currentStage.posX - 2048, currentStage.posY, currentStage.posZ, 1500);
                break;

            case 2: // '\002'
                phaseTime += dt;
                if(phaseTime > 5000L)
                {
                    // A side step only starts when there is room: moving right by 2048 needs posX
                    // below 0x4000 - i, and moving left needs posX above i. If neither holds, the
                    // phase stays 2 and waits another 5 s.
                    if(GameMenuScreen.randomInRange(0, 1) == 0 && currentStage.posX < 0x4000 - i)
                        phase = 4;
                    else
                    if(currentStage.posX > i)
                        phase = 3;
                    phaseTime = 0L;
                }
                break;

            default:
                break;
            }
        }
        loadStartTime += dt;
        if(loadStartTime > 75L && phase == 2)
        {
            loadStartTime = 0L;
            // Every 75 ms in phase 2, posZ shrinks by 1/80. Integer division rounds down, so the
            // value keeps falling until it goes below the 182 threshold.
            currentStage.moveTo(currentStage.posX, currentStage.posY, currentStage.posZ * 79 / 80);
        }
        // Once posZ is below 182, this branch runs on every later frame, so blinkFlag toggles and
        // the script alternately pushes a target and stops.
        if(currentStage.posZ < 182)
            if(!blinkFlag)
            {
                LevelScript.setSpriteStep(3, 27);
                blinkFlag = true;
            } else
            {
                blinkFlag = false;
                LevelScript.setWaitFlag(false);
            }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateTurn(long dt, int i)
    {
        if(exitRequested)
        {
            raiseAlarm(i);
            currentStage.halt();
        } else
        if(phase == 4)
        {
            if(!currentStage.isDone() && phase == 4)
            {
                currentStage.animateTo(8192, 8192, 12288, 500);
                currentStage.setState(4, false);
                phase = 0;
                bonusCount = GameMenuScreen.randomInRange(4, 6);
            }
            currentStage.step(dt);
        } else
        if(!exitRequested && active)
        {
            if(!currentStage.isBusy() && !currentStage.isDone())
                updateBonus(dt);
            currentStage.step(dt);
        } else
        if(currentStage.isBusy() && currentStage.isDone())
        {
            if(phase == 1 || phase == 2 || phase == 0)
            {
                aimVisible = true;
                hitTime += (int)dt;
                penaltyColor -= (int)dt;
                // The effect repeats every 100 ms while turning left and every 300 ms otherwise.
                if(turnLeft && hitTime >= 100 || !turnLeft && hitTime >= 300)
                {
                    playEffect(1);
                    hitTime = 0;
                    penaltyColor = 250;
                }
            }
            if(phase == 3)
                aimVisible = false;
            if(decorated)
            {
                leftPad -= 2;
                chain2Hidden -= 2;
                chain3Hidden -= 2;
            }
        } else
        {
            if(rotating)
            {
                chooseRandomEffect();
                rotating = false;
            }
            if(turnLeft && !turnRight)
            {
                turnLeft = false;
                turnRight = false;
                // A big turn of 24576 either way depends on an exact posX match, so positions must
                // land exactly on these constants.
                if(currentStage.posX == -5461)
                    currentStage.animateTo(currentStage.posX + 24576, currentStage.posY, currentStage.posZ, 2200);
                else
                    currentStage.animateTo(currentStage.posX - 24576, currentStage.posY, currentStage.posZ, 2200);
                rotating = true;
            }
            if(turnBackPending)
            {
                if(currentStage.posX == 2731)
                {
                    currentStage.animateTo(currentStage.posX - 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 1;
                } else
                {
                    currentStage.animateTo(currentStage.posX + 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 2;
                }
                turnBackPending = false;
                rotating = true;
            }
            if(!turnLeft && turnRight)
            {
                turnLeft = false;
                turnRight = false;
                if(currentStage.posX == -5461)
                {
                    currentStage.animateTo(currentStage.posX + 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 2;
                } else
                {
                    currentStage.animateTo(currentStage.posX - 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 1;
                }
                turnBackPending = true;
            }
            turnTime += dt;
            if(currentStage.posY == 8192 && turnTime > 800L)
            {
                phase = 3;
                turnTime = 0L;
                rotating = false;
            }
            // Each spin step runs one 500 ms animation. Step 3 restores full depth 0x4000 and
            // recomputes the pads that the decorated branch wore down by 2 per frame.
            if(phase == 3 && spinStep == 2)
                currentStage.setState(3, true);
            if(phase == 3)
                switch(spinStep)
                {
                case 2: // '\002'
                    currentStage.animateTo(24576, currentStage.posY, currentStage.posZ, 500);
                    decorated = true;
                    spinStep++;
                    break;

                case 1: // '\001'
                    currentStage.animateTo(-8192, currentStage.posY, currentStage.posZ * 2, 500);
                    spinStep++;
                    break;

                case 0: // '\0'
                    currentStage.animateTo(8192, currentStage.posY, currentStage.posZ, 500);
                    spinStep++;
                    break;

                case 3: // '\003'
                    phase = 0;
                    currentStage.animateTo(currentStage.posX, currentStage.posY, 0x4000, 1000);
                    leftPad = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    chain2Hidden = 100 * ((anchorY[3] + anchorY[2]) - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    chain3Hidden = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    decorated = false;
                    spinStep = 0;
                    playEffect(5);
                    rotating = true;
                    break;
                }
            switch(phase)
            {
            case 0: // '\0'
                if(GameMenuScreen.randomInRange(0, 100) < 60)
                {
                    turnLeft = false;
                    turnRight = true;
                } else
                {
                    turnLeft = true;
                    turnRight = false;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                phase = 0;
                break;

            case 3: // '\003'
                // Phase 3 is kept so that the spin sequence continues on the next idle frame.
                phase = 3;
                break;
            }
        }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateWait(long dt)
    {
        if(exitRequested)
            alarmed = true;
        else
        if(phase == 1)
        {
            phase = 0;
            bonusCount = GameMenuScreen.randomInRange(4, 6);
        } else
        if(!exitRequested && active)
            updateBonus(dt);
        else
            currentStage.setState(phase, false);
        currentStage.step(dt);
        return true;
    }

    /**
     * Shared static state and per-frame logic of the battle scenes.
     */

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
                    && currentStage.posX == 0x2000
                    && !launched) {
                // shuffleIndex == -1 marks the first use, so the script order is shuffled before
                // its first entry is read. A new shuffle happens after each 3 entries.
                if (shuffleIndex == -1) {
                    shuffle();
                }
                hitPending = false;
                shuffleIndex += 1;
                if (shuffleIndex == 3) {
                    shuffle();
                    shuffleIndex = 0;
                }
                subState = shuffleOrder[shuffleIndex];
                if (subState == 1) {
                    // Pick one matching pair of flash colours. pickHigh and pickLow must be the
                    // same length.
                    final int pick = GameMenuScreen.randomInRange(0, textColors.length - 1);
                    toneHigh = textColors[pick];
                    toneLow = pickLow[pick];
                    hitPending = true;
                }
                if (subState == 2) {
                    phase = 1;
                    bonus = 0;

                    // Both sprite slots are reloaded and repaletted and stay hidden until used.
                    // The step 10 reload swaps which of 10 and 11 is crossFadeFrom.
                    GameMenuScreen.spriteList[10].loadFromResource("/b34");
                    GameMenuScreen.spriteList[11].loadFromResource("/b35");
                    GameMenuScreen.crossFadeFrom = 10;
                    GameMenuScreen.crossFadeTo = 11;
                    GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.crossFadeFrom]);
                    GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.crossFadeTo]);
                    GameMenuScreen.spriteActive[GameMenuScreen.crossFadeFrom] = false;
                    GameMenuScreen.spriteActive[GameMenuScreen.crossFadeTo] = false;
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
                            currentStage.animateTo(currentStage.posX, currentStage.posY - 0xaaa, currentStage.posZ, 1000);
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
                            tintFadeTime = (int) (dt * 3);
                        }

                        frameWidth = true;
                        break;
                    }
                    case 4: {
                        currentStage.update(dt);

                        // The fade runs at three times frame time: about 4000/3 ms of dt to reach
                        // white.
                        tintFadeTime += dt * 3;
                        if (tintFadeTime >= 4000) {
                            ++bonus;
                            colorValue = 0xffffff;
                        } else {
                            // Fade-in ratio in 14-bit fixed point. It starts near 0 because
                            // tintFadeTime is only dt*3 on entry. With tintFadeTime = 2000 it gives
                            // (2000<<14)/4000, 0.5 in fixed point, so each channel is 255*0.5 =
                            // 127. The tintFadeTime >= 4000 branch sets pure white.
                            final int ratio = (tintFadeTime << 14) / 4000;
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
                                    if (currentStage.posX != 13653) {
                                        currentStage.animateTo(currentStage.posX + 5461, currentStage.posY, currentStage.posZ, 1000);
                                        break;
                                    }
                                    currentStage.animateTo(currentStage.posX - 5461, currentStage.posY, currentStage.posZ, 1000);
                                    break;
                                }
                                case 1: {
                                    if (currentStage.posX != 2731) {
                                        currentStage.animateTo(currentStage.posX - 5461, currentStage.posY, currentStage.posZ, 1000);
                                        break;
                                    }
                                    currentStage.animateTo(currentStage.posX + 5461, currentStage.posY, currentStage.posZ, 1000);
                                    break;
                                }
                            }
                        }

                        currentStage.update(dt);
                        break;
                    }
                    case 6: {
                        currentStage.update(dt);

                        tintFadeTime -= dt * 3;
                        // When the fade-out ends, another pass through steps 4 to 6 follows until
                        // counter reaches 2. Then the sequence moves on and counter is cleared for
                        // the next bonus round.
                        if (tintFadeTime <= 0) {
                            flagH = false;

                            if (counter >= 2) {
                                ++bonus;
                                counter = 0;
                            } else {
                                tintFadeTime = (int) (dt * 3);
                                bonus = 4;
                            }
                        } else {
                            // Fade-out ratio. With tintFadeTime = 4000 the ratio is 0 and each
                            // channel is 255, white. With tintFadeTime = 1000 it is 0.75, so each
                            // channel is 255 - 191 = 64.
                            final int ratio = (4000 - tintFadeTime << 14) / 4000;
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
                        currentStage.animateTo(0x2000, currentStage.posY, currentStage.posZ, 1000);
                        riseOffsetY = 0xaaa;
                        ++bonus;
                        currentStage.update(dt);
                        break;
                    }
                    // No break here on purpose: once the move starts, step 9 is checked in the
                    // same frame.
                    case 8: {
                        currentStage.update(dt);
                        if (!currentStage.isMoving()) {
                            currentStage.animateTo(currentStage.posX, currentStage.posY + riseOffsetY, currentStage.posZ, 1000);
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
                            frameWidth = false;

                            ++bonus;
                            phase = 1;

                            GameMenuScreen.spriteList[10].loadFromResource("/b34");
                            GameMenuScreen.spriteList[11].loadFromResource("/b35");
                            GameMenuScreen.crossFadeFrom = 11;
                            GameMenuScreen.crossFadeTo = 10;
                            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.crossFadeFrom]);
                            GameMenuScreen.applyPalette(GameMenuScreen.spriteList[GameMenuScreen.crossFadeTo]);
                            GameMenuScreen.spriteActive[GameMenuScreen.crossFadeFrom] = false;
                            GameMenuScreen.spriteActive[GameMenuScreen.crossFadeTo] = false;
                            // blinkFlag ensures the closing messages are queued only once. They
                            // are cleared in the active branch after they are shown.
                            if (!blinkFlag) {
                                if (LevelScript.rusherHit) {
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
                            currentStage.animateTo(currentStage.posX - 5461, currentStage.posY, currentStage.posZ, 1000);
                        }
                        if (phase == 7
                                && !autoCorrect) {
                            currentStage.animateTo(currentStage.posX + 5461, currentStage.posY, currentStage.posZ, 1000);
                        }
                        if (currentStage.posX != 0x2000
                                && autoCorrect) {
                            currentStage.setAnimation(phase, false);
                            currentStage.animateTo(0x2000, currentStage.posY, currentStage.posZ, 1000);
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
                                    phase = ((currentStage.posX == 13653) ? 6 : 7);
                                    break;
                                }
                                case 1: {
                                    phase = ((currentStage.posX == 2731) ? 7 : 6);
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
                            ballsInPlay = activeCount;

                            for (int slot = 0; slot < ballsInPlay; ++slot) {
                                slotActive[slot] = true;

                                if (ballCell[slot] == 0) {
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
                    if (LevelScript.rusherHit) {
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
                updateBonus(dt);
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
            stageResults[kind] -= amount;
        }
        if (stageResults[kind] <= 0) {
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
                        tintFadeTime = 4000;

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
            if (LevelScript.rusherHit) {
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
            if (fading && (shapeAnimation = currentStage.getPose()) != null) {
                tinted = shapeAnimation.setPaletteOverride(true);
                graphics.setColor(colorValue);
            }
            shapeAnimation = currentStage.getPose();
            if (flashing && shapeAnimation != null) {
                tinted = shapeAnimation.setPaletteOverride(true);
                graphics.setColor(currentTone);

                // While flashing, the tinted shape replaces the normal stage paint for this frame.
                currentStage.getPose().paintOffset(graphics, 16386, 0, 1);
                break Label_0438;
            }
            currentStage.paint(graphics);
        }
        if (fading || flashing) {
            if (shapeAnimation != null) {
                shapeAnimation.setPaletteOverride(tinted);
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
                && currentStage.posY == 4914) {
            // Every width divides by stageDurations[level], so maximum health must be non-zero for each
            // level drawn.
            graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[3] + bounds[1] + 5, bufferArr[2] * stageResults[level] / stageDurations[level], 5);
        } else if (level == 4) {
            graphics.fillRect(currentStage.getScreenX(), bounds[1] - 5, bufferArr[2] * stageResults[level] / stageDurations[level], 5);
        } else if (bonus < 4) {
            // Keep a 1-pixel sliver when integer division rounds a live health bar to zero width.
            // This way a surviving stage never looks empty.
            if (bufferArr[2] * stageResults[level] / stageDurations[level] == 0
                    && !defeated) {
                graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[1] - 5, 1, 5);
            } else {
                graphics.fillRect(currentStage.getScreenX() - bufferArr[2] / 2, bounds[1] - 5, bufferArr[2] * stageResults[level] / stageDurations[level], 5);
            }
        }
        switch (level) {
            case 5: {
                if (frameWidth) {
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
                            currentStage.getScreenY() - 5 * bufferArr[3] / 9 + jitterY, bonusColor, 0xfa, currentStage.posZ * bounds[3]);
                }
                if (launched) {
                    paintSlots(graphics);
                    break;
                }
                break;
            }
            case 3: {
                if (decorated) {
                    graphics.drawImage(startImage, anchorX[2] / 2 - 2, anchorY[1] + (anchorY[2] - anchorY[1]) / 2, 3);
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

                    graphics.drawImage(startImage, anchorX[2] / 2, anchorY[1] / 2, 3);
                    int count2 = 100 * (anchorY[3] + anchorY[2] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    if (chain2Hidden > 0) {
                        count2 -= chain2Hidden;
                    }
                    for (int j = 1; j < count2 + 1; ++j) {
                        graphics.drawImage(bodyImage, anchorX[2] / 2 + j * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + j * bodyImage.getHeight(), 3);
                    }
                    graphics.drawImage(endImage, anchorX[2] / 2 + 1 + (count2 + 1) * (bodyImage.getWidth() / 2 + 1), anchorY[1] / 2 + (count2 + 1) * bodyImage.getHeight(), 3);

                    graphics.drawImage(startImage, anchorX[1] + (anchorX[2] - anchorX[1]) / 2, anchorY[1] / 2 + 2, 3);
                    int count3 = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    if (chain3Hidden > 0) {
                        count3 -= chain3Hidden;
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
                    if (currentStage.posY == 4914) {
                        drawFlame(graphics, currentStage.getScreenX() + bounds[2] / 2 + jitterX,
                                currentStage.getScreenY() - bounds[3] * 3 / 8 + jitterY, penaltyColor, 0xfa,
                                currentStage.posZ * bounds[3] / 2);
                    } else {
                        drawFlame(graphics, currentStage.getScreenX() - bounds[2] / 2 + jitterX,
                                currentStage.getScreenY() + bounds[3] * 3 / 8 + jitterY, penaltyColor, 0xfa,
                                currentStage.posZ * bounds[3] / 2);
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
                drawTrail(graphics, ballDeltaX(i) / 100 + ballOffsetX[i],
                        ballDeltaY(i) / 100 + ballOffsetY[i], ballSize[i],
                        currentStage.getScreenX(), currentStage.getScreenY(), i);
                drawTarget(graphics, currentStage.getScreenX() + ballDeltaX(i) / 100 + ballOffsetX[i],
                        currentStage.getScreenY() + ballDeltaY(i) / 100 + ballOffsetY[i],
                        ballSize[i], slotLane[i]);
            }
        }
    }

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
        for (int k = partColors.length - 1; k >= 0; k--)
        {
            // An x of 0 marks an empty entry, and resetBall zeroes them. A trail point that lands
            // exactly on x 0 is therefore never drawn.
            if (trail[0][k + slot * 4] != 0)
            {
                graphics.setColor(partColors[k]);
                graphics.fillArc(trail[0][k + slot * 4], trail[1][k + slot * 4], trail[2][k + slot * 4],
                        trail[2][k + slot * 4], 0, 360);
            }
        }
    }

    public static final void updateScene(long delta, int status)
    {
        updateMode(delta);
        // Combo 1 finishes the level straight away in mode 0, or in mode 2 once cooldown has run down
        // to 0 or below.
        if (roundPhase == 1 && availableDragons == 0 || roundPhase == 1 && availableDragons == 2 && cooldown <= 0)
        {
            releaseStage();
            updateCamera();
            LevelScript.nextStep();
            return;
        }
        // Combo 2 freezes the scene after the mode update, and no transition logic runs.
        if (roundPhase == 2)
        {
            return;
        }
        if (defeated)
        {
            if (!alarmed)
            {
                if (!active)
                {
                    stageTime = 0L;
                    startTransition(status);
                    return;
                }
            }
            else if (transitionDone(status))
            {
                if (roundPhase == 0)
                {
                    startWait();
                }
                if (availableDragons == 1)
                {
                    releaseStage();
                    updateCamera();
                    LevelScript.nextStep();
                }
            }
        }
    }

    /**
     * One frame of the boss of stage kind: kind 0 fires volleys, 1 recedes, 3 spins, 4 waits and
     * 5 plays its shuffled rounds. BaseScene.updateSlot calls it for the boss object.
     */
    public static final boolean updateStage(long dt, int kind)
    {
        switch (kind)
        {
            case 0:
                return updatePlay(dt, kind);
            case 1:
                return updateMove(dt);
            case 3:
                return updateTurn(dt, kind);
            case 4:
                return updateWait(dt);
            default:
                return advance(dt, kind);
        }
    }

    /**
     * True once the closing of the stage has played out: the actor stands still and the script's
     * frame effect from drawFocusRing is over.
     */
    public static final boolean transitionDone(int status)
    {
        return !LevelScript.mixRunning && !currentStage.isAnimating();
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
            unloadStage();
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
                phase = 9;
                break;
            // Status 1 does not change battleState. It arms the alarm, so the next updates wait
            // for transitionDone.
            case 1:
                defeated = true;
                alarmed = true;
                drawFocusRing(2);
                break;
            case 3:
                phase = 4;
                break;
            case 4:
                phase = 1;
                break;
            case 5:
                phase = 8;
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
        stageTime += delta;
        // Once the count runs out and no effects are busy, the scene asks to exit. Stars are
        // spaced at least 300 ms apart and wait while effects are busy.
        if (bonusCount <= 0 && !LevelScript.mixRunning)
        {
            GameMenuScreen.clearSprites();
            exitRequested = true;
            return;
        }
        if (stageTime > 300L && !LevelScript.mixRunning)
        {
            if (availableDragons == 0)
            {
                GameMenuScreen.clearSprites();
                GameMenuScreen.spriteActive[LevelScript.sceneArg] = true;
                GameMenuScreen.applyPalette(GameMenuScreen.spriteList[LevelScript.sceneArg]);
            }
            LevelScript.shakeCamera(0, 40, 20, 250);
            // Star size is taken from the stage's average bounding extent
            int diameter = (bounds[2] + bounds[3]) / 2;
            int width = GameMenuScreen.randomInRange(diameter / 2, diameter);
            int spread = GameMenuScreen.randomInRange(diameter / 6, diameter / 3);
            LevelScript.setLetterbox(GameMenuScreen.randomInRange(bounds[0] - width / 2, bounds[0] + bounds[2] - width / 2),
                    GameMenuScreen.randomInRange(bounds[1] - width / 2, bounds[1] + bounds[3] - width / 2),
                    width, width, spread, 0L, 0L, 200L, 100L);
            stageTime = 0L;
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
            if (viewMode == VIEW_SELECT)
            {
                // The shift amount is level + 1 (or level * 2 + 1 in view mode 0). With level 2 in
                // view mode 1, the ring is 60 by 80, centred on focusX and drawY. In view mode 0
                // the same level gives 15 by 20.
                left = focusX - (240 >> level + 1);
                top = focusY - (320 >> level + 1);
                width = 240 >> level;
                height = 320 >> level;
                steps = 10;
            }
            else
            {
                if (viewMode != VIEW_FULL)
                {
                    return;
                }
                left = focusX - (240 >> level * 2 + 1);
                top = focusY - (320 >> level * 2 + 1);
                width = 240 >> level * 2;
                height = 320 >> level * 2;
                steps = 4;
            }
            LevelScript.setLetterbox(left, top, width, height, steps, 0L, 100L, 100L, 100L);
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
                // stageResults as a percentage of stageDurations sets the ball count. For
                // example, 80 / 100 gives 80 % and one ball, 60 % gives two and anything lower
                // gives three. stageDurations[0] must not be 0.
                activeCount = stageResults[mode] * 100 / stageDurations[mode] > 75 ? 1 : stageResults[mode] * 100 / stageDurations[mode] > 50 ? 2 : 3;
                phase = 8;
                if (!currentStage.isAnimating())
                {
                    currentStage.setAnimation(phase, false);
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
                activeCount = GameMenuScreen.randomInRange(2, 3);
                phase = 2;
                if (!currentStage.isAnimating())
                {
                    currentStage.setAnimation(phase, false);
                }
                break;
            default:
                break;
        }
    }

    // Picks a free grid cell (1-9) for the ball and places its target at the cell's center
    public static final void assignSlot(int index, int mode)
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
                        ballCell[index] = index < slotLane.length / 2 ? 1 : 3;
                        break;
                    case 2:
                        ballCell[index] = index < slotLane.length / 2 ? 4 : 6;
                        break;
                    case 3:
                        ballCell[index] = index < slotLane.length / 2 ? 7 : 9;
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
            for (int k = 0; k < activeCount; k++)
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
                ballTargetX[index] = (anchorX[1] - anchorX[0]) / 2;
                ballTargetY[index] = (anchorY[1] - anchorY[0]) / 2;
                return;
            case 2:
                ballTargetX[index] = anchorX[1] + (anchorX[2] - anchorX[1]) / 2;
                ballTargetY[index] = (anchorY[1] - anchorY[0]) / 2;
                return;
            case 3:
                ballTargetX[index] = anchorX[2] + (anchorX[3] - anchorX[2]) / 2;
                ballTargetY[index] = (anchorY[1] - anchorY[0]) / 2;
                return;
            case 4:
                ballTargetX[index] = (anchorX[1] - anchorX[0]) / 2;
                ballTargetY[index] = anchorY[1] + (anchorY[2] - anchorY[1]) / 2;
                return;
            case 5:
                ballTargetX[index] = anchorX[1] + (anchorX[2] - anchorX[1]) / 2;
                ballTargetY[index] = anchorY[1] + (anchorY[2] - anchorY[1]) / 2;
                return;
            case 6:
                ballTargetX[index] = anchorX[2] + (anchorX[3] - anchorX[2]) / 2;
                ballTargetY[index] = anchorY[1] + (anchorY[2] - anchorY[1]) / 2;
                return;
            case 7:
                ballTargetX[index] = (anchorX[1] - anchorX[0]) / 2;
                break;
            case 8:
                ballTargetX[index] = anchorX[1] + (anchorX[2] - anchorX[1]) / 2;
                break;
            case 9:
                ballTargetX[index] = anchorX[2] + (anchorX[3] - anchorX[2]) / 2;
                break;
            default:
                return;
        }
        ballTargetY[index] = anchorY[2] + (anchorY[3] - anchorY[2]) / 2;
    }

    public static final void resetSlots()
    {
        // Four slots are always reset, so every ball array must hold at least 4 entries.
        for (int k = 0; k < 4; k++)
        {
            resetBall(k);
        }
        BaseScene.clearEffects();
        ballTimer = 0L;
        launched = false;
        ballsInPlay = 0;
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
        slotLane[index] = 0;
        slotActive[index] = false;
        for (int k = 0; k < partColors.length; k++)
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

    public static final void chooseRandomEffect()
    {
        int pose = GameMenuScreen.randomInRange(0, 3);
        // Poses 0 and 2 use state 2, and poses 1 and 3 use state 1. Poses 1 and 3 are mirrored,
        // and poses 2 and 3 sit lower and set transform 2 on the pose.
        phase = pose != 0 && pose != 2 ? 1 : 2;
        currentStage.setAnimation(phase, true);
        ShapeAnimation actorPose;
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
        tintFadeTime = (int) (tintFadeTime - delta);
        if (applyPalette)
        {
            currentStage.applyPalette(bufferArr);
        }
        if (tintFadeTime <= 0)
        {
            currentStage.resetAnimation();
            phase = nextState;
            currentStage.setAnimation(phase, false);
            aborted = true;
            return;
        }
        // Progress runs from 0 to 16384 (14-bit fixed point). The subtraction happens before the
        // shift, so countdown 1000 gives (3000 << 14) / 4000 = 12288.
        int progress = (4000 - tintFadeTime << 14) / 4000;
        // X and Y blend from their start values toward 8192, and scale blends from half of
        // startScale toward 12288. The long cast keeps the difference times 16384 from overflowing
        // int.
        currentStage.setPlacement(startX + (int) ((long) (8192 - startX) * progress >> 14),
                startY + (int) ((long) (8192 - startY) * progress >> 14),
                (startScale >> 1) + (int) ((long) (12288 - (startScale >> 1)) * progress >> 14));
        // Each channel is interpolated and then shifted into place, because + binds tighter than
        // <<. For example, r1 0, r2 255 and progress 8192 give a red channel of 127.
        colorValue = r1 + ((r2 - r1) * progress >> 14) << 16 | g1 + ((g2 - g1) * progress >> 14) << 8
                | b1 + ((b2 - b1) * progress >> 14);
    }

    public static final void updateSlots(long delta, int mode)
    {
        ballTimer += delta;
        for (int k = 0; k < activeCount; k++)
        {
            if (slotActive[k])
            {
                // A -1 in the first field of the ball's effect record means no effect exists yet.
                // A new one is spawned at the ball's current bounds, with the cell index starting
                // from 0.
                if (BaseScene.slotData[k * 14 + 0] == -1)
                {
                    BaseScene.spawnEffect(3, currentStage.getX() + ballDeltaX(k) / 100 + ballOffsetX[k] - ballSize[k] / 2,
                            currentStage.getY() + ballDeltaY(k) / 100 + ballOffsetY[k] - ballSize[k] / 2, 0,
                            ballCell[k] - 1, 0, 0);
                    BaseScene.slotData[k * 14 + 6] = BaseScene.slotData[k * 14 + 1];
                    BaseScene.slotData[k * 14 + 7] = BaseScene.slotData[k * 14 + 2];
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
                        for (int other = 0; other < activeCount; other++)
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
                            BaseScene.slotData[k * 14 + 12] = 100 * (80 - ballSize[k]) / ballSpeed[k];
                            break;
                        }
                    }
                }
            }
        }
        for (int k = 0; k < activeCount; k++)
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
                        if (slotLane[k] != targetKind && subState == 3 || subState != 3)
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
                ballsInPlay--;
                slotActive[k] = false;
                // Resetting the ball here sets its speed to 0, so the orbit step below skips it
                // for this frame.
                resetBall(k);
            }
            if (ballSpeed[k] != 0)
            {
                // Angle in milliradians; the ball circles with a radius of half its size
                int angle = 6280 * ballSize[k] * (5 / ballSpeed[k]) / 1000;
                ballOffsetX[k] = BaseGameCanvas.cosine(angle + k * 40) * ballSize[k] / 2 / 1000;
                ballOffsetY[k] = BaseGameCanvas.sine(angle + k * 40) * ballSize[k] / 2 / 1000;
            }
        }
        // Elapsed time is used up on every update, so growth never counts the same milliseconds
        // twice.
        ballTimer = 0L;
        if (ballsInPlay != 0)
        {
            currentStage.setAnimation(phase, false);
        }
        if (ballsInPlay <= 0)
        {
            launched = false;
            resetSlots();
            switch (mode)
            {
                case 0:
                    currentStage.setMirrored(false);
                    if (remainingRounds <= 0)
                    {
                        currentStage.resetAnimation();
                        // When all balls are gone and no rounds remain, the stage's anchorX picks
                        // the idle state. 8192 gives 0, 2731 gives 3 and any other value gives 4.
                        if (currentStage.posX == 8192)
                        {
                            phase = 0;
                            break;
                        }
                        phase = currentStage.posX == 2731 ? 3 : 4;
                    }
                    break;
                case 5:
                    if (remainingRounds <= 0)
                    {
                        currentStage.resetAnimation();
                        phase = 0;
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
            paint2(graphics);
        }
        else if (availableDragons == 1)
        {
            drawScope(graphics);
        }
        else
        {
            drawTargetScene(graphics);
        }
        GameMenuScreen.drawOverlay(graphics);
    }
}
