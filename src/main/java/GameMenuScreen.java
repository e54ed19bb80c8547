/*
 * Runs the game's screens from the run() loop, which repaints, caps the frame rate and then calls
 * updateState; that method dispatches on screenId through the splash images, asset loading, the
 * menus, the in-level loop with its sequences, the pause screen and the save screen. Menus are
 * runs of text ids in segmentFlags, each ended by -1. selectItem and restoreSelection keep the
 * current menu number in stage, the highlighted entry in savedMode and a back stack in savedStack,
 * and groupOfItem picks the setup (runPhase), update (updateMenu) and draw (drawPhase) routines
 * for that menu. Long work is wrapped in enterLoadingScreen and restoreScreen, with
 * updateAnimation calls in between so the loading bars keep moving. Settings live in record 1 and
 * the saved game in record 2, each read in the same field order it was written; music is a single
 * clip that updateMusicTimer restarts after each track's length.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Menu screen: summary panel, result statistics, message pages, the scrolling item list
// and the transitions that open and close it, with the key handling for each of them.
public final class GameMenuScreen extends LevelScript {

    public static int selectionIndex;
    public static int panelMargin = 0;
    public static int cursorRow;
    public static long nextTick;
    public static int headerOffset;
    public static int pageCount = 1;
    public static int pageIndex;
    public static int pageStep = 1;
    public static int frameHeight = 201;
    public static long lastTickTime;
    public static int highlightIndex;
    public static boolean layoutDirty;
    public static int lastSelection;
    public static Image spareImage;
    public static Image bgLayerA;
    public static Image bgLayerB;
    public static Image bgLayerC;
    public static Image[] bgStrips;
    public static Image[] stripImages;
    public static Image bigBackdrop;
    public static boolean firstEntry = true;
    public static boolean[] spriteLoaded;
    public static ShapeAnimation overlayAnimation = null;
    public static long loadEndTime;
    public static int[] listValues;
    public static int[] listOrder;
    public static int[] workBuffer = new int[3200];
    public static boolean layoutReady;
    public static int listOffset;
    public static boolean showIntro = true;
    public static boolean resultFlag = false;
    public static int g_score = 0;
    public static int heightA = 0;
    public static int[] savedValues;
    public static int minutes;
    public static int seconds;
    public static int totalRounds;
    public static int successPercent;
    public static int startRed = 164;
    public static int startGreen = 201;
    public static int baseHeight2 = 212;
    public static int endRed = 12;
    public static int endGreen = 44;
    public static int lastEvent;
    public static int menuOffset;
    public static int endBlue = 48;
    public static int bonusCount2 = 0;
    public static ShapeAnimation animation = null;
    public static Actor[] effectList;
    public static int[] bonusTable;
    public static Image frameTopImage;
    public static Image frameBottomImage;
    public static Image frameSideImage;
    public static Image buttonPressedImage;
    public static boolean used = false;
    public static boolean savedStateFlag = false;
    public static long updateTime;
    public static boolean optionFlag = false;
    public static int phase3 = 0;
    public static boolean pendingScreenChange = false;
    public static int scrollFrom = 0;
    public static int scrollTo = 0;
    public static int regionX;
    public static int regionY;
    public static int scrollPos;
    public static int scrollStep;
    public static int thumbPos;
    public static int page;
    public static boolean windowActive;
    public static int tabIndex;
    public static int pendingScene = 0;
    public static int conversationIndex;
    public static Image dialImage;
    public static Image[] buttonImages;
    public static Image[] countdownImages;
    public static boolean recordsUnlocked = false;
    public static int arrowHeight;
    public static short[] menuPhases = { 0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 3, 2, 4, 5, 6, 7, 1, 1, 1, 8, 1, 8, 1 };
    public static short[] menuTitleIds = { -1, 182, 117, 127, 168, 118, 119, 139, 140, 181, -1, -1, 180, -1, -1, -1, -1, 174, 173, 123, -1, -1, -1, -1 };
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int[] menuLayout;
    public static int scrollMax;
    public static boolean scrolling;
    public static int visibleLines;
    public static int[] lineOffsets;
    public static int cursorFrame;
    public static long cursorTime = 0L;
    public static boolean cursorVisible;
    public static int viewZoom;
    public static int cameraSpeedX = 0;
    public static int cameraSpeedY = 0;
    public static boolean layersReady;
    public static int fadeColor;
    public static boolean shaking;
    public static long shakeStart;
    public static long flashStart;
    public static int hudLineHeight = 17;
    public static int hudScale = 1;
    public static int hudMode;
    public static int hudStep = 1;
    public static int barY = 201;
    public static int barRight = 212;
    public static int iconHeight = 48;
    public static int selectedIcon = -1;
    public static long iconTime;
    public static boolean iconBlink;
    public static String[] textLines;
    public static int textLineIndex = -1;
    public static long textStartTime;
    public static long textEndTime;
    public static boolean fullRedraw = true;
    public static int[] screenRect = { 0, 0, 240, 320 };
    public static int[] particleX = new int[3200];
    public static int[] particleY = new int[3200];
    public static int[] particleState = new int[3200];
    public static int particleHead;
    public static int particleTail;
    public static long particleTime;
    public static int frameCounter;
    public static int[] frameTimes;
    public static boolean timerRunning;
    public static long timerStart;
    public static int timerValue;
    public static Image[] fontImages;
    public static short[] actionFrames = { 25089, 25091, 25094, 25097, 25096, 25103 };
    public static short[] actionAltFrames = { 25088, 25090, 25093, -1, 25095, 25102 };
    public static short[] actionWidths = { 19, 19, 18, 19, 18, 19 };
    public static short[] actionAnchors = { 1, 1, 0, 0, 2, 0 };
    public static Image menuBackImage;
    public static Image menuFrameImage;
    public static Image arrowLeftImage;
    public static Image arrowRightImage;
    public static Image cursorImage;
    public static Image boxImage;
    public static Image barImage;
    public static Image barFillImage;
    public static Image lifeImage;
    public static Image ammoImage;
    public static Image weaponImage;
    public static Image targetImage;
    public static Image radarImage;
    public static Image mapImage;
    public static Image keyImage;
    public static Image doorImage;
    public static int radarX;
    public static int radarY;
    public static int radarWidth;
    public static int radarHeight;
    public static int mapX;
    public static int mapY;
    public static Image scopeImage;
    public static Image crosshairImage;
    public static Image zoomImage;
    public static int zoomLevel;
    public static long zoomTime;
    public static boolean zoomingIn;
    public static boolean zoomingOut;
    public static int breathOffset;
    public static long breathTime;
    public static int breathPhase;
    public static boolean vibrationEnabled;
    public static int menuNext;
    public static boolean menuChanged;
    public static boolean menuLocked;
    public static boolean menuReturn;
    public static int[] menuHistory;
    public static int pendingMenu = -1;
    public static boolean loading;
    public static boolean loadDone;
    public static boolean messageShown = false;
    public static Image dialogImage;
    public static Image portraitImage;
    public static Image faceLeftImage;
    public static Image faceRightImage;
    public static Image bubbleImage;
    public static Image pointerImage;
    public static Image softLeftImage;
    public static Image softRightImage;
    public static Image okImage;
    public static Image backImage;
    public static Image pauseImage;
    public static Image playImage;
    public static Image closeImage;
    public static int dialogX;
    public static int dialogY;
    public static long dialogTime;
    public static Image[] enemyImages;
    public static Image explosionImage;
    public static Image smokeImage;
    public static Image sparkImage;
    public static Image bloodImage;
    public static Image shellImage;
    public static Image bulletImage;
    public static Image[] digitImages;
    public static int digitWidth;
    public static Image[] weaponImages;
    public static Image sniperImage;
    public static Image pistolImage;
    public static Image rifleImage;
    public static Image grenadeImage;
    public static Image[] hudImages;
    public static Image[] overlayImages;
    public static int overlayIndex;
    public static boolean keyUpHeld = false;
    public static boolean keyDownHeld = false;
    public static boolean keyLeftHeld = false;
    public static boolean keyRightHeld = false;
    public static int touchX;
    public static int touchY;
    public static boolean selectionWraps;
    public static int lastKey = -1;
    public static int repeatKey = -1;
    public static int releasedKey = -1;
    public static boolean keyRepeating = false;
    public static int keyRepeatCount = 0;
    public static int keyPressedState;
    public static long keyTime;
    public static int keyDelay;
    public static int idleFrames = 0;
    public static boolean pauseRequested = false;
    public static byte[] spriteLayer;
    public static boolean[] spriteLooping;
    public static int playerSpriteIndex = -1;
    public static boolean playerWon = false;
    public static byte[] actorStates;
    public static boolean actorsReady;
    public static long actorTime;
    public static long levelTime;
    public static int[] menuKeyMasks = { 6176, 1, 262144, 524304, 1048640, 2097156, 4194560, 2, 8, 128, 512, 32768 };
    public static int[] gameKeyMasks;
    public static int[] sniperKeyMasks;
    public static int[] cinematicKeyMasks;
    public static String statusText;
    public static long statusTime;
    public static Image snapshotImage;
    public static boolean snapshotTaken;


    /**
     * Vertical gap in pixels that drawCountdown leaves between the title, the text wheel and the
     * countdown icon.
     */
    private static final int CREDIT_GAP = 3;
    /**
     * Wrap width in pixels for the entries of the intro menu and the pause-panel list; the row
     * heights in drawItemList are measured at this width.
     */
    private static final int ENTRY_WRAP_WIDTH = 126;
    /**
     * Key values as they appear in BaseGameCanvas.readyKeys; scrollWheel and the menu updates
     * compare each ready key against these.
     */
    private static final int KEY_UP = 2097156;
    private static final int KEY_DOWN = 4194560;
    private static final int KEY_FIRE = 7200;
    /**
     * Text ids of the two answers in the two-choice menus; commitSelection turns 124 into true and
     * 125 into false.
     */
    private static final int ACTION_YES = 124;
    private static final int ACTION_NO = 125;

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
    /**
     * Number of slots initSprites creates in spriteList, pathActors and the parallel flag arrays.
     */
    private static final int MAX_ACTORS     = 35;

    /**
     * Text id that renderScreen draws in the middle of the screen during sequence types 2 and 3.
     */
    private static final int HUD_IMG_1 = 157;
    /**
     * Text id of the hint that drawBackdrop shows over the paused game.
     */
    private static final int M_TOAST_SETTING_HINT = 188;

    /**
     * Number of the current menu, equal to the count of -1 terminators in segmentFlags before it;
     * it indexes groupOfItem and segmentTargets, and initSelection sets it to -1 until selectItem
     * runs.
     */
    public static int stage;
    /**
     * Index in segmentFlags of the first visible entry of the current menu; the wrapping walks
     * jump back to it when they pass the terminator.
     */
    public static int groupStartIndex;
    /**
     * Index in segmentFlags of the highlighted entry, so segmentFlags[savedMode] is its text id;
     * -1 means no menu is open, and selectItem then pushes nothing onto the back stack.
     */
    public static int savedMode;
    /**
     * Top slot of savedStack: -1 when the stack is empty, otherwise the slot of the highlight that
     * was pushed last.
     */
    public static int drawMode;
    /**
     * Back stack of savedMode values, one for each menu that selectItem left; initSelection sizes
     * it to segmentFlags.length and releaseSelection sets it to null.
     */
    public static int[] savedStack;
    /**
     * Largest number of wrapped lines among the visible entries of the current menu, so every row
     * of a list gets the same height.
     */
    public static int maxEntryLines;
    // Menu entries, each menu terminated by -1
    public static short[] segmentFlags = { 115, 179, 167, 156, 117, 118, 119, 120, -1, 124, 125, -1, 127, 168, -1, 124, 125, -1, 125, 124, -1, 139, 140, -1,
            170, -1, 208, -1, 207, -1, 125, 124, -1, 180, 151, 179, 137, 117, 118, 150, 120, -1, 137, -1, 209, -1, 0, -1, 0, -1, 0, -1, 0, -1, 159, 158,
            161, 160, -1, 124, 125, -1, 125, 124, -1, 121, -1, 175, 176, 177, -1, 171, -1, 159, 158, 161, 160, -1 };
    /**
     * Phase of each menu, indexed by menu number. runPhase, updateMenu and drawPhase all switch on
     * groupOfItem[stage], so the three switches must keep the same numbering; for example, phase 5
     * leads to initStats, handleKeyInput and drawStatList.
     */
    public static short[] groupOfItem = {0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 3, 2, 4, 5, 6, 7, 1, 1, 1, 8, 1, 8, 1};
    // Title text id for each menu, -1 where the menu has no title
    public static short[] segmentTargets = {
        -1, 182, 117, 127, 
        168, 118, 119, 139, 
        140, 181, -1, -1, 
        180, -1, -1, -1, 
        -1, 174, 173, 123, 
        -1, -1, -1, -1
    };
    public static String[][] cinematicFiles = {
            { "/UA_LEV01_Cin01", "/UA_LEV01_Cin01c_SEB_GARDES", "/UA_LEV01_Cin02", "/UA_LEV01_Cin03", "/UA_LEV01_Cin04", "/UA_LEV01_Cin05",
                    "/UA_LEV01_Cin05b", "/UA_LEV01_Cin06", "/UA_LEV01_Cin06b", "/UA_LEV01_Cin07", "/UA_LEV01_Cin07b", "/UA_LEV01_Cin08",
                    "/UA_LEV01_Cin16" },
            { "/UA_LEV02_CIN01", "/UA_LEV02_CIN01_SECOND", "/UA_LEV02_CIN02", "/UA_LEV02_CIN03", "/UA_LEV02_CIN04", "/UA_LEV02_CIN04a",
                    "/UA_LEV02_CIN06a", "/UA_LEV02_CIN15c", "/UA_LEV02_CIN15d", "/UA_LEV02_CIN15e", "/UA_LEV02_Cirs",
                    "/UA_LEV02_LABY_TIRS HOMMES-GRENOUILLES" },
            { "/UA_LEV03_BOITE", "/UA_LEV03_CIN04c", "/UA_LEV03_CIN04d", "/UA_LEV03_CIN04e", "/UA_LEV03_CIN06c", "/UA_LEV03_CIN06c1",
                    "/UA_LEV03_CINcam03", "/UA_LEV03_CINcam031", "/UA_LEV03_CIN_WC", "/UA_LEV03_CIN_WC1", "/UA_LEV03_DANCE", "/UA_LEV03_FURY",
                    "/UA_LEV03_PIECE" },
            { "/UA_LEV04_CIN_ANTENNE", "/UA_LEV04_CIN_ANTENNE2", "/UA_LEV04_CIN_CITYHALL_BAS", "/UA_LEV04_CIN_CITYHALL_BAS2",
                    "/UA_LEV04_CIN_CITYHALL_BAS3", "/UA_LEV04_CIN_CITYHALL_HAUT", "/UA_LEV04_CIN_CITYHALL_HAUT2",
                    "/UA_LEV04_CIN_CITYSNIPE", "/UA_LEV04_CIN_ESCALIERS", "/UA_LEV04_CIN_ESCALIERS2", "/UA_LEV04_CIN_PONT",
                    "/UA_LEV04_CIN_PONT2", "/UA_LEV04_CIN_REBELS" },
            { "/UA_LEVTUTO_frame", "/UA_LEVTUTO_frame2", "/UA_LEVTUTO_frame_2", "/UA_LEVTUTO_precision", "/UA_LEVTUTO_snipe" } };
    /**
     * Number of wrapped lines the text wheel is scrolled down; scrollWheel keeps it between 0 and
     * currentTrack.
     */
    public static int scrollIndex;
    /**
     * Largest scrollIndex the text wheel allows: the total wrapped lines minus the lines that fit.
     * It is zero or negative when the whole text fits, and drawWheel then draws no rail.
     */
    public static int currentTrack;
    /**
     * Height in pixels that setupWheel gives the text wheel; two pixels of it are kept as a
     * margin.
     */
    public static int visibleHeight;
    public static int lineWidth;
    /**
     * Text ids the wheel shows from top to bottom, with one blank line between neighbours.
     */
    public static int[] lines;
    public static int listHeight = 0;
    /**
     * Size of one value strip on the score board: both caps plus five fill steps wide, set by
     * computeLayout.
     */
    public static int stripHeight;
    public static int stripWidth;
    /**
     * Top of the description wheel on the score board; it is 145 in the compact layout.
     */
    public static int infoTop;
    /**
     * Set when the screen is too short for the value strips; drawScoreBoard then leaves them out.
     */
    public static boolean compactLayout;
    public static int stepWidth;
    /**
     * Bounds of the preview animation as x, y, width and height; runPlayfield reads them to keep
     * its aspect ratio.
     */
    public static int[] spriteBounds;
    public static int previewMaxHeight;
    public static int previewMaxWidth;
    public static int previewHeight;
    public static int previewWidth;
    /**
     * Size of each of the two choice tiles on the score board.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Height of the description wheel, from infoTop to 20 pixels above the bottom of the screen.
     */
    public static int wheelHeight;
    /**
     * Milliseconds since the countdown screen opened; drawCountdown turns it into whole seconds.
     */
    public static long elapsedMs = 0L;
    /**
     * Set by drawCountdown once five seconds have passed; updateTimer closes the screen when it
     * sees it.
     */
    public static boolean timeUp;
    /**
     * Height of the countdown text box: its wrapped lines plus one spare line.
     */
    public static int menuHeight;
    /**
     * runDial stores the width of its wheel in listLeft and the height in listTop; both depend on
     * whether the panel backdrop is shown.
     */
    public static int listLeft;
    public static int listTop;
    /**
     * Height of the wheel that runTimer sets up; when it is no more than one line, no wheel is
     * built, and drawSummaryPanel and updateSummaryPanel leave it alone.
     */
    public static int extraHeight = 0;
    /**
     * Size of the framed text 98 on the pause summary panel.
     */
    public static int panelHeight = 0;
    public static int panelWidth = 0;
    /**
     * Wrap width and height of the summary text in runTimer.
     */
    public static int textWidth = 0;
    public static int textHeight = 0;
    /**
     * Top of the framed heading on the pause summary panel.
     */
    public static int panelTop = 0;
    /**
     * Text ids of the statistic rows; itemValues holds the number shown beside each one.
     */
    public static int[] itemIds;
    public static int[] itemValues;
    /**
     * Index of the first statistic row that drawStatList draws.
     */
    public static int scrollOffset;
    /**
     * Set by drawStatList when the last row is on screen, which stops further downward scrolling.
     */
    public static boolean lastRowShown;
    /**
     * Play time split for display as minutes and seconds.
     */
    public static int playMinutes;
    public static int playSeconds;
    /**
     * Number of shots (hits plus misses) and the hit rate in percent, both set by computeScore.
     */
    public static int shotTotal;
    public static int hitPercent;
    /**
     * Height of the message text, used to centre it around y 160.
     */
    public static int blockHeight = 0;
    /**
     * Set while the closing animation plays; barTransitionTime then counts down from 900.
     */
    public static boolean hideBar;
    /**
     * Milliseconds into the panel animation: counts up from 0 to 1500 while the panel opens, and
     * down from 900 to 0 while it closes.
     */
    public static long barTransitionTime;
    /**
     * True once the opening animation has finished and the panel with its contents is drawn.
     */
    public static boolean barVisible;
    /**
     * Time the pause list has been on screen; loadSceneAssets resets it only while the panel is
     * hidden.
     */
    public static long elapsedTime;
    /**
     * Height of the backdrop animation scaled to the screen width, plus its top offset; the panel
     * sits above it.
     */
    public static int areaHeight;
    /**
     * Top offset of the backdrop bounds, added to the panel height so the panel meets the
     * backdrop.
     */
    public static int backdropTop;
    /**
     * Left edge of the marker bar that moves across the panel; updateSway keeps it between 17 and
     * 194.
     */
    public static int barX = 17;
    /**
     * +1 while the marker bar moves right and -1 while it moves left; drawHeaderBars also uses it
     * to pick the side of the thin line.
     */
    public static int barDirection = 1;
    /**
     * Horizontal inset of the panel, between -3 and 3 pixels, which makes it sway.
     */
    public static int sway;
    public static int swayDirection = 1;
    /**
     * Makes the first update after an animation is armed add no time, so loading time is not
     * counted into barTransitionTime.
     */
    public static boolean firstFrame;
    /**
     * Start and end colours of the opening and closing animations; each channel blends linearly
     * over the animation's length.
     */
    public static int fadeStartRed = 164;
    public static int fadeStartGreen = 201;
    public static int fadeStartBlue = 212;
    public static int fadeEndRed = 12;
    public static int fadeEndGreen = 44;
    public static int fadeEndBlue = 48;
    /**
     * Index into trackNames of the track that is playing or was asked for, -1 for none. It is also
     * stored in the saved game so restartLevel can resume it.
     */
    public static int lastScreen = -1;
    /**
     * Track length in milliseconds; updateMusicTimer restarts the clip after this much play time.
     */
    public static long pendingDelay;
    /**
     * Set once a clip is loaded, so the next playTrackIndex stops and releases it first.
     */
    public static boolean trackQueued;
    /**
     * Clip file for each track index; an empty string marks an index with no music.
     */
    public static String[] trackNames;
    /**
     * Track to play once the current transition or pause ends, -1 for none; deferredTrackDelay
     * holds its length.
     */
    public static int pendingIndex = -1;
    /**
     * True while clip 0 is playing; musicElapsed counts how long it has played.
     */
    public static boolean musicPlaying;
    public static long musicElapsed;
    public static long deferredTrackDelay;
    /**
     * When false, the music calls only record the requested track in lastScreen and pendingDelay
     * and leave the clip alone.
     */
    public static boolean audioEnabled = true;
    /**
     * Viewport x, y, width and height that applyPalette applies to an animation.
     */
    public static int[] clipBounds = { 0, 0, 240, 320 };
    /**
     * Point lists of the three triangle edges as x,y pairs. Each buffer holds 1600 points, so an
     * edge with 1600 or more steps along its longer axis does not fit.
     */
    public static int[] edgeBufferLeft = new int[3200];
    public static int[] edgeBufferRight = new int[3200];
    public static int[] edgeBufferDiagonal = new int[3200];
    /**
     * Size of the loading animation after fitting; drawLoadingBars also sizes its segments and
     * side strips from barWidth.
     */
    public static int barWidth;
    public static int barHeight;
    /**
     * Highlighted loading segment, 0 to 7, moving back and forth in the direction of animDir.
     */
    public static int animFrame;
    public static long loadingStepTimer;
    public static int animDir;
    /**
     * Colours of the eight loading segments, set up by enterLoadingScreen.
     */
    public static int[] barColors;
    /**
     * Flips every 300 ms in updateBlink; the low-budget gauge and the empty-slot frame blink with
     * it.
     */
    public static boolean blinkPhase;
    public static long blinkTimer;
    public static int layoutWidth;
    /**
     * Gauge pictures: gaugeFrame is loaded and gaugeBar is built from a top, five middles and a
     * bottom in initMenuData.
     */
    public static Image gaugeFrame;
    public static Image gaugeBar;
    public static Image[] pieceImages;
    /**
     * Per-slot pictures that buildGaugeBar makes on first use: fills with one row per unit, plus
     * matching frame images for the slots that have one.
     */
    public static Image[] gaugeFills;
    public static Image[] frameImages;
    /**
     * Sprite ids of the fill and frame of each of the six slots; -1 in gaugeAltIds marks a slot
     * with no frame.
     */
    public static short[] gaugeFillIds = new short[]{25089, 25091, 25094, 25097, 25096, 25103};
    public static short[] gaugeAltIds = new short[]{25088, 25090, 25093, -1, 25095, 25102};
    public static short[] frameOffsets = { 19, 19, 18, 19, 18, 19 };
    /**
     * Extra pixels between rows of each slot's gauge, added to the fill height to give
     * BattleScene.barScales.
     */
    public static short[] gaugeOffsets = new short[]{1, 1, 0, 0, 2, 0};
    /**
     * Dial parts for the cursor kinds that paintDial draws; loadScreenImages loads each group on
     * first use.
     */
    public static Image dialIdle;
    public static Image dialIdleHighlight;
    public static Image dialHand;
    public static Image dialCenter;
    public static Image dialHandLeft;
    public static Image dialHandRight;
    public static Image backgroundImage;
    public static Image dialBarLeft;
    public static Image dialBarLeftHighlight;
    public static Image dialBarRight;
    public static Image dialBarRightHighlight;
    public static Image dialBarCenter;
    public static Image ringLeft;
    public static Image ringLeftHighlight;
    public static Image ringCenter;
    public static Image wheelLeft;
    public static Image wheelRight;
    public static Image wheelTop;
    public static Image wheelBottom;
    public static Image wheelCenter;
    /**
     * Positions of the three moving parts of dial kind 0, worked out every frame by layoutDial.
     */
    public static int dialIdleX;
    public static int dialIdleY;
    public static int dialIdleHighlightX;
    public static int dialIdleHighlightY;
    public static int dialHandX;
    public static int dialHandY;
    /**
     * Budget gauge pictures: the dim background, the full gauge clipped to the budget, and the
     * coin cursor on top.
     */
    public static Image hintDimImage;
    public static Image hintImage;
    public static Image hintCursor;
    /**
     * How long the coin cursor stays hidden; updateCursorFlash works it out from coinCount.
     */
    public static int flashOffDuration;
    public static long flashPhaseTimer;
    public static boolean flashOn;
    public static boolean isPaused;
    /**
     * Picks which blink flag the 250 ms timer in updateState flips; when it is 3, slot refilling
     * stops and the left soft key needs LevelScript.hasTimer.
     */
    public static int screenKind;
    public static long screenBlinkTimer;
    /**
     * One bit for each cell of a 3x3 grid (bits 1 to 9) that paintScreen covers with a black
     * square and a number.
     */
    public static int flagBits;
    public static boolean soundEnabled;
    public static boolean unlockedFlag;
    public static Random random = new Random();
    /**
     * Screen being shown and updated: one of the STATE_ values, or 4 for the loading screen.
     */
    public static int screenId = 0;
    /**
     * Screen to go back to; restoreScreen, resumeFromPause and leaveSaveMode return to it.
     */
    public static int prevScreenId;
    /**
     * True when record 2 holds a saved game; it shows entry 179 and decides what fire does on
     * message screens.
     */
    public static boolean autoAdvance;
    /**
     * Set by beginTransition while the system has paused the game; updateState then does nothing,
     * and track changes are deferred.
     */
    public static boolean transitioning;
    /**
     * Set by endTransition; the next update starts any deferred track and counts that frame as
     * zero time.
     */
    public static boolean switchRequested;
    /**
     * Key mask saved by pauseGame and put back by resumeFromPause.
     */
    public static int[] colorTable;
    public static int levelSelect = -1;
    public static int loadStep;
    public static long loadTime = 0L;
    public static int coinCount;
    public static boolean dirty;
    /**
     * Level being played; -1 selects text bank 5 in loadLevel and unloadLevel instead of bank 1 +
     * level.
     */
    public static byte currentLevel;
    public static boolean firstDrawDone;
    public static int progressValue;
    public static int progressMax;
    /**
     * Value picked in menu 17 or 23 and stored with the game; BattleScene.applyDifficulty runs
     * after each change.
     */
    public static int menuAt = 0;
    /**
     * Set by haltGame; both updateState and renderScreen return at once while it is set.
     */
    public static boolean gamePaused = false;
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    public static Image iconImage;
    public static Image scrollTopImage;
    public static Image scrollBottomImage;
    public static Image scrollThumbImage;
    public static Image leftCap;
    public static Image rightCap;
    public static Image centerTitle;
    public static Image leftArrow;
    public static Image rightArrow;
    public static Image markerUp;
    public static Image markerDown;
    public static int lastCount;
    public static int stepIndex;
    public static boolean needsRedraw;
    public static long markerPauseTime;
    public static ShapeAnimation backdrop = null;
    public static Image[] iconImages;
    public static Image hudIconOne;
    public static Image hudIconTwo;
    public static Image hudIconThree;
    public static Image hudIconFour;
    public static Image hudIconFive;
    public static Image hudIconSix;
    public static Image[] stageFrames;
    public static int selectedSlot;
    public static Image[] stageIcons;
    public static Image tileImage;
    public static Image stripLeft;
    public static Image stripFill;
    public static Image stripRight;
    public static Image[] stripIcons;
    public static Image[] stripBuffers;
    public static Image logoImage;
    public static int selectedTextWidth;
    public static boolean animPending;
    /**
     * Set when a level starts from menu 23 and cleared by the main-menu setup and restartLevel; it
     * hides entry 179 in menu 10.
     */
    public static boolean inputLocked = false;
    /**
     * Decides which of entries 160 and 161 shows in menus 17 and 23; kept in record 1.
     */
    public static boolean bonusUnlocked = false;
    /**
     * Shows entry 167 in menu 0 and the three entries of menu 21.
     */
    public static boolean fullVersion = false;
    public static boolean premiumUnlocked = false;
    /**
     * Height available for the panel above the backdrop; backdropY is where the backdrop starts.
     */
    public static int contentHeight;
    public static int backdropY;
    /**
     * False while a menu is being set up; renderScreen draws nothing until runPhase sets it again.
     */
    public static boolean isActive = true;
    public static boolean blinkOn;
    /**
     * Value kept in record 1; loadSettings resets it to -1 when it is larger than the length of
     * BaseGameCanvas.indexTable.
     */
    public static int checkpointA = -1;
    /**
     * segmentFlags index of the last answer in menu 3, which becomes the highlight when that menu
     * opens again; -1 when there is none.
     */
    public static int audioChoice = -1;
    /**
     * segmentFlags index of the last answer in menu 4; unloadLevel and loadSettings turn it into a
     * BattleScene phase.
     */
    public static int guideLineChoice = -1;
    /**
     * Set by the first asset load and cleared by the first answer in menu 3, so that first answer
     * opens the main menu instead of going back to a menu.
     */
    public static boolean hasSaveFile = false;
    /**
     * Running total that initStats adds each score to; saved with the game.
     */
    public static int bonusCount = 0;
    public static int keyState;
    /**
     * Vertical gap between the parts of the score board, from computeLayout.
     */
    public static int rowGap;
    /**
     * Blink clock for the frame of the selected tile, wrapped every 500 ms.
     */
    public static long hudTimer;
    /**
     * Number of rows in the list being drawn; the intro reuses it for the height of the up arrow.
     */
    public static int itemCount;
    /**
     * Height of the current menu's title text, 0 when the menu has no title.
     */
    public static int selectedIconHeight = 0;
    public static boolean messageSkipped = false;
    /**
     * Flag read from the saved game: false restarts play directly, true goes through the scene 2
     * menus first.
     */
    public static boolean loadFromSave = false;
    /**
     * Style of the message screen: true paints plain black at full width, false the menu
     * background with 20-pixel margins.
     */
    public static boolean drawBackdrop = true;
    public static boolean skipFrame;
    /**
     * Animations in sprite slots; spriteActive, spriteVisible, spriteKinds and spriteFlag are
     * parallel flags of the same length.
     */
    public static ShapeAnimation[] spriteList;
    public static boolean[] spriteVisible;
    public static byte[] spriteKinds;
    public static boolean[] spriteActive;
    public static boolean[] spriteFlag;
    /**
     * Animation shown on the loading screen, created on first use and kept afterwards.
     */
    public static ShapeAnimation backdropSprite = null;
    /**
     * 121 while saveGameState runs and -1 otherwise; drawLoadingBars shows the saving text only
     * while it is not -1.
     */
    public static int savingTextId = -1;
    /**
     * Set by restartLevel around startLevel so that loadLevel skips BattleScene.beginLevel and
     * leaves dirty alone.
     */
    public static boolean loadingLevel = false;
    public static boolean levelReloading = false;
    /**
     * True while resetGame unwinds the scene stack.
     */
    public static boolean resetting = false;
    /**
     * Side-strip animation of the loading screen, created on first use.
     */
    public static ShapeAnimation barSprite = null;
    /**
     * Actors that follow paths; effectLayer says whether each is drawn below (0) or above (1) the
     * sprite frames.
     */
    public static Actor[] pathActors;
    public static byte[] effectLayer;
    /**
     * Makes the next updateState treat its frame as 0 ms, so time spent loading does not advance
     * the timers.
     */
    public static boolean pendingReset;
    /**
     * Clock that adds one coin every 3 seconds in updateCombo.
     */
    public static long comboTimer;
    /**
     * Key repeat mode saved by pauseGame and put back by resumeFromPause.
     */
    public static byte savedLevel;
    /**
     * General wait clock for scene states 0 and the sequence wait of type 3.
     */
    public static long stateTimer;
    public static int[] keyMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 32768, 262144, 1024, 32768 };
    public static int[] keyMask2 = { 6176, 1, 262144, 524304, 1048640, 2097156, 4194560, 2, 8, 128, 512, 32768 };
    /**
     * Key tables installed by applyMenuKeys, applyLevelKeys and applyScoreKeys in turn.
     */
    public static int[] menuKeyTable;
    public static int[] levelKeyTable;
    public static int[] scoreTable;
    /**
     * Keys installed while a sequence runs in the level loop; the saved mask comes back at the
     * end.
     */
    public static int[] dialogKeyMasks;
    /**
     * True when the /gmg resource holds a link; it shows entry 156 of the main menu.
     */
    public static boolean hasCustomUrl;
    public static String downloadUrl;
    public static boolean urlLoaded;
    /**
     * Time the current splash image has been shown; updateTransition moves on after 2 seconds.
     */
    public static long screenTimer;
    public static Image transitionImage;
    public static boolean hasBlackBackground;
    // Sprite slots of the morph's first and second shape, picked by the battle stage.
    public static int crossFadeFrom;
    public static int crossFadeTo;
    // Set only by the in-level screens that skip one frame of the play view.
    public static boolean skipNextDraw;
    // HUD parts drawn by drawHud; nothing in the game switches them on.
    public static boolean showStatusBar;
    public static boolean showTimer;
    public static boolean showScore;
    public static boolean showLives;
    public static boolean showItems;
    public static boolean showMessage;
    // Kept in the saved game (record 2); nothing else reads them.
    public static boolean optionEnabled;
    public static boolean bonusEnabled;
    public static int bonusScore;
    // Refill clocks of slots 0 and 3 (updateCountdowns).
    public static long refillTimer;
    public static long slowRefillTimer;

    static {
        int[] defaultMasks = { 262144, 1, 1, 524304, 1048640, 2097156, 4194560, 32768 };
        int[] pairMasks = { 1, 2 };
        int[] shootMasks = { 524304, 1048640, 2097156, 4194560, 2, 8, 128, 512, 6176, 1, 32768 };
        int[] moveMasks = { 524304, 1048640, 2097156, 4194560, 32, 1, 32768 };
        // Menu keys for applyMenuKeys; the two tables that follow serve applyLevelKeys and
        // applyScoreKeys.
        menuKeyTable = new int[] { 1048640, 524304, 32768, 2097156, 7200, 4194560 };
        levelKeyTable = new int[] { 1048640, 524304, 1024, 2097156, 38944, 4194560 };
        scoreTable = new int[] { 32768 };
        int[] stairsMasks = { 2097156, 1048640, 524304, 32768 };
        int[] ropeMasks = { 2097156, 524304, 1048640, 4194560, 32768 };
        int[] ladderMasks = { 2097156, 4194560, 524304, 1048640, 4128, 32768 };
        int[] walkMasks = { 524304, 1048640, 32768 };
        dialogKeyMasks = new int[] { 4096, 4195327, 32768 };
        int[] digitMasks = { 2, 4, 8, 16, 32, 64, 1, 262144, 32768 };
        // loadDownloadUrl sets the link state after reading its resource; showSplash sets the
        // splash fields.
        hasCustomUrl = false;
        urlLoaded = false;
        transitionImage = null;
        hasBlackBackground = false;
    }

    /**
     * Passes the display up to LevelScript; all state of this class is static.
     */
    public GameMenuScreen(Display display) {
        super(display);
    }

    // Runs the action of the highlighted item of the current menu.
    private static void commitSelection() {
        // The action depends on the menu number and on the text id of the highlighted entry. Most
        // cases open another menu with selectItem; for example, entry 117 in menu 0 opens menu 2,
        // the menu after the second terminator.
        switch (stage) {
            case 0: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 115:
                        i = 17;
                        break;
                    case 117:
                        i = 2;
                        break;
                    case 118:
                        i = 5;
                        break;
                    case 119:
                        i = 6;
                        break;
                    case 120:
                        i = 9;
                        break;
                    case 156:
                        // Entry 156 leaves through openDownloadUrl, which sets the blocked screen;
                        // no other menu is opened.
                        openDownloadUrl();
                        return;
                    case 167:
                        i = 21;
                        break;
                    case 179:
                        i = 1;
                        break;
                    default:
                        return;
                }
                selectItem(i);
                return;
            }
            case 1:
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        // In menu 1 the true answer reloads the saved game, and the false answer
                        // goes back to the previous menu.
                        restartLevel();
                        return;
                    case ACTION_NO:
                        restoreSelection();
                        break;
                    default:
                        break;
                }
                return;
            // Menu 2 offers entries 127 and 168, which open menus 3 and 4.
            case 2: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 127:
                        i = 3;
                        break;
                    case 168:
                        i = 4;
                        break;
                    default:
                        return;
                }
                selectItem(i);
                return;
            }
            case 3: {
                boolean choice;
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        choice = true;
                        break;
                    case ACTION_NO:
                        choice = false;
                        break;
                    default:
                        return;
                }
                // Menu 3: the answer switches music on or off, and setOptionChoice decides which
                // menu follows.
                setOptionChoice(choice);
                return;
            }
            case 4: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        i = 1;
                        break;
                    case ACTION_NO:
                        i = 2;
                        break;
                    default:
                        return;
                }
                // Menu 4: the answer sets BattleScene phase 1 or 2, then menu 2 opens.
                BattleScene.setPhase(i);
                selectItem(2);
                return;
            }
            case 5: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 139:
                        i = 7;
                        break;
                    case 140:
                        i = 8;
                        break;
                    default:
                        return;
                }
                selectItem(i);
                return;
            }
            case 9:
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        // Menu 9: the true answer sets the blocked screen, which makes run() call
                        // M.shutdown on its next pass.
                        screenId = STATE_BLOCKED;
                        break;
                    case ACTION_NO:
                        restoreSelection();
                        return;
                    default:
                        break;
                }
                return;
            case 10: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 117:
                        i = 2;
                        break;
                    case 118:
                        i = 5;
                        break;
                    case 120:
                        i = 9;
                        break;
                    case 137:
                        i = 11;
                        break;
                    case 150:
                        i = 19;
                        break;
                    case 151:
                        // Entry 151 in menu 10 starts the closing animation; when it reaches zero,
                        // tickTransition calls resumeFromPause.
                        startTransition();
                        return;
                    case 179:
                        i = 1;
                        break;
                    case 180:
                        i = 12;
                        break;
                    default:
                        return;
                }
                selectItem(i);
                return;
            }
            case 11:
                switch (segmentFlags[savedMode]) {
                    case 137:
                        selectItem(14);
                        break;
                    default:
                        break;
                }
                return;
            // Menus 17 and 23 map entries 159, 158 and 160 to values 0, 1 and 2; entry 161 is not
            // selectable there.
            case 17: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 158:
                        i = 1;
                        break;
                    case 159:
                        i = 0;
                        break;
                    case 160:
                        i = 2;
                        break;
                    default:
                        return;
                }
                setMenuAt(i);
                return;
            }
            case 18: {
                boolean choice;
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        choice = true;
                        break;
                    case ACTION_NO:
                        choice = false;
                        break;
                    default:
                        return;
                }
                // Menu 18 stores the answer in soundEnabled and moves the level script on.
                setSkillChoice(choice);
                return;
            }
            case 19:
                switch (segmentFlags[savedMode]) {
                    case ACTION_YES:
                        startNewGame();
                        break;
                    case ACTION_NO:
                        restoreSelection();
                        return;
                    default:
                        break;
                }
                return;
            // Menu 21 picks the level, world, stage and summary text of one record, and then menu
            // 23 opens to choose the value that starts it.
            case 21: {
                int i;
                int i2;
                int i3;
                int i4;
                switch (segmentFlags[savedMode]) {
                    case 175:
                        i = 0;
                        i2 = 34;
                        i3 = 0;
                        i4 = 217;
                        break;
                    case 176:
                        i = 1;
                        i2 = 35;
                        i3 = 0;
                        i4 = 218;
                        break;
                    case 177:
                        i = 3;
                        i2 = 37;
                        i3 = 0;
                        i4 = 219;
                        break;
                    default:
                        return;
                }
                prepareRecords(i, i2, i3, i4);
                selectItem(23);
                return;
            }
            case 22:
                switch (segmentFlags[savedMode]) {
                    case 171:
                        // Entry 171 in menu 22 erases the saved game before opening menu 17.
                        clearSavedGame();
                        selectItem(17);
                        break;
                    default:
                        break;
                }
                return;
            case 23: {
                int i;
                switch (segmentFlags[savedMode]) {
                    case 158:
                        i = 1;
                        break;
                    case 159:
                        i = 0;
                        break;
                    case 160:
                        i = 2;
                        break;
                    default:
                        return;
                }
                // applyFlags stores the value in menuAt and starts the level prepared by
                // prepareRecords.
                applyFlags(i);
                return;
            }
            default:
                return;
        }
    }

    // Tells whether a menu item is shown in the current menu.
    private static boolean isNavigable(int item) {
        // item is a text id from the current menu, and stage must already hold that menu's number.
        // No rule matches -1, so terminators stay navigable and the index walks stop on them.
        if (stage == 0 && item == 115 && LevelScript.limitedMode) {
            return false;
        }
        if (stage == 0 && item == 179 && !autoAdvance) {
            return false;
        }
        if (stage == 0 && item == 167 && !fullVersion) {
            return false;
        }
        if (stage == 0 && item == 156 && (!hasCustomUrl || LevelScript.limitedMode)) {
            return false;
        }
        if (stage == 2 && item == 168 && !isSpecialMode()) {
            return false;
        }
        if (stage == 10 && item == 180 && LevelScript.sceneState != 15) {
            return false;
        }
        if (stage == 10 && item == 179 && (!autoAdvance || inputLocked)) {
            return false;
        }
        if (stage == 10 && item == 137 && LevelScript.summaryText == -1) {
            return false;
        }
        if (stage == 10 && item == 117 && !canStartNewGame()) {
            return false;
        }
        // Menus 17 and 23 show exactly one of entries 160 and 161, depending on bonusUnlocked.
        if (stage == 17 && item == 161 && bonusUnlocked) {
            return false;
        }
        if (stage == 17 && item == 160 && !bonusUnlocked) {
            return false;
        }
        if (stage == 21 && item == 175 && !fullVersion) {
            return false;
        }
        if (stage == 21 && item == 176 && !fullVersion) {
            return false;
        }
        if (stage == 21 && item == 177 && !fullVersion) {
            return false;
        }
        if (stage == 22 && item == 171 && LevelScript.limitedMode) {
            return false;
        }
        if (stage == 23 && item == 161 && bonusUnlocked) {
            return false;
        }
        if (stage == 23 && item == 160 && !bonusUnlocked) {
            return false;
        }
        return true;
    }

    // Sets up the scrolling text wheel and computes how many lines it can scroll.
    private static void setupWheel(int[] text, int width, int height) {
        // Counts the wrapped lines of all texts, plus one blank line between each pair. Example
        // with lineSpacing 12 and height 100: (100 - 2) / 12 = 8 lines fit, so texts of 5 and 6
        // lines (12 lines in total) give currentTrack 4.
        scrollIndex = 0;
        visibleHeight = height;
        lineWidth = width;
        lines = text;
        currentTrack = 0;
        int totalLines = 0;
        for (int i = 0; i < lines.length; i++) {
            totalLines += BaseGameCanvas.getLineCount(lines[i], lineWidth);
            if (i > 0) {
                totalLines++;
            }
        }
        currentTrack = totalLines - (height - 2) / BaseGameCanvas.lineSpacing;
    }

    // Scrolls the text wheel based on one pressed key and the size of the text.
    private static void scrollWheel(int key) {
        // Keeps scrollIndex between 0 and currentTrack. Keys other than up and down are ignored,
        // so callers forward any key they do not handle themselves.
        switch (key) {
            case KEY_UP:
                if (scrollIndex > 0) {
                    scrollIndex--;
                }
                break;
            case KEY_DOWN:
                if (scrollIndex < currentTrack) {
                    scrollIndex++;
                }
                break;
            default:
                break;
        }
    }

    // Paints the current segment of the scrolling wheel, drawing the thumb and
    // arrows on the right margin when the rest of the wheel is hidden.
    private static void drawWheel(Graphics g, int x, int y, int x3, int y2, int y3) {
        // x and y are the text origin; x3, y2 and y3 are the rail's x, top and bottom, with -1
        // meaning 233, 40 and 300. scrollIndex and currentTrack must come from setupWheel with the
        // same lines.
        g.setClip(0, 0, 240, 320);
        int textX = x;
        int textY = y + 1;
        int textWidth = lineWidth;
        int textHeight = visibleHeight - 2;
        // A single text that fits is pushed down by half its spare lines; currentTrack -4 means
        // four spare lines, so the text moves down two lines (24 px at lineSpacing 12).
        if (lines.length == 1 && currentTrack <= 0) {
            int centeredY = textY + -currentTrack * BaseGameCanvas.lineSpacing / 2;
            BaseGameCanvas.drawWrapped(g, lines[0], textX, centeredY, textWidth, textHeight, scrollIndex, 6);
            return;
        }
        int scrollY = 0;
        int currentTotalLines = 0;
        // currentTotalLines is the line on which text i ends, counting the blank separators. Texts
        // that end above scrollIndex are skipped; when the scroll point is exactly at a text's
        // end, only its following blank line is accounted for.
        for (int i = 0; i < lines.length; i++) {
            currentTotalLines += BaseGameCanvas.getLineCount(lines[i], lineWidth);
            if (i > 0) {
                currentTotalLines++;
            }
            if (scrollIndex >= currentTotalLines) {
                if (currentTotalLines != scrollIndex) {
                    continue;
                }
            } else {
                // scrollY is the number of this text's lines hidden above the top; the text is
                // drawn from that line, and the next text starts below the part that is shown.
                scrollY = scrollIndex - (currentTotalLines - BaseGameCanvas.getLineCount(lines[i], lineWidth));
                if (scrollY < 0) {
                    scrollY = 0;
                }
                if (textY > y + visibleHeight - 2) {
                    continue;
                }
                BaseGameCanvas.drawWrapped(g, lines[i], textX, textY, textWidth, textHeight, scrollY, 6);
                textY += BaseGameCanvas.lineSpacing * (BaseGameCanvas.getLineCount(lines[i], lineWidth) - scrollY);
                textHeight -= BaseGameCanvas.lineSpacing * (BaseGameCanvas.getLineCount(lines[i], lineWidth) - scrollY);
            }
            // One blank line between two texts.
            textY += BaseGameCanvas.lineSpacing * 1;
            textHeight -= BaseGameCanvas.lineSpacing * 1;
        }

        // The rail is drawn only when the text can scroll.
        if (currentTrack > 0) {
            if (y3 == -1) {
                y3 = 300;
            }
            if (y2 == -1) {
                y2 = 40;
            }
            int railX = x3 == -1 ? 233 : x3;
            int railY = y2;

            g.setClip(0, 0, 240, 320);
            g.drawImage(scrollTopImage, railX + 1, railY, 17);

            // This reduces to y3 - y2 minus both cap heights and four pixels of gaps.
            int railHeight = 320 - y2 - (320 - y3) - scrollTopImage.getHeight()
                    - 2 - 2 - scrollBottomImage.getHeight();
            g.setColor(0x407CCC);
            g.fillRect(railX, railY + scrollTopImage.getHeight() + 2, 3, railHeight);

            int thumbY = y2 + scrollTopImage.getHeight() + 4;
            int maxThumbY = thumbY + railHeight - 2 - scrollThumbImage.getHeight();

            // The thumb moves an integer step per line and snaps to the bottom on the last line.
            // Example: a travel of 110 and currentTrack 4 give a step of 27; at scrollIndex 2 the
            // thumb is at 54, the leftover 110 - 54 - 54 = 2 is shared over the 2 remaining lines,
            // so the thumb ends at 55.
            if (scrollIndex > 0) {
                if (scrollIndex == currentTrack) {
                    thumbY = maxThumbY;
                } else {
                    int fractionalOffset = (maxThumbY - thumbY) / currentTrack;
                    thumbY += fractionalOffset * scrollIndex;

                    int remainingScroll = currentTrack - scrollIndex;
                    if (remainingScroll == 0) {
                        remainingScroll = 1;
                    }

                    int leftoverSpace = maxThumbY - thumbY - fractionalOffset * remainingScroll;
                    if (leftoverSpace > 0) {
                        int distribution = leftoverSpace / remainingScroll;
                        if (currentTrack - scrollIndex == 1) {
                            distribution >>= 1;
                        }
                        thumbY += distribution;
                    }
                }
            }

            g.drawImage(scrollThumbImage, railX + 1, thumbY, 17);
            g.drawImage(scrollBottomImage, railX + 1, y3, 33);
        }
    }

    /**
     * Sets up menu 0: the sliding marker starts from scratch, and the highlighted entry will be
     * drawn alone between up and down arrows.
     */
    private static void runIntro() {
        // The entries wrap at ENTRY_WRAP_WIDTH pixels. listHeight holds the arrow width, which
        // centers the arrows at x 120.
        measureEntryLines(ENTRY_WRAP_WIDTH);
        listHeight = arrowUpImage.getWidth();
        itemCount = arrowUpImage.getHeight();
        selectedTextWidth = 0;
        lastCount = 0;
        stepIndex = 1;
        // The four main-menu animations of scene 0 loop behind the logo; releaseAssets stops them.
        for (int i = 0; i < 4; i++) {
            spriteActive[i] = true;
            spriteList[i].playWithLoop(true);
        }
    }

    /**
     * The logo is centred near the top, over the menu background.
     */
    private static void drawIntro(Graphics g) {
        paintBackground(g);
        int x = 120 - logoImage.getWidth() / 2;
        g.drawImage(logoImage, x, 15, 20);
        drawValueSelector(g);
    }

    // Draws the highlighted item between the up and down arrows.
    private static void drawValueSelector(Graphics g) {
        g.setClip(0, 0, 240, 318);
        g.setClip(0, 0, 240, 320);
        g.drawImage(arrowUpImage, 120 - listHeight / 2, 160, 20);
        int y = 160 + itemCount;
        y += 3;
        // Only the highlighted entry is shown; selectedTextWidth is the width of its widest line,
        // which places the side arrows and limits the marker's travel in updateSlide.
        short item = segmentFlags[savedMode];
        selectedTextWidth = maxSegmentValue(item, 136);
        int labelHeight = BaseGameCanvas.getLineCount(item, 136) * BaseGameCanvas.lineSpacing;
        // Centres the label against the height of the side arrow image; the down arrow follows 3
        // pixels below.
        int labelY = y + (leftArrow.getHeight() / 2 - labelHeight / 2);
        drawRow(g, labelY, item, true, 52, 136, labelHeight, "");
        int downY = labelY + (labelHeight / 2 + leftArrow.getHeight() / 2 + 3);
        g.setClip(0, 0, 240, 320);
        g.drawImage(arrowDownImage, 120 - listHeight / 2, downY, 20);
    }

    // Moves through the menu items and runs the selected one on fire.
    private static void updateIntro(long elapsed) {
        // updateSlide moves the marker, and updateSprites advances the four looping background
        // animations; readyKeys holds this frame's keys.
        updateSlide(elapsed);
        updateSprites(elapsed);
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case KEY_FIRE:
                    // Entry 115 goes straight to menu 17, or to menu 22 when a saved game exists;
                    // the single entry of menu 22 erases the save and then opens menu 17.
                    if (segmentFlags[savedMode] == 115) {
                        if (!autoAdvance) {
                            selectItem(17);
                            break;
                        }
                        selectItem(22);
                        break;
                    }
                    if (isSelectable()) {
                        commitSelection();
                    }
                    break;
                case KEY_UP:
                    // Up and down wrap around inside the menu.
                    retreatSelection(true);
                    break;
                case KEY_DOWN:
                    advanceSelection(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up phase 6, the score board: sprite slot 4 holds the preview animation, the left tile
     * is selected, and its text fills the wheel.
     */
    private static void runPlayfield() {
        spriteBounds = new int[4];
        spriteList[4].getBounds(spriteBounds);
        spriteActive[4] = true;
        spriteList[4].playWithLoop(true);
        spriteFlag[4] = true;
        selectedSlot = 0;
        wheelHeight = 320 - infoTop - 20;
        setupWheel(new int[] { LevelScript.leftTextId }, 160, wheelHeight);
        previewMaxHeight = 105;
        previewMaxWidth = 98;
        // Fit the sprite into the preview box keeping its aspect ratio.
        previewHeight = previewMaxWidth * spriteBounds[3] / spriteBounds[2];
        previewWidth = previewMaxWidth;
        if (previewHeight > previewMaxHeight) {
            previewWidth = previewMaxHeight * spriteBounds[2] / spriteBounds[3];
            previewHeight = previewWidth * spriteBounds[3] / spriteBounds[2];
        }
        hudTimer = 0L;
        blinkOn = true;
    }

    // Computes the tile and strip sizes and where the text area starts.
    private static void computeLayout() {
        // Tiles are fixed at 49 by 105; the strips take their size from the loaded strip images.
        tileWidth = 49;
        tileHeight = 105;
        int buttonRowHeight = stageFrames[0].getHeight() + 10;
        stripHeight = stripLeft.getHeight();
        stepWidth = stripFill.getWidth();
        stripWidth = stripLeft.getWidth() + 5 * stepWidth + stripRight.getWidth();
        // Free vertical space is shared into six gaps. Example: a button row of 30 and a strip of
        // 20 leave 280 - 92 = 188, so rowGap is 31 and the text area starts at 105 + 31 + 20 + 31
        // + 62 + 20 = 269.
        rowGap = (280 - (buttonRowHeight + stripHeight + 42)) / 6;
        int top;
        if (rowGap < 1) {
            compactLayout = true;
            top = 145;
        } else {
            top = 105 + rowGap + stripHeight + rowGap + rowGap * 2 + 20;
        }
        infoTop = top;
        LevelScript.finishLayout();
    }

    // Paints the offscreen art - the tile and both value strips - and then
    // releases the strip parts to free memory.
    private static void loadExtraAssets() {
        // computeLayout must run first because the image sizes come from it; the strip parts are
        // released only after both strips are painted, since drawStrip reads them.
        computeLayout();
        tileImage = Image.createImage(tileWidth, tileHeight);
        drawTilePanel(tileImage.getGraphics(), 0, 0);
        stripBuffers[0] = Image.createImage(stripWidth, stripHeight);
        drawStrip(stripBuffers[0].getGraphics(), 0, 0, 0, LevelScript.frameIdA);
        stripBuffers[1] = Image.createImage(stripWidth, stripHeight);
        drawStrip(stripBuffers[1].getGraphics(), 0, 0, 1, LevelScript.frameIdB);
        releaseImages();
    }

    /**
     * Drops the strip parts once they are painted into stripBuffers; drawStrip cannot run again
     * until loadSceneAssets loads them again.
     */
    private static void releaseImages() {
        stripLeft = null;
        stripFill = null;
        stripRight = null;
        for (int i = 0; i < stripIcons.length; i++) {
            stripIcons[i] = null;
        }
    }

    // Shows the sprite preview between the two choice tiles, the value strips
    // and the scrolling wheel with the description of the selected entry.
    private static void drawScoreBoard(Graphics g) {
        // The tiles are drawn at x 22 and x 169, with the preview animation centred on x 120
        // between them.
        paintBackground(g);
        int y = 20 + rowGap * 2;
        drawButtonFrame(g, 22, y, 0);
        drawButtonFrame(g, 169, y, 1);
        spriteList[4].setViewport(120 - previewWidth / 2, y, previewWidth, previewHeight);
        g.setColor(0xffffff);
        spriteList[4].setPaletteOverride(true);
        spriteList[4].paint(g);
        y += 100;
        g.drawImage(stageFrames[0], 27, y, 36);
        g.drawImage(stageFrames[1], 213, y, 40);
        if (!compactLayout) {
            int y2 = y + (5 + rowGap);
            drawStripAt(g, 46, y2, 0);
            drawStripAt(g, 193, y2, 1);
        }
        int barTop = infoTop;
        int y3 = 300;
        // When fewer than two lines fit between infoTop and 300, the rail is stretched over the
        // areas of its end caps.
        if (300 - barTop < 2 * BaseGameCanvas.lineSpacing) {
            barTop -= scrollTopImage.getHeight();
            y3 = 300 + scrollBottomImage.getHeight();
        }
        drawWheel(g, 40, infoTop, 210, barTop, y3);
    }

    /**
     * Paints a left cap, five fill steps and a right cap, then the icon of strip i. mode 25347
     * gives one icon, mode 25349 two stacked icons, and any other mode a row of repeated icons.
     */
    private static void drawStrip(Graphics g, int x, int y, int i,
            int mode) {
        g.drawImage(stripLeft, x, y, 20);
        g.drawImage(stripRight, x + stripWidth - stripRight.getWidth(), y, 20);
        for (int i2 = 0; i2 < 5; i2++) {
            g.drawImage(stripFill, x + (stepWidth * (i2 + 1)), y, 20);
        }
        int height = stripIcons[i].getHeight();
        int height2 = 0;
        // A tall icon is centred on its own; an icon less than half the strip height leaves room
        // for two rows, centred together.
        if (height > stripLeft.getHeight() / 2) {
            height2 = (stripLeft.getHeight() - height) / 2;
        } else {
            height2 = (stripLeft.getHeight() - (height * 2)) / 2;
        }
        int width = stripIcons[i].getWidth();
        if (mode == 25347) {
            g.drawImage(stripIcons[i], x + 3, y + height2, 20);
        } else if (mode == 25349) {
            g.drawImage(stripIcons[i], x + 3, y + height2, 20);
            g.drawImage(stripIcons[i], x + 3,
                    y + height2 + height, 20);
        } else {
            // Counts in i3 how many icon widths start before the right inner edge; i5 is the
            // distance from the last start to that edge, and the icons are drawn shifted right by
            // it.
            int i3 = 0;
            int i4 = x + 3;
            while (i4 + width < x + stripWidth - 3) {
                i3++;
                i4 = x + 3 + (i3 * width);
            }
            i3++;
            int i5 = x + stripWidth - 3 - i4;
            int i6 = x + 3 + i5;
            for (int i7 = 0; i7 < i3; i7++) {
                g.drawImage(stripIcons[i], i6, y + height2, 20);
                i6 = x + 3 + i5 + (i7 * width);
            }
            // Short icons get a second row right under the first.
            if (height < stripLeft.getHeight() / 2) {
                int i8 = x + 3 + i5;
                for (int i9 = 0; i9 < i3; i9++) {
                    g.drawImage(stripIcons[i], i8,
                            y + height2 + height, 20);
                    i8 = x + 3 + i5 + (i9 * width);
                }
            }
        }
    }

    // Draws a value strip centered on x, kept inside the screen margins.
    private static void drawStripAt(Graphics g, int x, int y, int i) {
        // The strip is centred on x but clamped between 20 and 220 - stripWidth. Example with
        // stripWidth 60: x 46 gives 16, raised to 20; x 193 gives 163, lowered to 160.
        if (x - (stripWidth / 2) < 20) {
            x = 20;
        } else if (x - (stripWidth / 2) > 220 - stripWidth) {
            x = 220 - stripWidth;
        } else {
            x = x - (stripWidth / 2);
        }
        g.drawImage(stripBuffers[i], x, y, 20);
    }

    private static void drawTilePanel(Graphics g, int x, int y) {
        // Fills the tile black, with a one-pixel border inside its edges.
        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        g.setColor(7654652);
        g.drawRect(x, y, tileWidth - 1, tileHeight - 1);
    }

    private static void drawButtonFrame(Graphics g, int x, int y, int i) {
        // The selected tile gets a white frame while blinkOn holds, drawn before the tile image
        // itself.
        if (i == selectedSlot && blinkOn) {
            g.setColor(0xffffff);
            g.fillRect(x, y - 1, tileWidth, 1);
            g.fillRect(x - 1, y, 1, tileHeight);
            g.fillRect(x + tileWidth, y, 1, tileHeight);
            g.fillRect(x, y + tileHeight, tileWidth, 1);
            g.fillRect(x + 2, y + 2, tileWidth - 4, 1);
            g.fillRect(x + 2, y + 2, 1, tileHeight - 4);
            g.fillRect((x + tileWidth) - 2 - 1, y + 2, 1, tileHeight - 4);
            g.fillRect(x + 2, (y + tileHeight) - 2 - 1, tileWidth - 4, 1);
        }
        g.drawImage(tileImage, x, y, 20);
    }

    /**
     * Stops the preview animation in slot 4 when the score board closes.
     */
    private static void deactivatePreview() {
        spriteActive[4] = false;
        spriteList[4].stop();
    }

    // Blinks the frame of the selected tile and switches between the two choices.
    private static void updateDial(long l) {
        // The frame of the selected tile blinks every 500 ms.
        hudTimer += l;
        if (hudTimer >= 500L) {
            hudTimer = 0L;
            blinkOn = !blinkOn;
        }
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                // Key 38944 closes the score board; keys 524304 and 1048640 select the left or
                // right tile, restart the blink and load that side's text into the wheel from the
                // top.
                case 38944:
                    deactivatePreview();
                    LevelScript.closeScreen();
                    break;
                case 524304:
                    selectedSlot = 0;
                    hudTimer = 0L;
                    blinkOn = true;
                    setupWheel(new int[] { LevelScript.leftTextId }, 160, wheelHeight);
                    break;
                case 1048640:
                    hudTimer = 0L;
                    blinkOn = true;
                    selectedSlot = 1;
                    setupWheel(new int[] { LevelScript.rightTextId }, 160, wheelHeight);
                    break;
                case KEY_UP:
                    scrollWheel(BaseGameCanvas.readyKeys[i]);
                    break;
                case KEY_DOWN:
                    scrollWheel(BaseGameCanvas.readyKeys[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up phase 4. One spare line is added to the text height so the whole text fits: 4 lines
     * at lineSpacing 12 give a height of 60, (60 - 2) / 12 = 4 lines fit, so currentTrack is 0 and
     * no rail is drawn.
     */
    private static void runEnd() {
        menuHeight = BaseGameCanvas.getLineCount(LevelScript.timerTextId, 200) * BaseGameCanvas.lineSpacing
                + BaseGameCanvas.lineSpacing;
        setupWheel(new int[] { LevelScript.timerTextId }, 200, menuHeight);
        elapsedMs = 0L;
        timeUp = false;
    }

    // Shows the title, the text and a five second countdown below them.
    private static void drawCountdown(Graphics g) {
        paintBackground(g);
        int halfTitle = centerTitle.getWidth() / 2;
        // The title is built from a left cap anchored by its top-right corner, the centre image,
        // and a right cap to its right, with the subtitle below.
        g.drawImage(leftCap, 120 - halfTitle, 10, 24);
        g.drawImage(rightCap, 120 + halfTitle, 10, 20);
        g.drawImage(centerTitle, 120 - halfTitle, 10, 20);
        g.drawImage(LevelScript.subtitleImage, 120 - centerTitle.getWidth() / 2,
                10 + centerTitle.getHeight(), 20);
        int y = 10 + leftCap.getHeight();
        drawWheel(g, 20, y + CREDIT_GAP, -1, y, y + CREDIT_GAP +
                menuHeight);
        int y2 = y + (CREDIT_GAP + menuHeight + CREDIT_GAP);
        // The icon counts down with the whole seconds: second 0 shows stageIcons[4] and second 4
        // shows stageIcons[0]; from 5 seconds on, the last icon stays and timeUp is set.
        int i = (int) (elapsedMs / 1000L);
        if (i >= 5) {
            timeUp = true;
            i = 4;
        }
        // The icon's bottom sits halfway between the text box and the bottom of the screen.
        int y3 = 320 - (320 - y2) / 2;
        g.setClip(0, 0, 240, 320);
        g.drawImage(stageIcons[5 - i - 1], 120, y3, 33);
    }

    // When the countdown ends, or on soft-back, it closes the screen.
    private static void updateTimer(long l) {
        // Key 1024 is dropped and key 38944 closes the screen; other keys scroll the text. timeUp
        // is set by the draw, so the screen closes on the update after the draw that reached five
        // seconds.
        elapsedMs += l;
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case 1024:
                    break;
                case 38944:
                    LevelScript.closeScreen();
                    break;
                default:
                    scrollWheel(BaseGameCanvas.readyKeys[i]);
                    break;
            }
        }
        if (timeUp) {
            LevelScript.closeScreen();
        }
    }

    public final void run() {

        // Loops while bit value 1 of stateFlags is set; exitGame clears it.
        while ((stateFlags & 1) == 1) {

            // screenId 2 ends the loop and shuts down; paint also draws nothing in this state.
            if (screenId == STATE_BLOCKED) {
                M.shutdown();
                return;
            }

            // Each pass paints first, then waits, then updates, so a frame shows the state from
            // the end of the previous update.
            repaint();
            serviceRepaints();

            try {
                // Values 1 and 2 together mean the game is paused (autoPause sets 3): the loop
                // only repaints and sleeps 100 ms, with no update.
                if ((stateFlags & 3) == 3) {
                    Thread.sleep(100L);
                    continue;
                }
            } catch (Exception e) {
            }

            currentTime = System.currentTimeMillis();

            // On the first frame the previous frame time is unknown, so it is set to now.
            if (BaseGameCanvas.elapsedTime == 0L) {
                BaseGameCanvas.elapsedTime = currentTime;
            }

            long l = 0L;
            // Cap the frame rate at one frame every 65 ms
            if ((l = currentTime - BaseGameCanvas.elapsedTime) != 0L && l < 65L) {
                try {
                    Thread.sleep(65L - l);
                } catch (Exception e) {
                }

                currentTime = System.currentTimeMillis();
                l = currentTime - BaseGameCanvas.elapsedTime;
            }

            // A gap of more than 2 seconds while bit value 4 is set pauses the game;
            // enterLoadingScreen clears that bit so long loads do not trigger it.
            if ((stateFlags & 4) == 4 && l > 2000L) {
                autoPause();
            }

            // Keys are collected, handled by updateState, then the ready list is cleared, so each
            // key is seen in exactly one update.
            collectKeys();
            updateState(l);
            clearReady();

            BaseGameCanvas.elapsedTime = currentTime;
        }

    }

    public final void paint(Graphics graphics) {
        if (screenId == STATE_BLOCKED)
            return;

        // renderScreen draws the current screen; when paused, drawBackdrop paints the hint over it
        // or ends the pause.
        renderScreen(graphics);

        if ((stateFlags & 3) == 3)
            drawBackdrop(graphics);

    }

    /**
     * Forces a repaint from inside long loading work; it is skipped while the game is paused.
     */
    private static void refreshDisplay() {
        if ((stateFlags & 3) == 3) {
            return;
        }
        ((Canvas) M.canvas).repaint();
        ((Canvas) M.canvas).serviceRepaints();
    }

    /**
     * The next frame's elapsed time is measured from now, so work done before this call is not
     * counted as frame time.
     */
    public static final void resetFrameTimer() {
        currentTime = System.currentTimeMillis();
        BaseGameCanvas.elapsedTime = currentTime;
    }

    /**
     * Runs only while running and not already paused; beginTransition saves and stops the music
     * before the flags change.
     */
    private static void autoPause() {
        if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3) {
            beginTransition();
            stateFlags = 3;
        }
    }

    /**
     * Sets stateFlags back to running with bit value 4, and restarts the frame clock and keys so
     * the pause counts as no time.
     */
    public static final void resumeGame() {
        if ((stateFlags & 3) == 3) {
            endTransition();
            stateFlags = 1;
            stateFlags |= 4;
            resetFrameTimer();
            resetKeys();
        }
    }

    /**
     * Stops the game and clears stateFlags, which ends the run() loop.
     */
    public static final void exitGame() {
        if ((stateFlags & 1) == 1) {
            haltGame();
            stateFlags = 0;
        }

    }

    private static void measureEntryLines(int wrapWidth) {
        int i = groupStartIndex;
        maxEntryLines = 0;

        do {
            // The most lines of any entry of the current menu are kept in maxEntryLines; the
            // do-while measures the first entry even if the menu is empty, so each menu needs at
            // least one entry before its -1.
            int j = BaseGameCanvas.getLineCount(segmentFlags[i], wrapWidth);

            if (j > maxEntryLines)
                maxEntryLines = j;

            // nextIndex skips hidden entries, so only visible entries are measured.
            i = nextIndex(i);
        } while (segmentFlags[i] != -1);
    }

    /**
     * Counts visible entries from groupStartIndex up to the terminator. Example in menu 17 with
     * bonusUnlocked false: 159, 158 and 161 count, 160 is hidden, so the result is 3.
     */
    private static int countSegments() {
        int i = groupStartIndex;

        int j = 0;
        while (segmentFlags[i] != -1) {
            i = nextIndex(i);
            j++;
        }

        return j;
    }

    /**
     * Returns the next visible index. Terminators count as visible, so the walk stops at the end
     * of a menu; from the last array slot it returns segmentFlags.length.
     */
    private static int nextIndex(int index) {
        int i;
        if (index == segmentFlags.length - 1) {
            i = index + 1;
        } else {
            for (i = index + 1; !isNavigable(segmentFlags[i]); i++);
        }
        return i;
    }

    /**
     * Like nextIndex, but wraps from the terminator back to groupStartIndex so the walk stays
     * inside the current menu.
     */
    private static int nextWrappedIndex(int index) {
        int i = index;

        do {
            if (++i == segmentFlags.length || segmentFlags[i] == -1)
                i = groupStartIndex;
        } while (!isNavigable(segmentFlags[i]));

        return i;
    }

    /**
     * Returns the previous visible index; before index 0 it gives -1, and stepping back from a
     * menu's first entry gives the previous menu's terminator.
     */
    private static int prevIndex(int index) {
        int i;
        if (index == 0) {
            i = index - 1;
        } else {
            for (i = index - 1; i >= 0 && !isNavigable(segmentFlags[i]); i--);
        }
        return i;
    }

    /**
     * Wraps to the last entry of the current menu: from the terminator or from before the start,
     * it walks forward until the next slot is -1, then keeps stepping back past hidden entries.
     */
    private static int prevWrappedIndex(int index) {
        int i = index;

        do {
            if (--i < 0 || segmentFlags[i] == -1)
                while (segmentFlags[i + 1] != -1)
                    i++;
        } while (!isNavigable(segmentFlags[i]));

        return i;
    }

    /**
     * Pushes a savedMode value; savedStack must exist, so initSelection has to have run.
     */
    private static void pushIndex(int index) {
        savedStack[++drawMode] = index;
    }

    /**
     * Pops the most recent savedMode; callers check hasSavedSelection first, or rely on selectItem
     * having found a pushed slot.
     */
    private static int popIndex() {
        drawMode--;
        return savedStack[drawMode + 1];
    }

    /**
     * Resets the menu state to "no menu open" with an empty back stack, ready for the first
     * selectItem.
     */
    private static void initSelection() {
        isActive = false;
        savedStack = new int[segmentFlags.length];
        drawMode = -1;
        stage = -1;
        savedMode = -1;
    }

    /**
     * After this, selectItem cannot push again until initSelection builds a new stack.
     */
    private static void releaseSelection() {
        savedStack = null;
    }

    // Number of menu terminators up to and including index
    private static int countMarkersUpTo(int index) {
        // Turns an entry index into its menu number. Example: index 9, the first entry of menu 1,
        // has one terminator (at index 8) before it, so the result is 1.
        int i = 0;
        for (int j = 0; j <= index; j++)
            if (segmentFlags[j] == -1)
                i++;

        return i;
    }

    /**
     * Opens menu number index with its first visible entry highlighted and runs that menu's setup
     * through runPhase.
     */
    public static final void selectItem(int index) {
        isActive = false;

        // If the target menu is already on the back stack, the stack is cut back to that slot and
        // the menu is restored from it, so returning to a menu does not grow the stack.
        if (drawMode >= 0) {
            for (int i = 0; i <= drawMode; i++) {
                if (countMarkersUpTo(savedStack[i]) == index) {
                    drawMode = i;
                    restoreSelection();
                    isActive = true;
                    return;
                }
            }

        }

        // Pushes the entry of the menu being left, so back can return to it.
        if (savedMode != -1)
            pushIndex(savedMode);

        stage = 0;
        savedMode = 0;
        groupStartIndex = 0;

        // Menu 0 has no terminator before it, so only its hidden first entries are skipped.
        if (stage == index) {
            while (segmentFlags[savedMode] != -1 && !isNavigable(segmentFlags[savedMode]))
                savedMode = nextIndex(savedMode);
        } else {
            // Walks forward through the terminators. Each one raises stage before nextIndex runs,
            // so the visibility rules of the new menu apply. Example for index 1: the walk reaches
            // the terminator at 8, sets stage 1 and stops at entry 9.
            while (stage != index) {
                if (segmentFlags[savedMode] == -1) {
                    stage++;
                    groupStartIndex = nextIndex(savedMode);
                }

                savedMode = nextIndex(savedMode);
            }
        }

        runPhase(groupOfItem[index]);
    }

    /**
     * Pops the last saved highlight and rebuilds stage and groupStartIndex from it, then runs that
     * menu's setup again.
     */
    private static void restoreSelection() {
        isActive = false;

        int i = popIndex();
        int j;
        stage = j = countMarkersUpTo(i);
        savedMode = i;

        // Walks back to the terminator before the entry (or to -1); groupStartIndex becomes the
        // first visible entry after it.
        for (i = savedMode; i >= 0 && segmentFlags[i] != -1;)
            i = prevIndex(i);

        j = i;
        groupStartIndex = j == 0 ? j : nextIndex(j);
        runPhase(groupOfItem[stage]);
    }

    /**
     * flag allows wrapping: after the last entry, the walk goes back to the previous terminator
     * and then forward to the first visible entry. Without flag, the highlight stays where it is.
     */
    private static int advanceSelection(boolean flag) {
        int i = nextIndex(savedMode);

        if (segmentFlags[i] == -1) {
            if (flag) {
                while ((i = prevIndex(i)) > 0 && segmentFlags[i] != -1);

                if (i != 0)
                    i = nextIndex(i);

                savedMode = i;
            }
        } else {
            savedMode = i;
        }

        return savedMode;
    }

    /**
     * With flag, going up from the first entry walks forward to the terminator and then back to
     * the last visible entry.
     */
    private static int retreatSelection(boolean flag) {
        int i = prevIndex(savedMode);

        if (i < 0 || segmentFlags[i] == -1) {
            if (flag) {
                do {
                    i = nextIndex(i);
                } while (segmentFlags[i] != -1);

                i = prevIndex(i);

                savedMode = i;
            }
        } else {
            savedMode = i;
        }

        return savedMode;
    }

    /**
     * True when a previous menu is on the back stack, so going back can restore it.
     */
    private static boolean hasSavedSelection() {
        if (drawMode >= 0)
            return true;

        return false;
    }

    /**
     * Menus 6, 7, 8, 12 to 16 and 20, and entry 161 in menus 17 and 23, do nothing on fire;
     * paintSoftKeys also uses this to decide whether to draw the left soft key.
     */
    private static boolean isSelectable() {

        if (stage == 6)
            return false;

        if (stage == 7)
            return false;

        if (stage == 8)
            return false;

        if (stage == 12)
            return false;

        if (stage == 13)
            return false;

        if (stage == 14)
            return false;

        if (stage == 15)
            return false;

        if (stage == 16)
            return false;

        if (stage == 17 && segmentFlags[savedMode] == 161)
            return false;

        if (stage == 20)
            return false;

        if (stage == 23 && segmentFlags[savedMode] == 161)
            return false;

        return true;
    }

    /**
     * Stores the record chosen in menu 21 (summary text, level, world and stage) for applyFlags to
     * start.
     */
    private static void prepareRecords(int level, int world, int stageIdx, int slot) {
        LevelScript.summaryText = slot;
        currentLevel = (byte) level;
        LevelScript.worldIndex = (byte) world;
        LevelScript.stageIndex = (byte) stageIdx;
    }

    /**
     * Starts the level prepared by prepareRecords. Each updateAnimation call moves the loading
     * bars between the slow steps, and the method ends by leaving the loading screen for the level
     * screen.
     */
    private static void applyFlags(int menu) {
        LevelScript.setCamera(255, 255, 255, 0, 0, 0);
        enterLoadingScreen();
        updateAnimation(100L);

        // BattleScene.resetStage is skipped only for world 2, stage 0.
        if (LevelScript.worldIndex != 2 || LevelScript.stageIndex != 0) {
            BattleScene.resetStage();
        }
        updateAnimation(100L);

        menuAt = menu;
        BattleScene.applyDifficulty();
        inputLocked = true;
        // Budget 600 and 375 coins are the starting values; startNewGame sets the same.
        BattleScene.budget = 600;
        coinCount = 375;
        updateAnimation(100L);

        BaseGameCanvas.loadTextBank(7);
        updateAnimation(100L);
        BaseGameCanvas.loadTextBank(9);
        updateAnimation(100L);

        startLevel(currentLevel);
        BattleScene.resetProgress();
        LevelScript.fadeTimer = 0L;
        updateAnimation(100L);

        // unloadState must run while sceneType still names the menu scene, because releaseAssets
        // frees images according to it.
        unloadState();
        LevelScript.sceneType = -1;
        updateAnimation(100L);

        LevelScript.setCursor(-1, -1);
        updateAnimation(100L);

        LevelScript.pushScene(LevelScript.worldIndex, LevelScript.stageIndex);
        playStageTrack();
        // restoreScreen returns to the screen before loading, then screenId is set to the level
        // screen right away.
        restoreScreen();
        screenId = STATE_LOADING;
    }

    /**
     * Loads the images of the scene named by LevelScript.sceneType: 0 is set by the main-menu
     * setup, 1 by pauseGame and enterSaveMode, and 2 by restartLevel when the save asks for the
     * scene 2 menus.
     */
    private static void loadSceneAssets() {
        BaseGameCanvas.initDefaults();
        if (LevelScript.sceneType == 0) {
            updateAnimation(100L);
            spriteList[0].loadFromResource("/a65");
            spriteList[1].loadFromResource("/a66");
            spriteList[2].loadFromResource("/a67");
            spriteList[3].loadFromResource("/a68");

            leftCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c00, (byte) 0, null);
            rightCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c01, (byte) 0, null);
            centerTitle = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c03, (byte) 0, null);
            updateAnimation(100L);
        }
        // Side arrows and markers are loaded for every scene type except 2, 3 and 4; types 2 and 4
        // get the title caps instead.
        if (LevelScript.sceneType != 2 && LevelScript.sceneType != 3 && LevelScript.sceneType != 4) {
            leftArrow = BaseGameCanvas.loadSpriteNoFlip((short)0x5f0f, (byte) 0, null);
            rightArrow = BaseGameCanvas.loadSprite((short)0x5f0f, (byte) 0, null, (byte)8);
            markerUp = BaseGameCanvas.loadSpriteNoFlip((short)0x5f13, (byte) 0, null);
            markerDown = BaseGameCanvas.loadSprite((short)0x5f13, (byte) 0, null, (byte)8);
        } else if (LevelScript.sceneType != 3) {
            leftCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c00, (byte) 0, null);
            rightCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c01, (byte) 0, null);
            centerTitle = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c03, (byte) 0, null);
        }
        if (LevelScript.sceneType == 2) {
            // The stage frame set is built only when the two frame ids differ; otherwise
            // stageFrames and stageIcons stay unset and releaseAssets skips them for scene 2.
            if (LevelScript.frameIdA != LevelScript.frameIdB) {
                stageFrames = new Image[2];
                stageFrames[0] = BaseGameCanvas.loadSprite((short) LevelScript.frameIdA, (byte) 0, null, (byte) 16);
                stageFrames[1] = BaseGameCanvas.loadSprite((short) LevelScript.frameIdB, (byte) 0, null, (byte) 16);
                updateAnimation(100L);

                stageIcons = new Image[5];
                stageIcons[0] = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c04, (byte) 0, null);
                stageIcons[1] = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c07, (byte) 0, null);
                stageIcons[2] = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c06, (byte) 0, null);
                stageIcons[3] = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c05, (byte) 0, null);
                stageIcons[4] = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c02, (byte) 0, null);
                updateAnimation(100L);

                leftCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c00, (byte) 0, null);
                rightCap = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c01, (byte) 0, null);
                centerTitle = BaseGameCanvas.loadSpriteNoFlip((short) 0x5c03, (byte) 0, null);
                updateAnimation(100L);

                BaseGameCanvas.loadSprite((short) 0x5f00, (byte) 0, null, (byte)4);
                BaseGameCanvas.loadSprite((short) 0x5f01, (byte) 0, null, (byte)4);
                BaseGameCanvas.loadSprite((short) 0x5f02, (byte) 0, null, (byte)4);
                BaseGameCanvas.loadSprite((short) 0x5f03, (byte) 0, null, (byte)4);

                updateAnimation(100L);

                stripIcons = new Image[6];
                stripLeft = BaseGameCanvas.loadSprite((short) 0x620a, (byte) 0, null, (byte) 16);
                stripFill = BaseGameCanvas.loadSprite((short) 0x620b, (byte) 0, null, (byte) 16);
                stripRight = BaseGameCanvas.loadSprite((short) 0x620c, (byte) 0, null, (byte) 16);
                updateAnimation(100L);
                stripIcons[0] = BaseGameCanvas.loadSprite((short) LevelScript.stripIdA, (byte) 0, null, (byte) 16);
                stripIcons[1] = BaseGameCanvas.loadSprite((short) LevelScript.stripIdB, (byte) 0, null, (byte) 16);
                updateAnimation(100L);

                stripBuffers = new Image[2];
                updateAnimation(100L);
                loadExtraAssets();
                updateAnimation(100L);
            }
            spriteList[4].loadFromResource("/a54");
        }
        // The panel backdrop is created once and reused; areaHeight scales its height to 240 wide.
        // Example bounds {0, 20, 200, 100}: 240 * 100 / 200 + 20 = 140, contentHeight 310 - 140 -
        // 14 = 156, and backdropY 320 - 140 - 14 = 166.
        if (LevelScript.sceneType == 1 && backdrop == null) {
            backdrop = new ShapeAnimation();
            backdrop.loadFromResource("/a53");
            backdrop.setOverrideColor(16777215);
            int[] bounds = new int[4];
            backdrop.getBounds(bounds);
            areaHeight = 240 * bounds[3] / bounds[2] + bounds[1];
            if (!barVisible) {
                elapsedTime = 0L;
            }
            contentHeight = 310 - areaHeight - 14;
            backdropY = 320 - areaHeight - 14;
            backdrop.playWithLoop(true);

            backdropTop = bounds[1];
        }
        // drawMessage draws text only while animPending is set.
        animPending = true;
        if (LevelScript.sceneType != 3) {
            iconImage = BaseGameCanvas.loadSpriteNoFlip((short) 0x5f0c, (byte) 0, null);
            arrowUpImage = BaseGameCanvas.loadSprite((short) 0x5f0c, (byte) 0, null, (byte) 16);
            arrowDownImage = BaseGameCanvas.loadSprite((short) 0x5f0c, (byte) 0, null, (byte) 4);
            BaseGameCanvas.loadSprite((short) 0x5f0c, (byte) 0, null, (byte) 8);
            scrollTopImage = BaseGameCanvas.loadSpriteNoFlip((short) 0x5f09, (byte) 0, null);
            scrollBottomImage = BaseGameCanvas.loadSpriteNoFlip((short) 0x5f0b, (byte) 0, null);
            scrollThumbImage = BaseGameCanvas.loadSpriteNoFlip((short) 0x5f0a, (byte) 0, null);
            if (LevelScript.sceneType == 0) {
                // A failed logo load is ignored and leaves logoImage as it was.
                try {
                    logoImage = Image.createImage("/c10.png");
                } catch (IOException _ioe) {
                }
            }
        }
        BaseGameCanvas.releaseResources();
    }

    /**
     * Frees what loadSceneAssets loaded, chosen by the same sceneType, so callers must run
     * unloadState before they change sceneType.
     */
    private static void releaseAssets() {
        if (LevelScript.sceneType != 2) {
            leftArrow = null;
            rightArrow = null;
            markerUp = null;
            markerDown = null;
            if (LevelScript.sceneType == 0) {
                leftCap = null;
                rightCap = null;
                centerTitle = null;
                spriteActive[0] = false;
                spriteActive[1] = false;
                spriteActive[2] = false;
                spriteActive[3] = false;
            }
        } else {
            leftCap = null;
            rightCap = null;
            centerTitle = null;
        }
        // When loadSceneAssets built no stage frame set, stageFrames is null and this part is
        // skipped.
        if (LevelScript.sceneType == 2 && stageFrames != null) {
            leftCap = null;
            rightCap = null;
            centerTitle = null;
            for (int i = 0; i < stripBuffers.length; i++) {
                stripBuffers[i] = null;
            }

            stripBuffers = null;
            tileImage = null;
            for (int i = 0; i < 2; i++) {
                stageFrames[i] = null;
            }
            for (int i = 0; i < 5; i++) {
                stageIcons[i] = null;
            }
            stageFrames = null;
            stageIcons = null;
        }
        iconImage = null;
        arrowUpImage = null;
        arrowDownImage = null;
        scrollTopImage = null;
        scrollBottomImage = null;
        scrollThumbImage = null;
        if (LevelScript.sceneType == 0) {
            logoImage = null;
        }
    }

    /**
     * Picks the frame and strip sprite ids that loadSceneAssets uses for scene 2 from
     * currentLevel; levels other than 0 to 3 return and leave the ids as they were.
     */
    public static final void resetPendingDelay() {
        int drawIndex;
        switch (currentLevel) {
            case 0: // '\0'
                LevelScript.frameIdA = 25346;
                LevelScript.frameIdB = 25345;
                LevelScript.stripIdA = 25094;
                drawIndex = 25091;
                break;
            case 1: // '\001'
                LevelScript.frameIdA = 25347;
                LevelScript.frameIdB = 25349;
                LevelScript.stripIdA = 25097;
                drawIndex = 25103;
                break;
            case 2: // '\002'
                LevelScript.frameIdA = 25347;
                LevelScript.frameIdB = 25345;
                LevelScript.stripIdA = 25097;
                drawIndex = 25091;
                break;
            case 3: // '\003'
                LevelScript.frameIdA = 25347;
                LevelScript.frameIdB = 25348;
                LevelScript.stripIdA = 25097;
                drawIndex = 25096;
                break;
            default:
                return;
        }
        LevelScript.stripIdB = drawIndex;
    }

    /**
     * Paints the whole 240 by 320 screen black and opens the clip to it.
     */
    private static void clearScreen(Graphics graphics1) {
        graphics1.setClip(0, 0, 240, 320);
        graphics1.setColor(0);
        graphics1.fillRect(0, 0, 240, 320);
    }

    // Menu background: a black screen with the main-menu animations of scene 0 over it.
    private static void paintBackground(Graphics g) {
        clearScreen(g);
        // Only the animations still marked active are drawn; releaseAssets clears those flags for
        // scene 0.
        for (int i = 0; i < 4; i++) {
            if (spriteActive[i]) {
                spriteList[i].paint(g);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    // Largest value among the odd entries after the two header entries of the wrap layout
    private static int maxSegmentValue(int bank, int index) {
        // Callers use the result as the width in pixels of the widest line, to place side arrows
        // or size a frame.
        short maxValue = 0;
        short[] segments = BaseGameCanvas.getWrapLayout(bank, index);
        int count = segments.length;
        if (count > 2) {
            for (int j = 2; j < count; j++) {
                short value;
                if ((value = segments[++j]) > maxValue) {
                    maxValue = value;
                }
            }
        }
        return maxValue;
    }

    /**
     * Draws the side arrows around the widest line and the sliding marker above the row (stepIndex
     * 1) or below it (stepIndex -1). The marker is hidden during its pause at each end. A segment
     * of -1 draws the plain label string instead.
     */
    private static void drawRow(Graphics g, int rowY, int segment, boolean showArrows, int x, int w, int h, String label) {
        if (showArrows) {
            g.drawImage(leftArrow, 120 - selectedTextWidth / 2 - leftArrow.getWidth(), rowY + h / 2, 6);
            g.drawImage(rightArrow, 120 + selectedTextWidth / 2, rowY + h / 2, 6);
            if (!needsRedraw) {
                Image image;
                int markerY;
                if (stepIndex == 1) {
                    image = markerUp;
                    markerY = rowY + h / 2 - leftArrow.getHeight() / 2;
                } else {
                    image = markerDown;
                    markerY = rowY + h / 2 + leftArrow.getHeight() / 2;
                }
                g.drawImage(image, lastCount, markerY, 20);
            }
        }
        if (segment != -1) {
            BaseGameCanvas.drawWrapped(g, segment, x, rowY, w, h, 0, 3);
            return;
        }
        BaseGameCanvas.drawText(g, label, 120, rowY, 17);
    }

    private static void updateSlide(long elapsed) {
        // While paused, time accumulates in markerPauseTime and movement resumes once it passes 400
        // ms.
        if (needsRedraw) {
            markerPauseTime += elapsed;
            if (markerPauseTime > 400L) {
                needsRedraw = false;
            }
        }
        if (!needsRedraw) {
            // The first frame after a selection only places the marker 2 pixels inside the left
            // end, once the text width is known.
            if (lastCount == 0 && selectedTextWidth != 0) {
                lastCount = 120 - selectedTextWidth / 2 + 2;
                return;
            }
            if (selectedTextWidth != 0) {
                int step;

                // Integer division can yield 0 on short frames, so the step is forced to at least
                // 1 to keep the marker moving; e.g. elapsed 20 and selectedTextWidth 100 give 2000/500 = 4
                // pixels.
                int delta = (step = (int) (elapsed * selectedTextWidth) / 500) == 0 ? 1 : step;
                lastCount += delta * stepIndex;
                // At either end, the marker turns around, moves to the other side of the row and
                // pauses.
                if (lastCount > 120 + selectedTextWidth / 2 - markerUp.getWidth()) {
                    lastCount = 120 + selectedTextWidth / 2 - markerUp.getWidth();
                    stepIndex = -1;
                    needsRedraw = true;
                    markerPauseTime = 0L;
                }
                if (lastCount < 120 - selectedTextWidth / 2) {
                    lastCount = 120 - selectedTextWidth / 2;
                    stepIndex = 1;
                    needsRedraw = true;
                    markerPauseTime = 0L;
                }
            }
        }
    }

    /**
     * Phase 1 setup outside the pause panel; rows are given at least two lines of height.
     */
    private static void runChoice() {
        measureEntryLines(150);
        if (maxEntryLines < 2) {
            maxEntryLines = 2;
        }
        selectedTextWidth = 0;
        lastCount = 0;
        stepIndex = 1;
        // Menus 3 and 4 open with the previously chosen answer highlighted.
        if (audioChoice != -1 && stage == 3) {
            savedMode = audioChoice;
        }
        if (guideLineChoice != -1 && stage == 4) {
            savedMode = guideLineChoice;
        }
    }

    /**
     * The title, if any, is wrapped at y 20, and the list starts 10 pixels below it.
     */
    private static void drawDialPanel(Graphics graphics1) {
        int top = 0;
        clearScreen(graphics1);
        if (segmentTargets[stage] != -1) {
            BaseGameCanvas.drawWrapped(graphics1, segmentTargets[stage], 20, 20, 200, BaseGameCanvas.getLineCount(segmentTargets[stage], 200) * BaseGameCanvas.lineSpacing,
                    0, 3);
            top += (BaseGameCanvas.getLineCount(segmentTargets[stage], 200) * BaseGameCanvas.lineSpacing * 1 + 20 + 0 + 0 + 10);
        } else { top += 20; }
        drawSegmentList(graphics1, top);
    }

    /**
     * Draws the up arrow, as many rows as fit with the highlight in the middle, and the down
     * arrow; it returns the y below the last arrow.
     */
    private static int drawSegmentList(Graphics g, int top) {
        int wBtn = arrowUpImage.getWidth();
        int hBtn = arrowUpImage.getHeight();
        int i = 0;
        int itemHeight = 0;
        itemCount = countSegments();
        // Each row takes 5 + (lineSpacing * maxEntryLines + 4) + 5 pixels, plus room for both scroll
        // buttons; e.g. lineSpacing 12, maxEntryLines 2 and 4 items give 4 * 38 = 152 plus the
        // buttons.
        int totalListHeight = itemCount * (5 + (BaseGameCanvas.lineSpacing * maxEntryLines + 2 + 2) + 5) + hBtn * 2;
        // If every row fits, the list is centred vertically; otherwise itemCount drops to the
        // number of rows that fit.
        if (318 - top - totalListHeight > 0) {
            top += (318 - top - 14 - (totalListHeight + hBtn * 2)) / 2;
        } else {
            itemCount = (318 - top - hBtn * 2) / (5 + (BaseGameCanvas.lineSpacing * maxEntryLines + 2 + 2) + 5);
        }
        g.setClip(0, 0, 240, 318);
        g.drawImage(arrowUpImage, 120 - wBtn / 2, top, 20);
        top += hBtn;
        g.setClip(0, 0, 240, 318);
        // Rows above the highlight: half the row count, one fewer when the count is even. Example:
        // 5 rows give 2 above, 4 rows give 1 above.
        int visibleCount = itemCount >> 1;
        if ((itemCount >> 1) * 2 == itemCount) {
            visibleCount--;
        }
        int idx = savedMode;
        for (i = 0; i < visibleCount; i++) {
            idx = prevWrappedIndex(idx);
        }
        boolean showArrows = false;
        int scrollBlocks = 0;
        String item = "";
        int offset = 0;
        g.setClip(14, 0, 212, 318);
        // With no rows above, the first row drawn is the highlight, so it gets the arrows and sets
        // selectedTextWidth.
        if (visibleCount == 0) {
            showArrows = true;
        }
        // Rows with fewer lines than maxEntryLines are padded so their text sits centred in the fixed
        // row height.
        int topPadding = 2 + (maxEntryLines - BaseGameCanvas.getLineCount(segmentFlags[idx], 150)) * BaseGameCanvas.lineSpacing / 2;
        short segment = segmentFlags[idx];
        itemHeight = BaseGameCanvas.getLineCount(segmentFlags[idx], 150) * BaseGameCanvas.lineSpacing;
        if (showArrows) {
            selectedTextWidth = maxSegmentValue(segmentFlags[idx], 150);
        }
        drawRow(g, top + 5 + topPadding, segment, showArrows, 45, 150, itemHeight, item);
        top += 5 + (BaseGameCanvas.lineSpacing * maxEntryLines + 2 + 2) + 5;
        for (i = 0; i < itemCount - 1; i++) {
            showArrows = false;
            // The walk moves to the next entry and wraps to groupStartIndex at the terminator, so
            // a short menu repeats its entries to fill the rows.
            idx = segmentFlags[idx + 1] != -1 ? nextWrappedIndex(idx) : groupStartIndex;
            if (idx == savedMode) {
                scrollBlocks = 1;
                if (scrollBlocks == 1) {
                    showArrows = true;
                }
            }
            scrollBlocks = 0;
            if (segmentFlags[idx] != -1) {
                scrollBlocks = 1;
            }
            if (scrollBlocks == 1) {
                g.setClip(14, 0, 212, 318);
                item = "";
                offset = 2 + (maxEntryLines - BaseGameCanvas.getLineCount(segmentFlags[idx], 150)) * BaseGameCanvas.lineSpacing / 2;
                segment = segmentFlags[idx];
                if (idx == savedMode) {
                    selectedTextWidth = maxSegmentValue(segment, 150);
                }
                drawRow(g, top + 5 + offset, segment, showArrows, 45, 150, BaseGameCanvas.getLineCount(segment, 150) * BaseGameCanvas.lineSpacing, item);
                top += 5 + (BaseGameCanvas.lineSpacing * maxEntryLines + 2 + 2) + 5;
            }
        }
        g.setClip(0, 0, 240, 318);
        g.drawImage(arrowDownImage, 120 - wBtn / 2, top, 20);
        return top;
    }

    /**
     * Phase 1 update outside the pause panel.
     */
    private static void updatePlayfield(long elapsed) {
        updateSlide(elapsed);
        int handled = 0;
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case KEY_FIRE:
                    // Only the first fire key of a frame acts, because commitSelection may already
                    // have changed the menu.
                    if (handled == 0) {
                        handled = 1;
                        if (segmentFlags[savedMode] == 115) {
                            if (!autoAdvance) {
                                selectItem(17);
                            } else {
                                selectItem(22);
                            }
                            break;
                        }
                        if (isSelectable()) {
                            // In menu 4 the answer is stored in record 1 before the action runs.
                            if (stage == 4) {
                                guideLineChoice = savedMode;
                                saveSettings();
                                commitSelection();
                            } else {
                                commitSelection();
                            }
                        }
                    }
                    break;
                // Key 32768 leads back: it does nothing in menus 0, 1, 3, 4, 9 and 18, ends a
                // system pause in menu 10, opens menu 0 from menu 17, and pops the back stack
                // elsewhere.
                case 0x8000: // 32768
                    switch (stage) {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 3: // '\003'
                        case 4: // '\004'
                        case 9: // '\t'
                        case 18: // '\022'
                            break;
                        case 10: // '\n'
                            endTransition();
                            break;
                        default:
                            if (stage == 17) {
                                selectItem(0);
                            } else if (hasSavedSelection()) {
                                restoreSelection();
                            }
                            break;
                    }
                    break;
                case KEY_UP:
                    retreatSelection(true);
                    break;
                case KEY_DOWN:
                    advanceSelection(true);
                    break;

            }
        }
    }

    /**
     * Phase 8 setup: arms the opening animation.
     */
    private static void runBanner() {
        firstFrame = true;
        barTransitionTime = 0L;
    }

    private static void drawSlideScene(Graphics g) {
        int y;
        int h;
        // Outside the pause screen, the highlighted entry is shown as a text centred on black.
        if (screenId != STATE_PAUSE_MENU) {
            clearScreen(g);
            y = (320 - (h = BaseGameCanvas.getLineCount(segmentFlags[savedMode], 200) * BaseGameCanvas.lineSpacing)) / 2;
            BaseGameCanvas.drawWrapped(g, segmentFlags[savedMode], 20, y, 200, h, 0, 3);
            return;
        }
        if (hideBar) {
            drawOutroTransition(g);
        } else {
            // After the panel has opened, the text is centred in the panel above the backdrop.
            if (barVisible) {
                drawHeaderBars(g);
                y = areaHeight;
                BaseGameCanvas.drawWrapped(g, segmentFlags[savedMode], 18, (320 - y - 10) / 2 + 10, 204,
                        BaseGameCanvas.getLineCount(segmentFlags[savedMode], 204) * BaseGameCanvas.lineSpacing, 0, 3);
                g.setClip(0, 0, 240, 320);
                backdrop.setViewport(0, backdropY, 240, y);
            } else {
                drawIntroTransition(g);
                // When the opening animation finishes in this frame, the panel is drawn at once,
                // so no frame is left empty.
                if (barVisible) {
                    drawSlideScene(g);
                }
            }
        }
        drawOverlays(g);
    }

    private static void updateSummary(long elapsed) {
        if (LevelScript.sceneType == 1) {
            updateSway(elapsed);
        }
        // Menu 20 is the save screen: once the panel has opened the game is saved and the closing
        // animation starts, and when that ends tickTransition calls leaveSaveMode.
        if (stage == 20) {
            if (hideBar) {
                tickTransition(elapsed);
                return;
            }
            if (barVisible) {
                saveGame();
                startTransition();
                return;
            }
            // The first frame after arming is skipped so the load time is not counted into
            // barTransitionTime.
            if (firstFrame) {
                firstFrame = false;
                return;
            }
            barTransitionTime += elapsed;
            return;
        }
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case KEY_FIRE:
                    if (isSelectable()) {
                        commitSelection();
                    }
                    break;
                case 0x8000: // 32768
                    if (hasSavedSelection()) {
                        restoreSelection();
                    }
                    break;
                case KEY_UP:
                    retreatSelection(true);
                    break;
                case KEY_DOWN:
                    advanceSelection(true);
                    break;
            }
        }
    }

    /**
     * Phase 2 setup: the entries of the menu become texts of one scrolling wheel, sized to the
     * space under the title.
     */
    private static void runDial() {
        selectedIconHeight = 0;
        if (segmentTargets[stage] != -1) {
            selectedIconHeight = BaseGameCanvas.getLineCount(segmentTargets[stage], 200) * BaseGameCanvas.lineSpacing;
        }
        int[] segs = new int[countSegments()];
        for (int j = 0; j < segs.length; j++) {
            segs[j] = segmentFlags[groupStartIndex + j];
        }
        // Without the panel backdrop the wheel is 190 wide; with it, the width leaves room for the
        // rail inside the panel.
        if (LevelScript.sceneType != 1) {
            listLeft = 190;
            listTop = 298 - selectedIconHeight - 5 - 14;
        } else {
            listTop = contentHeight - 6 - selectedIconHeight;
            listLeft = 210 - scrollTopImage.getWidth() - 5 - 3;
        }
        setupWheel(segs, listLeft, listTop);
        firstFrame = true;
        barTransitionTime = 0L;
    }

    private static void drawListScene(Graphics g) {
        int y = 0;
        // Without the panel backdrop, the title and wheel are drawn on black.
        if (LevelScript.sceneType != 1) {
            clearScreen(g);
            if (segmentTargets[stage] != -1) {
                BaseGameCanvas.drawWrapped(g, segmentTargets[stage], 22, 22, 200, selectedIconHeight, 0, 3);
                y += 22 + selectedIconHeight;
            }
            drawWheel(g, 25, y + 5, -1, -1, -1);
            return;
        }
        if (hideBar) {
            drawOutroTransition(g);
        } else {
            if (barVisible) {
                drawHeaderBars(g);
                if (segmentTargets[stage] != -1) {
                    BaseGameCanvas.drawWrapped(g, segmentTargets[stage], 18, 10, 204, selectedIconHeight, 0, 3);
                    y = selectedIconHeight;
                }
                y += 13;
                drawWheel(g, 20, y, 225 - scrollTopImage.getWidth() - 3, y, y + listTop);
                g.setClip(0, 0, 240, 320);
                backdrop.setViewport(0, backdropY, 240, areaHeight);
            } else {
                drawIntroTransition(g);
                if (barVisible) {
                    drawListScene(g);
                }
            }
        }
        drawOverlays(g);
    }

    private static void updateStats(long elapsed) {
        int handled = 0;
        // With the panel, keys are ignored while the panel opens or closes; other keys scroll the
        // wheel.
        if (LevelScript.sceneType == 1) {
            if (hideBar) {
                tickTransition(elapsed);
                handled = 1;
            } else if (!barVisible) {
                if (firstFrame) {
                    firstFrame = false;
                } else {
                    barTransitionTime += elapsed;
                }
                handled = 1;
            } else {
                updateSway(elapsed);
            }
        }
        if (handled == 0) {
            for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
                switch (BaseGameCanvas.readyKeys[i]) {
                    case KEY_FIRE:
                        if (isSelectable()) {
                            commitSelection();
                        }
                        break;
                    case 0x8000: // 32768
                        if (hasSavedSelection()) {
                            restoreSelection();
                        }
                        break;
                    default:
                        scrollWheel(BaseGameCanvas.readyKeys[i]);
                        break;
                }
            }
        }
    }

    /**
     * Phase 3 setup. Outside the pause screen, the wheel holds LevelScript.menuTitle above the
     * summary; if too little room is left, no wheel is set up.
     */
    private static void runTimer() {
        int boxWidth;
        int[] items;
        int top;
        if (screenId != STATE_PAUSE_MENU) {
            items = new int[1];
            items[0] = LevelScript.menuTitle;
            if (LevelScript.summaryText != -1) {
                // The summary box takes its wrapped text plus one line and 5 pixels, and the wheel
                // gets what remains above y 208.
                textHeight = BaseGameCanvas.getLineCount(LevelScript.summaryText, 200) * BaseGameCanvas.lineSpacing + 5 + BaseGameCanvas.lineSpacing;
                top = 218 - textHeight - 10;
            } else {
                textHeight = 0;
                top = 218;
            }
            extraHeight = top;
            if (extraHeight <= BaseGameCanvas.lineSpacing) {
                return;
            }
            boxWidth = 200;
        } else {
            items = new int[1];
            items[0] = LevelScript.summaryText;
            textWidth = 204 - iconImage.getWidth() * 2;
            panelHeight = BaseGameCanvas.getLineCount(98, textWidth) * BaseGameCanvas.lineSpacing + 3;
            panelWidth = maxSegmentValue(98, textWidth);
            textHeight = BaseGameCanvas.getLineCount(LevelScript.summaryText, textWidth) * BaseGameCanvas.lineSpacing;
            int totalHeight = panelHeight + 10 + textHeight;
            // When heading and text do not both fit, the heading is pinned at y 15 and the wheel
            // takes the remaining height.
            if (totalHeight > contentHeight) {
                panelTop = 15;
                top = contentHeight - panelHeight - 5;
            } else {
                panelTop = 10 + (contentHeight - totalHeight) / 2;
                top = textHeight + 10;
            }
            extraHeight = top;
            boxWidth = textWidth;
        }
        setupWheel(items, boxWidth, extraHeight);
    }

    private static void drawSummaryPanel(Graphics g) {
        // On the pause screen, the heading box sits beside the icon and the summary wheel below
        // it, over the panel.
        if (screenId == STATE_PAUSE_MENU) {
            drawHeaderBars(g);
            int iconWidth = iconImage.getWidth();
            g.drawImage(iconImage, 20, panelTop + panelHeight / 2, 6);
            g.setColor(65280);
            g.drawRect(18 + iconWidth + 3, panelTop, panelWidth, panelHeight);
            BaseGameCanvas.drawWrapped(g, 98, 20 + iconWidth + 3, panelTop + 2, textWidth,
                    textHeight, 0, 20);
            drawWheel(g, 20 + iconWidth, panelTop + 5 + panelHeight, 222 - iconWidth, panelTop + panelHeight + 2,
                    panelTop + panelHeight + extraHeight);
            g.setClip(0, 0, 240, 320);
            backdrop.setViewport(0, backdropY, 240, areaHeight);
            drawOverlays(g);

        } else {
            paintBackground(g);
            int top = 0;
            int bodyHeight = BaseGameCanvas.getLineCount(98, 200) * BaseGameCanvas.lineSpacing + 3;
            int halfWidth = centerTitle.getWidth() / 2;
            g.drawImage(leftCap, 120 - halfWidth, top + 10, 24);
            g.drawImage(rightCap, 120 + halfWidth, top + 10, 20);
            g.drawImage(centerTitle, 120 - halfWidth, top + 10, 20);
            g.drawImage(LevelScript.subtitleImage, 120 - centerTitle.getWidth() / 2, top + 10 + centerTitle.getHeight(), 20);
            top += 10 + leftCap.getHeight();
            // The wheel is drawn only when runTimer built one.
            if (extraHeight > BaseGameCanvas.lineSpacing) {
                drawWheel(g, 20, top + 5, -1, top, top + 5 + extraHeight);
            }
            if (extraHeight > BaseGameCanvas.lineSpacing) {
                top += extraHeight;
            }
            top += 5;
            // The summary text, when present, is drawn below the framed heading.
            if (LevelScript.summaryText != -1) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(iconImage, 18, top - 2 + bodyHeight / 2, 6);
                g.setColor(65280);
                g.drawRect(18 + iconImage.getWidth() + 1, top - 2,
                        BaseGameCanvas.measureTextAt(98) + 3, bodyHeight);
                BaseGameCanvas.drawTextIndex(g, 98, 20 + iconImage.getWidth() + 1,
                        top, 20);
                g.setClip(0, 0, 240, 320);
                top += BaseGameCanvas.lineSpacing + 5;
                BaseGameCanvas.drawWrapped(g, LevelScript.summaryText, 20, top, 200, textHeight, 0, 20);
                g.setClip(0, 0, 240, 320);
            }
        }

    }

    /**
     * Key 1024 and fire do nothing, 32768 returns to the previous menu and 38944 calls
     * LevelScript.goBack; other keys scroll the wheel if one exists.
     */
    private static void updateSummaryPanel(long delta) {
        if (LevelScript.sceneType == 1) {
            updateSway(delta);
        }
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case 1024:
                case KEY_FIRE:
                    break;
                case 32768:
                    restoreSelection();
                    break;
                case 38944:
                    LevelScript.goBack();
                    break;
                default:
                    if (extraHeight > BaseGameCanvas.lineSpacing) {
                        scrollWheel(BaseGameCanvas.readyKeys[i]);
                    }
                    break;
            }
        }
    }

    public static final void initStats() {
        itemIds = new int[7];
        itemValues = new int[7];
        itemIds[0] = 108;
        itemIds[1] = 109;
        itemIds[2] = 110;
        itemIds[3] = 186;
        itemIds[4] = 111;
        itemIds[5] = 112;
        // computeScore must run before itemValues are filled, because it sets shotTotal, hitPercent and
        // clamps playTime, which rows 1, 2 and 4 read.
        int score = computeScore();
        itemCount = itemIds.length - 1;
        bonusCount += score;
        itemValues[0] = BattleScene.offsetX;
        itemValues[1] = shotTotal;
        itemValues[2] = hitPercent;
        itemValues[3] = BattleScene.offsetY;
        itemValues[4] = (int) LevelScript.playTime;
        itemValues[5] = score;
        // Example: a playTime of 125000 ms gives 2 minutes and 5 seconds, shown as 2'05.
        playMinutes = (int) LevelScript.playTime / 60000;
        playSeconds = (int) (LevelScript.playTime - playMinutes * 60000) / 1000;
        scrollOffset = 0;
        lastRowShown = false;
    }

    /**
     * Draws the title, the framed heading (text 107) and the statistic rows from scrollOffset
     * until y 280.
     */
    private static void drawStatList(Graphics g) {
        paintBackground(g);
        int top = 0;
        int halfWidth = centerTitle.getWidth() / 2;
        g.drawImage(leftCap, 120 - halfWidth, top + 10, 24);
        g.drawImage(rightCap, 120 + halfWidth, top + 10, 20);
        g.drawImage(centerTitle, 120 - halfWidth, top + 10, 20);
        g.drawImage(LevelScript.subtitleImage, 120 - centerTitle.getWidth() / 2, top + 10 + centerTitle.getHeight(), 20);
        top += 10 + leftCap.getHeight();
        top += 10;
        g.setClip(0, 0, 240, 320);
        g.setColor(65280);

        int currentY = top;
        int HEADER_HEIGHT = BaseGameCanvas.getLineCount(107, 200) * BaseGameCanvas.lineSpacing + 2;
        g.drawRect(20, top, maxSegmentValue(107, 200), HEADER_HEIGHT);
        BaseGameCanvas.drawWrapped(g, 107, 21, top + 1, 200, HEADER_HEIGHT, 0, 20);
        top = currentY + (HEADER_HEIGHT + 10);

        int endIndex = scrollOffset;
        int trackCount = 0;
        for (int i = scrollOffset; top < 280 && i < itemCount; i++) {
            // The label wraps in 200 pixels minus the width of the text "100000", so a value of up
            // to six digits fits at the right.
            int width = 200 - BaseGameCanvas.measureBytes(BaseGameCanvas.encodeText("100000"));
            int textLen = BaseGameCanvas.getLineCount(itemIds[i], width);
            int rowHeight = BaseGameCanvas.lineSpacing * textLen;
            int itemY = top;
            top += rowHeight + 5;
            // A row that would pass y 280 is not drawn, and the loop stops.
            if (top > 280) {
                break;
            }
            endIndex = i + 1;
            BaseGameCanvas.drawWrapped(g, itemIds[i], 20, itemY, width,
                    rowHeight, 0, 20);

            if (i == 2) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(itemValues[i] + "%"), 220,
                        itemY, Graphics.RIGHT | Graphics.TOP);
            } else if (i == 4) {
                // play time as minutes'seconds
                if (playSeconds < 10) {
                    BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(playMinutes + "'0"
                            + playSeconds), 220, itemY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(playMinutes + "'"
                            + playSeconds), 220, itemY, Graphics.RIGHT | Graphics.TOP);
                }
            } else if (i == 5) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(itemValues[i]
                        + ""), 220, itemY, Graphics.RIGHT | Graphics.TOP);
            } else {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(itemValues[i]
                        + ""), 220, itemY, Graphics.RIGHT | Graphics.TOP);
            }
            ++trackCount;
        }
        // lastRowShown marks that the last row is visible, which stops further downward scrolling
        // in handleKeyInput.
        lastRowShown = endIndex == itemCount;
        // The rail appears only when some rows are hidden; the thumb moves one equal step per
        // hidden row.
        if (trackCount < itemCount) {
            int lastThumbPos = 0;
            g.setClip(0, 0, 240, 320);
            g.drawImage(scrollTopImage, 234, 40, 17);
            int barHeight = 260 - scrollTopImage.getHeight() - 2 - 2 - scrollBottomImage.getHeight();

            g.setColor(4226252);
            g.fillRect(233, 40 + scrollTopImage.getHeight() + 2, 3, barHeight);

            int trackStart = 40 + scrollTopImage.getHeight() + 4;
            int trackEnd = trackStart + barHeight - 4 - scrollThumbImage.getHeight();
            int trackHeight = trackEnd - trackStart;
            int trackDiv = itemCount - trackCount;
            lastThumbPos = trackHeight / trackDiv * scrollOffset;

            g.drawImage(scrollThumbImage, 234, trackStart + lastThumbPos, 17);
            g.drawImage(scrollBottomImage, 234, 300, 33);
        }
    }

    /**
     * Key 1024 is dropped and key 38944 calls LevelScript.goBack; up and down move the first
     * visible row, and down stops once the last row is shown.
     */
    private static void handleKeyInput(long delta) {
        for (int t = 0; t < BaseGameCanvas.readyCount; t++) {
            int keyCode = BaseGameCanvas.readyKeys[t];
            switch (keyCode) {
                case 1024:
                    break;
                case 38944:
                    LevelScript.goBack();
                    break;
                case KEY_UP:
                    if (scrollOffset > 0) --scrollOffset;
                    break;
                case KEY_DOWN:
                    if (scrollOffset < itemCount && !lastRowShown) ++scrollOffset;
                    break;
                default:
                    scrollWheel(keyCode);
                    break;
            }
        }
    }


    private static int computeScore() {
        shotTotal = BattleScene.hitCount + BattleScene.missCount;
        // No shots counts as 100 percent.
        hitPercent = (shotTotal == 0) ? 100 : BattleScene.hitCount * 100 / shotTotal;
        if (LevelScript.playTime <= 0L) {
            return 0;
        }
        // Play time is raised to at least one second, so the division by whole seconds cannot be
        // by zero.
        LevelScript.playTime = (LevelScript.playTime < 1000L) ? 1000L : LevelScript.playTime;
        // Example: hitPercent 80, offsetX 50, offsetY 2 and 100 seconds give (500 - 200) / 100 =
        // 3, and 80 * 100 * 3 = 24000, plus a random 500 to 1000.
        int score = (int) (hitPercent * 100 * ((10 * BattleScene.offsetX - BattleScene.offsetY * 100) / (LevelScript.playTime / 1000L))) + randomInRange(500, 1000);
        if (score < 0) {
            return 0;
        }
        return score;
    }

    /**
     * Phase 7 setup: measures the message text for centring. When a footer is set, the text goes
     * into a wheel capped so that six lines stay free above it and 14 pixels below.
     */
    private static void updateLayout() {
        if (LevelScript.dialogText != -1) {
            blockHeight = BaseGameCanvas.getLineCount(LevelScript.dialogText, 240)
                    * BaseGameCanvas.lineSpacing;
        }

        if (LevelScript.dialogExtra != -1) {
            blockHeight = BaseGameCanvas.getLineCount(LevelScript.dialogText, 240)
                    * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing;
        }
        if (LevelScript.dialogFooter != -1) {
            int[] ops = new int[1];
            ops[0] = LevelScript.dialogText;

            int maxHeight = 320 - BaseGameCanvas.lineSpacing * 6 - 14;
            int h = BaseGameCanvas.getLineCount(LevelScript.dialogText, 200) * BaseGameCanvas.lineSpacing
                    + BaseGameCanvas.lineSpacing;
            if (h > maxHeight) {
                h = maxHeight;
            }
            setupWheel(ops, 200, h);
        }
    }

    /**
     * Draws one of four message layouts, depending on which LevelScript dialog fields are set.
     */
    private static void drawMessage(Graphics g) {
        int width = 240;
        int drawX = 0;
        if (drawBackdrop) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        } else {
            paintBackground(g);
            width = 200;
            drawX = 20;
        }

        if (!LevelScript.messagesHidden && animPending && LevelScript.dialogText != -1) {
            // A rank prefixes the text on one centred line.
            if (LevelScript.dialogRank != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(LevelScript.dialogRank + BaseGameCanvas.decodeTextAt(LevelScript.dialogText)),
                        120, 160, 3);
            } else if (LevelScript.dialogExtra != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(BaseGameCanvas.decodeTextAt(215) + " " + LevelScript
                                .dialogExtra), 120,
                        160 - blockHeight / 2, 17);

                BaseGameCanvas.drawWrapped(g, LevelScript.dialogText, drawX, 160 - blockHeight / 2
                                + BaseGameCanvas.lineSpacing, width, 320,
                        0, 3);
            } else if (LevelScript.dialogFooter != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(BaseGameCanvas.decodeTextAt(LevelScript.dialogFooter)),
                        120, BaseGameCanvas.lineSpacing * 3, 17);
                int boxTop = BaseGameCanvas.lineSpacing * 6;
                drawWheel(g, 20, boxTop, -1, boxTop - 3, 306);
            } else {
                BaseGameCanvas.drawWrapped(g, LevelScript.dialogText, drawX, 160 - blockHeight / 2
                                + 0, width, 320,
                        0, 3);
            }
        }
    }

    /**
     * Key 38944 marks the message as skipped and calls goBack, key 32768 starts a new game, and
     * fire reloads the saved game when one exists, otherwise starts a new game.
     */
    private static void handleAction(long delta) {
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            int keyCode = BaseGameCanvas.readyKeys[i];
            switch (keyCode) {
                case 38944:
                    messageSkipped = true;
                    LevelScript.goBack();
                    break;
                case 32768:
                    startNewGame();
                    break;
                case KEY_FIRE:
                    if (autoAdvance) {
                        restartLevel();
                    } else {
                        startNewGame();
                    }
                    break;
                default:
                    scrollWheel(keyCode);
                    break;
            }
        }
    }

    /**
     * Phase 1 setup inside the pause panel: besides the list values it arms the opening animation.
     */
    private static void resetState() {
        measureEntryLines(ENTRY_WRAP_WIDTH);
        // At least two lines are reserved per list row even if measureEntryLines yields fewer.
        if (maxEntryLines < 2) {
            maxEntryLines = 2;
        }
        selectedTextWidth = 0;
        itemCount = 0;
        lastCount = 0;
        stepIndex = 1;
        barTransitionTime = 0L;
        firstFrame = true;
        if (audioChoice != -1 && stage == 3) {
            savedMode = audioChoice;
        }
        if (guideLineChoice != -1 && stage == 4) {
            savedMode = guideLineChoice;
        }
        selectedIconHeight = 0;
    }

    /**
     * Paints the white strip under the panel, the panel narrowed by sway on both sides, and,
     * except in menu 20, the moving marker bar with a thin line on the side it moved away from.
     */
    private static void drawHeaderBars(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + backdropTop, 240, areaHeight - backdropTop);
        int backR = 797744;
        int topR = 1066068;

        g.setColor(backR);
        g.fillRect(15 + sway, 10, 210 - sway * 2, contentHeight + backdropTop);
        backdrop.setViewport(0, backdropY, 240, areaHeight);
        if (stage != 20) {
            if (barDirection == -1) {
                g.setColor(topR);
                g.fillRect(barX, 10, 21, contentHeight + backdropTop);
                g.setColor(2245730);
                g.fillRect(barX + 21 + 5, 10, 3, contentHeight + backdropTop);
            } else {
                g.setColor(2245730);
                g.fillRect(barX, 10, 3, contentHeight + backdropTop);
                g.setColor(topR);
                g.fillRect(barX + 3 + 5, 10, 21, contentHeight + backdropTop);
            }

        }
    }

    /**
     * The backdrop is painted in two passes with different flags, after the panel contents.
     */
    private static void drawOverlays(Graphics g) {
        backdrop.paintWithFlags(g, 0x4002);

        backdrop.paintWithFlags(g, 0x8002);
    }

    // Opening animation over 1500 ms: the backdrop slides in, then a bar grows up and widens
    private static void drawIntroTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + backdropTop, 240, areaHeight - backdropTop);

        // Colour channels blend linearly from the start to the end colour over 1500 ms; e.g. red
        // at barTransitionTime 750 is 164 + (-152)*750/1500 = 88.
        int r = fadeStartRed + (fadeEndRed - fadeStartRed) * (int) barTransitionTime / 1500;
        int gg = fadeStartGreen + (fadeEndGreen - fadeStartGreen) * (int) barTransitionTime / 1500;
        int b = fadeStartBlue + (fadeEndBlue - fadeStartBlue) * (int) barTransitionTime / 1500;

        if (barTransitionTime < 500L) {
            // First stage: the backdrop slides in from the left; at 250 ms its x is 250 * 240 /
            // 500 - 240 = -120.
            backdrop.setViewport((int) (barTransitionTime * 240L) / 500 - 240, backdropY, 240, areaHeight);

        } else if (barTransitionTime < 1000L) {
            backdrop.setViewport(0, backdropY, 240, areaHeight);
            g.setColor(r, gg, b);

            // The bar grows upward from backdropY until it spans contentHeight.
            int h = (int) ((barTransitionTime - 500L) * (contentHeight - 10)) / 500;
            // The bar is 20 pixels wide at x 110, centred on x 120.
            g.fillRect(110, backdropY - 10 - h, 20, h + 10 + backdropTop);

        } else if (barTransitionTime < 1500L) {
            backdrop.setViewport(0, backdropY, 240, areaHeight);
            g.setColor(r, gg, b);
            // Third stage: the bar widens; at the end d is 95, so it spans x 15 with width 210,
            // the same rectangle drawHeaderBars uses for the panel when sway is 0.
            int d = (int) ((barTransitionTime - 1000L) * 95L) / 500;
            g.fillRect(110 - d, 10, (d + 10) * 2, contentHeight + backdropTop);
        } else {
            // Once past 1500 ms the panel counts as open; callers then draw its contents.
            barVisible = true;
            barTransitionTime = 0L;
        }
    }

    // Closing animation, the opening one played over 900 ms while the timer counts down
    private static void drawOutroTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + backdropTop, 240, areaHeight - backdropTop);

        // tickTransition lowers the time from 900, so the stages run backwards: the panel narrows
        // first, then the bar shrinks, then the backdrop slides out to the left.
        int duration = 900;
        int r = fadeStartRed + (fadeEndRed - fadeStartRed) * (int) barTransitionTime / duration;
        int gg = fadeStartGreen + (fadeEndGreen - fadeStartGreen) * (int) barTransitionTime / duration;
        int b = fadeStartBlue + (fadeEndBlue - fadeStartBlue) * (int) barTransitionTime / duration;
        if (barTransitionTime < 300L) {
            backdrop.setViewport((int) (barTransitionTime * 240L) / 300 - 240, backdropY, 240, areaHeight);
        } else if (barTransitionTime < 600L) {
            backdrop.setViewport(0, backdropY, 240, areaHeight);
            g.setColor(r, gg, b);
            int h = (int) ((barTransitionTime - 300L) * (contentHeight - 10)) / 300;

            g.fillRect(110, backdropY - 10 - h, 20, h + 10 + backdropTop);
        } else if (barTransitionTime < 900L) {
            backdrop.setViewport(0, backdropY, 240, areaHeight);
            g.setColor(r, gg, b);
            int d = (int) ((barTransitionTime - 600L) * 95L) / 300;
            g.fillRect(110 - d, 10, (d + 10) * 2, contentHeight + backdropTop);
        }
    }

    /**
     * When the time reaches zero, the pause (menu 10) or save screen (menu 20) is left, and both
     * flags are cleared so the next opening starts from the beginning.
     */
    private static void tickTransition(long delta) {
        barTransitionTime -= delta;
        if (barTransitionTime <= 0L) {
            if (stage == 10) {
                resumeFromPause();
            } else if (stage == 20) {
                leaveSaveMode();
            }
            hideBar = false;
            barVisible = false;
        }
    }

    /**
     * Phase 1 draw inside the pause panel: closing, open, or opening animation.
     */
    private static void drawCurrentState(Graphics g) {
        if (hideBar) {
            drawOutroTransition(g);
        } else if (barVisible) {
            int offsety = 10;
            drawHeaderBars(g);
            if (segmentTargets[stage] != -1) {
                selectedIconHeight = BaseGameCanvas.getLineCount(segmentTargets[stage], 204) * BaseGameCanvas.lineSpacing;
                BaseGameCanvas.drawWrapped(g, segmentTargets[stage], 18, 10, 204, selectedIconHeight, 0, 3);
                offsety += 3 + selectedIconHeight;
            }
            drawItemList(g, offsety);
        } else {
            drawIntroTransition(g);
            if (barVisible) drawCurrentState(g);
        }
        drawOverlays(g);
    }

    // Draws the visible rows of the list centred on the selected entry, with arrows above and below
    private static int drawItemList(Graphics g, int offsety) {
        int mh = arrowUpImage.getWidth();
        int nw = arrowUpImage.getHeight();
        itemCount = countSegments();

        // Row pitch: 5 px margins on each side plus maxEntryLines text lines and 4 px of padding.
        int fp =
                5
                        + (BaseGameCanvas.lineSpacing * maxEntryLines + 2 + 2)
                        + 5;

        int itemcount = (fp) * itemCount;
        // set when not even one row fits; the arrows are then drawn over the single row
        boolean squeezed = false;
        int areaSpan;
        int listHeight;

        // If every row fits above the backdrop, the list is centred in the area; otherwise the row
        // count shrinks, and to 1 when not even one row fits.
        if (contentHeight - offsety - itemcount > 0) {
            areaSpan = 318 - offsety - areaHeight;
            listHeight = itemcount;
        } else {
            itemCount = (contentHeight - offsety - nw * 2) / fp;
            if (itemCount <= 0) {
                squeezed = true;
                itemCount = 1;
            }

            areaSpan = contentHeight - selectedIconHeight - 3;
            listHeight = (fp) * itemCount;
        }

        int top = offsety + (areaSpan - (listHeight + nw * 2)) / 2;
        top += 3;

        // Arrows are drawn only when the menu has more than one entry.
        if (countSegments() > 1) {
            g.setClip(0, 0, 240, 318);
            if (squeezed) {
                top += nw;
            }
            g.drawImage(arrowUpImage, 120 - mh / 2, top, 20);
            if (!squeezed) {
                top += nw;
            }
        }
        g.setClip(0, 0, 240, 318);
        int idx = savedMode;
        // Same rule as drawSegmentList: the highlight goes in the middle row.
        int rowsAbove = (itemCount >> 1) * 2 == itemCount ? (itemCount >> 1) - 1 : itemCount >> 1;
        for (int i = 0; i < rowsAbove; ++i) {
            idx = prevWrappedIndex(idx);
        }
        boolean focus = false;
        short kind = segmentFlags[idx];
        // Entry 117 is shown as 127 or 168 depending on the two mode flags, matching the choice
        // made on confirm in updatePauseList.
        if (kind == 117) {
            if (!isSpecialMode() && isAlwaysVisible()) {
                kind = 127;
            } else if (isSpecialMode() && !isAlwaysVisible()) {
                kind = (short) 168;
            }
        }
        if (rowsAbove == 0) {
            focus = true;
            selectedTextWidth = maxSegmentValue(kind, 150);
        }
        // The clip follows the sway of the panel, so text never passes its edges.
        g.setClip(15 + sway, 0, 210 - sway * 2, 320);
        // Short labels are centred vertically within the reserved maxEntryLines lines.
        drawRow(g, top + 5 + (2 + (maxEntryLines - BaseGameCanvas.getLineCount(segmentFlags[idx], ENTRY_WRAP_WIDTH))
                        * BaseGameCanvas.lineSpacing / 2), kind, focus, 57, ENTRY_WRAP_WIDTH,
                BaseGameCanvas.getLineCount(kind, ENTRY_WRAP_WIDTH) * BaseGameCanvas.lineSpacing, "");
        top += (fp);
        for (int i = 0; i < itemCount - 1; ++i) {
            // At the terminator the walk wraps to the first entry of the menu.
            idx = (segmentFlags[idx + 1] != -1) ? nextWrappedIndex(idx) : groupStartIndex;
            focus = idx == savedMode;
            if (segmentFlags[idx] == -1) {
                continue;
            }
            g.setClip(15 + sway, 0, 210 - sway * 2, 320);
            kind = segmentFlags[idx];
            if (kind == 117) {
                if (!isSpecialMode() && isAlwaysVisible()) {
                    kind = 127;
                } else if (isSpecialMode() && !isAlwaysVisible()) {
                    kind = 168;
                }
            }
            if (idx == savedMode) {
                selectedTextWidth = maxSegmentValue(kind, 150);
            }

            drawRow(g, top + 5 + (2 + (maxEntryLines - BaseGameCanvas.getLineCount(segmentFlags[idx], ENTRY_WRAP_WIDTH))
                            * BaseGameCanvas.lineSpacing / 2), kind, focus, 57, ENTRY_WRAP_WIDTH,
                    BaseGameCanvas.getLineCount(kind, ENTRY_WRAP_WIDTH) * BaseGameCanvas.lineSpacing, "");

            top += (fp);
        }

        if (countSegments() > 1) {
            g.setClip(0, 0, 240, 318);
            if (squeezed) {
                top -= nw;
            }
            g.drawImage(arrowDownImage, 120 - mh / 2, top, 20);
        }

        g.setClip(0, 0, 240, 318);
        return top;
    }

    /**
     * Starts the closing animation; 900 ms is the length drawOutroTransition uses.
     */
    private static void startTransition() {
        hideBar = true;
        barTransitionTime = 900L;
    }

    /**
     * Phase 1 update inside the pause panel: the opening animation runs first with input ignored,
     * then the closing one; only an open panel takes keys.
     */
    private static void updatePauseList(long delta) {
        if (!barVisible) {
            if (firstFrame) {
                firstFrame = false;
            } else {
                barTransitionTime += delta;
            }
            return;
        }
        if (hideBar) {
            tickTransition(delta);
            return;
        }
        elapsedTime += delta;
        if (barVisible) updateSway(delta);
        updateSlide(delta);


        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            int keyCode = BaseGameCanvas.readyKeys[i];
            switch (keyCode) {
                case KEY_UP:
                    retreatSelection(true);
                    break;
                case KEY_DOWN:
                    advanceSelection(true);
                    break;
                // Key 32768 does nothing in menus 1, 3, 4, 9, 10 and 19, and returns to the
                // previous menu elsewhere.
                case 32768:
                    barVisible = true;
                    switch (stage) {
                        case 1:
                        case 3:
                        case 4:
                        case 9:
                        case 10:
                        case 19:
                            break;
                        default:
                            if (hasSavedSelection())
                                restoreSelection();
                            break;
                    }
                    break;
                case KEY_FIRE:
                    barVisible = true;
                    // In menu 4 the answer is stored, turned into BattleScene phase 1 or 2, and
                    // then menu 10 or menu 2 opens.
                    if (stage == 4) {
                        guideLineChoice = savedMode;
                        saveSettings();
                        BattleScene.setPhase((segmentFlags[savedMode] == ACTION_YES) ? 1 : 2);
                        if (!isAlwaysVisible()) {
                            selectItem(10);
                        } else {
                            selectItem(2);
                        }

                    } else if (stage == 10) {
                        // Entry 117 of menu 10 opens menu 4 or menu 3 directly for these flag
                        // combinations, and otherwise goes through commitSelection.
                        if (segmentFlags[savedMode] == 117) {
                            if (isSpecialMode() && !isAlwaysVisible()) {
                                selectItem(4);
                            } else if (!isSpecialMode() && isAlwaysVisible()) {
                                selectItem(3);
                            } else {
                                commitSelection();
                            }
                        } else {
                            commitSelection();
                        }
                    } else if (isSelectable()) {
                        commitSelection();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    // Moves the marker bar back and forth across the panel and makes the panel sway slightly
    private static void updateSway(long delta) {
        // The bar moves 177 px per 750 ms; at a 65 ms frame that is 65 * 177 / 750 = 15 px, and it
        // turns at 17 and 194.
        if (barX == 0) {
            barX = 17;
        } else {
            barX += (int) (delta * 177 / 750L) * barDirection;
            if (barX > 194) {
                barX = 194;
                barDirection = -1;
            }
            if (barX < 17) {
                barX = 17;
                barDirection = 1;
            }
        }

        // Sway moves 6 px per 200 ms, so a 65 ms frame moves 1 px and frames shorter than 34 ms do
        // not move it.
        sway += (int) (delta * 6 / 200L) * swayDirection;
        if (sway > 3) {
            sway = 3;
            swayDirection = -1;
        }
        if (sway < -3) {
            sway = -3;
            swayDirection = 1;
        }
    }

    private static boolean canStartNewGame() {
        return isSpecialMode() || isAlwaysVisible();
    }

    /**
     * True on screen 108, or on the pause screen when the level was in scene state 4, or in state
     * 7 with a current player other than 3.
     */
    private static boolean isSpecialMode() {
        return screenId == STATE_GAME_OVER || (screenId == STATE_PAUSE_MENU && (LevelScript.sceneState == 4 || (LevelScript.sceneState == 7 && BattleScene.currentPlayer != 3)));
    }

    private static boolean isAlwaysVisible() {
        return true;
    }

    private static void drawPhase(Graphics graphics) {
        // Must list the same phases as runPhase and updateMenu; phase 8 falls into the empty
        // default.
        switch (groupOfItem[stage]) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                if (LevelScript.sceneType == 1) {
                    drawCurrentState(graphics);
                } else {
                    drawDialPanel(graphics);
                }
                break;
            case 2:
                drawListScene(graphics);
                break;
            case 3:
                drawSummaryPanel(graphics);
                break;
            case 4:
                drawCountdown(graphics);
                break;
            case 5:
                drawStatList(graphics);
                break;
            case 6:
                drawScoreBoard(graphics);
                break;
            case 7:
                drawMessage(graphics);
                break;
            case 8:
                drawSlideScene(graphics);
            default:
                break;
        }
    }

    private static void runPhase(int phase) {
        // isActive stays false during setup, so a repaint in between does not draw a half-built
        // menu.
        isActive = false;

        switch (phase) {
            case 0:
                runIntro();
                break;
            case 1:
                if (LevelScript.sceneType == 1) {
                    resetState();
                } else {
                    runChoice();
                }
                break;
            case 2:
                runDial();
                break;
            case 3:
                runTimer();
                break;
            case 4:
                runEnd();
                break;
            case 5:
                initStats();
                break;
            case 6:
                runPlayfield();
                break;
            case 7:
                updateLayout();
                break;
            case 8:
                runBanner();
            default:
                break;
        }

        isActive = true;
    }

    private static void updateMenu(long time) {
        // Phase dispatch for updates, matching drawPhase.
        switch (groupOfItem[stage]) {
            case 0:
                updateIntro(time);
                break;
            case 1:
                if (LevelScript.sceneType == 1) {
                    updatePauseList(time);
                } else {
                    updatePlayfield(time);
                }
                break;
            case 2:
                updateStats(time);
                break;
            case 3:
                updateSummaryPanel(time);
                break;
            case 4:
                updateTimer(time);
                break;
            case 5:
                handleKeyInput(time);
                break;
            case 6:
                updateDial(time);
                break;
            case 7:
                handleAction(time);
                break;
            case 8:
                updateSummary(time);
            default:
        }
    }

    /**
     * Draws the left soft-key bar at the bottom left: tiles wide enough for the icon plus 15
     * pixels, an end cap, and the icon. The screen, menu and scene state decide which icon, or
     * none.
     */
    private static void drawLeftBar(Graphics graphics) {
        int drawType = 0;
        int drawWidth = 0;
        Image icon = null;

        switch (screenId) {
            case STATE_PAUSE_MENU:
                if (barVisible && !hideBar) {
                    switch (stage) {
                        case 11:
                            break;
                        default:
                            drawType = 1;
                            icon = hudIconFour;
                            drawWidth = hudIconFour.getWidth();
                            break;
                    }
                }
                break;
            case STATE_GAME_OVER:
                drawType = 1;
                icon = hudIconFour;
                drawWidth = hudIconFour.getWidth();
                break;
            case STATE_LOADING:
                // In the level screen, icon five or six shows only in scene states 4 and 7 when
                // none of the four listed conditions holds.
                switch (LevelScript.sceneState) {
                    case 4:
                    case 7:
                        if (BattleScene.currentPlayer == 3
                            || LevelScript.unusedBU == 4
                            || BattleScene.charges <= 1
                            || LevelScript.bD == 1) {
                            break;
                        }
                        drawType = 2;
                        icon = hudIconFive;
                        break;
                    default:
                }

                drawWidth = icon != null ? icon.getWidth() : 0;
                break;
            case STATE_PAUSED:
                switch (stage) {
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        break;
                    default:
                        drawType = 3;
                        icon = hudIconOne;
                        break;
                }

                drawWidth = icon != null ? icon.getWidth() : 0;
        }

        graphics.setClip(0, 0, 240, 320);
        if (drawType != 0) {
            int count;
            // Example: an icon 30 wide and tiles 10 wide give (30 + 15) / 10 = 4 tiles, the cap at
            // x 40, and the icon at x 15.
            if ((count = (drawWidth + 15) / iconImages[2].getWidth()) == 0) {
                count = 1;
            }

            int drawPosX = 0;
            int height = iconImages[2].getHeight();
            for (int i = 0; i < count; ++i) {
                graphics.drawImage(iconImages[2], drawPosX, 320 - height, 20);
                drawPosX += iconImages[2].getWidth();
            }

            graphics.drawImage(iconImages[0], drawPosX, 320 - height, 20);

            switch (drawType) {
                case 1:
                    graphics.drawImage(hudIconFour, 15, 320 - height + 4, 20);
                    break;
                case 2:
                    // Icon six replaces icon five while BattleScene.animStage is non-zero.
                    if (BattleScene.charges <= 1) {
                        return;
                    }

                    if (BattleScene.animStage != 0) {
                        graphics.drawImage(hudIconSix, 15, 320 - height + 4, 20);
                    } else {
                        graphics.drawImage(hudIconFive, 15, 320 - height + 4, 20);
                    }
                    break;
                case 3:
                    graphics.drawImage(hudIconOne, 15, 320 - height + 4, 20);
                default:
            }
        }
    }

    /**
     * Mirrors drawLeftBar from the right edge: tiles are anchored by their top-right corner and
     * step leftward from x 240.
     */
    private static void drawRightBar(Graphics graphics) {
        int drawType = 0;
        int drawWidth = 0;
        Image icon = null;

        switch (screenId) {
            case STATE_PAUSE_MENU:
                switch (stage) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 19:
                    case 20:
                        break;
                    default:
                        drawType = 1;
                        icon = hudIconOne;
                        drawWidth = hudIconOne.getWidth();
                        break;
                }
                break;
            case STATE_GAME_OVER:
                switch (stage) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 18:
                        break;
                    default:
                        drawType = 1;
                        icon = hudIconOne;
                        drawWidth = hudIconOne.getWidth();
                        break;
                }
                break;
            case STATE_LOADING:
                drawType = 2;
                icon = hudIconThree;
                drawWidth = hudIconThree.getWidth();
                break;
            case STATE_PAUSED:
                drawType = 3;
                icon = hudIconTwo;
                drawWidth = hudIconTwo.getWidth();
                break;
            default:
        }

        if (drawType != 0) {
            int div = iconImages[2].getWidth();
            int count = (drawWidth + 15) / div;
            if (count == 0) {
                count = 1;
            }

            int drawPosX = 0;
            int height = iconImages[2].getHeight();

            for (int i = 0; i < count; ++i) {
                graphics.drawImage(iconImages[2], 240 - drawPosX, 320 - height, 24);
                drawPosX += div;
            }

            graphics.drawImage(iconImages[1], 240 - drawPosX, 320 - height, 24);

            switch (drawType) {
                case 1:
                    graphics.drawImage(hudIconOne, 240 - 15 - drawWidth, 320 - height + 4, 20);
                    break;
                case 2:
                    graphics.drawImage(hudIconThree, 240 - 15 - drawWidth, 320 - height + 4, 20);
                    break;
                case 3:
                    graphics.drawImage(hudIconTwo, 240 - 15 - drawWidth, 320 - height + 4, 20);
            }
        }
    }

    /**
     * Rectangles are x, y, width and height; dst becomes the box around both. Example: {0, 0, 10,
     * 10} and {5, 5, 10, 10} give {0, 0, 15, 15}.
     */
    public static final void unionRect(int[] dst, int[] src) {
        int[] leftTop = dst[0] < src[0] ? dst : src;

        int left = leftTop[0];
        int top = (dst[1] < src[1] ? dst : src)[1];
        int srcRight = src[0] + src[2];
        int dstRight = dst[0] + dst[2];
        int right = srcRight > dstRight ? srcRight : dstRight;
        int srcBottom = src[1] + src[3];
        int dstBottom = dst[1] + dst[3];

        int bottom = srcBottom > dstBottom ? srcBottom : dstBottom;

        dst[0] = left;
        dst[1] = top;

        dst[2] = right - left;
        dst[3] = bottom - top;
    }

    public static final void fillTriangle(Graphics g, int srcX1, int srcY1, int srcX2, int srcY2, int srcX3, int srcY3) {
        prepareTriangle(g, srcX1, srcY1, srcX2, srcY2, srcX3, srcY3);
    }

    /**
     * fillArc gets radius as both width and height, so x and y are the top-left of a box radius
     * pixels wide.
     */
    public static final void fillCircle(Graphics g, int x, int y, int radius) {
        g.fillArc(x, y, radius, radius, 0, 360);
    }

    // Sorts the vertices by y into top, middle and bottom before filling.
    private static void prepareTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // A triangle with two equal vertices draws nothing.
        if ((x1 == x2 && y1 == y2) || (x3 == x2 && y3 == y2) || (x1 == x3 && y1 == y3)) {
            return;
        }

        int topX;
        int topY;
        int bottomX;
        int bottomY;

        // After the swaps, top, mid and bottom are in order of y, with ties kept in any order.
        if (y1 < y2) {
            topX = x1;
            topY = y1;
            bottomX = x2;
            bottomY = y2;
        } else {
            bottomX = x1;
            bottomY = y1;
            topX = x2;
            topY = y2;
        }

        int midX = x3;
        int midY = y3;

        if (topY > y3) {
            midX = topX;
            midY = topY;
            topX = x3;
            topY = y3;
        }

        if (bottomY < y3) {
            midX = bottomX;
            midY = bottomY;
            bottomX = x3;
            bottomY = y3;
        }

        fillTriangleSpans(g, topX, topY, midX, midY, bottomX, bottomY);
    }

    // Scanline fill: walks the long edge (top to bottom) against the two short edges, one row per y.
    private static void fillTriangleSpans(Graphics g, int srcX1, int srcY1, int srcX2, int srcY2, int srcX3, int srcY3) {
        // The long edge (top to bottom) goes into edgeBufferLeft, the upper short edge into
        // edgeBufferRight, and the lower short edge into edgeBufferDiagonal.
        int spans1Count = buildEdgeLine(srcX1, srcY1, srcX3, srcY3, edgeBufferLeft);
        int spans2Count = buildEdgeLine(srcX1, srcY1, srcX2, srcY2, edgeBufferRight);
        int spans3Count = buildEdgeLine(srcX2, srcY2, srcX3, srcY3, edgeBufferDiagonal);
        // The long edge is the right end when the middle vertex lies left of it (or on it).
        boolean longEdgeRight = (srcX2 - srcX1) * (srcY3 - srcY1) <= (srcX3 - srcX1) * (srcY2 - srcY1);
        int lIdx = 0;
        int rIdx = 0;
        // The lower short edge starts after the middle vertex, whose row the first loop already
        // fills.
        int dIdx = 2;
        // A shallow middle-to-bottom edge has more points on that row, which are passed too.
        while (dIdx < spans3Count && edgeBufferDiagonal[dIdx + 1] == srcY2) {
            dIdx += 2;
        }

        // Upper half: one span per row, between the long edge and the upper short edge.
        while (lIdx < spans1Count && rIdx < spans2Count) {
            int leftX;
            int rightX;
            if (longEdgeRight) {
                leftX = edgeBufferRight[rIdx];
                rightX = edgeBufferLeft[lIdx];
            } else {
                leftX = edgeBufferLeft[lIdx];
                rightX = edgeBufferRight[rIdx];
            }

            // Several points of a shallow edge lie on the same row; they are absorbed here and
            // widen the span.
            while (lIdx + 3 < spans1Count && edgeBufferLeft[lIdx + 1] == edgeBufferLeft[lIdx + 3]) {
                if (longEdgeRight) {
                    rightX = rightX < edgeBufferLeft[lIdx + 2] ? edgeBufferLeft[lIdx + 2] : rightX;
                } else if (leftX > edgeBufferLeft[lIdx + 2]) {
                    leftX = edgeBufferLeft[lIdx + 2];
                }

                lIdx += 2;
            }

            while (rIdx + 3 < spans2Count && edgeBufferRight[rIdx + 1] == edgeBufferRight[rIdx + 3]) {
                if (longEdgeRight) {
                    if (leftX > edgeBufferRight[rIdx + 2]) {
                        leftX = edgeBufferRight[rIdx + 2];
                    }
                } else {
                    rightX = rightX < edgeBufferRight[rIdx + 2] ? edgeBufferRight[rIdx + 2] : rightX;
                }

                rIdx += 2;
            }

            if (leftX > rightX) {
                int tmp = leftX;
                leftX = rightX;
                rightX = tmp;
            }

            g.fillRect(leftX, edgeBufferLeft[lIdx + 1], rightX - leftX + 1, 1);
            lIdx += 2;
            rIdx += 2;
        }

        // Lower half: the long edge against the lower short edge.
        while (lIdx < spans1Count && dIdx < spans3Count) {
            int leftX;
            int rightX;
            if (longEdgeRight) {
                leftX = edgeBufferDiagonal[dIdx];
                rightX = edgeBufferLeft[lIdx];
            } else {
                leftX = edgeBufferLeft[lIdx];
                rightX = edgeBufferDiagonal[dIdx];
            }

            while (lIdx + 3 < spans1Count && edgeBufferLeft[lIdx + 1] == edgeBufferLeft[lIdx + 3]) {
                if (longEdgeRight) {
                    rightX = rightX < edgeBufferLeft[lIdx + 2] ? edgeBufferLeft[lIdx + 2] : rightX;
                } else if (leftX > edgeBufferLeft[lIdx + 2]) {
                    leftX = edgeBufferLeft[lIdx + 2];
                }

                lIdx += 2;
            }

            while (dIdx + 3 < spans3Count && edgeBufferDiagonal[dIdx + 1] == edgeBufferDiagonal[dIdx + 3]) {
                if (longEdgeRight) {
                    if (leftX > edgeBufferDiagonal[dIdx + 2]) {
                        leftX = edgeBufferDiagonal[dIdx + 2];
                    }
                } else {
                    rightX = rightX < edgeBufferDiagonal[dIdx + 2] ? edgeBufferDiagonal[dIdx + 2] : rightX;
                }

                dIdx += 2;
            }

            if (leftX > rightX) {
                int tmp = leftX;
                leftX = rightX;
                rightX = tmp;
            }

            g.fillRect(leftX, edgeBufferLeft[lIdx + 1], rightX - leftX + 1, 1);
            lIdx += 2;
            dIdx += 2;
        }
    }

    // Bresenham line: writes the x,y pairs of the line into points and returns the number of ints written.
    private static int buildEdgeLine(int x1, int y1, int x2, int y2, int[] points) {
        int count = 0;
        int x = x1;
        int y = y1;
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;

        int incX;
        if (deltaX > 0) {
            incX = 1;
        } else {
            incX = -1;
        }

        int incY;
        if (deltaY > 0) {
            incY = 1;
        } else {
            incY = -1;
        }

        int absDX;
        if (deltaX > 0) {
            absDX = deltaX;
        } else {
            absDX = -deltaX;
        }

        int absDY;
        if (deltaY > 0) {
            absDY = deltaY;
        } else {
            absDY = -deltaY;
        }

        points[count++] = x;
        points[count++] = y;

        if (absDX > absDY) {
            // The error starts at half a step, so y changes at the midpoint, as in the usual
            // Bresenham rounding.
            int error = absDX >> 1;
            for (int step = 1; step <= absDX; step++) {
                x += incX;
                if ((error += absDY) >= absDX) {
                    error -= absDX;
                    y += incY;
                }

                points[count++] = x;
                points[count++] = y;
            }
        } else {
            int error = absDY >> 1;
            for (int step = 1; step <= absDY; step++) {
                y += incY;
                if ((error += absDX) >= absDY) {
                    error -= absDY;
                    x += incX;
                }

                points[count++] = x;
                points[count++] = y;
            }
        }

        // The count matches the pairs written: one point per step plus the start.
        return (Math.max(absDX, absDY) + 1) * 2;
    }

    /**
     * Advances the screen state machine by one frame; elapsed is the milliseconds since the
     * previous call. Does nothing at all while gamePaused is set, so timers and blink toggles
     * freeze with it.
     */
    // First work of a start: the link behind the "more games" item is read here, so the main menu
    // can show that item only when /gmg holds one.
    private static void initIntro() {
        loadDownloadUrl();
    }

    /**
     * Called by run() once per frame between collectKeys and clearReady; after the screen
     * dispatch, the 250 ms blink clock runs.
     */
    private static void updateState(long elapsed) {
        if (gamePaused) {
            return;
        }

        // pendingFlags of 1, 2 or 3 set fullVersion.
        if (BaseGameCanvas.pendingFlags == 1 || BaseGameCanvas.pendingFlags == 3) {
            fullVersion = true;
        }

        if (BaseGameCanvas.pendingFlags >> 1 == 1) {
            fullVersion = true;
        }
        
        // The first update after restoreScreen or a track start counts as 0 ms.
        if (pendingReset) {
            pendingReset = false;
            elapsed = 0;
        }
        
        // While the system pause is on, nothing advances until endTransition.
        if (transitioning) {
            return;
        }
        
        if (switchRequested == true) {
            // Starts the track deferred by the pause, unless the pause menu is showing.
            if (pendingIndex != -1 && screenId != STATE_PAUSE_MENU) {
                playTrackIndex(pendingIndex, true);
                pendingDelay = deferredTrackDelay;
                pendingIndex = -1;
                deferredTrackDelay = 0;
            }
            switchRequested = false;
            elapsed = 0;
        }

        switch (screenId) {
            // The first frame reads the link resource and moves on to the first splash image with
            // keys locked.
            case STATE_INIT:
                prevScreenId = screenId;
                screenId = STATE_INTRO_LOGO;
                LevelScript.sceneState = -1;
                initIntro();
                keyLocked = true;
                break;
            case STATE_LOADING:
                if (LevelScript.sequenceType != 0) {
                    // Play time counts in the level, except during a sequence of type 0.
                    LevelScript.playTime += elapsed;
                }
                updateMusicTimer(elapsed);
                levelReloading = false;
                // Key 32768 opens the pause menu, and the level does not advance in that frame.
                if (!hasPendingEvent()) {
                    // Once no sequence runs and subtitles are waiting, the idle timer runs down
                    // and then starts sequence 0.
                    if (LevelScript.sequenceRunning == false && LevelScript.subtitleQueueStart > 0) {
                        if (LevelScript.messageHold == false) {
                            if (LevelScript.idleTimer > 0) {
                                LevelScript.idleTimer -= elapsed;
                            }
                            if (LevelScript.idleTimer <= 0) {
                                LevelScript.startSequence(0);
                            }
                        }
                    }
                    if (LevelScript.sequenceRunning == true) {
                        // Sequence step 0 saves the keys and installs the dialog keys, step 1 runs
                        // the sequence, and step 2 restores the keys and starts any follow-up.
                        switch (LevelScript.sequenceStep) {
                        case 0:
                            LevelScript.savedKeyMask = BaseGameCanvas.getKeyMask();
                            LevelScript.savedKeyRepeat = BaseGameCanvas.keyRepeatMode;
                            // The sequence reads only the dialog keys; step 2 puts the saved mask back.
                            BaseGameCanvas.setKeyMask(dialogKeyMasks);
                            LevelScript.sequenceStep = 1;
                            break;
                        case 1:
                            // Type 0 skips the fades and goes straight to fadeStep 3.
                            if (LevelScript.sequenceType == 0) {
                                LevelScript.fadeStep = 3;
                            } else {
                                // Other types fade out (fadeStep 0 to 2), run their part, and then
                                // fade in from fadeStep 4 to 5, after which the sequence moves to
                                // step 2.
                                switch (LevelScript.fadeStep) {
                                case 0:
                                    LevelScript.fadeStep = 1;
                                    BattleScene.resetTransition();
                                    BattleScene.fadeLevel = false;
                                    LevelScript.beginFadeOut(0);
                                    LevelScript.startColorFade(0, 1000, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue, 0, 0, 0, 0, 0, 0);
                                    LevelScript.setView(0, 240, 0, 320, 1500, 0L, 100, false);
                                    break;
                                case 1:
                                    if (LevelScript.slideRunning == true) {
                                        BattleScene.updateSlide(elapsed, LevelScript.viewDuration, LevelScript.viewDelay, LevelScript.viewOpening);
                                    }
                                    if (LevelScript.fadeRunning == true) {
                                        BattleScene.updateTransition(elapsed, LevelScript.effectLength, LevelScript.easing);
                                    }
                                    if (LevelScript.fadeRunning == false && LevelScript.slideRunning == false) {
                                        LevelScript.fadeStep = 2;
                                    }
                                    break;
                                case 4:
                                    LevelScript.fadeStep = 5;
                                    LevelScript.beginFadeIn(0);
                                    LevelScript.startColorFade(0, 1000, 0, 0, 0, 0, 0, 0, BattleScene.colorR, BattleScene.colorG, BattleScene.colorB, BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
                                    LevelScript.setView(0, 240, 0, 320, 1500, 0L, 100, true);
                                    break;
                                case 5:
                                    if (LevelScript.slideRunning == true) {
                                        BattleScene.updateSlide(elapsed, LevelScript.viewDuration, LevelScript.viewDelay, LevelScript.viewOpening);
                                    }
                                    if (LevelScript.fadeRunning == true) {
                                        BattleScene.updateTransition(elapsed, LevelScript.effectLength, LevelScript.easing);
                                    }
                                    if (LevelScript.fadeRunning == false && LevelScript.slideRunning == false) {
                                        LevelScript.fadeStep = 0;
                                        LevelScript.sequenceStep = 2;
                                    }
                                    break;
                                }
                            }
                            // Type 0 plays the subtitle queue until it is empty.
                            switch (LevelScript.sequenceType) {
                            case 0:
                                if (LevelScript.subtitleTime == -1) {
                                    LevelScript.subtitleTime = 0;
                                    LevelScript.startQueue();
                                } else {
                                    LevelScript.updateQueue(elapsed);
                                }
                                if (LevelScript.subtitleQueueStart == 0) {
                                    LevelScript.subtitleQueueEnd = 0;
                                    LevelScript.sequenceStep = 2;
                                }
                                break;
                            // Type 2 plays animation /a61 to its end, waits 2 seconds, and
                            // finishes; each ending step falls into the next one in the same frame
                            // once its condition is met.
                            case 2:
                                switch (LevelScript.fadeStep) {
                                case 2:
                                    LevelScript.fadeStep = 3;
                                    LevelScript.setFadeColors(0, 0, 0, 255, 255, 255);
                                    LevelScript.loadAnimation("/a61", true, 0);
                                    spriteList[0].setViewport(-40, 0, 320, 320);
                                    spriteList[0].getBounds(BattleScene.bounds);
                                    LevelScript.animationCenter = BattleScene.bounds[1] >> 1;
                                    LevelScript.endingStep = 0;
                                    break;
                                case 3:
                                    switch (LevelScript.endingStep) {
                                    case 0:
                                        spriteList[0].advance(elapsed);
                                        if (spriteList[0].playing == false) {
                                            BattleScene.clock = 0;
                                            LevelScript.endingStep = 1;
                                        } else {
                                            break;
                                        }
                                    case 1:
                                        BattleScene.clock += elapsed;
                                        if (BattleScene.clock >= 2000) {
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
                                default:
                                    break;
                                }
                                break;
                            // Type 3 shows its text for LevelScript.sceneDelay and then finishes.
                            case 3:
                                switch (LevelScript.fadeStep) {
                                case 2:
                                    LevelScript.fadeStep = 3;
                                    LevelScript.setFadeColors(0, 0, 0, 255, 255, 255);
                                    LevelScript.setCameraParams(2000L, 157);
                                    break;
                                case 3:
                                    stateTimer += elapsed;
                                    if (stateTimer >= LevelScript.sceneDelay) {
                                        stateTimer = 0;
                                        LevelScript.finishSequence();
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        case 2:
                            BaseGameCanvas.setKeyMask(LevelScript.savedKeyMask);
                            BaseGameCanvas.setKeyRepeat(LevelScript.savedKeyRepeat);
                            LevelScript.sequenceRunning = false;
                            LevelScript.sequenceStep = 0;
                            LevelScript.sequenceType = -1;
                            LevelScript.fadeStep = 0;
                            // A chained sequence starts at once; otherwise a pending step of the
                            // level script runs.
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
                    if (LevelScript.sceneTimerRunning != false) {
                        LevelScript.sceneTimer += elapsed;
                        // When the scene timer passes its timeout, the timeout scene is pushed.
                        if (LevelScript.sceneTimer >= LevelScript.sceneTimeout) {
                            LevelScript.sceneTimerRunning = false;
                            LevelScript.pushScene(LevelScript.timeoutLevel, LevelScript.timeoutStep);
                        }
                    }
                    updateCombo(elapsed);
                    BaseScene.updateObjects(elapsed);
                    // Slots 0 and 3 refill over time, except when screenKind is 3.
                    if (screenKind != 3) {
                        updateCountdowns(elapsed);
                    }
                    updateByMode(LevelScript.sceneState, elapsed);
                    switch (LevelScript.pathState) {
                    case 1:
                        updateEffects(elapsed);
                        break;
                    case 3:
                        updateEffects(elapsed);
                        // Path state 3 reports the watched actor as done once it stops moving, if
                        // it is linked.
                        if (pathActors[LevelScript.pathActor].isMoving() == false && LevelScript.pathLinked != false) {
                            LevelScript.actorDone();
                        }
                        break;
                    }
                    updateBlink(elapsed);
                }
                break;
            case STATE_BLOCKED:
                BlockScreen.show();
                break;
            // Menu screen during a load from save (scene 2): music, the menu animations, the menu
            // phase, effects and the scene state all advance.
            case STATE_PAUSED:
                updateMusicTimer(elapsed);
                updateSprites(elapsed);
                updateMenu(elapsed);
                updateEffectsTimers(elapsed);
                updateByMode(LevelScript.sceneState, elapsed);
                break;
            // The splash chain runs 100, 101, 102, 103, then 106; showSplash switches to the next
            // state at once, and updateTransition holds each image for 2 seconds.
            case STATE_INTRO_LOGO:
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
            // Builds the main menu behind the loading screen: resets the round, the play time and
            // the slots, selects menu 0, and hands over to screen 108, whose update runs the menu
            // and the music timer.
            case STATE_MAIN_MENU:
                enterLoadingScreen();
                LevelScript.sceneState = -1;
                LevelScript.summaryText = -1;
                barVisible = false;
                LevelScript.round = 1;
                LevelScript.playTime = 0;
                updateAnimation(100);
                coinCount = 375;
                updateAnimation(100);
                // When coming from menu 3 (the first question), the first asset load has already
                // loaded text banks 6 and 8.
                if (stage != 3) {
                    loadTextBank(6);
                    updateAnimation(100);
                    loadTextBank(8);
                }
                updateAnimation(100);
                initDefaults();
                updateAnimation(100);
                BattleScene.allocateArrays();
                updateAnimation(100);
                BattleScene.setSlotValue(0, 999);
                updateAnimation(100);
                BattleScene.setSlot(0, true);
                BattleScene.setSlotValue(2, 64);
                BattleScene.setSlot(2, true);
                BattleScene.setSlotValue(1, 80);
                BattleScene.setSlot(1, true);
                updateAnimation(100);
                BattleScene.setState(0);
                updateAnimation(100);
                BattleScene.setSlotValue(3, 50);
                BattleScene.applyLimits();
                releaseResources();
                LevelScript.sceneType = 0;
                updateAnimation(100);
                inputLocked = false;
                queueTimeoutTrack();
                updateAnimation(100);
                selectItem(0);
                updateAnimation(100);
                restoreScreen();
                screenId = STATE_GAME_OVER;
                break;
            // After a new game is requested, this screen releases the old state and falls through
            // to the default, so the next frame builds the main menu.
            case STATE_REGISTRATION:
                enterLoadingScreen();
                bonusCount = 0;
                updateAnimation(100);
                applyMenuKeys();
                updateAnimation(100);
                LevelScript.sceneType = 0;
                stopAllMusic();
                clearState();
                restoreScreen();
            default:
                screenId = STATE_MAIN_MENU;
                break;
            // First load of all assets; it opens menu 3 with hasSaveFile set, so the answer there
            // leads to the main menu.
            case STATE_LOAD_ASSETS:
                enterLoadingScreen();
                updateAnimation(100);
                loadAssets();
                updateAnimation(100);
                applyMenuKeys();
                updateAnimation(100);
                LevelScript.sceneType = 0;
                clearState();
                updateAnimation(100);
                loadSettings();
                updateAnimation(100);
                autoAdvance = hasSavedGame();
                updateAnimation(100);
                levelSelect = 0;
                setBank(levelSelect);
                updateAnimation(100);
                loadTextBank(6);
                updateAnimation(100);
                loadTextBank(8);
                updateAnimation(100);
                initTracks();
                updateAnimation(100);
                hasSaveFile = true;
                selectItem(3);
                updateAnimation(100);
                restoreScreen();
                screenId = STATE_GAME_OVER;
                keyLocked = false;
                break;
            // Screen 108 advances the music timer and then falls into the menu update shared with
            // the pause screen.
            case STATE_GAME_OVER:
                updateMusicTimer(elapsed);
            case STATE_PAUSE_MENU:
                updateMenu(elapsed);
                break;
        }

        // Every 250 ms one blink flag flips, picked by screenKind.
        screenBlinkTimer += elapsed;
        if (screenBlinkTimer > 250) {
            screenBlinkTimer = 0;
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
     * Example: setBit(3, true) sets the bit with value 8 in flagBits; isBitSet(3) then returns
     * true.
     */
    public static final void setBit(int index, boolean value) {
        flagBits = value ? flagBits | (1 << index) : flagBits & ~(1 << index);
    }

    private static boolean isBitSet(int index) {
        if ((1 & flagBits >> index) == 1) {
            return true;
        }
        return false;
    }

    private static void updateCountdowns(long elapsed) {
        // Slot 0 gains one unit per 1500 ms and slot 3 one per 2500 ms, while empty and while
        // their frameIds entry is 0; subtracting the period keeps the leftover time.
        if (BattleScene.levels[0] == 0 && BattleScene.frameIds[0] == 0) {
            refillTimer += elapsed;
            if (refillTimer >= 1500) {
                refillTimer -= 1500;
                BattleScene.levels[0]++;
            }
        }
        if (BattleScene.levels[3] == 0 && BattleScene.frameIds[3] == 0) {
            slowRefillTimer += elapsed;
            if (slowRefillTimer >= 2500) {
                slowRefillTimer -= 2500;
                BattleScene.levels[3]++;
            }
        }
    }

    /**
     * One coin every 3 seconds, up to 375; scene states 11, 15, 16 and 22 stop the clock.
     */
    private static void updateCombo(long elapsed) {
        switch (LevelScript.sceneState) {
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
     * An empty budget ends the game through LevelScript.endGame(true).
     */
    public static final void checkCooldown() {
        if (BattleScene.budget <= 0) {
            LevelScript.endGame(true);
        }
    }

    /**
     * Per-frame update for the current scene state; states 0 and 23 wait LevelScript.sceneDelay
     * and then move the script on.
     */
    private static void updateByMode(int modeIndex, long elapsed) {
        switch (modeIndex) {
        case 0:
            stateTimer += elapsed;
            if (stateTimer >= LevelScript.sceneDelay) {
                LevelScript.nextStep();
                stateTimer = 0;
                return;
            }
            break;
        case 1:
            LevelScript.updateDialog(elapsed);
            return;
        case 2:
            LevelScript.updateTimedScene(elapsed, LevelScript.sceneDelay);
            return;
        case 3:
            BattleScene.updateMix(elapsed, LevelScript.sceneDelay, LevelScript.crossFadeDuration);
            return;
        case 4:
            BattleScene.advance(elapsed);
            return;
        case 5:
            BattleScene.update(elapsed);
            return;
        case 6:
            BattleScene.tickTimers(elapsed);
            return;
        case 7:
            BattleScene.updateScene(elapsed, LevelScript.sequenceArg);
            return;
        case 15:
            LevelScript.updateHudFrame(elapsed);
            return;
        case 23:
            BattleScene.clock += elapsed;
            if (BattleScene.clock >= LevelScript.sceneDelay) {
                LevelScript.nextStep();
                BattleScene.clock = 0;
                return;
            }
            break;
        case 30:
            // State 30 moves on once the text box reaches state 3.
            if (BattleScene.textState == 3) {
                BattleScene.closeText();
                LevelScript.nextStep();
                return;
            }
            BattleScene.updateTextBox(elapsed);
            return;
        default:
            break;
        }
    }

    /**
     * Clears the subtitle and sequence state, unwinds the scene stack with the cleanup each
     * entry's sceneResult needs, and stops every effect that is still running.
     */
    public static final void resetGame() {
        resetting = true;
        LevelScript.clearQueue();
        LevelScript.subtitleTime = -1;
        LevelScript.subtitlePos = 0;
        LevelScript.subtitleQueueEnd = 0;
        LevelScript.subtitleQueueStart = 0;
        LevelScript.messageHold = false;
        BattleScene.hitFlags = null;
        LevelScript.sequenceRunning = false;
        LevelScript.advancePending = false;
        LevelScript.sequenceStep = 0;
        LevelScript.nextSequence = -1;
        LevelScript.sequenceType = -1;
        LevelScript.fadeStep = 0;
        LevelScript.endingStep = 0;
        screenKind = 0;
        while (LevelScript.stackIndex >= 0) {
            switch (LevelScript.sceneResult[LevelScript.stackIndex]) {
            case 4:
                BattleScene.unloadStage();
                break;
            case 5:
                BattleScene.reset();
                break;
            case 6:
                BattleScene.releaseRoute();
                break;
            case 7:
                BattleScene.updateCamera();
                BattleScene.resetScroll();
                break;
            case 15:
                LevelScript.stopWait();
                break;
            }
            LevelScript.stackIndex--;
        }
        if (LevelScript.slideRunning != false) {
            BattleScene.stopSlide();
        }
        if (LevelScript.cameraMoveRunning != false) {
            BattleScene.resetTimer();
        }
        if (LevelScript.zoomRunning != false) {
            BattleScene.stopZoom();
        }
        if (LevelScript.moveRunning != false) {
            BattleScene.stopMove();
        }
        if (LevelScript.fadeRunning != false) {
            BattleScene.resetTransition();
        }
        if (LevelScript.quakeRunning) {
            LevelScript.stopQuake();
        }
        if (LevelScript.tintRunning != false) {
            BattleScene.stopTint();
        }
        if (BattleScene.meterOn != false) {
            BattleScene.clearMeters();
        }
        if (LevelScript.mixRunning != false) {
            BattleScene.resetSequence();
            LevelScript.mixRunning = false;
        }
        if (LevelScript.swirlRunning) {
            BattleScene.clearEvents(true);
            LevelScript.swirlRunning = false;
        }
        if (LevelScript.rippleRunning) {
            BattleScene.stopRipple();
        }
        LevelScript.setLayers(false, false, false, false);
        resetting = false;
    }

    /**
     * Unloads the level and menu state, resets the game and budget, then sets screen 105, which on
     * the next frames builds the main menu.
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
        BaseGameCanvas.unloadTextBank(7);
        updateAnimation(100);
        BattleScene.budget = 600;
        coinCount = 375;
        pendingIndex = -1;
        restoreScreen();
        screenId = STATE_REGISTRATION;
    }

    /**
     * Stores the chosen value, applies it to BattleScene, and pushes scene 22.
     */
    private static void setMenuAt(int index) {
        menuAt = index;
        BattleScene.applyDifficulty();
        LevelScript.pushScene(22, 0);
    }

    /**
     * Marks the full and premium flags, unlocks the bonus when menuAt is 0, and stores the
     * settings.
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
     * Loads text bank 5 for level -1 and bank 1 + level otherwise; while loadingLevel is set,
     * BattleScene.beginLevel is skipped and dirty is left alone.
     */
    public static final void loadLevel(int level, boolean bonusFlag) {
        BattleScene.roundPhase = 1;
        if (!loadingLevel) {
            BattleScene.beginLevel();
        }
        BaseGameCanvas.loadTextBank(level == -1 ? 5 : 1 + level);
        currentLevel = (byte)level;
        if (!loadingLevel) {
            dirty = true;
        }
        refillTimer = 0;
        slowRefillTimer = 0;
        if (bonusFlag == true) {
            LevelScript.firstVisit = false;
        }
        BaseScene.initResources();
        BattleScene.loadLevelData();
        // Failures loading the two level images are ignored.
        try {
            BattleScene.imageNormal = Image.createImage("/c8.png");
            BattleScene.imageAlt = Image.createImage("/c9.png");
        } catch (Exception exc) { }
        BattleScene.fadeLevel = false;
        LevelScript.sceneTimerRunning = false;
        BattleScene.active = false;
        BattleScene.autoHint = false;
        isPaused = false;
    }

    public static final void unloadLevel() {
        // For level -1 the flag grid is cleared and the phase picked in menu 4 is applied again.
        if (currentLevel == -1) {
            BaseGameCanvas.unloadTextBank(5);
            flagBits = 0;
            if (guideLineChoice != -1) {
                if (segmentFlags[guideLineChoice] == ACTION_YES) {
                    BattleScene.phaseIndex = 1;
                    BattleScene.setPhase(1);
                } else {
                    BattleScene.phaseIndex = 0;
                    BattleScene.setPhase(0);
                }
            }
        } else {
            BaseGameCanvas.unloadTextBank(1 + currentLevel);
        }
        BaseScene.initResources();
        BattleScene.unloadLevelData();
        BattleScene.imageNormal = null;
        BattleScene.imageAlt = null;
        clearSprites();
        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i].reset();
        }
    }

    /**
     * Reloads the game from record 2. With loadFromSave false the level restarts in the level
     * screen; with true, the scene 2 menus open on screen 3. The saved track resumes, deferred if
     * a system pause is active.
     */
    private static void restartLevel() {
        enterLoadingScreen();
        levelReloading = true;
        unloadLevel();
        if (LevelScript.sceneType == 1) {
            resetGame();
        }
        updateAnimation(100);
        unloadState();
        updateAnimation(100);
        loadGame();
        if (lastScreen != -1) {
            if (!transitioning) {
                playTrackIndex(lastScreen, true);
            } else {
                pendingIndex = lastScreen;
                deferredTrackDelay = pendingDelay;
            }
        }
        updateAnimation(100);
        if (loadFromSave == false) {
            loadingLevel = true;
            startLevel(currentLevel);
            loadingLevel = false;
            updateAnimation(100);
            BaseGameCanvas.loadTextBank(7);
            updateAnimation(100);
            BaseGameCanvas.loadTextBank(9);
            updateAnimation(100);
            restoreScreen();
            LevelScript.sceneType = -1;
            screenId = STATE_LOADING;
            LevelScript.sceneState = -1;
            inputLocked = false;
            LevelScript.setFadeColors(255, 255, 255, 0, 0, 0);
        } else {
            screenId = STATE_PAUSED;
            LevelScript.sceneType = 2;
            enterLoadingScreen();
            updateAnimation(100);
            loadLevel(currentLevel, true);
            resetPendingDelay();
            updateAnimation(100);
            BaseGameCanvas.loadTextBank(10);
            updateAnimation(100);
            applyLevelKeys();
            updateAnimation(100);
            clearState();
            updateAnimation(100);
            BaseGameCanvas.loadTextBank(7);
            updateAnimation(100);
            BaseGameCanvas.loadTextBank(9);
            updateAnimation(100);
            restoreScreen();
        }
        LevelScript.onLevelStart();
    }
   
    /**
     * Returns true and opens the pause menu when key 32768 is among this frame's keys.
     */
    private static boolean hasPendingEvent() {
        for (int index = 0; index < BaseGameCanvas.readyCount; index++) {
            switch (BaseGameCanvas.readyKeys[index]) {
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
     * Remembers the track and the key setup, switches to scene type 1 (set before clearState so
     * the panel images load), opens menu 10, and moves the colours toward mid-grey.
     */
    private static void pauseGame() {
        prevScreenId = screenId;
        pendingIndex = lastScreen;
        deferredTrackDelay = pendingDelay;
        stopAllMusic();
        colorTable = BaseGameCanvas.getKeyMask();
        savedLevel = keyRepeatMode;
        LevelScript.sceneType = 1;
        applyMenuKeys();
        clearState();
        selectItem(10);
        screenId = STATE_PAUSE_MENU;
        LevelScript.storeAndSetCamera(2, clampColor(BattleScene.colorR), clampColor(BattleScene.colorG), clampColor(BattleScene.colorB), 150, 150, 150);
    }

    // Shifts a color channel by 50 towards the middle and clamps it to 0..255
    private static int clampColor(int value) {
        // Example: 200 becomes 150 and 30 becomes 80; the clamps keep the result within 0 to 255.
        int result;
        if ((result = value > 125 ? value - 50 : value + 50) > 255) {
            result = 255;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Bit value 4 is cleared while the level is restored and set again at the end.
     */
    private static void resumeFromPause() {
        stateFlags &= ~4;
        unloadState();
        barVisible = false;
        BaseGameCanvas.setKeyMask(colorTable);
        BaseGameCanvas.setKeyRepeat(savedLevel);
        LevelScript.restoreCamera(2);
        screenId = prevScreenId;
        if (pendingIndex != -1) {
            playTrackIndex(pendingIndex, true);
            pendingDelay = deferredTrackDelay;
        }
        pendingIndex = -1;
        stateFlags |= 4;
        afterResume();
    }

    // resumeFromPause has already put back the screen, keys, colours and music; nothing else is
    // left to restore.
    private static void afterResume() {
    }

    /**
     * Works like pauseGame, but opens menu 20 (save) with keys locked and keeps the music.
     */
    public static final void enterSaveMode() {
        prevScreenId = screenId;
        LevelScript.sceneType = 1;
        keyLocked = true;
        LevelScript.saveModeActive = true;
        clearState();
        selectItem(20);
        screenId = STATE_PAUSE_MENU;
        LevelScript.storeAndSetCamera(2, clampColor(BattleScene.colorR), clampColor(BattleScene.colorG), clampColor(BattleScene.colorB), 150, 150, 150);
    }

    /**
     * The camera is restored only when the save was started from the level screen; a pending
     * script step runs afterwards.
     */
    private static void leaveSaveMode() {
        unloadState();
        barVisible = false;
        keyLocked = false;
        LevelScript.saveModeActive = false;
        colorTable = null;
        if (prevScreenId == STATE_LOADING) {
            LevelScript.restoreCamera(2);
        }
        screenId = prevScreenId;
        if (LevelScript.advancePending != false) {
            LevelScript.advancePending = false;
            LevelScript.nextStep();
        }
    }

    private static void setSkillChoice(boolean state) {
        soundEnabled = state;
        LevelScript.nextStep();
    }

    /**
     * Advances each running effect; a 0 ms frame advances none.
     */
    private static void updateEffectsTimers(long elapsed) {
        if (elapsed != 0) {
            if (LevelScript.tintRunning != false) {
                BattleScene.updateTint(elapsed, LevelScript.effectStart, LevelScript.effectLength, LevelScript.effectEnd, LevelScript.effectTarget, LevelScript.effectFlag);
            }
            if (LevelScript.cameraMoveRunning != false) {
                BattleScene.updateZoom(elapsed, LevelScript.viewX, LevelScript.viewY, LevelScript.viewW, LevelScript.cameraDuration, LevelScript.cameraSmooth);
            }
            if (LevelScript.zoomRunning != false) {
                BattleScene.updateZoom(elapsed, LevelScript.zoomTarget);
            }
            if (LevelScript.slideRunning != false) {
                BattleScene.updateSlide(elapsed, LevelScript.viewDuration, LevelScript.viewDelay, LevelScript.viewOpening);
            }
            if (LevelScript.moveRunning != false) {
                BattleScene.updateMove(elapsed, LevelScript.moveX, LevelScript.moveY, LevelScript.easing);
            }
            if (LevelScript.quakeRunning != false) {
                BattleScene.updateFlash(elapsed);
            }
            if (LevelScript.mixRunning != false) {
                BattleScene.updateSequence(elapsed, LevelScript.frameDelay, LevelScript.frameOpen, LevelScript.frameHold, LevelScript.frameClose, LevelScript.viewX, LevelScript.viewY, LevelScript.viewW, LevelScript.viewH, LevelScript.viewSpeed);
            }
            if (LevelScript.swirlRunning) {
                BattleScene.updateEvents(elapsed);
            }
            if (BattleScene.meterOn != false) {
                BattleScene.updateMeters(elapsed);
            }
            if (LevelScript.fadeRunning != false) {
                BattleScene.updateTransition(elapsed, LevelScript.effectLength, LevelScript.easing);
            }
            if (LevelScript.rippleRunning) {
                BattleScene.updateRipple(elapsed);
            }
        }
    }

    /**
     * Unlike clearSprites, this also resets each animation.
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

    /**
     * Advances only active slots that hold an animation.
     */
    public static final void updateSprites(long elapsed) {
        for (int i = 0; i < spriteActive.length; i++) {
            if (spriteActive[i] && spriteList[i] != null) {
                spriteList[i].advance(elapsed);
            }
        }
    }

    private static void updateEffects(long elapsed) {
        for (int i = 0; i < pathActors.length; i++) {
            if (pathActors[i] != null) {
                pathActors[i].update(elapsed);
            }
        }
    }

    /**
     * drawSprites uses this count to choose between the plain draw and the layered draw with
     * actors.
     */
    private static int countActiveEffects() {
        int count = 0;
        for (int i = 0; i < pathActors.length; i++) {
            if (pathActors[i] != null && effectLayer[i] == 0 || effectLayer[i] == 1) {
                count++;
            }
        }
        return count;
    }

    public static final void applyPalette(ShapeAnimation clip) {
        clip.applyViewport(clipBounds);
    }

    /**
     * The first slots serve the menus: 0 to 3 hold the main-menu animations and 4 the preview.
     */
    private static void initSprites() {
        spriteList = new ShapeAnimation[MAX_ACTORS];
        pathActors = new Actor[MAX_ACTORS];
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
     * paintScreen passes 2 + cell for cells 1 to 9, which gives the digits "1" to "9"; value 0
     * gives the budget, and unknown values give "X".
     */
    public static final String formatLabel(int value) {
        String s = "X";
        switch (value) {
        case 0:
            return "" + BattleScene.budget;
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

    /**
     * Returns a value in minInt..maxInt inclusive; masking the sign bit keeps the random value
     * non-negative. Example: 500 to 1000 gives one of 501 values.
     */
    public static final int randomInRange(int minInt, int maxInt) {
        int maxInt2 = (maxInt - minInt) + 1;
        return maxInt2 == 0 ? minInt : minInt + ((random.nextInt() & Integer.MAX_VALUE) % maxInt2);
    }

    private static void drawBackdrop(Graphics g) {
        // On start-up, splash, loading and pause-menu screens, or when the hint text is not
        // loaded, the pause ends at once through resumeGame instead of showing the hint.
        if ((screenId == STATE_PAUSE_MENU) || (screenId == STATE_INIT) || (screenId == 4) || (screenId == STATE_INTRO_LOGO) || (screenId == STATE_INTRO_TEXT) || (screenId == STATE_INTRO_TEXT2) || (screenId == STATE_INTRO_LOGO2) || (screenId == STATE_MAIN_MENU) || (screenId == STATE_REGISTRATION) || (screenId == STATE_LOAD_ASSETS) || (BaseGameCanvas.textData == null) || (BaseGameCanvas.textData[M_TOAST_SETTING_HINT] == null)) {
            resumeGame();
            return;
        }
        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        // halfHeight is half the wrapped height, so the hint is centred around y 160.
        int halfHeight = (BaseGameCanvas.getLineCount(M_TOAST_SETTING_HINT, 240) * (BaseGameCanvas.lineSpacing >> 1));
        BaseGameCanvas.drawWrapped(g, M_TOAST_SETTING_HINT, 0, (160 - halfHeight), 240, (160 + halfHeight), 0, 3);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Stops updates and drawing, unwinds the game, and stops the music.
     */
    private static void haltGame() {
        gamePaused = true;
        resetGame();
        stopAllMusic();
    }

    /**
     * Asks the next update to resume deferred music only if a system pause was in progress.
     */
    private static void endTransition() {
        if (transitioning) {
            switchRequested = true;
        }
        transitioning = false;
    }

    private static void beginTransition() {
        BaseGameCanvas.resetKeys();
        BaseGameCanvas.keyCount = 0;
        transitioning = true;
        // Screen 107 keeps its music and the current lastScreen and deferredTrackDelay values; every other
        // screen takes the pending index and delay and stops the music.
        if (screenId != STATE_PAUSE_MENU) {
            lastScreen = pendingIndex;
            deferredTrackDelay = pendingDelay;
            stopAllMusic();
        }
    }

    /**
     * Draws the current screen and then the soft keys; nothing is drawn while halted or while a
     * menu is being set up.
     */
    private static void renderScreen(Graphics g) {
        if (gamePaused)
            return;
        if (!isActive) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        switch (screenId) {
            case STATE_LOADING:
                if (skipNextDraw) {
                    skipNextDraw = false;
                } else {
                    // The first level frame skips the background fill.
                    if (firstDrawDone) {
                        g.setColor(BattleScene.colorR, BattleScene.colorG, BattleScene.colorB);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
                    } else {
                        firstDrawDone = true;
                    }
                    drawHud(g, false);
                    drawSprites(g);
                    renderLayer(LevelScript.sceneState, g);
                    drawHud(g, true);
                    drawOverlay(g);
                    paintScreen(g);
                }
                // During step 1 of a sequence, the fade and the type's overlay are drawn over the
                // level.
                if ((LevelScript.sequenceRunning) && (LevelScript.sequenceStep == 1)) {
                    g.setClip(0, 0, 240, 320);
                    if (LevelScript.sequenceType != 0) {
                        switch (LevelScript.fadeStep) {
                            case 1:
                            case 5:
                                if (LevelScript.slideRunning) {
                                    BattleScene.drawStarfield(g);
                                }
                                break;
                            case 2:
                            case 3:
                                g.setColor(BattleScene.colorR, BattleScene.colorG, BattleScene.colorB);
                                g.fillRect(0, 0, 240, 320);
                                g.setColor(BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
                        }
                    }
                    if (LevelScript.fadeStep == 3) {
                        switch (LevelScript.sequenceType) {
                            case 3:
                                BaseGameCanvas.drawTextIndex(g, HUD_IMG_1, 120, 160, 33);
                                g.setClip(0, 0, 240, 320);
                                break;
                            // For type 2 every path ends here, after the soft keys, without the
                            // general soft-key call.
                            case 2:
                                switch (LevelScript.endingStep) {
                                    case 1:
                                    case 0:
                                        spriteList[0].setPaletteOverride(true);
                                        spriteList[0].paint(g);
                                        BaseGameCanvas.drawTextIndex(g, HUD_IMG_1, 120, LevelScript.animationCenter, 3);
                                        g.setClip(0, 0, 240, 320);
                                    default:
                                        paintSoftKeys(g);
                                        return;
                                }
                            case 0:
                                if (LevelScript.subtitleTime > 0L) {
                                    LevelScript.paintSubtitle(g);
                                }
                                break;
                        }
                    }
                }
                break;
            case 4:
                drawLoadingBars(g);
                break;
            case STATE_PAUSED:
                drawPhase(g);
                paintScreen(g);
                drawHud(g, true);
                break;
            case STATE_PAUSE_MENU:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                drawPhase(g);
                break;
            case STATE_GAME_OVER:
                drawPhase(g);
                paintScreen(g);
                break;
            case STATE_INTRO_TEXT2:
            case STATE_INTRO_TEXT:
                paintTransition(g);
                break;
        }
        paintSoftKeys(g);
    }

    // Drawn over the play view and over the cinematic views of BattleScene, after their own drawing.
    // No overlay of its own is known, so it draws nothing.
    public static final void drawOverlay(Graphics g) {
    }

    /**
     * Draws the part of the level that belongs to the scene state.
     */
    private static void renderLayer(int layer, Graphics g) {
        switch (layer) {
            case 0:
                drawLoadingText(g);
                break;
            case 3:
                BattleScene.drawWaves(g);
                break;
            case 15:
                if (LevelScript.camParam != -1) {
                    // Paints the eight sprites starting at LevelScript.camParam; that group start plus 8 must stay
                    // within spriteList.
                    for (int index = LevelScript.camParam; index < LevelScript.camParam + 8; index++) {
                        g.setColor(16711680);
                        if (!spriteActive[index])
                            continue;
                        spriteList[index].paint(g);
                    }
                }
                LevelScript.paintHud(g);
                break;
            case 30:
                GameState.drawEnding(g);
                break;
            case 23:
                break;
            case 4:
                BattleScene.render(g);
                break;
            case 5:
                BattleScene.drawView(g);
                break;
            case 6:
                BattleScene.drawTargetScene(g);
                break;
            case 7:
                BattleScene.drawScene(g);
        }
    }

    /**
     * Scene state 0 shows the text of LevelScript.sceneArg centred on black.
     */
    private static void drawLoadingText(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0, 0, 255);
        int halfHeight = BaseGameCanvas.getLineCount(LevelScript.sceneArg, 180) * BaseGameCanvas.lineSpacing / 2;
        BaseGameCanvas.drawWrapped(g, LevelScript.sceneArg, 30, 160 - halfHeight, 180, 160, 0, 3);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The first call of a frame passes false and draws nothing; the second draws the enabled HUD
     * parts.
     */
    private static void drawHud(Graphics g, boolean drawHudSun) {
        if (!drawHudSun)
            return;
        if (showStatusBar)
            GameState.drawStatusBar(g);
        if (showTimer)
            GameState.drawTimer(g);
        if (showScore)
            GameState.drawScore(g);
        if (showLives)
            GameState.drawLives(g);
        if (showItems)
            GameState.drawItems(g);
        if (showMessage)
            GameState.drawMessage(g);
        if (GameState.showHint)
            GameState.drawHint(g);
        if (LevelScript.slideRunning)
            BattleScene.drawStarfield(g);
    }

    public static final void drawSprites(Graphics g) {
        // Without path actors, each active animation is drawn in one pass; with them, frames are
        // drawn in layers with the actors of layer 0 and then layer 1 in between.
        if (countActiveEffects() == 0) {
            g.setColor(BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
            for (int index = 0; index < spriteList.length; index++) {
                if (!spriteActive[index])
                    continue;
                if (spriteList[index] == null)
                    continue;
                spriteList[index].setOverrideColor((BattleScene.colorR << 16) | (BattleScene.colorG << 8) | BattleScene.colorB);
                if ((spriteFlag[index]) || (screenId == STATE_PAUSE_MENU)) {
                    spriteList[index].setPaletteOverride(true);
                }
                // Kind 2 draws the animation both unflipped and flipped; other non-zero kinds draw
                // it flipped.
                if (spriteKinds[index] == 2) {
                    spriteList[index].paintFlipped(g, false);
                    spriteList[index].paintFlipped(g, true);
                    continue;
                }
                spriteList[index].paintFlipped(g, spriteKinds[index] != 0);
            }
        } else { g.setColor(BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
            for (int i = 0; i < spriteList.length; i++) {
                if (!spriteActive[i])
                    continue;
                if (spriteList[i] == null)
                    continue;
                if (spriteFlag[i])
                    spriteList[i].setPaletteOverride(true);
                if (spriteKinds[i] == 2) {
                    spriteList[i].paintFrame(g, 16386, false);
                    spriteList[i].paintFrame(g, 16386, true);
                    continue;
                }
                spriteList[i].paintFrame(g, 16386, spriteKinds[i] != 0);
            }
            for (int i3 = 0; i3 < pathActors.length; i3++) {
                if (pathActors[i3] == null)
                    continue;
                if (effectLayer[i3] != 0)
                    continue;
                pathActors[i3].paint(g);
            }
            g.setColor(BattleScene.fgRed, BattleScene.fgGreen, BattleScene.fgBlue);
            for (int i4 = 0; i4 < spriteList.length; i4++) {
                if (!spriteActive[i4])
                    continue;
                if (spriteList[i4] == null)
                    continue;
                spriteList[i4].setOverrideColor((BattleScene.colorR << 16) | (BattleScene.colorG << 8) | BattleScene.colorB);
                if (spriteKinds[i4] == 2) {
                    spriteList[i4].paintFrame(g, 2, false);
                    spriteList[i4].paintFrame(g, 2, true);
                    spriteList[i4].paintFrame(g, 32770, false);
                    spriteList[i4].paintFrame(g, 32770, true);
                    continue;
                }
                boolean flipped = spriteKinds[i4] != 0;
                spriteList[i4].paintFrame(g, 2, flipped);
                spriteList[i4].paintFrame(g, 32770, flipped);
            }
            for (int i5 = 0; i5 < pathActors.length; i5++) {
                if (pathActors[i5] == null)
                    continue;
                if (effectLayer[i5] != 1)
                    continue;
                pathActors[i5].paint(g);
            }
        }
    }

    /**
     * One-time load in order: font, text index, defaults, images, sprite slots, battle assets,
     * subtitle images.
     */
    private static void loadAssets() {
        BaseGameCanvas.initFont();
        updateAnimation(100L);
        BaseGameCanvas.setFileBank(0);
        BaseGameCanvas.initTextSlots();
        updateAnimation(100L);
        BaseGameCanvas.loadIndex();
        updateAnimation(100L);
        BaseGameCanvas.initDefaults();
        updateAnimation(100L);
        initImages();
        updateAnimation(100L);
        initSprites();
        BattleScene.initAssets();
        updateAnimation(100L);
        LevelScript.loadSubtitleImages();
        updateAnimation(100L);
        BaseGameCanvas.releaseResources();
    }

    /**
     * The panel is reset to closed, the scene images load, and the menu state restarts empty, so
     * callers set sceneType first.
     */
    public static final void clearState() {
        barVisible = false;
        loadSceneAssets();
        initSelection();
        System.gc();
    }

    /**
     * Stops the music unless the pause menu is open, which keeps it for the resume.
     */
    public static final void unloadState() {
        updateAnimation(100L);
        releaseAssets();
        updateAnimation(100L);
        releaseSelection();
        if (screenId != STATE_PAUSE_MENU) {
            stopAllMusic();
        }
        updateAnimation(100L);
        System.gc();
    }

    /**
     * Switches to screen 4, whose draw is drawLoadingBars, and keeps the old screen in
     * prevScreenId for restoreScreen. It clears bit value 4 of BaseGameCanvas.stateFlags while
     * loading.
     */
    public static final void enterLoadingScreen() {
        prevScreenId = screenId;
        screenId = 4;
        if (backdropSprite == null) {
            loadBackdropImage();
        }
        if (barSprite == null) {
            barSprite = new ShapeAnimation();
            barSprite.loadFromResource("/a63");
            barSprite.setPaletteOverride(false);
        }
        animFrame = 0;
        animDir = 1;
        loadingStepTimer = 0L;
        // symmetric colour ramp for the eight progress segments
        barColors = new int[8];
        barColors[7] = barColors[0] = 102;
        barColors[6] = barColors[1] = 153;
        barColors[5] = barColors[2] = 204;
        barColors[4] = barColors[3] = 13311;
        BaseGameCanvas.stateFlags &= ~0x4;
    }

    /**
     * Called between loading steps with a nominal 100 ms, so each call moves the highlight one
     * segment, back and forth between 0 and 7; backdropSprite must exist, which enterLoadingScreen
     * ensures.
     */
    public static final void updateAnimation(long delta) {
        loadingStepTimer += delta;
        if (loadingStepTimer > 62L) {
            if (animFrame == 7)
                animDir = -1;
            else if (animFrame == 0) {
                animDir = 1;
            }
            animFrame += animDir;
            loadingStepTimer = 0L;
        }
        backdropSprite.advance(delta);
        refreshDisplay();
    }

    private static void drawLoadingBars(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if ((backdropSprite == null) || (barSprite == null)) {
            return;
        }
        g.setColor(16777215);
        backdropSprite.setOverrideColor(0);
        backdropSprite.paint(g);
        // Side strips are three quarters of the margin wide; the right one is the same strip drawn
        // with transform 1.
        int margin = (240 - barWidth) >> 1;
        int[] viewport = new int[4];
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = (margin * 3) / 4;
        int sideWidth = viewport[2];
        viewport[3] = 320;
        barSprite.applyViewport(viewport);
        barSprite.paint(g);
        // same strip again at the right edge with transform 1
        viewport[0] = 240 - viewport[2];
        barSprite.applyViewport(viewport);
        barSprite.transform = 1;
        barSprite.paint(g);
        barSprite.transform = 0;
        if (savingTextId != -1) {
            BaseGameCanvas.getLineCount(121, 120);
            BaseGameCanvas.drawWrapped(g, 121, (sideWidth >> 1), 320 - 27, 240 - sideWidth, 320, 0, 3);
            g.setClip(0, 0, 240, 320);
        }
        // Example with barWidth 160: an inner width of 144 gives segments 18 wide, a total of 158,
        // starting at x 41.
        int innerWidth = barWidth - 16;
        int segmentWidth = innerWidth / 8;
        int totalWidth = 8 * (segmentWidth + 2) - 2;
        int x = (240 - totalWidth) >> 1;
        int y = 240;
        int segmentHeight = 26;
        for (int segment = 0; segment < 8; segment++) {
            g.setColor(segment == animFrame ? 8559615 : barColors[segment]);
            g.fillRect(x, y, segmentWidth, segmentHeight);
            x += segmentWidth + 2;
        }
        // Text 116 shows under the bars except on the first asset load, while bank slot 6 is
        // empty, or while saving.
        if ((prevScreenId != STATE_LOAD_ASSETS) && (BaseGameCanvas.bankSlots[6] != -1) && (savingTextId == -1))
            BaseGameCanvas.drawWrapped(g, 116, 0, 320 - 27, 240, 320, 0, 3);
    }

    /**
     * Returns to the screen from before enterLoadingScreen, makes the next frame count as 0 ms,
     * and sets bit value 4 again.
     */
    public static final void restoreScreen() {
        screenId = prevScreenId;
        pendingReset = true;
        BaseGameCanvas.resetKeys();
        BaseGameCanvas.stateFlags |= 0x4;
        resetFrameTimer();
    }

    private static void loadBackdropImage() {
        backdropSprite = new ShapeAnimation();
        backdropSprite.loadFromResource("/a54");
        int imageWidth = backdropSprite.width;
        int imageHeight = backdropSprite.height;
        // fit to a height of 213, or to a width of 160 when that would be too wide
        barHeight = 213;
        // Example: an animation 100 wide by 150 high gives 142 by 213; one 300 by 100 would be 639
        // wide, so it becomes 160 by 53.
        barWidth = barHeight * imageWidth / imageHeight;
        if (barWidth > 240) {
            barWidth = 160;
            barHeight = barWidth * imageHeight / imageWidth;
        }
        backdropSprite.setPaletteOverride(true);
        backdropSprite.setViewport((240 - barWidth) >> 1, 26, barWidth, barHeight);
        backdropSprite.playWithLoop(true);
    }

    private static void loadSettings() {
        // Record 1 holds a short, three booleans and three ints, in the order saveSettings writes
        // them; a missing record leaves every value as it is.
        ByteArrayInputStream bin = BaseGameCanvas.readRecord(1);
        if (bin != null) {
            try {
                DataInputStream din = new DataInputStream(bin);
                levelSelect = din.readShort();
                // The booleans are ORed with the values in memory, so loading cannot clear a flag
                // that is already set.
                bonusUnlocked = din.readBoolean() || bonusUnlocked;
                fullVersion = din.readBoolean() || fullVersion;
                premiumUnlocked = fullVersion;
                unlockedFlag = din.readBoolean() || unlockedFlag;
                checkpointA = din.readInt();
                audioChoice = din.readInt();
                guideLineChoice = din.readInt();
                if ((checkpointA != -1) && (checkpointA > BaseGameCanvas.indexTable.length)) {
                    checkpointA = -1;
                }
                // A restored audioChoice is kept only when it indexes segmentFlags and that entry is 124 or
                // 125; anything else is reset to -1 so a stale save cannot point at an unsuitable segment.
                if ((audioChoice != -1) && ((audioChoice >= segmentFlags.length) || ((segmentFlags[audioChoice] != ACTION_YES) && (segmentFlags[audioChoice] != ACTION_NO)))) {
                    audioChoice = -1;
                }
                // A guideLineChoice outside segmentFlags is reset to -1; a valid one whose segment flag is 124
                // also switches GameState to stage mode 1.
                if ((guideLineChoice != -1) && (guideLineChoice < segmentFlags.length)) {
                    if (segmentFlags[guideLineChoice] == ACTION_YES) {
                        BattleScene.setPhase(1);
                    }
                } else {
                    guideLineChoice = -1;
                }
                bin.close();
                din.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The second boolean slot holds premiumUnlocked, which loadSettings reads back into
     * fullVersion.
     */
    public static final void saveSettings() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeShort(levelSelect);
            dout.writeBoolean(bonusUnlocked);
            dout.writeBoolean(premiumUnlocked);
            dout.writeBoolean(unlockedFlag);
            dout.writeInt(checkpointA);
            dout.writeInt(audioChoice);
            dout.writeInt(guideLineChoice);
            BaseGameCanvas.writeRecord(1, bout);
            bout.close();
            dout.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Only the first boolean of record 2 is read: true means a game is saved.
     */
    private static boolean hasSavedGame() {
        ByteArrayInputStream bin = BaseGameCanvas.readRecord(2);
        if (bin != null) {
            try {
                DataInputStream din;
                if ((din = new DataInputStream(bin)).readBoolean()) {
                    bin.close();
                    din.close();
                    return true;
                }

                return false;
            } catch (IOException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes a record holding only false, so hasSavedGame reports no save.
     */
    public static final void clearSavedGame() {
        autoAdvance = false;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeBoolean(false);
            dout.flush();
            BaseGameCanvas.writeRecord(2, bout);
            dout.close();
            bout.close();
        } catch (IOException ex) {
        }
    }

    /**
     * A missing record leaves the game state unchanged.
     */
    private static void loadGame() {
        try {
            ByteArrayInputStream bin = BaseGameCanvas.readRecord(2);
            if (bin != null) {
                DataInputStream din;
                readGameState(din = new DataInputStream(bin));
                din.close();
                bin.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Must read in the order writeGameState writes. The first boolean (the save flag) is skipped,
     * and the two stack arrays each hold stackIndex + 1 entries. A read error midway leaves the
     * fields read so far.
     */
    private static void readGameState(DataInputStream din) {
        try {
            din.readBoolean();
            currentLevel = din.readByte();
            loadFromSave = din.readBoolean();
            BattleScene.resetProgress();
            lastScreen = din.readInt();
            pendingDelay = din.readLong();
            LevelScript.stackIndex = din.readInt();
            for (int index = 0; index <= LevelScript.stackIndex; index++) {
                LevelScript.sceneStack[index] = din.readInt();
            }

            for (int index = 0; index <= LevelScript.stackIndex; index++) {
                LevelScript.sceneSubStep[index] = din.readInt();
            }

            menuAt = din.readInt();
            optionEnabled = din.readBoolean();
            availableDragons = din.readByte();
            GameState.statHealth = din.readInt();
            GameState.statMaxHealth = din.readInt();
            GameState.statMaxPower = din.readInt();
            GameState.statPower = din.readInt();
            bonusCount = din.readInt();
            GameState.statLives = din.readInt();
            coinCount = din.readInt();
            GameState.resetInventory();
            BattleScene.levels[0] = din.readInt();
            BattleScene.levels[1] = din.readInt();
            BattleScene.levels[2] = din.readInt();
            BattleScene.levels[3] = din.readInt();
            BattleScene.levels[4] = din.readInt();
            BattleScene.levels[5] = din.readInt();
            GameState.applyInventory();
            GameState.equippedItem = din.readByte();
            playTime = din.readLong();
            dirty = din.readBoolean();
            bonusEnabled = din.readBoolean();
            bonusScore = din.readInt();
        } catch (IOException ex) {
        }
    }

    /**
     * Keeps the loading bars moving during a save on screen 4; elsewhere it only repaints.
     */
    private static void tick() {
        if (screenId == 4) {
            updateAnimation(100L);
        } else {
            refreshDisplay();
        }
    }

    /**
     * Saves with stateFlag false, so a later load restarts play directly.
     */
    private static void saveGame() {
        saveGameState(false);
    }

    /**
     * savingTextId is set to 121 while saving, which makes drawLoadingBars show text 121 and hide
     * text 116; it is cleared to -1 afterwards even when writing throws.
     */
    public static final void saveGameState(boolean stateFlag) {
        savingTextId = 121;
        tick();
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            tick();
            DataOutputStream dout = new DataOutputStream(bout);
            tick();
            writeGameState(dout, stateFlag);
            tick();
            dout.flush();
            tick();
            // autoAdvance is set only when the record was written.
            if (BaseGameCanvas.writeRecord(2, bout)) {
                autoAdvance = true;
            }

            tick();
            dout.close();
            bout.close();
            tick();
        } catch (IOException ex) {
        }

        savingTextId = -1;
        resetFrameTimer();
    }

    /**
     * Each slot is stored as levels plus frameIds; readGameState loads the sums back into levels.
     */
    private static void writeGameState(DataOutputStream dout, boolean stateFlag) {
        try {
            tick();
            dout.writeBoolean(true);
            dout.writeByte(currentLevel);
            dout.writeBoolean(stateFlag);
            dout.writeInt(lastScreen);
            dout.writeLong(pendingDelay);
            dout.writeInt(LevelScript.stackIndex);
            for (int index = 0; index <= LevelScript.stackIndex; index++) {
                dout.writeInt(LevelScript.sceneStack[index]);
            }

            for (int index = 0; index <= LevelScript.stackIndex; index++) {
                dout.writeInt(LevelScript.sceneSubStep[index]);
            }

            dout.writeInt(menuAt);
            dout.writeBoolean(optionEnabled);
            dout.writeByte(availableDragons);
            tick();
            dout.writeInt(GameState.statHealth);
            dout.writeInt(GameState.statMaxHealth);
            dout.writeInt(GameState.statMaxPower);
            dout.writeInt(GameState.statPower);
            dout.writeInt(bonusCount);
            tick();
            dout.writeInt(GameState.statLives);
            dout.writeInt(coinCount);
            tick();
            dout.writeInt(BattleScene.levels[0] + BattleScene.frameIds[0]);
            dout.writeInt(BattleScene.levels[1] + BattleScene.frameIds[1]);
            dout.writeInt(BattleScene.levels[2] + BattleScene.frameIds[2]);
            dout.writeInt(BattleScene.levels[3] + BattleScene.frameIds[3]);
            dout.writeInt(BattleScene.levels[4] + BattleScene.frameIds[4]);
            dout.writeInt(BattleScene.levels[5] + BattleScene.frameIds[5]);
            tick();
            dout.writeByte(GameState.equippedItem);
            dout.writeLong(playTime);
            dout.writeBoolean(dirty);
            dout.writeBoolean(bonusEnabled);
            dout.writeInt(bonusScore);
            tick();
        } catch (IOException ex) {
        }
    }

    /**
     * Menus also turn key repeat off.
     */
    public static final void applyMenuKeys() {
        BaseGameCanvas.setKeyMask(menuKeyTable);
        BaseGameCanvas.setKeyRepeat(0);
    }

    public static final void applyLevelKeys() {
        BaseGameCanvas.setKeyMask(levelKeyTable);
    }

    public static final void applyScoreKeys() {
        BaseGameCanvas.setKeyMask(scoreTable);
    }

    private static void initImages() {
        layoutWidth = 304;
        initMenuData();
        initLayoutData();
        loadMenuImages();
    }

    private static void loadMenuImages() {
        // Soft-key bar parts: iconImages[2] is the repeated tile, [0] the left end cap and [1] the
        // right end cap.
        iconImages = new Image[3];
        iconImages[0] = BaseGameCanvas.loadSpriteNoFlip((short) 24326, (byte) 0, null);
        iconImages[1] = BaseGameCanvas.loadSpriteNoFlip((short) 24327, (byte) 0, null);
        iconImages[2] = BaseGameCanvas.loadSpriteNoFlip((short) 24328, (byte) 0, null);
        hudIconOne = BaseGameCanvas.loadSpriteNoFlip((short) 24340, (byte) 0, null);
        hudIconTwo = BaseGameCanvas.loadSpriteNoFlip((short) 24341, (byte) 0, null);
        hudIconThree = BaseGameCanvas.loadSpriteNoFlip((short) 24342, (byte) 0, null);
        hudIconFour = BaseGameCanvas.loadSpriteNoFlip((short) 24343, (byte) 0, null);
        hudIconFive = BaseGameCanvas.loadSpriteNoFlip((short) 24333, (byte) 0, null);
        hudIconSix = BaseGameCanvas.loadSpriteNoFlip((short) 24334, (byte) 0, null);
    }

    private static void initMenuData() {
        // Built only once; gaugeFills and frameImages are filled later by buildGaugeBar.
        if(gaugeFrame == null) {
            gaugeFrame = BaseGameCanvas.loadSpriteNoFlip((short)25092, (byte)0, null);
            Image top = BaseGameCanvas.loadSpriteNoFlip((short)25098, (byte)0, null);
            Image middle = BaseGameCanvas.loadSpriteNoFlip((short)25099, (byte)0, null);
            Image bottom = BaseGameCanvas.loadSpriteNoFlip((short)25100, (byte)0, null);
            gaugeBar = Image.createImage(middle.getWidth(), 5 * middle.getHeight() + top.getHeight() + bottom.getHeight());
            Graphics graphics = gaugeBar.getGraphics();
            graphics.drawImage(top, 0, 0, 20);
            graphics.drawImage(bottom, 0, gaugeBar.getHeight() - bottom.getHeight(), 20);

            for(int row = 0; row < 5; ++row) {
                graphics.drawImage(middle, 0, top.getHeight() + row * middle.getHeight(), 20);
            }

            gaugeFills = new Image[6];
            frameImages = new Image[6];
        }
    }

    /**
     * A failure loading the gauge images is ignored.
     */
    private static void initLayoutData() {
        try {
            hintDimImage = Image.createImage("/c6.png");
            hintImage = Image.createImage("/c7.png");
            hintCursor = Image.createImage("/c5.png");
        } catch (Exception e) {
            ;
        }

        flashOffDuration = 0;
        flashPhaseTimer = 0L;
        flashOn = true;
    }

    /**
     * Builds a slot's gauge on first use: rows is BattleScene.angles[index], halved for slots 2
     * and 5, and each row is the fill height plus the slot's offset.
     */
    public static final void buildGaugeBar(int index) {
        if(gaugeFills[index] == null) {
            Image fill = BaseGameCanvas.loadSpriteNoFlip(gaugeFillIds[index], (byte)0, null);
            Image frame = null;
            // Slot 3 has no frame image.
            if(index != 3) {
                frame = BaseGameCanvas.loadSpriteNoFlip(gaugeAltIds[index], (byte)0, null);
            }

            int rows;
            if(index != 2 && index != 5) {
                rows = BattleScene.angles[index];
            } else {
                rows = BattleScene.angles[index] >> 1;
            }

            BattleScene.barScales[index] = (byte)(fill.getHeight() + gaugeOffsets[index]);
            gaugeFills[index] = Image.createImage(fill.getWidth(), rows * BattleScene.barScales[index]);
            if(frame != null) {
                frameImages[index] = Image.createImage(frame.getWidth(), rows * BattleScene.barScales[index]);
            }

            Graphics fillGraphics = gaugeFills[index].getGraphics();
            Graphics frameGraphics = null;
            if(frameImages[index] != null) {
                frameGraphics = frameImages[index].getGraphics();
            }

            fillGraphics.setColor(1066068);
            fillGraphics.fillRect(0, 0, gaugeFills[index].getWidth(), gaugeFills[index].getHeight());
            if(frameGraphics != null) {
                frameGraphics.setColor(1066068);
                frameGraphics.fillRect(0, 0, frameImages[index].getWidth(), frameImages[index].getHeight());
            }

            for(int row = 0; row < rows; ++row) {
                fillGraphics.drawImage(fill, 0, row * BattleScene.barScales[index], 20);
                if(frameGraphics != null) {
                    frameGraphics.drawImage(frame, 0, row * BattleScene.barScales[index], 20);
                }
            }

        }
    }

    /**
     * Loads the images of one dial kind on first use; kind 3 has none.
     */
    public static final void loadScreenImages(int kind) {
        switch (kind) {
            case 0:
                dialIdle = loadImageIfNull(dialIdle, (short)24832, (byte)0);
                dialIdleHighlight = loadImageIfNull(dialIdleHighlight, (short)24832, (byte)2);
                dialHand = loadImageIfNull(dialHand, (short)24833, (byte)0);
                dialCenter = loadImageIfNull(dialCenter, (short)24834, (byte)0);
                return;
            case 1:
                dialBarLeft = loadImageIfNull(dialBarLeft, (short)24838, (byte)0);
                dialBarLeftHighlight = loadImageIfNull(dialBarLeftHighlight, (short)24838, (byte)2);
                dialBarRight = loadImageIfNull(dialBarRight, (short)24839, (byte)0);
                dialBarRightHighlight = loadImageIfNull(dialBarRightHighlight, (short)24839, (byte)2);
                dialBarCenter = loadImageIfNull(dialBarCenter, (short)24840, (byte)0);
                return;
            case 2:
                dialHandLeft = loadImageIfNull(dialHandLeft, (short)24835, (byte)0);
                dialHandRight = loadImageIfNull(dialHandRight, (short)24836, (byte)0);
                dialHand = loadImageIfNull(dialHand, (short)24833, (byte)0);
                backgroundImage = loadImageIfNull(backgroundImage, (short)24837, (byte)0);
                return;
            case 3:
            default:
                return;
            case 4:
                ringLeft = loadImageIfNull(ringLeft, (short)24843, (byte)0);
                ringLeftHighlight = loadImageIfNull(ringLeftHighlight, (short)24843, (byte)2);
                ringCenter = loadImageIfNull(ringCenter, (short)24844, (byte)0);
                return;
            case 5:
                wheelLeft = loadImageIfNull(wheelLeft, (short)24846, (byte)0);
                wheelRight = loadImageIfNull(wheelRight, (short)24846, (byte)2);
                wheelTop = loadImageIfNull(wheelTop, (short)24846, (byte)4);
                wheelBottom = loadImageIfNull(wheelBottom, (short)24846, (byte)16);
                wheelCenter = loadImageIfNull(wheelCenter, (short)24847, (byte)0);
        }
    }

    private static Image loadImageIfNull(Image image, short spriteId, byte transform) {
        return image == null?BaseGameCanvas.loadSprite(spriteId, (byte)0, null, transform):image;
    }

    /**
     * Draws the level overlays: grid lines, numbered cells, the budget gauge, the dial and the
     * slot buttons.
     */
    public static final void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (screenId) {
            case STATE_LOADING:
                if(BattleScene.soundOn) {
                    if(screenKind == 10 || LevelScript.sceneState == 4 || LevelScript.sceneState == 7 && BattleScene.availableDragons == 0) {
                        graphics.setColor(4259648);

                        int line;
                        for(line = 1; line < 3; ++line) {
                            graphics.drawLine(BattleScene.anchorX[line], 0, BattleScene.anchorX[line], 320);
                        }

                        for(line = 1; line < 3; ++line) {
                            graphics.drawLine(0, BattleScene.anchorY[line], 240, BattleScene.anchorY[line]);
                        }
                    }
                }

                // Cells 1 to 9 sit on a 3x3 grid at odd sixths of the screen. Example: cell 5
                // gives column 3 and row 3, a centre of (120, 160), and a 48-pixel square from
                // (96, 136).
                for(int cell = 1; cell <= 9; ++cell) {
                    if(isBitSet(cell)) {
                        graphics.setColor(0);
                        int column = 1 + 2 * ((cell - 1) % 3);
                        int row = 1 + 2 * ((cell - 1) / 3);
                        graphics.fillRect(column * 240 / 6 - 24, row * 320 / 6 - 24, 48, 48);
                        BaseGameCanvas.drawNumber(graphics, Integer.parseInt(formatLabel(2 + cell)), column * 240 / 6, row * 320 / 6, 3);
                        graphics.setClip(0, 0, 240, 320);
                    }
                }

                if(LevelScript.wheelShown && !LevelScript.wheelPaused) {
                    int gaugeX = 239 - (hintCursor.getWidth() >> 1);
                    int gaugeY = 1 + (hintCursor.getHeight() >> 1);
                    // The filled height follows budget / 600; a budget of 300 fills half. At 25
                    // percent or less, the bright image blinks as the background.
                    int fillHeight = hintImage.getHeight() * BattleScene.budget / 600;
                    if(blinkPhase && BattleScene.budget * 100 / 600 <= 25) {
                        graphics.drawImage(hintImage, gaugeX, gaugeY, 3);
                    } else {
                        graphics.drawImage(hintDimImage, gaugeX, gaugeY, 3);
                    }

                    // only the filled part of the gauge is drawn
                    graphics.setClip(gaugeX - (hintImage.getWidth() >> 1), gaugeY - (hintImage.getHeight() >> 1), hintImage.getWidth(), fillHeight);
                    graphics.drawImage(hintImage, gaugeX, gaugeY, 3);
                    graphics.setClip(0, 0, 240, 320);
                    if(flashOn) {
                        if(coinCount != 0) {
                            graphics.drawImage(hintCursor, gaugeX, gaugeY, 3);
                        }
                    }
                }

                if(LevelScript.ringShown) {
                    paintDial(graphics, BattleScene.currentPlayer);
                }

                if(LevelScript.buttonsShown) {
                    BattleScene.drawIcon(graphics, BattleScene.currentPlayer);
                    BattleScene.drawBar(graphics, BattleScene.currentPlayer);
                    // A red frame blinks around the gauge while the current slot is empty and its
                    // frameIds entry is non-zero.
                    if(BattleScene.levels[BattleScene.currentPlayer] == 0 && BattleScene.frameIds[BattleScene.currentPlayer] != 0 && blinkPhase) {
                        int frameX = 238 - gaugeBar.getWidth() - 0;
                        graphics.setColor(16711680);
                        graphics.drawRect(frameX - gaugeFrame.getWidth() - 1, 304 - gaugeFrame.getHeight() - 1, gaugeFrame.getWidth() + 1, gaugeFrame.getHeight() + 1);
                        graphics.drawRect(238 - gaugeBar.getWidth() - 1, 304 - gaugeBar.getHeight() - 1, gaugeBar.getWidth() + 1, gaugeBar.getHeight() + 1);
                    }
                }
            default:
                graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the soft-key bars for the level, pause and menu screens; the left bar follows
     * isSelectable in menus, and the right bar depends on the back stack.
     */
    private static void paintSoftKeys(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (screenId) {
            case STATE_LOADING:
            case STATE_PAUSED:
                if(screenKind != 3 || LevelScript.hasTimer) {
                    drawLeftBar(graphics);
                }

                drawRightBar(graphics);
                break;
            case STATE_PAUSE_MENU:
                if(isSelectable()) {
                    drawLeftBar(graphics);
                }

                drawRightBar(graphics);
                break;
            case STATE_GAME_OVER:
                if(isSelectable() || LevelScript.sceneType == 3) {
                    drawLeftBar(graphics);
                }

                if(hasSavedSelection() || LevelScript.sceneType == 3 || stage == 3) {
                    drawRightBar(graphics);
                }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * kind is the current player; each kind draws its own cursor parts around BattleScene.cursorX
     * and cursorY.
     */
    private static void paintDial(Graphics graphics, int kind) {
        switch (kind) {
            case 0:
                // dialIdleX rests here once layoutDial has moved it fully to its closed point. When
                // it equals this value, or roundPhase is 1, the three parts are not drawn and only
                // the centre shows.
                int restX = BattleScene.cursorX + (dialIdle.getWidth() >> 1);
                if(BattleScene.roundPhase != 1 && dialIdleX != restX) {
                    graphics.drawImage(dialIdle, dialIdleX, dialIdleY, 40);
                    graphics.drawImage(dialIdleHighlight, dialIdleHighlightX, dialIdleHighlightY, 36);
                    graphics.drawImage(dialHand, dialHandX, dialHandY, 17);
                }

                graphics.drawImage(dialCenter, BattleScene.cursorX, BattleScene.cursorY, 3);
                break;
            case 1:
                graphics.drawImage(dialBarLeft, BattleScene.cursorX, BattleScene.cursorY - 10, 40);
                graphics.drawImage(dialBarRight, BattleScene.cursorX, BattleScene.cursorY + 10, 24);
                graphics.drawImage(dialBarLeftHighlight, BattleScene.cursorX, BattleScene.cursorY - 10, 36);
                graphics.drawImage(dialBarRightHighlight, BattleScene.cursorX, BattleScene.cursorY + 10, 20);
                graphics.drawImage(dialBarCenter, BattleScene.cursorX, BattleScene.cursorY, 3);
                break;
            case 2:
                // three hands placed 120 degrees apart around the cursor
                int handX1 = BattleScene.cursorX + BattleScene.gridSize * BaseGameCanvas.sine(BattleScene.angle + 90) / 1000;
                int handY1 = BattleScene.cursorY - BattleScene.gridSize * BaseGameCanvas.cosine(BattleScene.angle + 90) / 1000;
                int handX2 = BattleScene.cursorX + BattleScene.gridSize * BaseGameCanvas.sine(BattleScene.angle + 210) / 1000;
                int handY2 = BattleScene.cursorY - BattleScene.gridSize * BaseGameCanvas.cosine(BattleScene.angle + 210) / 1000;
                int handX3 = BattleScene.cursorX + BattleScene.gridSize * BaseGameCanvas.sine(BattleScene.angle + 330) / 1000;
                int handY3 = BattleScene.cursorY - BattleScene.gridSize * BaseGameCanvas.cosine(BattleScene.angle + 330) / 1000;
                paintDialHand(graphics, handX1, handY1);
                paintDialHand(graphics, handX2, handY2);
                paintDialHand(graphics, handX3, handY3);
                graphics.drawImage(backgroundImage, BattleScene.cursorX, BattleScene.cursorY, 3);
                break;
            case 3:
                break;
            case 4:
                graphics.drawImage(ringLeft, BattleScene.cursorX - 7, BattleScene.cursorY, 10);
                graphics.drawImage(ringLeftHighlight, BattleScene.cursorX + 7, BattleScene.cursorY, 6);
                graphics.drawImage(ringCenter, BattleScene.cursorX, BattleScene.cursorY, 3);
                break;
            case 5:
                graphics.drawImage(wheelLeft, BattleScene.cursorX - 22, BattleScene.cursorY, 10);
                graphics.drawImage(wheelRight, BattleScene.cursorX + 22, BattleScene.cursorY, 6);
                graphics.drawImage(wheelTop, BattleScene.cursorX, BattleScene.cursorY - 22, 33);
                graphics.drawImage(wheelBottom, BattleScene.cursorX, BattleScene.cursorY + 22, 17);
                graphics.drawImage(wheelCenter, BattleScene.cursorX, BattleScene.cursorY, 3);
        }

    }

    private static void paintDialHand(Graphics graphics, int x, int y) {
        graphics.drawImage(dialHandLeft, x - 6, y - 4, 40);
        graphics.drawImage(dialHandRight, x + 6, y - 4, 36);
        graphics.drawImage(dialHand, x, y + 3, 17);
        graphics.setColor(3693716);
    }

    /**
     * Drains the timer in 300 ms steps, so a long frame can flip the phase more than once.
     */
    public static final void updateBlink(long delta) {
        // the blink phase flips every 300 ms
        for(blinkTimer += delta; blinkTimer > 300L; blinkPhase = !blinkPhase) {
            blinkTimer -= 300L;
        }

        updateCursorFlash(delta);
        layoutDial();
    }

    // A hit has taken coins away (BattleScene); the coin cursor shows again at once and its blink
    // restarts at the rate of the new count.
    public static final void notifyDamage() {
        flashOn = true;
        flashPhaseTimer = 0L;
    }

    /**
     * The cursor stays on at 375 coins. Otherwise it shows for 800 ms and hides for 3000 - 8 *
     * coins ms: 3000 at 0 coins, 1800 at 150.
     */
    private static void updateCursorFlash(long delta) {
        if(coinCount == 375) {
            flashOn = true;
        } else {
            flashPhaseTimer += delta;
            boolean nextOn;
            if(flashOn) {
                if(flashPhaseTimer < 800L) {
                    return;
                }

                flashPhaseTimer = 0L;
                nextOn = false;
            } else {
                // the pause shortens as the count approaches 375
                flashOffDuration = 3000 + 3000 * coinCount / -375;
                if(flashPhaseTimer < (long)flashOffDuration) {
                    return;
                }

                flashPhaseTimer = 0L;
                nextOn = true;
            }

            flashOn = nextOn;
        }
    }

    /**
     * Open points sit around the cursor; closed points sit at the edges of the dial image.
     */
    public static final void layoutDial() {
        int openX1 = BattleScene.cursorX - 7;
        int openY1 = BattleScene.cursorY - 7;
        int openX2 = BattleScene.cursorX + 7;
        int openY2 = BattleScene.cursorY - 7;
        int openX3 = BattleScene.cursorX;
        int openY3 = BattleScene.cursorY + 10;
        int closedX1 = BattleScene.cursorX + (dialIdle.getWidth() >> 1);
        int closedY1 = BattleScene.cursorY + (dialIdle.getHeight() >> 1);
        int closedX2 = BattleScene.cursorX - (dialIdle.getWidth() >> 1);
        int closedY2 = BattleScene.cursorY + (dialIdle.getHeight() >> 1);
        int closedX3 = BattleScene.cursorX;
        int closedY3 = BattleScene.cursorY - (dialHand.getHeight() >> 1);
        if(BattleScene.roundPhase == 2) {
            // While roundPhase is 2, countdown/300 weights the open position: at countdown 300 a hand
            // sits at its open point, at 0 at its closed point, and at 150 halfway between.
            dialIdleX = (openX1 - closedX1) * BattleScene.countdown / 300 + closedX1;
            dialIdleY = (openY1 - closedY1) * BattleScene.countdown / 300 + closedY1;
            dialIdleHighlightX = (openX2 - closedX2) * BattleScene.countdown / 300 + closedX2;
            dialIdleHighlightY = (openY2 - closedY2) * BattleScene.countdown / 300 + closedY2;
            dialHandX = (openX3 - closedX3) * BattleScene.countdown / 300 + closedX3;
            dialHandY = (openY3 - closedY3) * BattleScene.countdown / 300 + closedY3;
        } else if(BattleScene.roundPhase == 3) {
            // While roundPhase is 3 the weighting runs the other way, so countdown 300 puts a hand at
            // its closed point. Any roundPhase other than 0, 2 or 3 leaves the last positions in
            // place.
            dialIdleX = (-openX1 + closedX1) * BattleScene.countdown / 300 + openX1;
            dialIdleY = (-openY1 + closedY1) * BattleScene.countdown / 300 + openY1;
            dialIdleHighlightX = (-openX2 + closedX2) * BattleScene.countdown / 300 + openX2;
            dialIdleHighlightY = (-openY2 + closedY2) * BattleScene.countdown / 300 + openY2;
            dialHandX = (-openX3 + closedX3) * BattleScene.countdown / 300 + openX3;
            dialHandY = (-openY3 + closedY3) * BattleScene.countdown / 300 + openY3;
        } else {
            if(BattleScene.roundPhase != 0) {
                return;
            }

            dialIdleX = openX1;
            dialIdleY = openY1;
            dialIdleHighlightX = openX2;
            dialIdleHighlightY = openY2;
            dialHandX = openX3;
            dialHandY = openY3;
        }

    }

    /**
     * Seventeen track slots, mostly empty; only the named slots play.
     */
    private static void initTracks() {
        BaseGameCanvas.initSounds();
        musicPlaying = false;
        musicElapsed = 0L;
        trackQueued = false;
        lastScreen = -1;
        trackNames = new String[17];

        for(int index = 0; index < 17; ++index) {
            trackNames[index] = "";
        }

        trackNames[0] = "s0.mid";
        trackNames[2] = "s2.mid";
        trackNames[6] = "s5.mid";
        trackNames[7] = "s6.mid";
        trackNames[15] = "s15.mid";
        trackNames[9] = "s8.mid";
        trackNames[14] = "s14.mid";
        trackNames[16] = "s16.mid";
    }

    /**
     * Turns music on or off, stores the answer, then goes to the main menu the first time, or
     * otherwise back to menu 10 (menu 2 in the special mode).
     */
    private static void setOptionChoice(boolean enabled) {
        BaseGameCanvas.stateFlags &= -5;
        boolean wasEnabled = audioEnabled;
        if(enabled) {
            audioEnabled = enabled;
            if(!wasEnabled && screenId == STATE_GAME_OVER) {
                queueTimeoutTrack();
            }
        } else {
            // Turning music off in the pause menu keeps the track remembered by pauseGame in
            // lastScreen.
            if(screenId == STATE_PAUSE_MENU) {
                if(wasEnabled) {
                    lastScreen = pendingIndex;
                    pendingDelay = deferredTrackDelay;
                }
            } else {
                stopAllMusic();
            }

            audioEnabled = enabled;
        }

        audioChoice = savedMode;
        saveSettings();
        if(hasSaveFile) {
            hasSaveFile = false;
            initSelection();
            isActive = true;
            screenId = STATE_MAIN_MENU;
        } else {
            byte item = 10;
            if(isSpecialMode()) {
                item = 2;
            }

            selectItem(item);
        }

        BaseGameCanvas.stateFlags |= 4;
        resetFrameTimer();
    }

    /**
     * With music off, only the track and its length are remembered.
     */
    public static final void playTrack(int track, long delay) {
        if(!audioEnabled) {
            lastScreen = track;
            pendingDelay = delay;
        } else {
            stopAllMusic();
            pendingDelay = delay;
            playTrackIndex(track, true);
        }

    }

    /**
     * Track 0 with a 120 s length, only in scene type 0; it is deferred during a system pause.
     */
    private static void queueTimeoutTrack() {
        if(!audioEnabled) {
            lastScreen = 0;
            pendingDelay = 120000L;
        } else if(LevelScript.sceneType == 0) {
            if(!transitioning) {
                pendingDelay = 120000L;
                playTrackIndex(0, true);
            } else {
                pendingIndex = 0;
                deferredTrackDelay = 120000L;
            }
        }

    }

    /**
     * Levels 0, 1, 3 and -1 each have a track and loop length; other levels start no music.
     */
    public static final void playStageTrack() {
        int track;
        long delay;
        if(currentLevel == 0) {
            track = 6;
            delay = 132000L;
        } else if(currentLevel == 1) {
            track = 9;
            delay = 56000L;
        } else if(currentLevel == 3) {
            track = 15;
            delay = 122000L;
        } else {
            if(currentLevel != -1) {
                return;
            }

            track = 16;
            delay = 69000L;
        }

        playTrack(track, delay);
    }

    private static void startMusic() {
        if(audioEnabled) {
            try {
                BaseGameCanvas.playClip(0);
                musicPlaying = true;
                musicElapsed = 0L;
            } catch (Exception e) {
                ;
            }

        }
    }

    private static void stopMusic() {
        if(audioEnabled) {
            BaseGameCanvas.stopClip(0);
            musicPlaying = false;
            musicElapsed = 0L;
            pendingDelay = 0L;
        }
    }

    /**
     * Stops and releases clip 0 and forgets the current track.
     */
    public static final void stopAllMusic() {
        if(!audioEnabled) {
            lastScreen = -1;
            musicPlaying = false;
            musicElapsed = 0L;
            trackQueued = false;
            pendingDelay = 0L;
        } else {
            stopMusic();
            BaseGameCanvas.releaseClip(0);
            trackQueued = false;
            lastScreen = -1;
            musicPlaying = false;
            musicElapsed = 0L;
        }
    }

    /**
     * Loads and starts a track, or defers it while a system pause is active; indexes out of range
     * or with no file are ignored. The next frame counts as 0 ms.
     */
    private static void playTrackIndex(int track, boolean start) {
        if(!audioEnabled) {
            lastScreen = track;
            return;
        }

        if(track < trackNames.length && trackNames[track] != "") {
            if(transitioning) {
                pendingIndex = track;
                deferredTrackDelay = pendingDelay;
            } else {
                lastScreen = track;
                if(trackQueued) {
                    stopAllMusic();
                }

                trackQueued = true;

                try {
                    BaseGameCanvas.loadClipDefault(0, trackNames[track], 0);
                } catch (Exception e) {
                    ;
                }

                if(start) {
                    startMusic();
                }
            }
        }

        pendingReset = true;
    }

    /**
     * Restarts clip 0 once it has played for pendingDelay ms.
     */
    private static void updateMusicTimer(long delta) {
        if(!audioEnabled) {
            ;
        } else {
            if(musicPlaying) {
                musicElapsed += delta;
                // restart the clip once the track length has passed
                if(musicElapsed > pendingDelay) {
                    try {
                        BaseGameCanvas.clips[0].play(1, 5);
                    } catch (Exception e) {
                        ;
                    }

                    musicElapsed = 0L;
                }
            }

        }
    }

    /**
     * Reads the link once from /gmg: a marker character, two skipped characters, then the text. It
     * counts as a link only when the marker is 116 and the text is not "Null".
     */
    private static void loadDownloadUrl() {
        if(!urlLoaded) {
            DataInputStream stream = null;
            try {
                // the resource holds a marker character, two skipped characters and the link text
                stream = new DataInputStream(Class.forName("M").getResourceAsStream("/gmg"));
                InputStreamReader reader = new InputStreamReader(stream);
                int available = stream.available();
                int marker = reader.read();
                reader.skip(2L);
                // When the stream size is known, exactly that many characters are read; when it
                // reports 0, up to 256 characters are read one at a time.
                if(available > 3) {
                    char[] chars = new char[available - 3];
                    int offset = 0;
                    int total = available;
                    int consumed = 3;

                    while(true) {
                        int remaining = total - consumed;
                        // Loops until a read returns at least the count still asked for, or -1 at
                        // the end of the stream. Each read writes after the characters already read.
                        if((offset = reader.read(chars, available - 3 - remaining, remaining)) >= remaining || offset == -1) {
                            break;
                        }

                        total = remaining;
                        consumed = offset;
                    }

                    if(offset != -1) {
                        downloadUrl = new String(chars, 0, available - 3);
                        if(marker == 116 && downloadUrl.compareTo("Null") != 0) {
                            hasCustomUrl = true;
                        }
                    }
                } else if(available == 0) {
                    char[] chars = new char[256];
                    int count = 0;

                    while(reader.read(chars, count++, 1) != -1) {
                        ;
                    }

                    if(count > 1) {
                        downloadUrl = new String(chars, 0, count - 1);
                        if(marker == 116 && downloadUrl.compareTo("Null") != 0) {
                            hasCustomUrl = true;
                        }
                    }
                }

                stream.close();
            } catch (Exception e) {
                // Any failure clears the link, so entry 156 stays hidden.
                hasCustomUrl = false;
                downloadUrl = null;
                try {
                    stream.close();
                } catch (Exception closeFailure) {
                }
            }
        }

        if(!hasCustomUrl) {
            downloadUrl = null;
        }

    }

    /**
     * Sets the blocked screen first, so run() shuts down on its next pass after the platform
     * request.
     */
    private static void openDownloadUrl() {
        screenId = STATE_BLOCKED;

        try {
            ((MIDlet)M.midlet).platformRequest(downloadUrl);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Loads the splash image (a failure leaves transitionImage null), checks for /blackBG, and
     * switches to the next screen with a fresh timer.
     */
    private static void showSplash(String imagePath, int nextScreen) {
        BaseGameCanvas.stateFlags &= -5;

        try {
            if(transitionImage != null) {
                clearTransitionImage();
            }

            transitionImage = Image.createImage(imagePath);
        } catch (Exception e) {
            ;
        }

        try {
            if(Class.forName("M").getResourceAsStream("/blackBG") != null) {
                hasBlackBackground = true;
            } else {
                hasBlackBackground = false;
            }
        } catch (Exception e) {
            hasBlackBackground = false;
        }

        screenTimer = 0L;
        prevScreenId = screenId;
        screenId = nextScreen;
        BaseGameCanvas.stateFlags |= 4;
        resetFrameTimer();
    }

    /**
     * Moves on after 2 seconds, or at once when no image was loaded.
     */
    private static void updateTransition(long delta, int nextScreen) {
        screenTimer += delta;
        if(transitionImage == null || screenTimer > 2000L) {
            prevScreenId = screenId;
            screenId = (byte)nextScreen;
            clearTransitionImage();
            screenTimer = 0L;
        }
    }

    /**
     * The second text screen uses a black background when /blackBG exists; the other uses white.
     */
    private static void paintTransition(Graphics graphics) {
        if(transitionImage != null) {
            graphics.setClip(0, 0, 240, 320);
            if(screenId == STATE_INTRO_TEXT2 && hasBlackBackground) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }

            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(transitionImage, 120, 160, 3);
        }

    }

    private static void clearTransitionImage() {
        transitionImage = null;
    }

}
