import java.io.DataInputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMenuScreen extends LevelScript {
	public static int stage;
	public static int savedMode;
	public static int currentTrack;
	public static int loadStep;
	public static int phase3 = 0;
	public static int lastEvent;
	public static int frameCount;
	public static long elapsedTime;
	public static int endRed = 12;
	public static int endGreen = 44;
	public static int lastScreen = -1;
	public static long pendingDelay;
	public static boolean trackQueued;
	public static String[] trackNames;
	public static int pendingIndex = -1;
	public static boolean hasFlagA;
	public static long musicElapsed;
	public static long elapsedTime2;
	public static boolean audioEnabled = true;
	public static int barWidth;
	public static int barHeight;
	public static int animFrame;
	public static boolean blinkPhase;
	public static long blinkTimer;
	public static Image gaugeFrame;
	public static Image gaugeBar;
	public static Image[] gaugeFills;
	public static Image[] frameImages;
	public static short[] gaugeFillIds = new short[]{25089, 25091, 25094, 25097, 25096, 25103};
	public static short[] gaugeAltIds = new short[]{25088, 25090, 25093, -1, 25095, 25102};
	public static short[] gaugeOffsets = new short[]{1, 1, 0, 0, 2, 0};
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
	public static int animX1;
	public static int animY1;
	public static int animX2;
	public static int animY2;
	public static int animX3;
	public static int animY3;
	public static Image hintDimImage;
	public static Image hintImage;
	public static Image hintCursor;
	public static int flashDuration2;
	public static long flashTimer2;
	public static boolean flashOn;
	public static int screenKind;
	public static int screenId = 0;
	public static int prevScreenId;
	public static boolean transitioning;
	public static int coinCount;
	public static byte currentLevel;
	public static boolean needsRedraw;
	public static boolean animPending;
	public static boolean inputLocked = false;
	public static boolean isActive = true;
	public static int checkpointA2 = -1;
	public static boolean pendingScreenChange = false;
	public static boolean pendingReset;
	public static int[] bonusTable;
	public static boolean hasCustomUrl;
	public static String downloadUrl;
	public static boolean urlLoaded;
	public static long screenTimer;
	public static Image transitionImage;
	public static boolean hasBlackBackground;

	private static void initGaugeImages() {
		// Guarded so that repeated calls keep the images already built. The two per-index arrays
		// are only allocated here.
		if(gaugeFrame == null) {
			gaugeFrame = BaseGameCanvas.loadSpriteNoFlip((short)25092, (byte)0, (short[])null);
			Image top = BaseGameCanvas.loadSpriteNoFlip((short)25098, (byte)0, (short[])null);
			Image middle = BaseGameCanvas.loadSpriteNoFlip((short)25099, (byte)0, (short[])null);
			Image bottom = BaseGameCanvas.loadSpriteNoFlip((short)25100, (byte)0, (short[])null);
			// The bar is one top piece, five stacked middle pieces and one bottom piece, all as
			// wide as the middle piece.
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

	private static void loadHintImages() {
		try {
			// Load failures are ignored and leave the images null. Later painting uses hintImage
			// and hintCursor without checking.
			hintDimImage = Image.createImage("/c6.png");
			hintImage = Image.createImage("/c7.png");
			hintCursor = Image.createImage("/c5.png");
		} catch (Exception e) {
			;
		}

		flashDuration2 = 0;
		flashTimer2 = 0L;
		flashOn = true;
	}

	public static final void buildGaugeBar(int index) {
		// Each bar is built once and cached. initGaugeImages must run first so that gaugeFills and
		// frameImages exist.
		if(gaugeFills[index] == null) {
			Image fill = BaseGameCanvas.loadSpriteNoFlip(gaugeFillIds[index], (byte)0, (short[])null);
			Image frame = null;
			// Index 3 has no frame image, since its gaugeAltIds entry is -1. For that index
			// frameImages stays null.
			if(index != 3) {
				frame = BaseGameCanvas.loadSpriteNoFlip(gaugeAltIds[index], (byte)0, (short[])null);
			}

			int rows;
			if(index != 2 && index != 5) {
				// Indices 2 and 5 get half as many rows, rounded down by the shift. The row count
				// comes from BattleScene.angles.
				rows = BattleScene.angles[index];
			} else {
				rows = BattleScene.angles[index] >> 1;
			}

			// The row pitch is the fill height plus a per-index gap from gaugeOffsets. It is kept
			// in barScales for drawing, and must fit in a byte.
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

	public static final void loadScreenImages(int kind) {
		switch (kind) {
			case 0:
				dialIdle = loadImageIfNull(dialIdle, (short)24832, (byte)0);
				// The same sprite is loaded twice, with transform 0 and with transform 2, and each
				// copy is cached on its own.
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

	/**
	 * Loads only when no image is cached yet, so a later call with a different transform does not
	 * replace an existing image.
	 */
	private static Image loadImageIfNull(Image image, short spriteId, byte transform) {
		return image == null?BaseGameCanvas.loadSprite(spriteId, (byte)0, (short[])null, transform):image;
	}

	public static final void paintScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		switch (screenId) {
			case 1:
				if(BattleScene.soundOn) {
					if(screenKind == 10 || LevelScript.mode == 4 || LevelScript.mode == 7 && BattleScene.difficulty == 0) {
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

				for(int cell = 1; cell <= 9; ++cell) {
					if(isBitSet(cell)) {
						graphics.setColor(0);
						int column = 1 + 2 * ((cell - 1) % 3);
						int row = 1 + 2 * ((cell - 1) / 3);
						// Cells 1 to 9 form a 3x3 grid: odd multiples of a sixth of the screen
						// mark the centres. Cell 5, for example, gives column 3, row 3, and a
						// 48x48 box centred on (120, 160).
						graphics.fillRect(column * 240 / 6 - 24, row * 320 / 6 - 24, 48, 48);
						BaseGameCanvas.drawNumber(graphics, Integer.parseInt(formatLabel(2 + cell)), column * 240 / 6, row * 320 / 6, 3);
						// drawNumber may change the clip, so it is reset before the next cell.
						graphics.setClip(0, 0, 240, 320);
					}
				}

				if(LevelScript.wheelShown && !LevelScript.wheelPaused) {
					int gaugeX = 239 - (hintCursor.getWidth() >> 1);
					int gaugeY = 1 + (hintCursor.getHeight() >> 1);
					// The fill height scales budget against a full value of 600. A budget of 300
					// fills half the image height.
					int fillHeight = hintImage.getHeight() * BattleScene.budget / 600;
					// Blinks only at 25% of 600 or less, so with a budget of 150 or lower the
					// bright image alternates with the dim one.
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
					paintDial(graphics, BattleScene.active4);
				}

				if(LevelScript.buttonsShown) {
					BattleScene.drawIcon(graphics, BattleScene.active4);
					BattleScene.drawBar(graphics, BattleScene.active4);
					if(BattleScene.levels[BattleScene.active4] == 0 && BattleScene.frameIds[BattleScene.active4] != 0 && blinkPhase) {
						int frameX = 238 - gaugeBar.getWidth() - 0;
						graphics.setColor(16711680);
						graphics.drawRect(frameX - gaugeFrame.getWidth() - 1, 304 - gaugeFrame.getHeight() - 1, gaugeFrame.getWidth() + 1, gaugeFrame.getHeight() + 1);
						graphics.drawRect(238 - gaugeBar.getWidth() - 1, 304 - gaugeBar.getHeight() - 1, gaugeBar.getWidth() + 1, gaugeBar.getHeight() + 1);
					}
				}
			// Case 1 has no break and falls through to reset the clip. Every screen, drawn or not,
			// leaves the full 240x320 clip in place.
			default:
				graphics.setClip(0, 0, 240, 320);
		}
	}

	private static void paintHud(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		switch (screenId) {
			case 1:
			case 3:
				if(screenKind != 3 || LevelScript.hasTimer) {
					drawLeftBar(graphics);
				}

				drawRightBar(graphics);
				break;
			case 107:
				if(isSelectable()) {
					drawLeftBar(graphics);
				}

				drawRightBar(graphics);
				break;
			case 108:
				if(isSelectable() || LevelScript.phase == 3) {
					drawLeftBar(graphics);
				}

				if(hasSavedSelection() || LevelScript.phase == 3 || stage == 3) {
					drawRightBar(graphics);
				}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	private static void paintDial(Graphics graphics, int kind) {
		switch (kind) {
			case 0:
				// animX1 rests here once layoutDial has moved it fully to its closed point. When
				// it equals this value, or result2 is 1, the three parts are not drawn and only
				// the centre shows.
				int restX = BattleScene.cursorX + (dialIdle.getWidth() >> 1);
				if(BattleScene.result2 != 1 && animX1 != restX) {
					graphics.drawImage(dialIdle, animX1, animY1, 40);
					graphics.drawImage(dialIdleHighlight, animX2, animY2, 36);
					graphics.drawImage(dialHand, animX3, animY3, 17);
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

	public static final void updateBlink(long delta) {
		// the blink phase flips every 300 ms
		for(blinkTimer += delta; blinkTimer > 300L; blinkPhase = !blinkPhase) {
			blinkTimer -= 300L;
		}

		updateFlash2(delta);
		layoutDial();
	}

	private static void updateFlash2(long delta) {
		if(coinCount == 375) {
			flashOn = true;
		} else {
			flashTimer2 += delta;
			boolean nextOn;
			if(flashOn) {
				// While on, the cursor stays visible for 800 ms before it switches off.
				if(flashTimer2 < 800L) {
					return;
				}

				flashTimer2 = 0L;
				nextOn = false;
			} else {
				// the pause shortens as the count approaches 375
				flashDuration2 = 3000 + 3000 * coinCount / -375;
				if(flashTimer2 < (long)flashDuration2) {
					return;
				}

				flashTimer2 = 0L;
				nextOn = true;
			}

			flashOn = nextOn;
		}
	}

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
		if(BattleScene.result2 == 2) {
			// While result2 is 2, countdown/300 weights the open position: at countdown 300 a hand
			// sits at its open point, at 0 at its closed point, and at 150 halfway between.
			animX1 = (openX1 - closedX1) * BattleScene.countdown / 300 + closedX1;
			animY1 = (openY1 - closedY1) * BattleScene.countdown / 300 + closedY1;
			animX2 = (openX2 - closedX2) * BattleScene.countdown / 300 + closedX2;
			animY2 = (openY2 - closedY2) * BattleScene.countdown / 300 + closedY2;
			animX3 = (openX3 - closedX3) * BattleScene.countdown / 300 + closedX3;
			animY3 = (openY3 - closedY3) * BattleScene.countdown / 300 + closedY3;
		} else if(BattleScene.result2 == 3) {
			// While result2 is 3 the weighting runs the other way, so countdown 300 puts a hand at
			// its closed point. Any result2 other than 0, 2 or 3 leaves the last positions in
			// place.
			animX1 = (-openX1 + closedX1) * BattleScene.countdown / 300 + openX1;
			animY1 = (-openY1 + closedY1) * BattleScene.countdown / 300 + openY1;
			animX2 = (-openX2 + closedX2) * BattleScene.countdown / 300 + openX2;
			animY2 = (-openY2 + closedY2) * BattleScene.countdown / 300 + openY2;
			animX3 = (-openX3 + closedX3) * BattleScene.countdown / 300 + openX3;
			animY3 = (-openY3 + closedY3) * BattleScene.countdown / 300 + openY3;
		} else {
			if(BattleScene.result2 != 0) {
				return;
			}

			animX1 = openX1;
			animY1 = openY1;
			animX2 = openX2;
			animY2 = openY2;
			animX3 = openX3;
			animY3 = openY3;
		}

	}

	private static void initTracks() {
		BaseGameCanvas.initSounds();
		hasFlagA = false;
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

	private static void setAudioEnabled(boolean enabled) {
		// Bit 4 of stateFlags is cleared while the setting changes and set again at the end. It is
		// cleared at the start of beginTransition in the same way.
		BaseGameCanvas.stateFlags &= -5;
		boolean wasEnabled = audioEnabled;
		if(enabled) {
			audioEnabled = enabled;
			if(!wasEnabled && screenId == 108) {
				queueTimeoutTrack();
			}
		} else {
			// On screen 107 the music is not stopped; the track that was waiting is remembered in
			// lastScreen with its delay, to be played when audio comes back on.
			if(screenId == 107) {
				if(wasEnabled) {
					lastScreen = pendingIndex;
					pendingDelay = elapsedTime2;
				}
			} else {
				stopAllMusic();
			}

			audioEnabled = enabled;
		}

		checkpointA2 = savedMode;
		saveSettings();
		if(pendingScreenChange) {
			pendingScreenChange = false;
			initSelection();
			isActive = true;
			screenId = 104;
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

	public static final void playTrack(int track, long delay) {
		// With audio off, the track and its length are remembered so they can be played once audio
		// is turned on.
		if(!audioEnabled) {
			lastScreen = track;
			pendingDelay = delay;
		} else {
			stopAllMusic();
			pendingDelay = delay;
			playTrackIndex(track, true);
		}

	}

	private static void queueTimeoutTrack() {
		if(!audioEnabled) {
			lastScreen = 0;
			// 120000 ms is used as the length of track 0 when looping.
			pendingDelay = 120000L;
		} else if(LevelScript.phase == 0) {
			if(!transitioning) {
				pendingDelay = 120000L;
				playTrackIndex(0, true);
			} else {
				pendingIndex = 0;
				elapsedTime2 = 120000L;
			}
		}

	}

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
			// Levels other than 0, 1, 3 and -1 change nothing, and the current music keeps
			// playing.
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
				hasFlagA = true;
				musicElapsed = 0L;
			} catch (Exception e) {
				;
			}

		}
	}

	private static void stopMusic() {
		if(audioEnabled) {
			BaseGameCanvas.stopClip(0);
			hasFlagA = false;
			musicElapsed = 0L;
			pendingDelay = 0L;
		}
	}

	public static final void stopAllMusic() {
		// With audio off there is no clip to stop, so only the bookkeeping is cleared.
		if(!audioEnabled) {
			lastScreen = -1;
			hasFlagA = false;
			musicElapsed = 0L;
			trackQueued = false;
			pendingDelay = 0L;
		} else {
			stopMusic();
			BaseGameCanvas.releaseClip(0);
			trackQueued = false;
			lastScreen = -1;
			hasFlagA = false;
			musicElapsed = 0L;
		}
	}

	private static void playTrackIndex(int track, boolean start) {
		if(!audioEnabled) {
			lastScreen = track;
			return;
		}

		// The != test compares references with the "" literal used to fill the table, so names
		// that were never assigned are skipped. An index past the end is skipped as well.
		if(track < trackNames.length && trackNames[track] != "") {
			// During a transition the track is only queued in pendingIndex together with its
			// length, and nothing is loaded yet.
			if(transitioning) {
				pendingIndex = track;
				elapsedTime2 = pendingDelay;
			} else {
				lastScreen = track;
				// A clip that was already loaded is released before a new one is loaded into slot
				// 0.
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

		// Set even when audio is on but the track was skipped or only queued.
		pendingReset = true;
	}

	private static void updateMusicTimer(long delta) {
		if(!audioEnabled) {
			;
		} else {
			if(hasFlagA) {
				musicElapsed += delta;
				// restart the clip once the track length has passed
				if(musicElapsed > pendingDelay) {
					try {
						// Slot 0 is replayed each time musicElapsed passes pendingDelay, so
						// pendingDelay acts as the track length. A pendingDelay of 0 replays on
						// the first tick that has a positive delta.
						BaseGameCanvas.clips[0].play(1, 5);
					} catch (Exception e) {
						;
					}

					musicElapsed = 0L;
				}
			}

		}
	}

	private static void loadDownloadUrl() {
		if(!urlLoaded) {
			try {
				// the resource holds a marker character, two skipped characters and the link text
				DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/gmg"));
				InputStreamReader reader = new InputStreamReader(stream);
				int available = stream.available();
				int marker = reader.read();
				reader.skip(2L);
				// available counts bytes while the reader returns characters. The buffer assumes
				// one character per byte, after the marker and the two skipped characters.
				if(available > 3) {
					char[] chars = new char[available - 3];
					int offset = 0;
					int total = available;
					int consumed = 3;

					while(true) {
						int remaining = total - consumed;
						// Loops until a read returns at least the count still asked for. A return
						// of -1 is below that count, so the loop carries on with offset at -1.
						if((offset = reader.read(chars, offset, remaining)) >= remaining) {
							break;
						}

						total = remaining;
						consumed = offset;
					}

					// The text is taken only when the last read did not report the end of the
					// stream.
					if(offset != -1) {
						downloadUrl = new String(chars, 0, available - 3);
						// The link counts only when the marker character is 't' and the text is
						// not "Null".
						if(marker == 116 && downloadUrl.compareTo("Null") != 0) {
							hasCustomUrl = true;
						}
					}
				} else if(available == 0) {
					// When available reports 0, up to 256 characters are read one at a time. The
					// count also includes the final failed read.
					char[] chars = new char[256];
					int count = 0;

					while(reader.read(chars, count++, 1) != -1) {
						;
					}

					if(count > 1) {
						downloadUrl = new String(chars, 0, count);
						if(marker == 116 && downloadUrl.compareTo("Null") != 0) {
							hasCustomUrl = true;
						}
					}
				}

				stream.close();
			} catch (Exception e) {
				hasCustomUrl = false;
				downloadUrl = null;
			}
		}

		// Without a valid custom link the URL is always cleared, even when it was loaded earlier.
		if(!hasCustomUrl) {
			downloadUrl = null;
		}

	}

	private static void openDownloadUrl() {
		screenId = 2;

		try {
			((MIDlet)M.midlet).platformRequest(downloadUrl);
		} catch (Exception e) {
			;
		}

	}

	private static void beginTransition(String imagePath, int nextScreen) {
		BaseGameCanvas.stateFlags &= -5;

		try {
			if(transitionImage != null) {
				clearTransitionImage();
			}

			// If the image cannot be loaded, transitionImage stays null and updateTransition moves
			// on at the next tick.
			transitionImage = Image.createImage(imagePath);
		} catch (Exception e) {
			;
		}

		try {
			// A "/blackBG" resource being present turns the screen-103 background black instead of
			// white.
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

	private static void updateTransition(long delta, int nextScreen) {
		screenTimer += delta;
		// The transition image is shown for at most 2000 ms. The new screen id is cut down to a
		// byte.
		if(transitionImage == null || screenTimer > 2000L) {
			prevScreenId = screenId;
			screenId = (byte)nextScreen;
			clearTransitionImage();
			screenTimer = 0L;
		}
	}

	private static void paintTransition(Graphics graphics) {
		if(transitionImage != null) {
			graphics.setClip(0, 0, 240, 320);
			if(screenId == 103 && hasBlackBackground) {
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
