import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static menu/HUD screen state plus integer-only fill helpers, drawn on a fixed 240x320 screen.
 */
public final class GameMenuScreen extends LevelScript {

	public static int stage;
	public static int drawMode;
	/**
	 * Maps each stage to the handler group used by drawPhase and updatePhase. Stage must stay
	 * within 0..23.
	 */
	public static short[] groupOfItem = {0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 3, 2, 4, 5, 6, 7, 1, 1, 1, 8, 1, 8, 1};
	public static int currentTrack;
	public static int textHeight = 0;
	public static int scrollIndex;
	public static int minutes;
	public static int seconds;
	public static int totalRounds;
	public static int successPercent;
	public static int blockHeight = 0;
	public static boolean hideBar;
	public static boolean barVisible;
	public static int areaHeight;
	public static int headerOffset;
	public static int barDirection = 1;
	public static int sway;
	public static int startRed = 164;
	public static int startGreen = 201;
	public static int baseHeight2 = 212;
	public static int endRed = 12;
	public static int endGreen = 44;
	public static boolean hasFlagA;
	/**
	 * Each edge buffer holds x,y pairs, so up to 1600 points. A triangle edge may therefore span
	 * at most 1599 pixels along its major axis.
	 */
	public static int[] edgeBufferLeft = new int[3200];
	public static int[] edgeBufferRight = new int[3200];
	public static int[] edgeBufferDiagonal = new int[3200];
	public static int screenId = 0;
	public static Image[] iconImages;
	public static Image hudIconOne;
	public static Image hudIconTwo;
	public static Image endImage2;
	public static Image hudIconFour;
	public static Image hudIconFive;
	public static Image hudIconSix;
	public static boolean isActive = true;

	private static boolean needsBar() {
		return isSpecialMode() || isAlwaysVisible();
	}

	private static boolean isSpecialMode() {
		return screenId == 108 || (screenId == 107 && (LevelScript.aJ == 4 || (LevelScript.aJ == 7 && BattleScene.active4 != 3)));
	}

	private static boolean isAlwaysVisible() {
		return true;
	}

	private static void drawPhase(Graphics graphics) {
		// Dispatches on the stage's group, not on the raw stage number.
		switch (groupOfItem[stage]) {
			case 0:
				drawIntro(graphics);
				break;
			case 1:
				if (LevelScript.bl == 1) {
					drawShaded(graphics);
				} else {
					drawDialPanel(graphics);
				}
				break;
			case 2:
				drawPlayfield(graphics);
				break;
			case 3:
				drawSummaryPanel(graphics);
				break;
			case 4:
				drawTimer(graphics);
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
				drawEndBanner(graphics);
			default:
				break;
		}
	}

