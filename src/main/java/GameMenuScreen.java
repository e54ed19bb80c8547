import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends LevelScript {

    private static final int CREDIT_GAP = 3;

    private static final int NO_SELECTION = 126;

    private static final int KEY_UP = 2097156;

    private static final int KEY_DOWN = 4194560;

    private static final int KEY_FIRE = 7200;

    private static final int ACTION_YES = 124;

    private static final int ACTION_NO = 125;

    public static int stage;

    public static int savedMode;

    public static int scrollIndex;

    public static int currentTrack;

    public static int visibleHeight;

    public static int lineWidth;

    public static int[] lines;

    public static int listHeight = 0;

    public static int stripHeight;

    public static int stripWidth;

    public static int infoTop;

    public static boolean compactLayout;

    public static int stepWidth;

    public static int[] spriteBounds;

    public static int previewHeight2;

    public static int previewWidth2;

    public static int previewHeight;

    public static int previewWidth;

    public static int tileWidth;

    public static int tileHeight;

    public static int wheelHeight;

    public static long elapsedMs = 0L;

    public static boolean timeUp;

    public static int barHeight;

    public static int scrollFrom = 0;

    public static int scrollTo = 0;

    public static int regionX;

    public static int regionY;

    public static int scrollPos;

    public static int scrollStep;

    public static int thumbPos;

    public static boolean isPaused;

    public static Image gaugeBar;

    public static int page;

    public static boolean windowActive;

    public static int tabIndex;

    public static int pendingScene = 0;

    public static int conversationIndex;

    public static boolean autoAdvance;

    public static Image arrowUpImage;

    public static Image arrowDownImage;

    public static Image scrollTopImage;

    public static Image scrollBottomImage;

    public static Image scrollThumbImage;

    public static Image leftCap;

    public static Image rightCap;

    public static Image centerTitle;

    public static Image dialImage;

    public static int lastCount;

    public static int stepIndex;

    public static Image[] buttonImages;

    public static int selectedSlot;

    public static Image[] countdownImages;

    public static Image tileImage;

    public static Image stripLeft;

    public static Image stripFill;

    public static Image stripRight;

    public static Image[] stripIcons;

    public static Image[] stripBuffers;

    public static Image logoImage;

    public static int focusX2;

    public static boolean inputLocked = false;

    public static boolean bonusUnlocked = false;

    public static boolean recordsUnlocked = false;

    public static boolean blinkOn;

    public static int rowGap;

    public static long hudTimer;

    public static int arrowHeight;

    public static ShapeAnimation[] spriteList;

    public static boolean[] spriteActive;

    public static boolean[] spriteFlag;

    public static boolean hasCustomUrl;

    // Runs the action of the highlighted item of the current menu.
    private static void handleAction() {
        // The stage picks the menu, and segmentFlags[savedMode] is the highlighted item. Items
        // that are not listed do nothing.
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
                        // This item leaves the menu through the download link rather than opening
                        // another menu.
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
                        restartLevel();
                        return;
                    case ACTION_NO:
                        restoreSelection();
                        break;
                    default:
                        break;
                }
                return;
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
                BattleScene.setPhase(i);
                // The chosen phase is applied before returning to menu 2.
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
                        pendingScene = 2;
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
                // The record values are prepared before menu 23 opens, so that menu shows them
                // right away.
                selectItem(23);
                return;
            }
            case 22:
                switch (segmentFlags[savedMode]) {
                    case 171:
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
                applyFlags(i);
                return;
            }
            default:
                return;
        }
    }

    // Tells whether a menu item is shown in the current menu.
    private static boolean isItemVisible(int item) {
        // The items hidden here are left out of the menu. A rule applies only to the stage and
        // item it names; everything else stays visible.
        if (stage == 0 && item == 115 && LevelScript.limitedMode) {
            return false;
        }
        if (stage == 0 && item == 179 && !autoAdvance) {
            return false;
        }
        if (stage == 0 && item == 167 && !recordsUnlocked) {
            return false;
        }
        if (stage == 0 && item == 156 && (!hasCustomUrl || LevelScript.limitedMode)) {
            return false;
        }
        if (stage == 2 && item == 168 && !isRestartAllowed()) {
            return false;
        }
        // Item 180 appears in menu 10 only while currentMode is 15.
        if (stage == 10 && item == 180 && LevelScript.currentMode != 15) {
            return false;
        }
        if (stage == 10 && item == 179 && (!autoAdvance || inputLocked)) {
            return false;
        }
        if (stage == 10 && item == 137 && LevelScript.lastSelection == -1) {
            return false;
        }
        if (stage == 10 && item == 117 && !canStartNewGame()) {
            return false;
        }
        // In menus 17 and 23, items 161 and 160 swap places depending on bonusUnlocked, so exactly
        // one of them is shown.
        if (stage == 17 && item == 161 && bonusUnlocked) {
            return false;
        }
        if (stage == 17 && item == 160 && !bonusUnlocked) {
            return false;
        }
        if (stage == 21 && item == 175 && !recordsUnlocked) {
            return false;
        }
        if (stage == 21 && item == 176 && !recordsUnlocked) {
            return false;
        }
        if (stage == 21 && item == 177 && !recordsUnlocked) {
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
        // The scroll position resets to the top whenever new text is set, so an old offset never
        // points past the new text's end.
        scrollIndex = 0;
        visibleHeight = height;
        lineWidth = width;
        lines = text;
        currentTrack = 0;
        int totalLines = 0;
        for (int i = 0; i < lines.length; i++) {
            totalLines += BaseGameCanvas.getLineCount(lines[i], lineWidth);
            // Each text after the first adds one line for the blank gap that drawWheel also leaves
            // between texts, so both totals agree.
            if (i > 0) {
                totalLines++;
            }
        }
        // Subtracting the lines that fit leaves the furthest scroll position. Example: 12 lines
        // with height 62 and spacing 15 gives 12 - 60/15 = 8. A zero or negative value means
        // everything fits and nothing scrolls.
        currentTrack = totalLines - (height - 2) / BaseGameCanvas.lineSpacing;
    }

    // Scrolls the text wheel based on the pressed keys and the size of the text.
    private static void scrollWheel() {
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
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
    }

    // Paints the current segment of the scrolling wheel, drawing the thumb and
    // arrows on the right margin when the rest of the wheel is hidden.
    private static void drawWheel(Graphics g, int x, int y, int x3, int y2, int y3) {
        g.setClip(0, 0, 240, 320);
        int textX = x;
        int textY = y + 1;
        int textWidth = lineWidth;
        int textHeight = visibleHeight - 2;
        if (lines.length == 1 && currentTrack <= 0) {
            // A single text that fits is centered vertically. Half of the unused lines times the
            // spacing shifts it down. Example: currentTrack -4 with spacing 15 moves it 30 pixels.
            int centeredY = textY + -currentTrack * BaseGameCanvas.lineSpacing / 2;
            BaseGameCanvas.drawWrapped(g, lines[0], textX, centeredY, textWidth, textHeight, scrollIndex, 6);
            return;
        }
        int scrollY = 0;
        int currentTotalLines = 0;
        for (int i = 0; i < lines.length; i++) {
            currentTotalLines += BaseGameCanvas.getLineCount(lines[i], lineWidth);
            if (i > 0) {
                currentTotalLines++;
            }
            // Texts that end at or above the scroll position are skipped. A text ending exactly at
            // scrollIndex still adds its trailing gap below.
            if (scrollIndex >= currentTotalLines) {
                if (currentTotalLines != scrollIndex) {
                    continue;
                }
            } else {
                // scrollY is how many lines of this text are scrolled out of view. It is clamped
                // at zero for texts that start below the scroll position.
                scrollY = scrollIndex - (currentTotalLines - BaseGameCanvas.getLineCount(lines[i], lineWidth));
                if (scrollY < 0) {
                    scrollY = 0;
                }
                // Once the next text would start below the visible box, the rest are skipped and
                // nothing is drawn outside it.
                if (textY > y + visibleHeight - 2) {
                    continue;
                }
                BaseGameCanvas.drawWrapped(g, lines[i], textX, textY, textWidth, textHeight, scrollY, 6);
                // The next text starts under the lines this one showed, and the room left shrinks
                // by the same amount.
                textY += BaseGameCanvas.lineSpacing * (BaseGameCanvas.getLineCount(lines[i], lineWidth) - scrollY);
                textHeight -= BaseGameCanvas.lineSpacing * (BaseGameCanvas.getLineCount(lines[i], lineWidth) - scrollY);
            }
            // One blank line between two texts.
            textY += BaseGameCanvas.lineSpacing * 1;
            textHeight -= BaseGameCanvas.lineSpacing * 1;
        }

        // The scroll rail is drawn only when the text is longer than the box. A value of -1 for
        // x3, y2 or y3 picks the default edge of 233, 40 or 300.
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

            // The rail fills the space between the top cap and the bottom cap, with a 2 pixel gap
            // at each end. The 320 terms cancel to y3 - y2.
            int railHeight = 320 - y2 - (320 - y3) - scrollTopImage.getHeight()
                    - 2 - 2 - scrollBottomImage.getHeight();
            g.setColor(0x407CCC);
            g.fillRect(railX, railY + scrollTopImage.getHeight() + 2, 3, railHeight);

            int thumbY = y2 + scrollTopImage.getHeight() + 4;
            int maxThumbY = thumbY + railHeight - 2 - scrollThumbImage.getHeight();

            if (scrollIndex > 0) {
                // At the last position the thumb is pinned to the bottom, so integer division can
                // never leave it short of the end.
                if (scrollIndex == currentTrack) {
                    thumbY = maxThumbY;
                } else {
                    // Integer steps per scroll line. Example: a 100 pixel travel over 8 lines
                    // gives steps of 12, which leaves 4 pixels that are spread below.
                    int fractionalOffset = (maxThumbY - thumbY) / currentTrack;
                    thumbY += fractionalOffset * scrollIndex;

                    int remainingScroll = currentTrack - scrollIndex;
                    // This is a divisor guard. It only matters if scrollIndex reaches
                    // currentTrack, which the branch above already handles.
                    if (remainingScroll == 0) {
                        remainingScroll = 1;
                    }

                    int leftoverSpace = maxThumbY - thumbY - fractionalOffset * remainingScroll;
                    if (leftoverSpace > 0) {
                        int distribution = leftoverSpace / remainingScroll;
                        // On the line before the last, only half the leftover is added, so the
                        // thumb does not jump all the way to the end a step early.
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

    private static void initLayout() {
        // NO_SELECTION is passed as the initial item set. listHeight holds the arrow width, which
        // centers the arrows at x 120.
        setMenuItems(NO_SELECTION);
        listHeight = arrowUpImage.getWidth();
        arrowHeight = arrowUpImage.getHeight();
        focusX2 = 0;
        lastCount = 0;
        stepIndex = 1;
    }

    private static void drawTitle(Graphics g) {
        drawBackdrop(g);
        int x = 120 - logoImage.getWidth() / 2;
        g.drawImage(logoImage, x, 15, 20);
        drawValueSelector(g);
    }

    // Draws the highlighted item between the up and down arrows.
    private static void drawValueSelector(Graphics g) {
        // The first clip is replaced straight away, so only the full screen clip takes effect.
        g.setClip(0, 0, 240, 318);
        g.setClip(0, 0, 240, 320);
        g.drawImage(arrowUpImage, 120 - listHeight / 2, 160, 20);
        int y = 160 + arrowHeight;
        y += 3;
        short item = segmentFlags[savedMode];
        // A label that wraps to several lines is centered on the dial image, and the down arrow is
        // placed under its lower half.
        focusX2 = computeFocusX(item, 136);
        int labelHeight = BaseGameCanvas.getLineCount(item, 136) * BaseGameCanvas.lineSpacing;
        int labelY = y + (dialImage.getHeight() / 2 - labelHeight / 2);
        drawItemRow(g, labelY, item, true, 52, 136, labelHeight, "");
        int downY = labelY + (labelHeight / 2 + dialImage.getHeight() / 2 + 3);
        g.setClip(0, 0, 240, 320);
        g.drawImage(arrowDownImage, 120 - listHeight / 2, downY, 20);
    }

    // Moves through the menu items and runs the selected one on fire.
    private static void processEvents(long elapsed) {
        updateCounters(elapsed);
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case KEY_FIRE:
                    // Fire on item 115 skips handleAction. It opens menu 17, or menu 22 when
                    // autoAdvance is set. Every other item must pass isSelectable first.
                    if (segmentFlags[savedMode] == 115) {
                        if (!autoAdvance) {
                            selectItem(17);
                            break;
                        }
                        selectItem(22);
                        break;
                    }
                    if (isSelectable()) {
                        handleAction();
                    }
                    break;
                case KEY_UP:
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

    private static void initPreview() {
        spriteBounds = new int[4];
        spriteList[4].getBounds(spriteBounds);
        spriteActive[4] = true;
        spriteList[4].playWithLoop(true);
        spriteFlag[4] = true;
        selectedSlot = 0;
        // The wheel fills from infoTop down to 20 pixels above the bottom edge.
        wheelHeight = 320 - infoTop - 20;
        setupWheel(new int[] { LevelScript.leftTextId }, 160, wheelHeight);
        previewHeight2 = 105;
        previewWidth2 = 98;
        // Fit the sprite into the preview box keeping its aspect ratio.
        previewHeight = previewWidth2 * spriteBounds[3] / spriteBounds[2];
        previewWidth = previewWidth2;
        if (previewHeight > previewHeight2) {
            previewWidth = previewHeight2 * spriteBounds[2] / spriteBounds[3];
            previewHeight = previewWidth * spriteBounds[3] / spriteBounds[2];
        }
        hudTimer = 0L;
        blinkOn = true;
    }

    // Computes the tile and strip sizes and where the text area starts.
    private static void computeLayout() {
        tileWidth = 49;
        tileHeight = 105;
        int buttonRowHeight = buttonImages[0].getHeight() + 10;
        stripHeight = stripLeft.getHeight();
        stepWidth = stripFill.getWidth();
        stripWidth = stripLeft.getWidth() + 5 * stepWidth + stripRight.getWidth();
        // The spare height is split into six gaps. Below 1 pixel, the compact layout hides the
        // value strips and starts the text at a fixed 145.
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
    private static void buildImages() {
        // The layout must be computed first, because the images below are sized from it.
        computeLayout();
        tileImage = Image.createImage(tileWidth, tileHeight);
        drawTilePanel(tileImage.getGraphics(), 0, 0);
        stripBuffers[0] = Image.createImage(stripWidth, stripHeight);
        drawStrip(stripBuffers[0].getGraphics(), 0, 0, 0, LevelScript.leftStripMode);
        stripBuffers[1] = Image.createImage(stripWidth, stripHeight);
        drawStrip(stripBuffers[1].getGraphics(), 0, 0, 1, LevelScript.rightStripMode);
        // The strip parts are dropped only after both buffers are drawn. drawStrip cannot run
        // again after this.
        releaseImages();
    }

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
    private static void drawPreviewScreen(Graphics g) {
        drawBackdrop(g);
        int y = 20 + rowGap * 2;
        drawButtonFrame(g, 22, y, 0);
        drawButtonFrame(g, 169, y, 1);
        spriteList[4].setViewport(120 - previewWidth / 2, y, previewWidth, previewHeight);
        g.setColor(0xffffff);
        spriteList[4].setPaletteOverride(true);
        spriteList[4].paint(g);
        y += 100;
        g.drawImage(buttonImages[0], 27, y, 36);
        g.drawImage(buttonImages[1], 213, y, 40);
        if (!compactLayout) {
            int y2 = y + (5 + rowGap);
            drawStripAt(g, 46, y2, 0);
            drawStripAt(g, 193, y2, 1);
        }
        int barTop = infoTop;
        int y3 = 300;
        // When fewer than two text lines fit above y 300, the rail caps are moved outward to give
        // the text more room.
        if (300 - barTop < 2 * BaseGameCanvas.lineSpacing) {
            barTop -= scrollTopImage.getHeight();
            y3 = 300 + scrollBottomImage.getHeight();
        }
        drawWheel(g, 40, infoTop, 210, barTop, y3);
    }

    private static void drawStrip(Graphics g, int x, int y, int i,
            int mode) {
        g.drawImage(stripLeft, x, y, 20);
        g.drawImage(stripRight, x + stripWidth - stripRight.getWidth(), y, 20);
        for (int i2 = 0; i2 < 5; i2++) {
            g.drawImage(stripFill, x + (stepWidth * (i2 + 1)), y, 20);
        }
        int height = stripIcons[i].getHeight();
        int height2 = 0;
        // Tall icons are centered once. Short ones are centered as a pair of rows stacked one
        // above the other.
        if (height > stripLeft.getHeight() / 2) {
            height2 = (stripLeft.getHeight() - height) / 2;
        } else {
            height2 = (stripLeft.getHeight() - (height * 2)) / 2;
        }
        int width = stripIcons[i].getWidth();
        // Mode 25347 draws one icon and mode 25349 draws two stacked icons. Any other mode tiles
        // the icon across the strip.
        if (mode == 25347) {
            g.drawImage(stripIcons[i], x + 3, y + height2, 20);
        } else if (mode == 25349) {
            g.drawImage(stripIcons[i], x + 3, y + height2, 20);
            g.drawImage(stripIcons[i], x + 3,
                    y + height2 + height, 20);
        } else {
            int i3 = 0;
            int i4 = x + 3;
            // This counts how many icons fit between the 3 pixel margins, then adds one more. The
            // row is shifted right by the leftover space.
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
        // The strip is centered on x but clamped to stay between x 20 and 220.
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
        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        g.setColor(7654652);
        g.drawRect(x, y, tileWidth - 1, tileHeight - 1);
    }

    private static void drawButtonFrame(Graphics g, int x, int y, int i) {
        // The double white frame shows only on the selected tile, during the on half of the blink.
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

    private static void deactivatePreview() {
        spriteActive[4] = false;
        spriteList[4].stop();
    }

    // Blinks the frame of the selected tile and switches between the two choices.
    private static void updatePreview(long l) {
        hudTimer += l;
        // The blink toggles every 500 ms. Switching tiles restarts it in the on state, so the new
        // choice is seen at once.
        if (hudTimer >= 500L) {
            hudTimer = 0L;
            blinkOn = !blinkOn;
        }
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case 38944:
                    deactivatePreview();
                    LevelScript.closeScreen();
                    break;
                case 524304:
                    selectedSlot = 0;
                    hudTimer = 0L;
                    blinkOn = true;
                    // Each tile loads its own text into the wheel, which also resets the scroll to
                    // the top.
                    setupWheel(new int[] { LevelScript.leftTextId }, 160, wheelHeight);
                    break;
                case 1048640:
                    hudTimer = 0L;
                    blinkOn = true;
                    selectedSlot = 1;
                    setupWheel(new int[] { LevelScript.rightTextId }, 160, wheelHeight);
                    break;
                case KEY_UP:
                    scrollWheel();
                    break;
                case KEY_DOWN:
                    scrollWheel();
                    break;
                default:
                    break;
            }
        }
    }

    private static void initTimer() {
        // The box is one line taller than the text, so setupWheel leaves currentTrack at 0 or
        // below and the text does not scroll.
        barHeight = BaseGameCanvas.getLineCount(LevelScript.timerTextId, 200) * BaseGameCanvas.lineSpacing
                + BaseGameCanvas.lineSpacing;
        setupWheel(new int[] { LevelScript.timerTextId }, 200, barHeight);
        elapsedMs = 0L;
        timeUp = false;
    }

    // Shows the title, the text and a five second countdown below them.
    private static void drawCountdown(Graphics g) {
        drawBackdrop(g);
        int halfTitle = centerTitle.getWidth() / 2;
        // The caps are anchored on each side of the centered title, one by its right edge and one
        // by its left.
        g.drawImage(leftCap, 120 - halfTitle, 10, 24);
        g.drawImage(rightCap, 120 + halfTitle, 10, 20);
        g.drawImage(centerTitle, 120 - halfTitle, 10, 20);
        g.drawImage(LevelScript.subtitleImage, 120 - centerTitle.getWidth() / 2,
                10 + centerTitle.getHeight(), 20);
        int y = 10 + leftCap.getHeight();
        drawWheel(g, 20, y + CREDIT_GAP, -1, y, y + CREDIT_GAP +
                barHeight);
        int y2 = y + (CREDIT_GAP + barHeight + CREDIT_GAP);
        // This counts whole seconds. At 5 it sets timeUp and clamps to 4, so the index 5 - i - 1
        // stays within 0 to 4, shown from image 4 down to 0.
        int i = (int) (elapsedMs / 1000L);
        if (i >= 5) {
            timeUp = true;
            i = 4;
        }
        int y3 = 320 - (320 - y2) / 2;
        g.setClip(0, 0, 240, 320);
        g.drawImage(countdownImages[5 - i - 1], 120, y3, 33);
    }

    // When the countdown ends, or on soft-back, it closes the screen.
    private static void updateTimer(long l) {
        elapsedMs += l;
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                // This key is ignored. Every other key apart from soft-back is passed to the wheel
                // scroll.
                case 1024:
                    break;
                case 38944:
                    LevelScript.closeScreen();
                    break;
                default:
                    scrollWheel();
                    break;
            }
        }
        // timeUp is set by drawCountdown, so the screen closes on the first update after a frame
        // has shown the end of the count.
        if (timeUp) {
            LevelScript.closeScreen();
        }
    }
}
