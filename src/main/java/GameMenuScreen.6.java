import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends GameBase {
 private static final int HUD_IMG_1 = 157;
 private static final int M_TOAST_SETTING_HINT = 188;

 public static int drawMode;
 public static int currentTrack;
 public static long nextTick;
 public static boolean barVisible;
 public static int baseHeight2 = 212;
 public static int endBlue = 48;
 public static int lastScreen = -1;
 public static long pendingDelay;
 public static int pendingIndex = -1;
 public static long elapsedTime2;
 public static int barWidth;
 public static int barHeight;
 public static int animFrame;
 public static long animTimer3;
 public static int animDir;
 public static int[] barColors;
 public static int layoutWidth;
 public static boolean unlockedFlag;

 /**
  * Returns a value in [minInt, maxInt]. Masking with Integer.MAX_VALUE makes nextInt non-negative
  * before the modulo. The zero check guards the full int range, where maxInt - minInt + 1
  * overflows to 0. Example: (3, 5) gives a span of 3 and results 3, 4 or 5.
  */
 public static final int randomInRange(int minInt, int maxInt) {
  int maxInt2 = (maxInt - minInt) + 1;
  return maxInt2 == 0 ? minInt : minInt + ((random.nextInt() & Integer.MAX_VALUE) % maxInt2);
 }

 public static Random random = new Random();
 public static int screenId = 0;
 public static int prevScreenId;
 public static boolean hasSaveFile;
 public static boolean transitioning;
 public static boolean switchRequested;
 public static int[] colorTable;
 public static int levelSelect = -1;
 public static int coinCount;
 public static boolean dirty;
 public static byte currentLevel;
 public static boolean firstDrawDone;

 private static void drawBackdrop(Graphics g) {
  // On these screens, or when hint text 188 is not loaded, the game resumes at once instead of
  // showing the hint.
  if ((screenId == 107) || (screenId == 0) || (screenId == 4) || (screenId == 100) || (screenId == 101) || (screenId == 103) || (screenId == 102) || (screenId == 104) || (screenId == 105) || (screenId == 106) || (Engine.textData == null) || (Engine.textData[M_TOAST_SETTING_HINT] == null)) {
   resumeGame();
   return;
  }
  g.setColor(0x000000);
  g.setClip(0, 0, 240, 320);
  g.fillRect(0, 0, 240, 320);
  // Half the block height is lines times half the line spacing; centring around y = 160 places the
  // wrapped text in the middle of the 320-pixel screen.
  int halfHeight = (Engine.getLineCount(M_TOAST_SETTING_HINT, 240) * (Engine.lineSpacing >> 1));
  Engine.drawWrapped(g, M_TOAST_SETTING_HINT, 0, (160 - halfHeight), 240, (160 + halfHeight), 0, 3);
  g.setClip(0, 0, 240, 320);
 }

 public static int menuAt = 0;
 public static boolean gamePaused = false;
 public static Image[] iconImages;
 public static Image frameImage;
 public static Image frameTopImage;
 public static Image frameBottomImage;
 public static Image frameSideImage;
 public static Image buttonImage;
 public static Image buttonPressedImage;

 private static void pauseGame2() {
  gamePaused = true;
  resetGame();
  stopAllMusic();
 }

 /**
  * A transition that was in progress is turned into a pending switch request; calling this when
  * not transitioning only clears the flag.
  */
 private static void endTransition() {
  if (transitioning) {
   switchRequested = true;
  }
  transitioning = false;
 }

 private static void beginTransition() {
  Engine.resetKeys();
  Engine.keyCount = 0;
  transitioning = true;
  // Screen 107 keeps its music and the current lastScreen and elapsedTime2 values; every other
  // screen takes the pending index and delay and stops the music.
  if (screenId != 107) {
   lastScreen = pendingIndex;
   elapsedTime2 = pendingDelay;
   stopAllMusic();
  }
 }

 private static void renderScreen(Graphics g) {
  if (gamePaused)
   return;
  if (!isActive) {
   return;
  }
  g.setClip(0, 0, 240, 320);
  switch (screenId) {
   case 1:
    if (skipNextDraw) {
     skipNextDraw = false;
    } else {
     // The first frame skips the background fill; later frames clear to the GameState colour
     // before drawing.
     if (firstDrawDone) {
      g.setColor(GameState.colorR, GameState.colorG, GameState.colorB);
      g.fillRect(0, 0, 240, 320);
      g.setColor(GameState.fgRed, GameState.fgGreen, GameState.fgBlue);
     } else {
      firstDrawDone = true;
     }
     drawHud(g, false);
     drawSprites(g);
     renderLayer(currentLayer, g);
     drawHud(g, true);
     Overlay.paint(g);
     paintScreen(g);
    }
    if ((overlayActive) && (overlayMode == 1)) {
     g.setClip(0, 0, 240, 320);
     if (overlayStage != 0) {
      switch (overlayStyle) {
       case 1:
       case 5:
        if (showFlash) {
         GameState.drawFlash(g);
        }
        break;
       case 2:
       case 3:
        g.setColor(GameState.colorR, GameState.colorG, GameState.colorB);
        g.fillRect(0, 0, 240, 320);
        g.setColor(GameState.fgRed, GameState.fgGreen, GameState.fgBlue);
      }
     }
     if (overlayStyle == 3) {
      switch (overlayStage) {
       case 3:
        Engine.drawTextIndex(g, HUD_IMG_1, 120, 160, 33);
        g.setClip(0, 0, 240, 320);
        break;
       case 2:
        switch (overlaySubStage) {
         case 1:
         case 0:
          spriteList[0].setPaletteOverride(true);
          spriteList[0].paint(g);
          Engine.drawTextIndex(g, HUD_IMG_1, 120, messageId, 3);
          g.setClip(0, 0, 240, 320);
         // Cases 0 and 1 fall through into the default, so every sub-stage paints the HUD and
         // returns early, skipping the paintHud call after the switch.
         default:
          paintHud(g);
          return;
        }
       // Stage 2 always returns from inside its inner switch, so control never falls into this
       // case from there.
       case 0:
        if (popupTimer > 0L) {
         GameBase.drawPopup(g);
        }
        break;
      }
     }
    }
    break;
   case 4:
    drawLoadingBars(g);
    break;
   case 3:
    drawPhase(g);
    paintScreen(g);
    drawHud(g, true);
    break;
   case 107:
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    drawPhase(g);
    break;
   case 108:
    drawPhase(g);
    paintScreen(g);
    break;
   case 103:
   case 101:
    paintTransition(g);
    break;
  }
  paintHud(g);
 }

 private static void renderLayer(int layer, Graphics g) {
  switch (layer) {
   case 0:
    drawLoadingText(g);
    break;
   case 3:
    GameState.drawMap(g);
    break;
   case 15:
    if (spriteGroupStart != -1) {
     // Paints the eight sprites starting at spriteGroupStart; that group start plus 8 must stay
     // within spriteList.
     for (int index = spriteGroupStart; index < spriteGroupStart + 8; index++) {
      g.setColor(16711680);
      if (!spriteActive[index])
       continue;
      spriteList[index].paint(g);
     }
    }
    drawGroup(g);
    break;
   case 30:
    GameState.drawEnding(g);
    break;
   case 23:
    break;
   case 4:
    GameState.drawInventory(g);
    break;
   case 5:
    GameState.drawShop(g);
    break;
   case 6:
    GameState.drawStats(g);
    break;
   case 7:
    GameState.drawCredits(g);
  }
 }

 private static void drawLoadingText(Graphics g) {
  g.setColor(0, 0, 0);
  g.fillRect(0, 0, 240, 320);
  g.setColor(0, 0, 255);
  int halfHeight = Engine.getLineCount(messageId, 180) * Engine.lineSpacing / 2;
  Engine.drawWrapped(g, messageId, 30, 160 - halfHeight, 180, 160, 0, 3);
  g.setClip(0, 0, 240, 320);
 }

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
  if (showFlash)
   GameState.drawFlash(g);
 }

 public static final void drawSprites(Graphics g) {
  // With no active effects each sprite is drawn once. Otherwise sprites are drawn with frame
  // 16386, then effects on layer 0, then frames 2 and 32770, then effects on layer 1, so effects
  // appear between the sprite passes.
  if (countActiveEffects() == 0) {
   g.setColor(GameState.fgRed, GameState.fgGreen, GameState.fgBlue);
   for (int index = 0; index < spriteList.length; index++) {
    if (!spriteActive[index])
     continue;
    if (spriteList[index] == null)
     continue;
    spriteList[index].setOverrideColor((GameState.colorR << 16) | (GameState.colorG << 8) | GameState.colorB);
    if ((spriteFlag[index]) || (screenId == 107)) {
     spriteList[index].setPaletteOverride(true);
    }
    // Kind 2 draws both the unflipped and flipped versions; any other non-zero kind draws only the
    // flipped one.
    if (spriteKinds[index] == 2) {
     spriteList[index].paintFlipped(g, false);
     spriteList[index].paintFlipped(g, true);
     continue;
    }
    spriteList[index].paintFlipped(g, spriteKinds[index] != 0);
   }
  } else { g.setColor(GameState.fgRed, GameState.fgGreen, GameState.fgBlue);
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
   for (int i3 = 0; i3 < effectList.length; i3++) {
    if (effectList[i3] == null)
     continue;
    if (effectLayer[i3] != 0)
     continue;
    effectList[i3].paint(g);
   }
   g.setColor(GameState.fgRed, GameState.fgGreen, GameState.fgBlue);
   for (int i4 = 0; i4 < spriteList.length; i4++) {
    if (!spriteActive[i4])
     continue;
    if (spriteList[i4] == null)
     continue;
    spriteList[i4].setOverrideColor((GameState.colorR << 16) | (GameState.colorG << 8) | GameState.colorB);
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
   for (int i5 = 0; i5 < effectList.length; i5++) {
    if (effectList[i5] == null)
     continue;
    if (effectLayer[i5] != 1)
     continue;
    effectList[i5].paint(g);
   }
  }
 }

 public static long time;

 /**
  * updateAnimation runs between load steps so the loading bar keeps moving; backdropSprite must
  * already exist, as set up by enterLoadingScreen.
  */
 private static void loadAssets() {
  Engine.initFont();
  updateAnimation(100L);
  Engine.setFileBank(0);
  Engine.initTextSlots();
  updateAnimation(100L);
  Engine.loadIndex();
  updateAnimation(100L);
  Engine.initDefaults();
  updateAnimation(100L);
  initImages();
  updateAnimation(100L);
  initSprites();
  GameBase.initLevelData();
  updateAnimation(100L);
  GameState.initHud();
  updateAnimation(100L);
  Engine.releaseResources();
 }

 public static final void clearState() {
  barVisible = false;
  releaseAssets();
  initSelection();
  System.gc();
 }

 public static final void unloadState() {
  updateAnimation(100L);
  releaseLevel();
  updateAnimation(100L);
  releaseSelection();
  if (screenId != 107) {
   stopAllMusic();
  }
  updateAnimation(100L);
  System.gc();
 }

 public static boolean used = false;
 public static boolean savedStateFlag = false;
 public static Sprite[] spriteList;
 public static byte[] spriteKinds;
 public static boolean[] spriteActive;
 public static boolean[] spriteFlag;
 public static Sprite backdropSprite = null;
 public static int overlayState2 = -1;
 public static Sprite barSprite = null;
 public static Effect[] effectList;
 public static byte[] effectLayer;
 public static boolean pendingReset;
 public static long frameTime;
 public static long updateTime;

 public static final void enterLoadingScreen() {
  prevScreenId = screenId;
  screenId = 4;
  if (backdropSprite == null) {
   loadBackdropImage();
  }
  if (barSprite == null) {
   barSprite = new Sprite();
   barSprite.load("/a63");
   barSprite.setPaletteOverride(false);
  }
  animFrame = 0;
  animDir = 1;
  animTimer3 = 0L;
  // symmetric colour ramp for the eight progress segments
  barColors = new int[8];
  barColors[7] = barColors[0] = 102;
  barColors[6] = barColors[1] = 153;
  barColors[5] = barColors[2] = 204;
  barColors[4] = barColors[3] = 13311;
  // Clears bit 0x4 of Engine.stateFlags while loading; restoreScreen sets it again.
  Engine.stateFlags &= ~0x4;
 }

 public static final void updateAnimation(long delta) {
  animTimer3 += delta;
  // The highlighted segment moves about every 62 ms and bounces between 0 and 7. It turns around
  // at both ends, so it stays within the eight barColors entries.
  if (animTimer3 > 62L) {
   if (animFrame == 7)
    animDir = -1;
   else if (animFrame == 0) {
    animDir = 1;
   }
   animFrame += animDir;
   animTimer3 = 0L;
  }
  // Throws if backdropSprite has not been loaded; call only after enterLoadingScreen.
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
  // Each side strip uses three quarters of the margin beside the backdrop. Example: barWidth 160
  // gives a margin of 40 and a strip width of 30.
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
  if (overlayState2 != -1) {
   Engine.getLineCount(121, 120);
   Engine.drawWrapped(g, 121, (sideWidth >> 1), 320 - 27, 240 - sideWidth, 320, 0, 3);
   g.setClip(0, 0, 240, 320);
  }
  int innerWidth = barWidth - 16;
  int segmentWidth = innerWidth / 8;
  // Eight segments with 2-pixel gaps, centred. Example: barWidth 160 gives segments of 18, a total
  // width of 158 and x = 41.
  int totalWidth = 8 * (segmentWidth + 2) - 2;
  int x = (240 - totalWidth) >> 1;
  int y = 240;
  int segmentHeight = 26;
  for (int segment = 0; segment < 8; segment++) {
   g.setColor(segment == animFrame ? 8559615 : barColors[segment]);
   g.fillRect(x, y, segmentWidth, segmentHeight);
   x += segmentWidth + 2;
  }
  if ((prevScreenId != 106) && (Engine.bankSlots[6] != -1) && (overlayState2 == -1))
   Engine.drawWrapped(g, 116, 0, 320 - 27, 240, 320, 0, 3);
 }

 public static final void restoreScreen() {
  screenId = prevScreenId;
  pendingReset = true;
  Engine.resetKeys();
  Engine.stateFlags |= 0x4;
  resetFrameTimer();
 }

 private static void loadBackdropImage() {
  backdropSprite = new Sprite();
  backdropSprite.load("/a54");
  int imageWidth = backdropSprite.width;
  int imageHeight = backdropSprite.height;
  // fit to a height of 213, or to a width of 160 when that would be too wide
  barHeight = 213;
  barWidth = barHeight * imageWidth / imageHeight;
  if (barWidth > 240) {
   barWidth = 160;
   barHeight = barWidth * imageHeight / imageWidth;
  }
  backdropSprite.setPaletteOverride(true);
  backdropSprite.setViewport((240 - barWidth) >> 1, 26, barWidth, barHeight);
  backdropSprite.setLooping(true);
 }

 public static boolean optionFlag = false;
 public static boolean bonusUnlocked = false;
 public static boolean fullVersion = false;
 public static boolean premiumUnlocked = false;
 public static boolean isActive = true;
 public static int checkpointA = -1;
 public static int checkpointA2 = -1;
 public static int checkpointB = -1;
 public static int bonusCount = 0;

 private static void loadSettings() {
  ByteArrayInputStream bin = Engine.readRecord(1);
  if (bin != null) {
   try {
    DataInputStream din = new DataInputStream(bin);
    levelSelect = din.readShort();
    // Stored flags are OR-ed with the current values, so loading can set bonusUnlocked,
    // fullVersion and unlockedFlag but never clear them.
    bonusUnlocked = din.readBoolean() || bonusUnlocked;
    fullVersion = din.readBoolean() || fullVersion;
    premiumUnlocked = fullVersion;
    unlockedFlag = din.readBoolean() || unlockedFlag;
    checkpointA = din.readInt();
    checkpointA2 = din.readInt();
    checkpointB = din.readInt();
    // checkpointA is checked only against the upper bound of Engine.indexTable; a value equal to
    // the length is still accepted.
    if ((checkpointA != -1) && (checkpointA > Engine.indexTable.length)) {
     checkpointA = -1;
    }
    // A restored checkpointA2 is kept only when it indexes segmentFlags and that entry is 124 or
    // 125; anything else is reset to -1 so a stale save cannot point at an unsuitable segment.
    if ((checkpointA2 != -1) && ((checkpointA2 >= segmentFlags.length) || ((segmentFlags[checkpointA2] != 124) && (segmentFlags[checkpointA2] != 125)))) {
     checkpointA2 = -1;
    }
    // A checkpointB outside segmentFlags is reset to -1; a valid one whose segment flag is 124
    // also switches GameState to stage mode 1.
    if ((checkpointB != -1) && (checkpointB < segmentFlags.length)) {
     if (segmentFlags[checkpointB] == 124) {
      GameState.setStageMode(1);
     }
    } else {
     checkpointB = -1;
    }
    bin.close();
    din.close();
   } catch (IOException ex) {
   }
  }
 }

 public static final void saveSettings() {
  try {
   ByteArrayOutputStream bout = new ByteArrayOutputStream();
   DataOutputStream dout = new DataOutputStream(bout);
   // Field order and types here must match loadSettings exactly: short, three booleans, three
   // ints.
   dout.writeShort(levelSelect);
   dout.writeBoolean(bonusUnlocked);
   // The second boolean read back into fullVersion is written from premiumUnlocked; loadSettings
   // keeps the two equal after a load.
   dout.writeBoolean(premiumUnlocked);
   dout.writeBoolean(unlockedFlag);
   dout.writeInt(checkpointA);
   dout.writeInt(checkpointA2);
   dout.writeInt(checkpointB);
   Engine.writeRecord(1, bout);
   bout.close();
   dout.close();
  } catch (IOException ex) {
  }
 }

 private static boolean hasSavedGame() {
  ByteArrayInputStream bin = Engine.readRecord(2);
  if (bin != null) {
   try {
    DataInputStream din;
    // Only the first boolean is checked; the streams are closed only on the true path.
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
  * Overwrites record 2 with a single false marker instead of deleting it, so hasSavedGame reports
  * false afterwards.
  */
 private static void clearSavedGame() {
  hasSaveFile = false;
  try {
   ByteArrayOutputStream bout = new ByteArrayOutputStream();
   DataOutputStream dout = new DataOutputStream(bout);
   dout.writeBoolean(false);
   dout.flush();
   Engine.writeRecord(2, bout);
   dout.close();
   bout.close();
  } catch (IOException ex) {
  }
 }

 private static void loadGame() {
  try {
   ByteArrayInputStream bin = Engine.readRecord(2);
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
  * Reads fields in the same order writeGameState writes them; an IOException stops reading partway
  * and leaves the remaining fields at their previous values.
  */
 private static void readGameState(DataInputStream din) {
  try {
   // Skips the has-save marker written first by writeGameState.
   din.readBoolean();
   currentLevel = din.readByte();
   savedStateFlag = din.readBoolean();
   GameState.resetStats();
   lastScreen = din.readInt();
   pendingDelay = din.readLong();
   recordCount = din.readInt();
   // Saved levelScores and levelTimes hold recordCount + 1 entries each, so both loops run to
   // recordCount inclusive and must match the writer's loops exactly.
   for (int index = 0; index <= recordCount; index++) {
    levelScores[index] = din.readInt();
   }

   for (int index = 0; index <= recordCount; index++) {
    levelTimes[index] = din.readInt();
   }

   menuAt = din.readInt();
   optionEnabled = din.readBoolean();
   difficulty = din.readByte();
   GameState.statHealth = din.readInt();
   GameState.statMaxHealth = din.readInt();
   GameState.statMaxPower = din.readInt();
   GameState.statPower = din.readInt();
   bonusCount = din.readInt();
   GameState.statLives = din.readInt();
   coinCount = din.readInt();
   GameState.resetInventory();
   GameState.inventory[0] = din.readInt();
   GameState.inventory[1] = din.readInt();
   GameState.inventory[2] = din.readInt();
   GameState.inventory[3] = din.readInt();
   GameState.inventory[4] = din.readInt();
   GameState.inventory[5] = din.readInt();
   GameState.applyInventory();
   GameState.equippedItem = din.readByte();
   playTime = din.readLong();
   dirty = din.readBoolean();
   bonusEnabled = din.readBoolean();
   bonusScore = din.readInt();
  } catch (IOException ex) {
  }
 }

 private static void tick() {
  if (screenId == 4) {
   updateAnimation(100L);
  } else {
   refreshDisplay();
  }
 }

 private static void saveGame() {
  saveGameState(false);
 }

 /**
  * overlayState2 is set to 121 while saving, which makes drawLoadingBars show text 121 and hide
  * text 116; it is cleared to -1 afterwards even when writing throws.
  */
 public static final void saveGameState(boolean stateFlag) {
  overlayState2 = 121;
  // tick() between steps keeps the loading animation or display refreshing during a save that may
  // take several frames.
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
   // hasSaveFile is set only when the record write reports success; a failed write leaves the
   // previous value.
   if (Engine.writeRecord(2, bout)) {
    hasSaveFile = true;
   }

   tick();
   dout.close();
   bout.close();
   tick();
  } catch (IOException ex) {
  }

  overlayState2 = -1;
  resetFrameTimer();
 }

 private static void writeGameState(DataOutputStream dout, boolean stateFlag) {
  try {
   tick();
   // The leading true marks the record as holding a game; hasSavedGame reads only this byte and
   // clearSavedGame writes false in its place.
   dout.writeBoolean(true);
   dout.writeByte(currentLevel);
   dout.writeBoolean(stateFlag);
   dout.writeInt(lastScreen);
   dout.writeLong(pendingDelay);
   dout.writeInt(recordCount);
   // Writes recordCount + 1 entries per table; readGameState reads the same count back, so
   // changing the bound on one side breaks loading of every existing save.
   for (int index = 0; index <= recordCount; index++) {
    dout.writeInt(levelScores[index]);
   }

   for (int index = 0; index <= recordCount; index++) {
    dout.writeInt(levelTimes[index]);
   }

   dout.writeInt(menuAt);
   dout.writeBoolean(optionEnabled);
   dout.writeByte((byte) difficulty);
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
   // Each inventory slot is saved with its pending delta folded in, so the reloaded inventory
   // already includes changes not yet applied.
   dout.writeInt(GameState.inventory[0] + GameState.inventoryDelta[0]);
   dout.writeInt(GameState.inventory[1] + GameState.inventoryDelta[1]);
   dout.writeInt(GameState.inventory[2] + GameState.inventoryDelta[2]);
   dout.writeInt(GameState.inventory[3] + GameState.inventoryDelta[3]);
   dout.writeInt(GameState.inventory[4] + GameState.inventoryDelta[4]);
   dout.writeInt(GameState.inventory[5] + GameState.inventoryDelta[5]);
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

 public static int[] tableA;
 public static int[] tableB;
 public static int[] scoreTable;
 public static int[] bonusTable;

 public static final void applyTableA() {
  Engine.setKeyMask(tableA);
  Engine.setKeyRepeat(0);
 }

 public static final void applyTableB() {
  Engine.setKeyMask(tableB);
 }

 public static final void applyTableC() {
  Engine.setKeyMask(scoreTable);
 }

 private static void initImages() {
  layoutWidth = 304;
  initMenuData();
  initLayoutData();
  loadMenuImages();
 }

 private static void loadMenuImages() {
  iconImages = new Image[3];
  iconImages[0] = Engine.loadImage((short) 24326, (byte) 0, (short[]) null);
  iconImages[1] = Engine.loadImage((short) 24327, (byte) 0, (short[]) null);
  iconImages[2] = Engine.loadImage((short) 24328, (byte) 0, (short[]) null);
  frameImage = Engine.loadImage((short) 24340, (byte) 0, (short[]) null);
  frameTopImage = Engine.loadImage((short) 24341, (byte) 0, (short[]) null);
  frameBottomImage = Engine.loadImage((short) 24342, (byte) 0, (short[]) null);
  frameSideImage = Engine.loadImage((short) 24343, (byte) 0, (short[]) null);
  buttonImage = Engine.loadImage((short) 24333, (byte) 0, (short[]) null);
  buttonPressedImage = Engine.loadImage((short) 24334, (byte) 0, (short[]) null);
 }
}
