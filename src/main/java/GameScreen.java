import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
	public static int stage;
	public static int groupStartIndex;
	public static int savedMode;
	public static int drawMode;
	public static int[] savedStack;
	public static int cooldown2;
	// Menu entries, each menu terminated by -1
	public static short[] menuItems = { 115, 179, 167, 156, 117, 118, 119, 120, -1, 124, 125, -1, 127, 168, -1, 124, 125, -1, 125, 124, -1, 139, 140, -1,
			170, -1, 208, -1, 207, -1, 125, 124, -1, 180, 151, 179, 137, 117, 118, 150, 120, -1, 137, -1, 209, -1, 0, -1, 0, -1, 0, -1, 0, -1, 159, 158,
			161, 160, -1, 124, 125, -1, 125, 124, -1, 121, -1, 175, 176, 177, -1, 171, -1, 159, 158, 161, 160, -1 };

	public static short[] menuPhases = { 0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 3, 2, 4, 5, 6, 7, 1, 1, 1, 8, 1, 8, 1 };

	public static short[] menuTitleIds = { -1, 182, 117, 127, 168, 118, 119, 139, 140, 181, -1, -1, 180, -1, -1, -1, -1, 174, 173, 123, -1, -1, -1, -1 };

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

	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int[] menuLayout;
	public static int scrollOffset = 0;
	public static int scrollTarget;
	public static int scrollMax;
	public static int lineHeight;
	public static boolean scrolling;
	public static int visibleLines;
	public static int[] lineOffsets;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static long cursorTime = 0L;
	public static boolean cursorVisible;
	public static int viewX;
	public static int viewY;
	public static int viewZoom;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int cameraTargetX = 0;
	public static int cameraTargetY = 0;
	public static int cameraSpeedX = 0;
	public static int cameraSpeedY = 0;
	public static int[] layerOffsetsX;
	public static int[] layerOffsetsY;
	public static int layerCount;
	public static boolean layersReady;
	public static int fadeLevel;
	public static int fadeStep;
	public static int fadeColor;
	public static int fadeTarget;
	public static int shakeAmount = 0;
	public static boolean shaking;
	public static long shakeStart;
	public static boolean flashing;
	public static long flashStart;
	public static int hudX;
	public static int hudY;
	public static int hudLineHeight = 17;
	public static int hudScale = 1;
	public static int hudMode;
	public static int hudStep = 1;
	public static boolean hudVisible;
	public static int barX = 164;
	public static int barY = 201;
	public static int barRight = 212;
	public static int barHeight = 12;
	public static int iconWidth = 44;
	public static int iconHeight = 48;
	public static int selectedIcon = -1;
	public static long iconTime;
	public static boolean iconBlink;
	public static String[] textLines;
	public static int textLineIndex = -1;
	public static boolean textScrolling;
	public static long textStartTime;
	public static long textEndTime;
	public static boolean fullRedraw = true;
	public static int[] screenRect = { 0, 0, 240, 320 };
	public static int[] particleX = new int[3200];
	public static int[] particleY = new int[3200];
	public static int[] particleState = new int[3200];
	public static int particleCount;
	public static int particleHead;
	public static int particleTail;
	public static long particleTime;
	public static int frameCounter;
	public static int[] frameTimes;
	public static boolean timerRunning;
	public static long timerStart;
	public static int timerValue;
	public static Image backgroundImage;
	public static Image foregroundImage;
	public static Image[] fontImages;
	public static Image[] iconImages;
	public static Image[] buttonImages;
	public static short[] actionFrames = { 25089, 25091, 25094, 25097, 25096, 25103 };
	public static short[] actionAltFrames = { 25088, 25090, 25093, -1, 25095, 25102 };
	public static short[] actionWidths = { 19, 19, 18, 19, 18, 19 };
	public static short[] actionAnchors = { 1, 1, 0, 0, 2, 0 };
	public static Image logoImage;
	public static Image titleImage;
	public static Image menuBackImage;
	public static Image menuFrameImage;
	public static Image arrowUpImage;
	public static Image arrowDownImage;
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
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static Random random = new Random();
	public static int menuAt = 0;
	public static int menuNext;
	public static boolean menuChanged;
	public static boolean menuLocked;
	public static boolean menuReturn;
	public static int[] menuHistory;
	public static int pendingMenu = -1;
	public static int loadStep;
	public static long loadTime = 0L;
	public static int loadTotal;
	public static boolean loading;
	public static byte loadStage;
	public static boolean loadDone;
	public static int progressValue;
	public static int progressMax;
	public static int messageIndex = 0;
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
	public static boolean dialogOpen;
	public static long dialogTime;
	public static Sprite currentSprite = null;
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
	public static Image overlayImage;
	public static int overlayIndex;
	public static boolean overlayShown;
	public static boolean keyUpHeld = false;
	public static boolean keyDownHeld = false;
	public static boolean keyLeftHeld = false;
	public static boolean keyRightHeld = false;
	public static int touchX;
	public static int touchY;
	public static boolean isActive = true;
	public static boolean selectionWraps;
	public static int lastKey = -1;
	public static int repeatKey = -1;
	public static int releasedKey = -1;
	public static boolean keyRepeating = false;
	public static int keyRepeatCount = 0;
	public static int keyState;
	public static int keyPressedState;
	public static long keyTime;
	public static int keyDelay;
	public static int idleFrames = 0;
	public static boolean paused = false;
	public static boolean pauseRequested = false;
	public static boolean firstFrame = true;
	public static boolean skipFrame;
	public static Sprite[] sprites;
	public static boolean[] spriteActive;
	public static byte[] spriteLayer;
	public static boolean[] spriteVisible;
	public static boolean[] spriteLooping;
	public static Sprite playerSprite = null;
	public static int playerSpriteIndex = -1;
	public static boolean playerHit = false;
	public static boolean playerDead = false;
	public static boolean playerWon = false;
	public static Sprite targetSprite = null;
	public static Actor[] actors;
	public static byte[] actorStates;
	public static boolean actorsReady;
	public static long actorTime;
	public static byte actorMode;
	public static long levelTime;
	public static int[] keyMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 32768, 262144, 1024, 32768 };
	public static int[] menuKeyMasks = { 6176, 1, 262144, 524304, 1048640, 2097156, 4194560, 2, 8, 128, 512, 32768 };
	public static int[] gameKeyMasks;
	public static int[] sniperKeyMasks;
	public static int[] cinematicKeyMasks;
	public static int[] dialogKeyMasks;
	public static boolean demoMode;
	public static String statusText;
	public static boolean statusShown;
	public static long statusTime;
	public static Image snapshotImage;
	public static boolean snapshotTaken;

	static {
		int[] defaultMasks = { 262144, 1, 1, 524304, 1048640, 2097156, 4194560, 32768 };
		int[] pairMasks = { 1, 2 };
		int[] shootMasks = { 524304, 1048640, 2097156, 4194560, 2, 8, 128, 512, 6176, 1, 32768 };
		int[] moveMasks = { 524304, 1048640, 2097156, 4194560, 32, 1, 32768 };
		gameKeyMasks = new int[] { 1048640, 524304, 32768, 2097156, 7200, 4194560 };
		sniperKeyMasks = new int[] { 1048640, 524304, 1024, 2097156, 38944, 4194560 };
		cinematicKeyMasks = new int[] { 32768 };
		int[] stairsMasks = { 2097156, 1048640, 524304, 32768 };
		int[] ropeMasks = { 2097156, 524304, 1048640, 4194560, 32768 };
		int[] ladderMasks = { 2097156, 4194560, 524304, 1048640, 4128, 32768 };
		int[] walkMasks = { 524304, 1048640, 32768 };
		dialogKeyMasks = new int[] { 4096, 4195327, 32768 };
		int[] digitMasks = { 2, 4, 8, 16, 32, 64, 1, 262144, 32768 };
		demoMode = false;
		statusShown = false;
		snapshotImage = null;
		snapshotTaken = false;
	}

	public GameScreen(Display display) {
		super(display);
	}

	public final void run() {

		// Bit 1 of stateFlags keeps the loop alive; exitGame clears it to end the thread.
		while ((GameCore.stateFlags & 1) == 1) {

			// menuAt 2 ends the loop and shuts down; paint also draws nothing in this state.
			if (menuAt == 2) {
				M.shutdown();
				return;
			}

			repaint();
			serviceRepaints();

			try {
				// Both bits 1 and 2 set means paused: the screen is still repainted but game time
				// does not advance, polling every 100 ms.
				if ((GameCore.stateFlags & 3) == 3) {
					Thread.sleep(100L);
					continue;
				}
			} catch (Exception e) {
			}

			GameCore.elapsedTime2 = System.currentTimeMillis();

			// On the first frame the delta is 0 rather than the whole time since the epoch.
			if (GameCore.lastFrameTime == 0L) {
				GameCore.lastFrameTime = GameCore.elapsedTime2;
			}

			long l = 0L;
			// Cap the frame rate at one frame every 65 ms
			if ((l = GameCore.elapsedTime2 - GameCore.lastFrameTime) != 0L && l < 65L) {
				try {
					Thread.sleep(65L - l);
				} catch (Exception e) {
				}

				GameCore.elapsedTime2 = System.currentTimeMillis();
				l = GameCore.elapsedTime2 - GameCore.lastFrameTime;
			}

			// A gap over 2000 ms, such as after the device suspends the app, pauses the game when
			// bit 4 allows it, so a huge delta is not fed to updateState.
			if ((GameCore.stateFlags & 4) == 4 && l > 2000L) {
				autoPause();
			}

			GameCore.beginFrame();
			updateState(l);
			GameCore.Offset();

			// Stored after the update so the next delta covers the full frame including update
			// time.
			GameCore.lastFrameTime = GameCore.elapsedTime2;
		}

	}

	public final void paint(Graphics graphics) {
		if (menuAt == 2)
			return;

		renderScreen(graphics);

		// While paused the backdrop is drawn over the game screen.
		if ((GameCore.stateFlags & 3) == 3)
			drawBackdrop(graphics);

	}

	private static void forceRepaint() {
		// No forced repaint while paused; paint already draws the paused view.
		if ((GameCore.stateFlags & 3) == 3) {
			return;
		}
		((Canvas) M.canvas).repaint();
		((Canvas) M.canvas).serviceRepaints();
	}

	/**
	 * Zeroing the delta avoids one huge step after a pause or load.
	 */
	public static final void resetFrameTimer() {
		GameCore.elapsedTime2 = System.currentTimeMillis();
		GameCore.lastFrameTime = GameCore.elapsedTime2;
	}

	private static void autoPause() {
		// Pauses only a running game that is not already paused, so beginTransition is not
		// repeated.
		if ((GameCore.stateFlags & 1) == 1 && (GameCore.stateFlags & 3) != 3) {
			beginTransition();
			GameCore.stateFlags = 3;
		}
	}

	public static final void resumeGame() {
		if ((GameCore.stateFlags & 3) == 3) {
			endTransition();
			// Resuming sets bit 4 again so a later long gap can auto-pause.
			GameCore.stateFlags = 1;
			GameCore.stateFlags |= 4;
			resetFrameTimer();
			GameCore.onResume();
		}
	}

	public static final void exitGame() {
		if ((GameCore.stateFlags & 1) == 1) {
			pauseGame2();
			GameCore.stateFlags = 0;
		}

	}

	private static void findMaxValueAt(int index) {
		int i = groupStartIndex;
		cooldown2 = 0;

		do {
			// The widest entry of the current menu is kept in cooldown2; the do-while measures the
			// first entry even if the menu is empty, so each menu needs at least one entry before
			// its -1.
			int j = GameCore.measureItem(menuItems[i], index);

			if (j > cooldown2)
				cooldown2 = j;

			i = nextIndex(i);
		} while (menuItems[i] != -1);
	}

	private static int countSegments() {
		int i = groupStartIndex;

		int j = 0;
		while (menuItems[i] != -1) {
			i = nextIndex(i);
			j++;
		}

		return j;
	}

	private static int nextIndex(int index) {
		int i;
		// At the last array slot this returns length, so a caller indexing menuItems with the
		// result must not pass the final index. Otherwise it skips entries isNavigable rejects; a
		// terminator must count as navigable or the scan runs past the end of its menu.
		if (index == menuItems.length - 1) {
			i = index + 1;
		} else {
			for (i = index + 1; !isNavigable(menuItems[i]); i++);
		}
		return i;
	}

	private static int nextWrappedIndex(int index) {
		int i = index;

		do {
			// Wrapping to groupStartIndex keeps the cursor inside the current menu: stepping past
			// a -1 terminator or the array end restarts at the menu's first entry.
			if (++i == menuItems.length || menuItems[i] == -1)
				i = groupStartIndex;
		} while (!isNavigable(menuItems[i]));

		return i;
	}

	private static int prevIndex(int index) {
		int i;
		if (index == 0) {
			i = index - 1;
		} else {
			for (i = index - 1; i >= 0 && !isNavigable(menuItems[i]); i--);
		}
		return i;
	}

	private static int prevWrappedIndex(int index) {
		int i = index;

		do {
			// Walking back past the menu start or the array start jumps forward to the entry just
			// before the next -1, which is the menu's last item. This relies on a -1 after every
			// menu.
			if (--i < 0 || menuItems[i] == -1)
				while (menuItems[i + 1] != -1)
					i++;
		} while (!isNavigable(menuItems[i]));

		return i;
	}

	private static void pushIndex(int index) {
		// The stack is sized to menuItems.length, so the depth can never exceed the number of
		// entries; drawMode -1 means empty.
		savedStack[++drawMode] = index;
	}

	private static int popIndex() {
		drawMode--;
		return savedStack[drawMode + 1];
	}

	private static void initSelection() {
		isActive = false;
		// A fresh stack and -1 markers mean no menu is open and nothing is saved.
		savedStack = new int[menuItems.length];
		drawMode = -1;
		stage = -1;
		savedMode = -1;
	}

	private static void releaseSelection() {
		savedStack = null;
	}

	// Number of menu terminators up to and including index
	private static int countMarkersUpTo(int index) {
		int i = 0;
		for (int j = 0; j <= index; j++)
			if (menuItems[j] == -1)
				i++;

		return i;
	}

	public static final void selectItem(int index) {
		isActive = false;

		// If the requested menu is already on the saved stack, return to it and drop every deeper
		// level instead of pushing a duplicate.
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

		// The previous position is pushed before moving, so restoreSelection can return to the
		// menu it came from.
		if (savedMode != -1)
			pushIndex(savedMode);

		stage = 0;
		savedMode = 0;
		groupStartIndex = 0;

		// Menu 0 starts at index 0, so only non-navigable entries need skipping; other menus are
		// reached by counting -1 terminators until stage matches index.
		if (stage == index) {
			while (menuItems[savedMode] != -1 && !isNavigable(menuItems[savedMode]))
				savedMode = nextIndex(savedMode);
		} else {
			while (stage != index) {
				// Each -1 passed moves to the next menu; groupStartIndex is set to the entry after
				// that terminator so wrapping stays in the new menu.
				if (menuItems[savedMode] == -1) {
					stage++;
					groupStartIndex = nextIndex(savedMode);
				}

				savedMode = nextIndex(savedMode);
			}
		}

		runPhase(menuPhases[index]);
	}

	private static void restoreSelection() {
		isActive = false;

		int i = popIndex();
		int j;
		stage = j = countMarkersUpTo(i);
		savedMode = i;

		// Walk back to the terminator of the previous menu (or below index 0) to find where this
		// menu starts.
		for (i = savedMode; i >= 0 && menuItems[i] != -1;)
			i = prevIndex(i);

		j = i;
		// Index 0 is the start of the first menu; otherwise the start is the entry after the found
		// terminator.
		groupStartIndex = j == 0 ? j : nextIndex(j);
		runPhase(menuPhases[stage]);
	}

	private static int advanceSelection(boolean flag) {
		int i = nextIndex(savedMode);

		if (menuItems[i] == -1) {
			// At the menu's last entry, flag wraps to the first entry; without flag savedMode
			// stays put.
			if (flag) {
				while ((i = prevIndex(i)) > 0 && menuItems[i] != -1);

				if (i != 0)
					i = nextIndex(i);

				int j = i;
				savedMode = j;
			}
		} else {
			int k = i;
			savedMode = k;
		}

		return savedMode;
	}

	private static int retreatSelection(boolean flag) {
		int i = prevIndex(savedMode);

		// A negative index means the array start was passed; with flag, scan forward to this
		// menu's terminator and step back once to its last entry.
		if (i < 0 || menuItems[i] == -1) {
			if (flag) {
				do {
					i = nextIndex(i);
				} while (menuItems[i] != -1);

				i = prevIndex(i);

				int j = i;
				savedMode = j;
			}
		} else {
			int k = i;
			savedMode = k;
		}

		return savedMode;
	}

	private static boolean hasSavedSelection() {
		if (drawMode >= 0)
			return true;

		return false;
	}

	/**
	 * Menus in these stages have no selectable entry, and in stages 17 and 23 entry 161 cannot be
	 * chosen.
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

		if (stage == 17 && menuItems[savedMode] == 161)
			return false;

		if (stage == 20)
			return false;

		if (stage == 23 && menuItems[savedMode] == 161)
			return false;

		return true;
	}

}
