import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BattleScene extends BaseScene
{
	public static int[] levels;
	public static int[] frameIds;
	public static int[] cooldowns;
	public static boolean pending;
	public static boolean[] active3;
	public static byte charges;
	public static byte[] barScales;
	public static int[] angles;
	public static int[] bounds;
	public static boolean hudLeft;
	public static byte active4;
	public static byte phase2;
	public static int cursorX;
	public static int cursorY;
	public static int homeX;
	public static int homeY;
	public static int cursorDir;
	public static int cameraX2;
	public static int cameraY;
	public static int gridSize;
	public static int comboCount;
	public static byte[] cellFlags;
	public static byte mode;
	public static byte counter2;
	public static byte subState;
	public static byte lastIndex;
	public static int renderMode;
	public static long frameTime;
	public static boolean modeFlag;
	public static int hardFlag;
	public static int angle;
	public static byte overlayState;
	public static int[] pathBuffer;
	public static int[] anchorX;
	public static int[] anchorY;
	public static long idleTime;
	public static int[] kinds;
	public static int[] probeBuf;
	public static int[] fadeSteps;
	public static int[] slotKinds;
	public static int[] slotCenterY;
	public static int[] slotOffsetX;
	public static int[] slotOffsetY;
	public static int[] endPositions;
	public static String[][] labelTexts;
	public static byte difficulty;
	public static int[] slotSpeed;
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
	public static int[] eventData;
	public static int[] eventAges;
	public static long[] eventTimes;
	public static int[][] pointsA;
	public static int[][] pointsB;
	public static int[] meterData;
	public static boolean[] meterActive;
	public static int scrollOffset;
	public static int sparkCount;
	public static int borderSize;
	public static boolean wideLayout;
	public static int particleCount2;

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
				Game.fillCircle(graphics, meterData[base + 2], meterData[base + 3], meterData[base + 6]);
				// meterData holds 7 ints per slot: indices 0 and 1 are one end of a track, 4 and 5
				// the other, 2 and 3 a circle position, 6 its size.
				int speedRaw = (meterData[base + 2] - (meterData[base + 6] >> 2) - meterData[base + 0]) * 300 / (meterData[base + 4] - meterData[base + 0]);
				y = speedRaw * (meterData[base + 5] - meterData[base + 1]) / 300 + meterData[base + 1];
				graphics.setColor(5592405);
				g_fill(graphics, meterData[base + 2] - (meterData[base + 6] >> 2), y, meterData[base + 6]);
			}
		}
	}

	private static void g_fill(Graphics graphics, int x, int y, int size)
	{
		Game.fillCircle(graphics, x, y, size);
	}

	public static final void drawHud(Graphics graphics)
	{
		SceneManager.drawOverlay(graphics);
	}

	/**
	 * Modes 1 and 2 differ only in the colour of the pointsB layer; any other renderMode draws
	 * nothing.
	 */
	public static final void drawTrails(Graphics graphics)
	{
		switch (renderMode)
		{
			case 1:
				graphics.setColor(10066329);
				for (int idx = 0; idx < pointsB.length; ++idx)
				{
					Game.fillCircle(graphics, pointsB[idx][0], pointsB[idx][1], pointsB[idx][2] * 2);
				}
				graphics.setColor(16763955);
				// Even entries of pointsA take the first colour and odd entries the second, so the
				// two passes together cover every point once.
				for (int idx = 0; idx < pointsA.length; idx += 2)
				{
					Game.fillCircle(graphics, pointsA[idx][0], pointsA[idx][1], pointsA[idx][2] * 3 / 2);
				}
				graphics.setColor(16750848);
				for (int idx = 1; idx < pointsA.length; idx += 2)
				{
					Game.fillCircle(graphics, pointsA[idx][0], pointsA[idx][1], pointsA[idx][2] * 3 / 2);
				}
				break;
			case 2:
				graphics.setColor(13421772);
				for (int idx = 0; idx < pointsB.length; ++idx)
				{
					Game.fillCircle(graphics, pointsB[idx][0], pointsB[idx][1], pointsB[idx][2] * 2);
				}
				graphics.setColor(16763955);
				for (int idx = 0; idx < pointsA.length; idx += 2)
				{
					Game.fillCircle(graphics, pointsA[idx][0], pointsA[idx][1], pointsA[idx][2] * 3 / 2);
				}
				graphics.setColor(16750848);
				for (int idx = 1; idx < pointsA.length; idx += 2)
				{
					Game.fillCircle(graphics, pointsA[idx][0], pointsA[idx][1], pointsA[idx][2] * 3 / 2);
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
		for (int i = 0; i < particleCount2; ++i)
		{
			starSize = Game.randomInRange(1, 2);
			if (slidePhase != 2)
			{
				// stars scattered over the whole area
				int pos0X = Game.randomInRange(slideMinX, slideMaxX);
				int pos0Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos1X = Game.randomInRange(slideMinX, slideMaxX);
				int pos1Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos2X = Game.randomInRange(slideMinX, slideMaxX);
				int pos2Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos3X = Game.randomInRange(slideMinX, slideMaxX);
				int pos3Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos4X = Game.randomInRange(slideMinX, slideMaxX);
				int pos4Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);
				int pos5X = Game.randomInRange(slideMinX, slideMaxX);
				int pos5Y = Game.randomInRange(slideMinY + slideOffset, slideMaxY - slideOffset);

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
			int posA = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posB = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posC = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posD = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posE = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int posF = Game.randomInRange(0, slideStart * ((slideMaxY - slideMinY) * 100 / (slideMaxY + slideMinY)) / 200);
			int angleA = Game.randomInRange(0, 360);
			int angleB = Game.randomInRange(0, 360);
			int angleC = Game.randomInRange(0, 360);
			int angleD = Game.randomInRange(0, 360);
			int angleE = Game.randomInRange(0, 360);
			// This draw result is discarded, but it still advances the random sequence. The last
			// star reuses angleA.
			Game.randomInRange(0, 360);

			starSize = Game.randomInRange(1, 2);

			graphics.setColor(0);
			// Engine.sine and Engine.cosine are scaled by 1000 here, so the product is divided
			// back. Angle 0 points straight up from the centre.
			graphics.fillRect(centerX + posA * Engine.sine(angleA) / 1000, centerY - posA * Engine.cosine(angleA) / 1000, starSize, 1);
			graphics.setColor(5723991);
			graphics.fillRect(centerX + posB * Engine.sine(angleB) / 1000, centerY - posB * Engine.cosine(angleB) / 1000, starSize, 1);
			graphics.setColor(10000536);
			graphics.fillRect(centerX + posC * Engine.sine(angleC) / 1000, centerY - posC * Engine.cosine(angleC) / 1000, starSize, 1);
			graphics.setColor(12237498);
			graphics.fillRect(centerX + posD * Engine.sine(angleD) / 1000, centerY - posD * Engine.cosine(angleD) / 1000, starSize, 1);
			graphics.setColor(14869218);
			graphics.fillRect(centerX + posE * Engine.sine(angleE) / 1000, centerY - posE * Engine.cosine(angleE) / 1000, starSize, 1);
			graphics.setColor(16777215);
			graphics.fillRect(centerX + posF * Engine.sine(angleA) / 1000, centerY - posF * Engine.cosine(angleA) / 1000, starSize, 1);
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
		drawArrowMarker(graphics, x, y, age + Game.randomInRange(0, 1), 16760832);
	}

	public static final void drawAlert(Graphics graphics, int x, int y, int age)
	{
		// The alert is 60% of the highlight size, so it sits inside it.
		drawArrowMarker(graphics, x, y, (age + Game.randomInRange(0, 1)) * 60 / 100, 16736256);
	}

	/**
	 * A filled circle is topped by three triangles, each one third of size wide, with randomly
	 * jittered peaks up to size/2 above y - size.
	 */
	public static final void drawArrowMarker(Graphics graphics, int x, int y, int size, int color)
	{
		graphics.setColor(color);
		int originX = x - (size >> 1);
		Game.fillCircle(graphics, originX, y - (size >> 1), size);
		int cell = size / 3;

		for (int i = 0; i < 3; ++i)
		{
			Game.fillTriangle(graphics,
				originX + i * cell, y,
				x + size - (3 - i + 1) * cell, y,
				originX + i * cell + (cell >> 1), y - size - Game.randomInRange(0, size >> 1));
		}
	}

	public static final void drawFrame2(Graphics graphics)
	{
		Game.animPending = true;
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
			int starSize = Game.randomInRange(1, 2);
			if (scrollOffset != 0)
			{
				int offsetY;
				int offsetX;
				if (wideLayout)
				{
					offsetY = Game.randomInRange(160 - scrollOffset, 160 - fadeHeight);
					offsetX = Game.randomInRange(0, borderSize / 2);
				}
				else
				{
					offsetX = Game.randomInRange(120 - scrollOffset, 120 - fadeHeight);
					offsetY = Game.randomInRange(0, borderSize / 2);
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
	 * every call, but active3 and barScales keep their old contents.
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
		if (Game.slotImages == null)
		{
			Game.slotImages = new Image[6];
		}
		if (active3 == null)
		{
			active3 = new boolean[6];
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
		hudLeft = false;
	}

	public static final void applyDifficulty()
	{
		int strengthBase;
		int speedBase;
		if (Game.menuAt == 0)
		{
			strengthBase = 100;
			speedBase = 100;
		}
		else if (Game.menuAt == 1)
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
		bounds[0] = value;
		value = 6 * strengthBase / 100;
		bounds[1] = value;
		value = 15 * strengthBase / 100;
		bounds[2] = value;
		value = 60 * strengthBase / 100;
		bounds[3] = value;
		value = 10 * strengthBase / 100;
		bounds[4] = value;
		value = 325 * strengthBase / 100;
		bounds[5] = value;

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
		// charges counts true entries in active3; it changes only on an actual flip, so repeated
		// calls with the same value leave the count unchanged.
		if (on != active3[slot])
		{
			charges = (byte) (on ? charges + 1 : charges - 1);
			active3[slot] = on;
		}
	}

	public static final void clearSlots()
	{
		for (int i = 0; i < 6; ++i)
		{
			active3[i] = false;
		}

		charges = 0;
	}

	public static final void resetStage()
	{
		// Flag bit 4 is cleared during the rebuild and set again only after Engine.endReset.
		Engine.stateFlags &= ~4;
		Engine.beginReset();
		setSlotValue(0, 999);

		// The slots are cleared through setSlot rather than directly, so charges stays in step
		// with active3.
		for (int i = 0; i < 6; ++i)
		{
			setSlot(i, false);
		}

		switch (Game.currentLevel)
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
		Engine.endReset();
		lastIndex = (byte) -1;
		Engine.stateFlags |= 4;
		Game.resetFrameTimer();
	}

	public static final void updateSlots2()
	{
		for (int i = 0; i < 6; ++i)
		{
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

		Game.buildGaugeBar(slot);
		Game.loadScreenImages(slot);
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
		Game.slotImages[slot] = Engine.loadImage((short) (25344 + slot), (byte) 0, (short[]) null);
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
		if (active4 == 2 || active4 == 4)
		{
			cameraX2 = cursorX;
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
		active4 = (byte) state;
		// Scene state 4 always recentres the cursor, but scene state 7 does so only when
		// difficulty is 0.
		if (SceneManager.sceneState == 4)
		{
			resetCursor();
		}
		if (SceneManager.sceneState == 7)
		{
			if (difficulty == 0)
			{
				resetCursor();
			}
		}
		phase2 = 2;
		if (active4 == 2)
		{
			gridSize = Math.min(anchorX[1] - anchorX[0], anchorY[1] - anchorY[0]) / 5;
			angle = 0;
			cursorDir = 0;
		}
		hudLeft = false;
		BaseScene.onStateChanged(state);
		hardFlag = (active4 != 0) ? 0 : 1;
		initParticles();
		advanceLevel(active4);
	}

	public static final void advanceState(int count)
	{
		int next = active4;

		// Each step moves to the next enabled slot, wrapping after slot 5. If every entry of
		// active3 is false, the inner loop never ends.
		while (count > 0)
		{
			do
			{
				next = (next + 1) % 6;
			}
			while (!active3[next]);
			--count;
		}

		setState(next);
		// Reaching slot 2 while screenKind is 3 disables slot 0 and moves the screen on to kind 4.
		if (next == 2 && Game.screenKind == 3)
		{
			setSlot(0, false);
			Game.screenKind = 4;
			SceneManager.segmentTargets(3, 74);
			SceneManager.segmentTargets(3, 75);
			idleTime = 0L;
		}
	}

}
