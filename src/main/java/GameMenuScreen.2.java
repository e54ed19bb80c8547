import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends LevelScript
{

	public static int stage;
	public static int groupStartIndex;
	public static int savedMode;
	public static int selectionIndex;
	public static int cooldown2;

	// Title text id for each menu, -1 where the menu has no title
	public static short[] segmentTargets = {
		-1, 182, 117, 127, 
		168, 118, 119, 139, 
		140, 181, -1, -1, 
		180, -1, -1, -1, 
		-1, 174, 173, 123, 
		-1, -1, -1, -1
	};

	public static int scrollOffset;
	public static int scrollTarget;
	public static int listLeft;
	public static int listTop;
	public static int panelTop = 0;
	public static int panelHeight = 0;
	public static int extraHeight = 0;
	public static int panelWidth = 0;
	public static int textHeight = 0;
	public static int panelMargin = 0;
	public static int cursorX;
	public static int cursorY;
	public static int cursorRow;
	public static int frameCounter = 0;
	public static boolean hideBar;
	public static long nextTick;
	public static boolean barVisible;
	public static long elapsedTime;
	public static int areaHeight;
	public static int headerOffset;
	public static int pageCount = 1;
	public static int pageIndex;
	public static int pageStep = 1;
	public static boolean firstFrame;
	public static int frameWidth = 164;
	public static int frameHeight = 201;
	public static long lastTickTime;
	public static Image overlayImage;
	public static int highlightIndex;
	public static boolean layoutDirty;
	public static int lastSelection;
	public static int screenId = 0;
	public static boolean autoAdvance;
	public static int coinCount;
	public static byte currentLevel;
	public static int menuAt = 0;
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
	public static long sceneTimer2;
	public static ShapeAnimation backdrop = null;
	public static Image[] stageFrames;
	public static Image[] stageIcons;
	public static Image spareImage;
	public static Image bgLayerA;
	public static Image bgLayerB;
	public static Image bgLayerC;
	public static Image[] bgStrips;
	public static Image[] stripImages;
	public static Image bigBackdrop;
	public static int focusY3;
	public static boolean animPending;
	public static boolean inputLocked = false;
	public static int contentHeight;
	public static int baseY3;
	public static boolean firstEntry = true;
	public static int checkpointA2 = -1;
	public static int checkpointB = -1;
	public static int itemCount;
	public static int selectedIconHeight = 0;
	public static ShapeAnimation[] spriteList;
	public static boolean[] spriteVisible;
	public static boolean[] spriteLoaded;
	public static ShapeAnimation overlayAnimation = null;
	public static long loadStartTime;
	public static long loadEndTime;
	public static int[] listValues;
	public static int[] listOrder;

	private static void setLevelState(int level, int world, int stageIdx, int slot) {
		LevelScript.selectedSlot = slot;
		currentLevel = (byte) level;
		LevelScript.worldIndex = world;
		LevelScript.stageIndex = stageIdx;
	}

	private static void beginLoad(int menu) {
		LevelScript.setTint(255, 255, 255, 0, 0, 0);
		enterLoadingScreen();
		// Each updateAnimation call lets the loading screen advance between the longer loading
		// steps.
		updateAnimation(100L);

		// The stage reset is skipped only for world 2, stage 0.
		if (LevelScript.worldIndex != 2 || LevelScript.stageIndex != 0) {
			GameSession.resetStage();
		}
		updateAnimation(100L);

		menuAt = menu;
		GameSession.applyDifficulty();
		inputLocked = true;
		GameSession.budget = 600;
		coinCount = 375;
		updateAnimation(100L);

		ResourceLoader.loadTextBank(7);
		updateAnimation(100L);
		ResourceLoader.loadTextBank(9);
		updateAnimation(100L);

		// The level starts from currentLevel, which setLevelState must have set before this runs.
		startLevel(currentLevel);
		GameSession.resetCounters();
		LevelScript.fadeTimer = 0L;
		updateAnimation(100L);

		// Menu state is dropped and sceneType cleared before the stage loads, so later asset code
		// sees no menu scene.
		unloadState();
		LevelScript.sceneType = -1;
		updateAnimation(100L);

		LevelScript.setCursor(-1, -1);
		updateAnimation(100L);

		LevelScript.loadStage(LevelScript.worldIndex, LevelScript.stageIndex);
		playStageTrack();
		restoreScreen();
		screenId = 1;
	}

	private static void loadAssets() {
		ResourceLoader.initDefaults();
		if (LevelScript.sceneType == 0) {
			updateAnimation(100L);
			spriteList[0].loadFromResource("/a65");
			spriteList[1].loadFromResource("/a66");
			spriteList[2].loadFromResource("/a67");
			spriteList[3].loadFromResource("/a68");

			leftCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c00, (byte) 0, (short[]) null);
			rightCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c01, (byte) 0, (short[]) null);
			centerTitle = ResourceLoader.loadSpriteNoFlip((short) 0x5c03, (byte) 0, (short[]) null);
			updateAnimation(100L);
		}
		// Scenes 2, 3 and 4 skip the arrow and marker sprites; scene 2 and 4 load the title caps
		// here instead, scene 3 loads neither.
		if (LevelScript.sceneType != 2 && LevelScript.sceneType != 3 && LevelScript.sceneType != 4) {
			leftArrow = ResourceLoader.loadSpriteNoFlip((short)0x5f0f, (byte) 0, (short[]) null);
			// The right arrow and down marker use the same sprite ids as their left/up
			// counterparts, loaded with transform flag 8.
			rightArrow = ResourceLoader.loadSprite((short)0x5f0f, (byte) 0, (short[]) null, (byte)8);
			markerUp = ResourceLoader.loadSpriteNoFlip((short)0x5f13, (byte) 0, (short[]) null);
			markerDown = ResourceLoader.loadSprite((short)0x5f13, (byte) 0, (short[]) null, (byte)8);
		} else if (LevelScript.sceneType != 3) {
			leftCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c00, (byte) 0, (short[]) null);
			rightCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c01, (byte) 0, (short[]) null);
			centerTitle = ResourceLoader.loadSpriteNoFlip((short) 0x5c03, (byte) 0, (short[]) null);
		}
		if (LevelScript.sceneType == 2) {
			// The stage frame set is built only when the two frame ids differ; otherwise
			// stageFrames and stageIcons stay unset while releaseAssets still walks them for scene
			// 2.
			if (LevelScript.frameIdA != LevelScript.frameIdB) {
				stageFrames = new Image[2];
				stageFrames[0] = ResourceLoader.loadSprite((short) LevelScript.frameIdA, (byte) 0, (short[]) null, (byte) 16);
				stageFrames[1] = ResourceLoader.loadSprite((short) LevelScript.frameIdB, (byte) 0, (short[]) null, (byte) 16);
				updateAnimation(100L);

				stageIcons = new Image[5];
				stageIcons[0] = ResourceLoader.loadSpriteNoFlip((short) 0x5c04, (byte) 0, (short[]) null);
				stageIcons[1] = ResourceLoader.loadSpriteNoFlip((short) 0x5c07, (byte) 0, (short[]) null);
				stageIcons[2] = ResourceLoader.loadSpriteNoFlip((short) 0x5c06, (byte) 0, (short[]) null);
				stageIcons[3] = ResourceLoader.loadSpriteNoFlip((short) 0x5c05, (byte) 0, (short[]) null);
				stageIcons[4] = ResourceLoader.loadSpriteNoFlip((short) 0x5c02, (byte) 0, (short[]) null);
				updateAnimation(100L);

				leftCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c00, (byte) 0, (short[]) null);
				rightCap = ResourceLoader.loadSpriteNoFlip((short) 0x5c01, (byte) 0, (short[]) null);
				centerTitle = ResourceLoader.loadSpriteNoFlip((short) 0x5c03, (byte) 0, (short[]) null);
				updateAnimation(100L);
				
				ResourceLoader.loadSprite((short) 0x5f00, (byte) 0, (short[]) null, (byte)4);
				ResourceLoader.loadSprite((short) 0x5f01, (byte) 0, (short[]) null, (byte)4);
				ResourceLoader.loadSprite((short) 0x5f02, (byte) 0, (short[]) null, (byte)4);
				ResourceLoader.loadSprite((short) 0x5f03, (byte) 0, (short[]) null, (byte)4);
				
				updateAnimation(100L);

				bgStrips = new Image[6];
				bgLayerA = ResourceLoader.loadSprite((short) 0x620a, (byte) 0, (short[]) null, (byte) 16);
				bgLayerB = ResourceLoader.loadSprite((short) 0x620b, (byte) 0, (short[]) null, (byte) 16);
				bgLayerC = ResourceLoader.loadSprite((short) 0x620c, (byte) 0, (short[]) null, (byte) 16);
				updateAnimation(100L);
				bgStrips[0] = ResourceLoader.loadSprite((short) LevelScript.stripIdA, (byte) 0, (short[]) null, (byte) 16);
				bgStrips[1] = ResourceLoader.loadSprite((short) LevelScript.stripIdB, (byte) 0, (short[]) null, (byte) 16);
				updateAnimation(100L);

				stripImages = new Image[2];
				updateAnimation(100L);
				loadExtraAssets();
				updateAnimation(100L);
			}
			spriteList[4].loadFromResource("/a54");
		}
		if (LevelScript.sceneType == 1 && backdrop == null) {
			backdrop = new ShapeAnimation();
			backdrop.loadFromResource("/a53");
			backdrop.setOverrideColor(16777215);
			int[] bounds = new int[4];
			backdrop.getBounds(bounds);
			// The backdrop height is scaled to the 240-pixel screen width by its bounds' aspect
			// ratio, then offset by its top; e.g. bounds 0, 10, 120, 60 give 240 * 60 / 120 + 10 =
			// 130.
			areaHeight = 240 * bounds[3] / bounds[2] + bounds[1];
			// elapsedTime is only reset when the bar is not already showing, so a running bar
			// keeps its timing.
			if (!barVisible) {
				elapsedTime = 0L;
			}
			// The content area is what is left of the screen above the backdrop, keeping a
			// 14-pixel margin.
			contentHeight = 310 - areaHeight - 14;
			baseY3 = 320 - areaHeight - 14;
			backdrop.playWithLoop(true);

			headerOffset = bounds[1];
		}
		animPending = true;
		if (LevelScript.sceneType != 3) {
			iconImage = ResourceLoader.loadSpriteNoFlip((short) 0x5f0c, (byte) 0, (short[]) null);
			arrowUpImage = ResourceLoader.loadSprite((short) 0x5f0c, (byte) 0, (short[]) null, (byte) 16);
			arrowDownImage = ResourceLoader.loadSprite((short) 0x5f0c, (byte) 0, (short[]) null, (byte) 4);
			ResourceLoader.loadSprite((short) 0x5f0c, (byte) 0, (short[]) null, (byte) 8);
			scrollTopImage = ResourceLoader.loadSpriteNoFlip((short) 0x5f09, (byte) 0, (short[]) null);
			scrollBottomImage = ResourceLoader.loadSpriteNoFlip((short) 0x5f0b, (byte) 0, (short[]) null);
			scrollThumbImage = ResourceLoader.loadSpriteNoFlip((short) 0x5f0a, (byte) 0, (short[]) null);
			if (LevelScript.sceneType == 0) {
				try {
					// A missing backdrop image leaves bigBackdrop null rather than stopping the
					// load.
					bigBackdrop = Image.createImage("/c10.png");
				} catch (IOException _ioe) {
				}
			}
		}
		// Loader resources are released once all sprites for the scene have been taken.
		ResourceLoader.releaseResources();
	}

	/**
	 * Released sets must match what loadAssets loaded for the same sceneType, so this has to run
	 * before sceneType changes.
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
				spriteLoaded[0] = false;
				spriteLoaded[1] = false;
				spriteLoaded[2] = false;
				spriteLoaded[3] = false;
			}
		} else {
			leftCap = null;
			rightCap = null;
			centerTitle = null;
		}
		if (LevelScript.sceneType == 2) {
			leftCap = null;
			rightCap = null;
			centerTitle = null;
			for (int i = 0; i < stripImages.length; i++) {
				stripImages[i] = null;
			}

			stripImages = null;
			spareImage = null;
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
			bigBackdrop = null;
		}
	}

	/**
	 * Sets the frame and strip ids used by scene 2's asset load; levels outside 0 to 3 leave all
	 * four ids as they were.
	 */
	public static final void applyLevelPalette() {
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
		// stripIdB is assigned only after a matched case, since the default returns first.
		LevelScript.stripIdB = drawIndex;
	}

	private static void clearScreen(Graphics graphics1) {
		graphics1.setClip(0, 0, 240, 320);
		graphics1.setColor(0);
		graphics1.fillRect(0, 0, 240, 320);
	}

	// Largest value among the odd entries after the two header entries of the wrap layout
	private static int maxSegmentValue(int bank, int index) {
		short maxValue = 0;
		short[] segments = ResourceLoader.getWrapLayout(bank, index);
		int count = segments.length;
		// A layout of two entries or fewer holds only the header, so the result stays 0.
		if (count > 2) {
			for (int j = 2; j < count; j++) {
				short value;
				// The pre-increment skips the entry at j and reads j+1, so with the loop's own j++
				// only indexes 3, 5, 7... are compared; an odd-length layout would read one past
				// the end.
				if ((value = segments[++j]) > maxValue) {
					maxValue = value;
				}
			}
		}
		return maxValue;
	}

	private static void drawRow(Graphics g, int rowY, int segment, boolean showArrows, int x, int w, int h, String label) {
		if (showArrows) {
			g.drawImage(leftArrow, 120 - focusY3 / 2 - leftArrow.getWidth(), rowY + h / 2, 6);
			g.drawImage(rightArrow, 120 + focusY3 / 2, rowY + h / 2, 6);
			if (!needsRedraw) {
				Graphics graphics1;

				graphics1 = g;
				int lastCount1;
				Image image;
				int markerY;
				if (stepIndex == 1) {
					image = markerUp;
					lastCount1 = lastCount;
					markerY = rowY + h / 2 - leftArrow.getHeight() / 2;
				} else {
					image = markerDown;
					lastCount1 = lastCount;
					markerY = rowY + h / 2 + leftArrow.getHeight() / 2;
				}
				graphics1.drawImage(image, lastCount1, markerY, 20);
			}
		}
		if (segment != -1) {
			ResourceLoader.drawWrapped(g, segment, x, rowY, w, h, 0, 3);
			return;
		}
		ResourceLoader.drawText(g, label, 120, rowY, 17);
	}

	private static void updateSlide(long elapsed) {
		// While paused, time accumulates in sceneTimer2 and movement resumes once it passes 400
		// ms.
		if (needsRedraw) {
			sceneTimer2 += elapsed;
			if (sceneTimer2 > 400L) {
				needsRedraw = false;
			}
		}
		if (!needsRedraw) {
			// On the first frame after a reset the marker is placed just inside the left edge
			// instead of being stepped.
			if (lastCount == 0 && focusY3 != 0) {
				lastCount = 120 - focusY3 / 2 + 2;
				return;
			}
			if (focusY3 != 0) {
				int step;

				// Integer division can yield 0 on short frames, so the step is forced to at least
				// 1 to keep the marker moving; e.g. elapsed 20 and focusY3 100 give 2000/500 = 4
				// pixels.
				int delta = (step = (int) (elapsed * focusY3) / 500) == 0 ? 1 : step;
				lastCount += delta * stepIndex;
				// Past the right edge the marker is clamped, turned left and held for about 400 ms
				// by needsRedraw before moving again.
				if (lastCount > 120 + focusY3 / 2 - markerUp.getWidth()) {
					lastCount = 120 + focusY3 / 2 - markerUp.getWidth();
					stepIndex = -1;
					needsRedraw = true;
					sceneTimer2 = 0L;
				}
				// The left edge mirrors the right one: clamp, reverse to the right, and start the
				// same pause.
				if (lastCount < 120 - focusY3 / 2) {
					lastCount = 120 - focusY3 / 2;
					stepIndex = 1;
					needsRedraw = true;
					sceneTimer2 = 0L;
				}
			}
		}
	}

	private static void resetSlide() {
		findMaxValueAt(150);
		// Rows are always at least two lines tall.
		if (cooldown2 < 2) {
			cooldown2 = 2;
		}
		focusY3 = 0;
		lastCount = 0;
		stepIndex = 1;
		// Menus 3 and 4 reopen on their last committed entry when one has been recorded.
		if (checkpointA2 != -1 && stage == 3) {
			savedMode = checkpointA2;
		}
		if (checkpointB != -1 && stage == 4) {
			savedMode = checkpointB;
		}
	}

	private static void drawHeader(Graphics graphics1) {
		int top = 0;
		clearScreen(graphics1);
		if (segmentTargets[stage] != -1) {
			ResourceLoader.drawWrapped(graphics1, segmentTargets[stage], 20, 20, 200, ResourceLoader.getLineCount(segmentTargets[stage], 200) * ResourceLoader.lineSpacing,
					0, 3);
			top += (ResourceLoader.getLineCount(segmentTargets[stage], 200) * ResourceLoader.lineSpacing * 1 + 20 + 0 + 0 + 10);
		} else { top += 20; }
		drawSegmentList(graphics1, top);
	}

	private static int drawSegmentList(Graphics g, int top) {
		int wBtn = arrowUpImage.getWidth();
		int hBtn = arrowUpImage.getHeight();
		int i = 0;
		int itemHeight = 0;
		itemCount = countSegments();
		// Each row takes 5 + (lineSpacing * cooldown2 + 4) + 5 pixels, plus room for both scroll
		// buttons; e.g. lineSpacing 12, cooldown2 2 and 4 items give 4 * 38 = 152 plus the
		// buttons.
		int totalListHeight = itemCount * (5 + (ResourceLoader.lineSpacing * cooldown2 + 2 + 2) + 5) + hBtn * 2;
		// If the list fits it is centred vertically; otherwise itemCount is cut to the number of
		// rows that fit above the bottom limit of 318.
		if (318 - top - totalListHeight > 0) {
			top += (318 - top - 14 - (totalListHeight + hBtn * 2)) / 2;
		} else {
			itemCount = (318 - top - hBtn * 2) / (5 + (ResourceLoader.lineSpacing * cooldown2 + 2 + 2) + 5);
		}
		g.setClip(0, 0, 240, 318);
		g.drawImage(arrowUpImage, 120 - wBtn / 2, top, 20);
		top += hBtn;
		g.setClip(0, 0, 240, 318);
		// Half the visible rows are placed above the selection; with an even count one fewer goes
		// above, so e.g. 4 rows give 1 above and 2 below the selected one.
		int visibleCount = itemCount >> 1;
		if ((itemCount >> 1) * 2 == itemCount) {
			visibleCount--;
		}
		int idx = savedMode;
		// Walks back from the selection so the first drawn row is the one visibleCount steps
		// before it.
		for (i = 0; i < visibleCount; i++) {
			idx = prevWrappedIndex(idx);
		}
		boolean showArrows = false;
		int scrollBlocks = 0;
		String item = "";
		int offset = 0;
		g.setClip(14, 0, 212, 318);
		// With no rows above it, the first drawn row is the selection itself and gets the arrows.
		if (visibleCount == 0) {
			showArrows = true;
		}
		// Rows with fewer lines than cooldown2 are padded so their text sits centred in the fixed
		// row height.
		int topPadding = 2 + (cooldown2 - ResourceLoader.getLineCount(segmentFlags[idx], 150)) * ResourceLoader.lineSpacing / 2;
		short segment = segmentFlags[idx];
		itemHeight = ResourceLoader.getLineCount(segmentFlags[idx], 150) * ResourceLoader.lineSpacing;
		if (showArrows) {
			focusY3 = maxSegmentValue(segmentFlags[idx], 150);
		}
		drawRow(g, top + 5 + topPadding, segment, showArrows, 45, 150, itemHeight, item);
		top += 5 + (ResourceLoader.lineSpacing * cooldown2 + 2 + 2) + 5;
		for (i = 0; i < itemCount - 1; i++) {
			showArrows = false;
			// A -1 after the current entry marks the end of the group, so the walk wraps back to
			// groupStartIndex.
			idx = segmentFlags[idx + 1] != -1 ? nextWrappedIndex(idx) : groupStartIndex;
			if (idx == savedMode) {
				scrollBlocks = 1;
				if (scrollBlocks == 1) {
					showArrows = true;
				}
			}
			scrollBlocks = 0;
			// Only entries other than -1 are drawn and advance the row position.
			if (segmentFlags[idx] != -1) {
				scrollBlocks = 1;
			}
			if (scrollBlocks == 1) {
				g.setClip(14, 0, 212, 318);
				item = "";
				offset = 2 + (cooldown2 - ResourceLoader.getLineCount(segmentFlags[idx], 150)) * ResourceLoader.lineSpacing / 2;
				segment = segmentFlags[idx];
				if (idx == savedMode) {
					focusY3 = maxSegmentValue(segment, 150);
				}
				drawRow(g, top + 5 + offset, segment, showArrows, 45, 150, ResourceLoader.getLineCount(segment, 150) * ResourceLoader.lineSpacing, item);
				top += 5 + (ResourceLoader.lineSpacing * cooldown2 + 2 + 2) + 5;
			}
		}
		g.setClip(0, 0, 240, 318);
		g.drawImage(arrowDownImage, 120 - wBtn / 2, top, 20);
		return top;
	}

	private static void handleEvents(long elapsed) {
		updateSlide(elapsed);
		int handled = 0;
		// Only the first confirm key in a frame's ready keys is acted on.
		for (int i = 0; i < ResourceLoader.readyCount; i++) {
			switch (ResourceLoader.readyKeys[i]) {
				case 0x1c20: // 7200
					if (handled == 0) {
						handled = 1;
						// Entry text id 115 opens menu 17, or menu 22 when autoAdvance is set, in
						// place of a normal commit.
						if (segmentFlags[savedMode] == 115) {
							if (!autoAdvance) {
								selectItem(17);
							} else {
								selectItem(22);
							}
							break;
						}
						if (isSelectable()) {
							// In menu 4 the chosen entry is recorded and settings saved before the
							// selection is committed.
							if (stage == 4) {
								checkpointB = savedMode;
								saveSettings();
								commitSelection();
							} else {
								commitSelection();
							}
						}
					}
					break;
				case 0x8000: // 32768
					// Back does nothing in menus 0, 1, 3, 4, 9 and 18; menu 10 ends its transition
					// and menu 17 returns to menu 0.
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
				case 0x200004: // 2097156
					retreatSelection(true);
					break;
				case 0x400100: // 4194560
					advanceSelection(true);
					break;

			}
		}
	}

	private static void armFirstFrame() {
		firstFrame = true;
		nextTick = 0L;
	}

	private static void drawSlideScene(Graphics g) {
		int y;
		int h;
		if (screenId != 107) {
			clearScreen(g);
			// Outside screen 107 the selected entry's text is centred vertically on a cleared
			// screen.
			y = (320 - (h = ResourceLoader.getLineCount(segmentFlags[savedMode], 200) * ResourceLoader.lineSpacing)) / 2;
			ResourceLoader.drawWrapped(g, segmentFlags[savedMode], 20, y, 200, h, 0, 3);
			return;
		}
		if (hideBar) {
			drawPing(g);
		} else {
			if (barVisible) {
				drawGridHeader(g);
				y = areaHeight;
				ResourceLoader.drawWrapped(g, segmentFlags[savedMode], 18, (320 - y - 10) / 2 + 10, 204,
						ResourceLoader.getLineCount(segmentFlags[savedMode], 204) * ResourceLoader.lineSpacing, 0, 3);
				g.setClip(0, 0, 240, 320);
				backdrop.setViewport(0, baseY3, 240, y);
			} else {
				drawIntroTransition(g);
				if (barVisible) {
					// Once the intro transition has revealed the bar, the scene draws again in the
					// same frame.
					drawSlideScene(g);
				}
			}
		}
		drawOverlays(g);
	}

	private static void updateBackdrop(long elapsed) {
		if (LevelScript.sceneType == 1) {
			updateSlideBar(elapsed);
		}
		// Menu 20 takes no keys; it only runs its transition and saves once the bar becomes
		// visible.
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
			// nextTick.
			if (firstFrame) {
				firstFrame = false;
				return;
			}
			nextTick += elapsed;
			return;
		}
		for (int i = 0; i < ResourceLoader.readyCount; i++) {
			switch (ResourceLoader.readyKeys[i]) {
				case 0x1c20: // 7200
					if (isSelectable()) {
						commitSelection();
					}
					break;
				case 0x8000: // 32768
					if (hasSavedSelection()) {
						restoreSelection();
					}
					break;
				case 0x200004: // 2097156
					retreatSelection(true);
					break;
				case 0x400100: // 4194560
					advanceSelection(true);
					break;
			}
		}
	}

	private static void refreshList() {
		selectedIconHeight = 0;
		if (segmentTargets[stage] != -1) {
			selectedIconHeight = ResourceLoader.getLineCount(segmentTargets[stage], 200) * ResourceLoader.lineSpacing;
		}
		int[] segs = new int[countSegments()];
		for (int j = 0; j < segs.length; j++) {
			segs[j] = segmentFlags[groupStartIndex + j];
		}
		if (LevelScript.sceneType != 1) {
			listLeft = 190;
			// Without the backdrop scene the list sits above a bottom limit of 298, minus the
			// title height and margins.
			listTop = 298 - selectedIconHeight - 5 - 14;
		} else {
			listTop = contentHeight - 6 - selectedIconHeight;
			listLeft = 210 - scrollTopImage.getWidth() - 5 - 3;
		}
		positionBox(segs, listLeft, listTop);
		firstFrame = true;
		nextTick = 0L;
	}

	private static void drawListScene(Graphics g) {
		int y = 0;
		if (LevelScript.sceneType != 1) {
			clearScreen(g);
			if (segmentTargets[stage] != -1) {
				ResourceLoader.drawWrapped(g, segmentTargets[stage], 22, 22, 200, selectedIconHeight, 0, 3);
				y += 22 + selectedIconHeight;
			}
			drawPanelBox(g, 25, y + 5, -1, -1, -1);
			return;
		}
		if (hideBar) {
			drawPing(g);
		} else {
			if (barVisible) {
				drawGridHeader(g);
				if (segmentTargets[stage] != -1) {
					ResourceLoader.drawWrapped(g, segmentTargets[stage], 18, 10, 204, selectedIconHeight, 0, 3);
					y = selectedIconHeight;
				}
				y += 13;
				drawPanelBox(g, 20, y, 225 - scrollTopImage.getWidth() - 3, y, y + listTop);
				g.setClip(0, 0, 240, 320);
				backdrop.setViewport(0, baseY3, 240, areaHeight);
			} else {
				drawIntroTransition(g);
				if (barVisible) {
					drawListScene(g);
				}
			}
		}
		drawOverlays(g);
	}

	private static void updateMenu(long elapsed) {
		int handled = 0;
		if (LevelScript.sceneType == 1) {
			if (hideBar) {
				tickTransition(elapsed);
				handled = 1;
			} else if (!barVisible) {
				if (firstFrame) {
					firstFrame = false;
				} else {
					nextTick += elapsed;
				}
				handled = 1;
			} else {
				updateSlideBar(elapsed);
			}
		}
		if (handled == 0) {
			for (int i = 0; i < ResourceLoader.readyCount; i++) {
				switch (ResourceLoader.readyKeys[i]) {
					case 0x1c20: // 7200
						if (isSelectable()) {
							commitSelection();
						}
						break;
					case 0x8000: // 32768
						if (hasSavedSelection()) {
							restoreSelection();
						}
						break;
					// Any key other than confirm or back resets the selection.
					default:
						resetSelection();
						break;
				}
			}
		}
	}

	private static void layoutPanel() {
		int boxWidth;
		int[] items;
		int top;
		if (screenId != 107) {
			items = new int[1];
			items[0] = LevelScript.pendingSlot;
			if (LevelScript.selectedSlot != -1) {
				textHeight = ResourceLoader.getLineCount(LevelScript.selectedSlot, 200) * ResourceLoader.lineSpacing + 5 + ResourceLoader.lineSpacing;
				top = 218 - textHeight - 10;
			} else {
				textHeight = 0;
				top = 218;
			}
			panelTop = top;
			// The panel is not positioned when too little room is left above it.
			if (panelTop <= ResourceLoader.lineSpacing) {
				return;
			}
			boxWidth = 200;
		} else {
			items = new int[1];
			items[0] = LevelScript.selectedSlot;
			panelWidth = 204 - iconImage.getWidth() * 2;
			panelHeight = ResourceLoader.getLineCount(98, panelWidth) * ResourceLoader.lineSpacing + 3;
			extraHeight = maxSegmentValue(98, panelWidth);
			textHeight = ResourceLoader.getLineCount(LevelScript.selectedSlot, panelWidth) * ResourceLoader.lineSpacing;
			int totalHeight = panelHeight + 10 + textHeight;
			// When the panel and text overflow the content area the panel is pinned to its bottom
			// with a 15-pixel margin; otherwise the spare height is split evenly around it.
			if (totalHeight > contentHeight) {
				panelMargin = 15;
				top = contentHeight - panelHeight - 5;
			} else {
				panelMargin = 10 + (contentHeight - totalHeight) / 2;
				top = textHeight + 10;
			}
			panelTop = top;
			boxWidth = panelWidth;
		}
		positionBox(items, boxWidth, panelTop);
	}

}