	private static void runPhase(int phase) {
		// The flag stays false while a phase handler runs and is set back to true only after the
		// handler returns.
		isActive = false;

		switch (phase) {
			case 0:
				runIntro();
				break;
			case 1:
				if (LevelScript.bl == 1) {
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
				runStats();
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

	private static void updatePhase(long time) {
		switch (groupOfItem[stage]) {
			case 0:
				updateIntro(time);
				break;
			case 1:
				if (LevelScript.bl == 1) {
					updateGame2(time);
				} else {
					updatePlayfield(time);
				}
				break;
			case 2:
				updateStats(time);
				break;
			case 3:
				updateEvents2(time);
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

	private static void drawState(Graphics graphics) {
		int drawType = 0;
		int drawWidth = 0;
		Image icon = null;

		switch (screenId) {
			case 107:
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
			case 108:
				drawType = 1;
				icon = hudIconFour;
				drawWidth = hudIconFour.getWidth();
				break;
			case 1:
				switch (LevelScript.aJ) {
					case 4:
					case 7:
						if (BattleScene.active4 == 3
							|| LevelScript.aZ == 4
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
			case 3:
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

		// Resets the clip to the full screen so that clips left from earlier drawing do not cut
		// off the bar.
		graphics.setClip(0, 0, 240, 320);
		if (drawType != 0) {
			int count;
			// Tiles enough middle pieces to cover the icon plus a 15 px margin, at least one. For
			// example, icon 40 wide and tile 16 wide gives (40+15)/16 = 3 tiles.
			if ((count = (drawWidth + 15) / iconImages[2].getWidth()) == 0) {
				count = 1;
			}

			int drawPosX = 0;
			int height = iconImages[2].getHeight();
			for (int i = 0; i < count; ++i) {
				// Anchor 20 is TOP|LEFT, so the tiles run right from x = 0 along the bottom edge.
				graphics.drawImage(iconImages[2], drawPosX, 320 - height, 20);
				drawPosX += iconImages[2].getWidth();
			}

			// The end cap is placed right after the last tile.
			graphics.drawImage(iconImages[0], drawPosX, 320 - height, 20);

			switch (drawType) {
				case 1:
					graphics.drawImage(hudIconFour, 15, 320 - height + 4, 20);
					break;
				case 2:
					if (BattleScene.charges <= 1) {
						// This leaves the frame without drawing an icon, although the bar and cap
						// are already drawn.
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

	private static void drawRightBar(Graphics graphics) {
		int drawType = 0;
		int drawWidth = 0;
		Image icon = null;

		switch (screenId) {
			case 107:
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
			case 108:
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
			case 1:
				drawType = 2;
				icon = endImage2;
				drawWidth = endImage2.getWidth();
				break;
			case 3:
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
				// Anchor 24 is TOP|RIGHT, so each tile's right edge sits at 240 - drawPosX and the
				// tiles run leftwards from the screen edge.
				graphics.drawImage(iconImages[2], 240 - drawPosX, 320 - height, 24);
				drawPosX += div;
			}

			graphics.drawImage(iconImages[1], 240 - drawPosX, 320 - height, 24);

			switch (drawType) {
				case 1:
					// The icon sits 15 px in from the right edge. Its top-left x is computed from
					// its width because the anchor here is TOP|LEFT.
					graphics.drawImage(hudIconOne, 240 - 15 - drawWidth, 320 - height + 4, 20);
					break;
				case 2:
					graphics.drawImage(endImage2, 240 - 15 - drawWidth, 320 - height + 4, 20);
					break;
				case 3:
					graphics.drawImage(hudIconTwo, 240 - 15 - drawWidth, 320 - height + 4, 20);
			}
		}
	}

	/**
	 * Rectangles are {x, y, width, height}, and dst is overwritten with the bounding box of both.
	 * For example, {0,0,10,10} united with {5,5,10,10} gives {0,0,15,15}.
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

	public static final void fillCircle(Graphics g, int x, int y, int radius) {
		// The radius is passed as the arc's width and height, so (x, y) is the top-left corner and
		// the drawn diameter equals radius.
		g.fillArc(x, y, radius, radius, 0, 360);
	}

	// Sorts the vertices by y into top, middle and bottom before filling.
	private static void prepareTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		// A triangle with two coincident vertices is skipped entirely, and nothing is drawn.
		if ((x1 == x2 && y1 == y2) || (x3 == x2 && y3 == y2) || (x1 == x3 && y1 == y3)) {
			return;
		}

		int topX;
		int topY;
		int bottomX;
		int bottomY;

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

		// After these two checks topY <= midY <= bottomY, which the span filler relies on.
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
		// The left buffer traces the long edge from top to bottom, the right buffer the
		// top-to-middle edge, and the diagonal buffer the middle-to-bottom edge.
		int spans1Count = buildEdgeLine(srcX1, srcY1, srcX3, srcY3, edgeBufferLeft);
		int spans2Count = buildEdgeLine(srcX1, srcY1, srcX2, srcY2, edgeBufferRight);
		int spans3Count = buildEdgeLine(srcX2, srcY2, srcX3, srcY3, edgeBufferDiagonal);
		int lIdx = 0;
		int rIdx = 0;
		// This starts at the second point because the middle vertex's row is already filled by the
		// first loop.
		int dIdx = 2;

		while (lIdx < spans1Count && rIdx < spans2Count) {
			int leftX;
			int rightX;
			// Picks which edge supplies the left end of the span. The swap below still orders the
			// two ends if this guess is wrong.
			if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
				leftX = edgeBufferRight[rIdx];
				rightX = edgeBufferLeft[lIdx];
			} else {
				leftX = edgeBufferLeft[lIdx];
				rightX = edgeBufferRight[rIdx];
			}

			// Bresenham emits several points on one row for shallow edges. Those points are merged
			// so that each row is filled once, with the widest extent.
			while (lIdx + 3 < spans1Count && edgeBufferLeft[lIdx + 1] == edgeBufferLeft[lIdx + 3]) {
				if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
					rightX = rightX < edgeBufferLeft[lIdx + 2] ? edgeBufferLeft[lIdx + 2] : rightX;
				} else if (leftX > edgeBufferLeft[lIdx + 2]) {
					leftX = edgeBufferLeft[lIdx + 2];
				}

				lIdx += 2;
			}

			while (rIdx + 3 < spans2Count && edgeBufferRight[rIdx + 1] == edgeBufferRight[rIdx + 3]) {
				if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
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

			// Draws a one-pixel-high span, inclusive of both ends. The y value comes from the long
			// edge, which sets the row.
			g.fillRect(leftX, edgeBufferLeft[lIdx + 1], rightX - leftX + 1, 1);
			lIdx += 2;
			rIdx += 2;
		}

		// The lower half continues on the same long edge against the middle-to-bottom edge.
		while (lIdx < spans1Count && dIdx < spans3Count) {
			int leftX;
			int rightX;
			if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
				leftX = edgeBufferDiagonal[dIdx];
				rightX = edgeBufferLeft[lIdx];
			} else {
				leftX = edgeBufferLeft[lIdx];
				rightX = edgeBufferDiagonal[dIdx];
			}

			while (lIdx + 3 < spans1Count && edgeBufferLeft[lIdx + 1] == edgeBufferLeft[lIdx + 3]) {
				if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
					rightX = rightX < edgeBufferLeft[lIdx + 2] ? edgeBufferLeft[lIdx + 2] : rightX;
				} else if (leftX > edgeBufferLeft[lIdx + 2]) {
					leftX = edgeBufferLeft[lIdx + 2];
				}

				lIdx += 2;
			}

			while (dIdx + 3 < spans3Count && edgeBufferDiagonal[dIdx + 1] == edgeBufferDiagonal[dIdx + 3]) {
				if (srcX3 >= srcX2 && (srcX3 != srcX2 || srcX1 >= srcX2)) {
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

		// The start point is always written, so a zero-length line still yields one point, or 2
		// ints.
		points[count++] = x;
		points[count++] = y;

		if (absDX > absDY) {
			// Starting the error at half the major delta centres the rounding. For example, (0,0)
			// to (3,1) yields (0,0), (1,0), (2,1), (3,1) and returns 8.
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

		// This equals count, since the loop makes exactly max(|dx|,|dy|) steps after the first
		// point.
		return (Math.max(absDX, absDY) + 1) * 2;
	}
}
