import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen: summary panel, result statistics, message pages, the scrolling item list
// and the transitions that open and close it, with the key handling for each of them.
public final class GameMenuScreen extends LevelScript {

    public static int stage;
    public static int groupStartIndex;
    public static int savedMode;
    public static int cooldown2;
    public static short[] segmentTargets = {-1, 182, 117, 127, 168, 118, 119, 139, 140, 181, -1, -1, 180, -1, -1, -1,
            -1, 174, 173, 123, -1, -1, -1, -1};
    public static int menuIndex;
    public static int extraHeight = 0;
    public static int panelHeight = 0;
    public static int panelWidth = 0;
    public static int textWidth = 0;
    public static int textHeight = 0;
    public static int panelTop = 0;
    public static int[] itemIds;
    public static int[] itemValues;
    public static int scrollOffset;
    public static boolean enableScrollA;
    public static int durationA;
    public static int durationB;
    public static int totalD;
    public static int successD;
    public static int blockHeight = 0;
    public static boolean hideBar;
    public static long t;
    public static boolean barVisible;
    public static long elapsedTime;
    public static int areaHeight;
    public static int offsetA;
    public static int barX = 17;
    public static int barDirection = 1;
    public static int sway;
    public static int swayDirection = 1;
    public static boolean firstFrame;
    public static int fadeStartRed = 164;
    public static int fadeStartGreen = 201;
    public static int fadeStartBlue = 212;
    public static int fadeEndRed = 12;
    public static int fadeEndGreen = 44;
    public static int fadeEndBlue = 48;
    public static boolean optionFlag;
    public static int[] workBuffer = new int[3200];
    public static Image backgroundImage;
    public static Image[] frameImages;
    public static int maxValue;
    public static boolean layoutReady;
    public static int screenId = 0;
    public static boolean autoAdvance;
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    public static Image iconImage;
    public static Image scrollTopImage;
    public static Image scrollBottomImage;
    public static Image scrollThumbImage;
    public static Image leftCap;
    public static Image rightCap;
    public static Image centerTitle;
    public static int listOffset;
    public static int stepIndex;
    public static Backdrop backdrop = null;
    public static int focusY3;
    public static boolean animPending;
    public static int contentHeight;
    public static int baseY3;
    public static boolean showIntro = true;
    public static int checkpointA2 = -1;
    public static int checkpointB = -1;
    public static boolean resultFlag = false;
    public static int g_score = 0;
    public static int count;
    public static int heightA = 0;
    public static boolean exitRequested2 = false;
    public static boolean drawBackdrop = true;
    public static int[] savedValues;

    private static void drawSummaryPanel(Graphics g) {
        if (screenId == 107) {
            drawHeaderBars(g);
            int iconWidth = iconImage.getWidth();
            g.drawImage(iconImage, 20, panelTop + panelHeight / 2, 6);
            g.setColor(65280);
            g.drawRect(18 + iconWidth + 3, panelTop, panelWidth, panelHeight);
            BaseGameCanvas.drawWrapped(g, 98, 20 + iconWidth + 3, panelTop + 2, textWidth,
                    textHeight, 0, 20);
            drawBarBox(g, 20 + iconWidth, panelTop + 5 + panelHeight, 222 - iconWidth, panelTop + panelHeight + 2,
                    panelTop + panelHeight + extraHeight);
            g.setClip(0, 0, 240, 320);
            backdrop.setViewport(0, baseY3, 240, areaHeight);
            drawOverlays(g);

        } else {
            paintBackground(g);
            int top = 0;
            int bodyHeight = BaseGameCanvas.getLineCount(98, 200) * BaseGameCanvas.lineSpacing + 3;
            int halfWidth = centerTitle.getWidth() / 2;
            g.drawImage(leftCap, 120 - halfWidth, top + 10, 24);
            g.drawImage(rightCap, 120 + halfWidth, top + 10, 20);
            g.drawImage(centerTitle, 120 - halfWidth, top + 10, 20);
            g.drawImage(LevelScript.titleBarImage, 120 - centerTitle.getWidth() / 2, top + 10 + centerTitle.getHeight(), 20);
            top += 10 + leftCap.getHeight();
            if (extraHeight > BaseGameCanvas.lineSpacing) {
                drawBarBox(g, 20, top + 5, -1, top, top + 5 + extraHeight);
            }
            if (extraHeight > BaseGameCanvas.lineSpacing) {
                top += extraHeight;
            }
            top += 5;
            if (LevelScript.hintTextId != -1) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(iconImage, 18, top - 2 + bodyHeight / 2, 6);
                g.setColor(65280);
                g.drawRect(18 + iconImage.getWidth() + 1, top - 2,
                        BaseGameCanvas.measureTextAt(98) + 3, bodyHeight);
                BaseGameCanvas.drawTextIndex(g, 98, 20 + iconImage.getWidth() + 1,
                        top, 20);
                g.setClip(0, 0, 240, 320);
                top += BaseGameCanvas.lineSpacing + 5;
                BaseGameCanvas.drawWrapped(g, LevelScript.hintTextId, 20, top, 200, textHeight, 0, 20);
                g.setClip(0, 0, 240, 320);
            }
        }

    }

    private static void updateSummary(long delta) {
        if (LevelScript.swayMode == 1) {
            updateSway(delta);
        }
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            switch (BaseGameCanvas.readyKeys[i]) {
                case 1024:
                case 7200:
                    break;
                case 32768:
                    restoreSelection();
                    break;
                case 38944:
                    LevelScript.goBack();
                    break;
                default:
                    if (extraHeight > BaseGameCanvas.lineSpacing) {
                        updateIdle();
                    }
                    break;
            }
        }
    }

    private static void initStats() {
        itemIds = new int[7];
        itemValues = new int[7];
        itemIds[0] = 108;
        itemIds[1] = 109;
        itemIds[2] = 110;
        itemIds[3] = 186;
        itemIds[4] = 111;
        itemIds[5] = 112;
        // computeScore must run before itemValues are filled, because it sets totalD, successD and
        // clamps playTime, which rows 1, 2 and 4 read.
        int score = computeScore();
        // The last of the seven slots is never filled, so the list shows only the six rows set
        // above.
        count = itemIds.length - 1;
        // The score accumulates across calls, so calling initStats twice for one result counts it
        // twice.
        g_score += score;
        itemValues[0] = BattleScene.offsetX;
        itemValues[1] = totalD;
        itemValues[2] = successD;
        itemValues[3] = BattleScene.offsetY;
        itemValues[4] = (int) LevelScript.playTime;
        itemValues[5] = score;
        // Splits play time into minutes and remaining seconds; e.g. 125000 ms gives 2 and 5, shown
        // as 2'05.
        durationA = (int) LevelScript.playTime / 60000;
        durationB = (int) (LevelScript.playTime - durationA * 60000) / 1000;
        scrollOffset = 0;
        enableScrollA = false;
    }

    private static void drawStatList(Graphics g) {
        paintBackground(g);
        int top = 0;
        int halfWidth = centerTitle.getWidth() / 2;
        g.drawImage(leftCap, 120 - halfWidth, top + 10, 24);
        g.drawImage(rightCap, 120 + halfWidth, top + 10, 20);
        g.drawImage(centerTitle, 120 - halfWidth, top + 10, 20);
        g.drawImage(LevelScript.titleBarImage, 120 - centerTitle.getWidth() / 2, top + 10 + centerTitle.getHeight(), 20);
        top += 10 + leftCap.getHeight();
        top += 10;
        g.setClip(0, 0, 240, 320);
        g.setColor(65280);

        int currentY = top;
        int HEADER_HEIGHT = BaseGameCanvas.getLineCount(107, 200) * BaseGameCanvas.lineSpacing + 2;
        g.drawRect(20, top, computeBarWidth(107, 200), HEADER_HEIGHT);
        BaseGameCanvas.drawWrapped(g, 107, 21, top + 1, 200, HEADER_HEIGHT, 0, 20);
        top = currentY + (HEADER_HEIGHT + 10);

        int endIndex = scrollOffset;
        int trackCount = 0;
        // Rows are laid out until the next one would pass y 280; a row that does not fit fully is
        // skipped rather than clipped.
        for (int i = scrollOffset; top < 280 && i < count; i++) {
            // The value column is reserved at the width of a six-digit number so labels wrap
            // before reaching right-aligned values.
            int width = 200 - BaseGameCanvas.measureBytes(BaseGameCanvas.encodeText("100000"));
            int textLen = BaseGameCanvas.getLineCount(itemIds[i], width);
            int rowHeight = BaseGameCanvas.lineSpacing * textLen;
            int itemY = top;
            top += rowHeight + 5;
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
                if (durationB < 10) {
                    BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(durationA + "'0"
                            + durationB), 220, itemY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(durationA + "'"
                            + durationB), 220, itemY, Graphics.RIGHT | Graphics.TOP);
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
        // enableScrollA marks that the last row is visible, which stops further downward scrolling
        // in handleKeyInput.
        enableScrollA = endIndex == count;
        if (trackCount < count) {
            int lastThumbPos = 0;
            g.setClip(0, 0, 240, 320);
            g.drawImage(scrollTopImage, 234, 40, 17);
            int barHeight = 260 - scrollTopImage.getHeight() - 2 - 2 - scrollBottomImage.getHeight();

            g.setColor(4226252);
            g.fillRect(233, 40 + scrollTopImage.getHeight() + 2, 3, barHeight);

            int trackStart = 40 + scrollTopImage.getHeight() + 4;
            int trackEnd = trackStart + barHeight - 4 - scrollThumbImage.getHeight();
            int trackHeight = trackEnd - trackStart;
            int trackDiv = count - trackCount;
            // Integer division first, so the thumb moves in whole steps; e.g. a 150 px track with
            // 4 hidden rows moves 37 px per scrolled row. trackDiv is positive here because this
            // block only runs when rows are hidden.
            lastThumbPos = trackHeight / trackDiv * scrollOffset;

            g.drawImage(scrollThumbImage, 234, trackStart + lastThumbPos, 17);
            g.drawImage(scrollBottomImage, 234, 300, 33);
        }
    }

    private static void handleKeyInput(long delta) {
        for (int t = 0; t < BaseGameCanvas.readyCount; t++) {
            int keyCode = BaseGameCanvas.readyKeys[t];
            switch (keyCode) {
                case 1024:
                    break;
                case 38944:
                    LevelScript.goBack();
                    break;
                case 2097156:
                    if (scrollOffset > 0) --scrollOffset;
                    break;
                case 4194560:
                    // Scrolling down is allowed only while the last row is still off screen.
                    if (scrollOffset < count && !enableScrollA) ++scrollOffset;
                    break;
                default:
                    updateIdle();
                    break;
            }
        }
    }


    private static int computeScore() {
        totalD = BattleScene.hitCount + BattleScene.missCount;
        // With no hits and no misses the success rate counts as 100 instead of dividing by zero.
        successD = (totalD == 0) ? 100 : BattleScene.hitCount * 100 / totalD;
        // A non-positive play time scores zero and leaves the clamp below unapplied.
        if (LevelScript.playTime <= 0L) {
            return 0;
        }
        // Play time is clamped to at least one second so the divisor below is never zero; this
        // also rewrites LevelScript.playTime itself, which initStats later shows.
        LevelScript.playTime = (LevelScript.playTime < 1000L) ? 1000L : LevelScript.playTime;
        // Integer division by whole seconds happens before the multiply, so the rate term is
        // truncated; e.g. offsetX 50, offsetY 2, playTime 7500 gives (500-200)/7 = 42, then 100%
        // success gives 100*100*42 = 420000 plus a random 500..1000 bonus.
        int score = (int) (successD * 100 * ((10 * BattleScene.offsetX - BattleScene.offsetY * 100) / (LevelScript.playTime / 1000L))) + randomInRange(500, 1000);
        // A negative rate term or an int overflow from the long cast can give a negative score,
        // which is reported as zero.
        if (score < 0) {
            return 0;
        }
        return score;
    }

    private static void updateLayout() {
        if (LevelScript.messageTextId != -1) {
            blockHeight = BaseGameCanvas.getLineCount(LevelScript.messageTextId, 240)
                    * BaseGameCanvas.lineSpacing;
        }

        // This overrides the height set above, adding one line for the numbered heading drawn in
        // drawMessage.
        if (LevelScript.messageNumber != -1) {
            blockHeight = BaseGameCanvas.getLineCount(LevelScript.messageTextId, 240)
                    * BaseGameCanvas.lineSpacing + BaseGameCanvas.lineSpacing;
        }
        if (LevelScript.messageTitleId != -1) {
            int[] ops = new int[1];
            ops[0] = LevelScript.messageTextId;

            // The box is capped so it fits below the title drawn at three line heights and the box
            // top at six.
            int maxHeight = 320 - BaseGameCanvas.lineSpacing * 6 - 14;
            int h = BaseGameCanvas.getLineCount(LevelScript.messageTextId, 200) * BaseGameCanvas.lineSpacing
                    + BaseGameCanvas.lineSpacing;
            if (h > maxHeight) {
                h = maxHeight;
            }
            setLayoutRow(ops, 200, h);
        }
    }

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

        // Nothing is drawn until animPending is set, even if a message id is present.
        if (!LevelScript.messagesHidden && animPending && LevelScript.messageTextId != -1) {
            if (LevelScript.messagePrefix != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(LevelScript.messagePrefix + BaseGameCanvas.decodeTextAt(LevelScript.messageTextId)),
                        120, 160, 3);
            } else if (LevelScript.messageNumber != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(BaseGameCanvas.decodeTextAt(215) + " " + LevelScript
                                .messageNumber), 120,
                        160 - blockHeight / 2, 17);

                BaseGameCanvas.drawWrapped(g, LevelScript.messageTextId, drawX, 160 - blockHeight / 2
                                + BaseGameCanvas.lineSpacing, width, 320,
                        0, 3);
            } else if (LevelScript.messageTitleId != -1) {
                BaseGameCanvas.drawText(g, BaseGameCanvas.encodeText(BaseGameCanvas.decodeTextAt(LevelScript.messageTitleId)),
                        120, BaseGameCanvas.lineSpacing * 3, 17);
                int boxTop = BaseGameCanvas.lineSpacing * 6;
                drawBarBox(g, 20, boxTop, -1, boxTop - 3, 306);
            } else {
                BaseGameCanvas.drawWrapped(g, LevelScript.messageTextId, drawX, 160 - blockHeight / 2
                                + 0, width, 320,
                        0, 3);
            }
        }
    }

    private static void handleAction(long delta) {
        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            int keyCode = BaseGameCanvas.readyKeys[i];
            switch (keyCode) {
                case 38944:
                    exitRequested2 = true;
                    LevelScript.goBack();
                    break;
                case 32768:
                    startNewGame();
                    break;
                case 7200:
                    if (autoAdvance) {
                        restartLevel();
                    } else {
                        startNewGame();
                    }
                    break;
                default:
                    updateIdle();
                    break;
            }
        }
    }

    private static void resetState() {
        findMaxValueAt(126);
        // At least two lines are reserved per list row even if findMaxValueAt yields fewer.
        if (cooldown2 < 2) {
            cooldown2 = 2;
        }
        focusY3 = 0;
        count = 0;
        listOffset = 0;
        stepIndex = 1;
        t = 0L;
        firstFrame = true;
        // Reopening stage 3 or 4 restores the entry last confirmed there instead of the default.
        if (checkpointA2 != -1 && stage == 3) {
            savedMode = checkpointA2;
        }
        if (checkpointB != -1 && stage == 4) {
            savedMode = checkpointB;
        }
        heightA = 0;
    }

    private static void drawHeaderBars(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + offsetA, 240, areaHeight - offsetA);
        int backR = 797744;
        int topR = 1066068;

        g.setColor(backR);
        g.fillRect(15 + sway, 10, 210 - sway * 2, contentHeight + offsetA);
        backdrop.setViewport(0, baseY3, 240, areaHeight);
        if (stage != 20) {
            if (barDirection == -1) {
                g.setColor(topR);
                g.fillRect(barX, 10, 21, contentHeight + offsetA);
                g.setColor(2245730);
                g.fillRect(barX + 21 + 5, 10, 3, contentHeight + offsetA);
            } else {
                g.setColor(2245730);
                g.fillRect(barX, 10, 3, contentHeight + offsetA);
                g.setColor(topR);
                g.fillRect(barX + 3 + 5, 10, 21, contentHeight + offsetA);
            }

        }
    }

    private static void drawOverlays(Graphics g) {
        backdrop.paintWithFlags(g, 0x4002);

        backdrop.paintWithFlags(g, 0x8002);
    }

    // Opening animation over 1500 ms: the backdrop slides in, then a bar grows up and widens
    private static void drawIntroTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + offsetA, 240, areaHeight - offsetA);

        // Colour channels blend linearly from the start to the end colour over 1500 ms; e.g. red
        // at t 750 is 164 + (-152)*750/1500 = 88.
        int r = fadeStartRed + (fadeEndRed - fadeStartRed) * (int) t / 1500;
        int gg = fadeStartGreen + (fadeEndGreen - fadeStartGreen) * (int) t / 1500;
        int b = fadeStartBlue + (fadeEndBlue - fadeStartBlue) * (int) t / 1500;

        if (t < 500L) {
            // During the first 500 ms the backdrop slides in from x -240 to 0.
            backdrop.setViewport((int) (t * 240L) / 500 - 240, baseY3, 240, areaHeight);

        } else if (t < 1000L) {
            backdrop.setViewport(0, baseY3, 240, areaHeight);
            g.setColor(r, gg, b);

            // The bar grows upward from baseY3 until it spans contentHeight.
            int h = (int) ((t - 500L) * (contentHeight - 10)) / 500;
            g.fillRect(110, baseY3 - 10 - h, 20, h + 10 + offsetA);

        } else if (t < 1500L) {
            backdrop.setViewport(0, baseY3, 240, areaHeight);
            g.setColor(r, gg, b);
            // The bar widens from 20 px to 210 px wide, centred at x 120.
            int d = (int) ((t - 1000L) * 95L) / 500;
            g.fillRect(110 - d, 10, (d + 10) * 2, contentHeight + offsetA);
        } else {
            barVisible = true;
            t = 0L;
        }
    }

    // Closing animation, the opening one played over 900 ms while the timer counts down
    private static void drawOutroTransition(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10 + contentHeight + offsetA, 240, areaHeight - offsetA);

        int duration = 900;
        // The timer counts down from 900, so the same steps play in reverse, from the full bar
        // back to the sliding backdrop.
        int r = fadeStartRed + (fadeEndRed - fadeStartRed) * (int) t / duration;
        int gg = fadeStartGreen + (fadeEndGreen - fadeStartGreen) * (int) t / duration;
        int b = fadeStartBlue + (fadeEndBlue - fadeStartBlue) * (int) t / duration;
        if (t < 300L) {
            backdrop.setViewport((int) (t * 240L) / 300 - 240, baseY3, 240, areaHeight);
        } else if (t < 600L) {
            backdrop.setViewport(0, baseY3, 240, areaHeight);
            g.setColor(r, gg, b);
            int h = (int) ((t - 300L) * (contentHeight - 10)) / 300;

            g.fillRect(110, baseY3 - 10 - h, 20, h + 10 + offsetA);
        } else if (t < 900L) {
            backdrop.setViewport(0, baseY3, 240, areaHeight);
            g.setColor(r, gg, b);
            int d = (int) ((t - 600L) * 95L) / 300;
            g.fillRect(110 - d, 10, (d + 10) * 2, contentHeight + offsetA);
        }
    }

    private static void tickTransition(long delta) {
        // When the countdown ends, stages 10 and 20 leave through their own handlers; in every
        // stage the bar is then hidden so the next open replays the intro.
        t -= delta;
        if (t <= 0L) {
            if (stage == 10) {
                resumeFromPause();
            } else if (stage == 20) {
                leaveSaveMode();
            }
            hideBar = false;
            barVisible = false;
        }
    }

    private static void drawCurrentState(Graphics g) {
        if (hideBar) {
            drawOutroTransition(g);
        } else if (barVisible) {
            int offsety = 10;
            drawHeaderBars(g);
            // Stages whose entry is -1 have no heading, and the list starts at y 10.
            if (segmentTargets[stage] != -1) {
                heightA = BaseGameCanvas.getLineCount(segmentTargets[stage], 204) * BaseGameCanvas.lineSpacing;
                BaseGameCanvas.drawWrapped(g, segmentTargets[stage], 18, 10, 204, heightA, 0, 3);
                offsety += 3 + heightA;
            }
            drawItemList(g, offsety);
        } else {
            drawIntroTransition(g);
            // Once the intro finishes within this frame the full panel is drawn at once, avoiding
            // an empty frame.
            if (barVisible) drawCurrentState(g);
        }
        drawOverlays(g);
    }

    // Draws the visible rows of the list centred on the selected entry, with arrows above and below
    private static int drawItemList(Graphics g, int offsety) {
        int mh = arrowUpImage.getWidth();
        int nw = arrowUpImage.getHeight();
        count = countSegments();

        // Row pitch: 5 px margins on each side plus cooldown2 text lines and 4 px of padding.
        int fp =
                5
                        + (BaseGameCanvas.lineSpacing * cooldown2 + 2 + 2)
                        + 5;

        int itemcount = (fp) * count;
        // set when not even one row fits; the arrows are then drawn over the single row
        boolean squeezed = false;
        int areaSpan;
        int listHeight;

        // If all rows fit they are all shown; otherwise only as many as fit between the two
        // arrows.
        if (contentHeight - offsety - itemcount > 0) {
            areaSpan = 318 - offsety - areaHeight;
            listHeight = itemcount;
        } else {
            count = (contentHeight - offsety - nw * 2) / fp;
            // At least one row is always drawn, even if it overlaps the arrows.
            if (count <= 0) {
                squeezed = true;
                count = 1;
            }

            areaSpan = contentHeight - heightA - 3;
            listHeight = (fp) * count;
        }

        int top = offsety + (areaSpan - (listHeight + nw * 2)) / 2;
        top += 3;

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
        // The selected entry sits in the middle; with an even count it is the upper of the two
        // middle rows, e.g. 4 rows puts 1 above it, 5 rows puts 2.
        int rowsAbove = (count >> 1) * 2 == count ? (count >> 1) - 1 : count >> 1;
        for (int i = 0; i < rowsAbove; ++i) {
            idx = prevWrappedIndex(idx);
        }
        boolean focus = false;
        short kind = segmentFlags[idx];
        // Entry 117 is shown as 127 or 168 depending on the two mode flags, matching the choice
        // made on confirm in updateGame2.
        if (kind == 117) {
            if (!isSpecialMode() && isAlwaysVisible()) {
                kind = 127;
            } else if (isSpecialMode() && !isAlwaysVisible()) {
                kind = (short) 168;
            }
        }
        if (rowsAbove == 0) {
            focus = true;
            focusY3 = computeBarWidth(kind, 150);
        }
        g.setClip(15 + sway, 0, 210 - sway * 2, 320);
        // Short labels are centred vertically within the reserved cooldown2 lines.
        drawItemEntry(g, top + 5 + (2 + (cooldown2 - BaseGameCanvas.getLineCount(segmentFlags[idx], 126))
                        * BaseGameCanvas.lineSpacing / 2), kind, focus, 57, 126,
                BaseGameCanvas.getLineCount(kind, 126) * BaseGameCanvas.lineSpacing, "");
        top += (fp);
        for (int i = 0; i < count - 1; ++i) {
            // At the end of a group (next entry -1) the walk wraps to groupStartIndex.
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
                focusY3 = computeBarWidth(kind, 150);
            }

            drawItemEntry(g, top + 5 + (2 + (cooldown2 - BaseGameCanvas.getLineCount(segmentFlags[idx], 126))
                            * BaseGameCanvas.lineSpacing / 2), kind, focus, 57, 126,
                    BaseGameCanvas.getLineCount(kind, 126) * BaseGameCanvas.lineSpacing, "");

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

    private static void startTransition() {
        hideBar = true;
        t = 900L;
    }

    private static void updateGame2(long delta) {
        if (!barVisible) {
            // The first frame after opening does not advance the timer, so a long delta from
            // loading cannot skip the intro.
            if (firstFrame) {
                firstFrame = false;
            } else {
                t += delta;
            }
            return;
        }
        if (hideBar) {
            tickTransition(delta);
            return;
        }
        elapsedTime += delta;
        if (barVisible) updateSway(delta);
        updateTimers(delta);


        for (int i = 0; i < BaseGameCanvas.readyCount; i++) {
            int keyCode = BaseGameCanvas.readyKeys[i];
            switch (keyCode) {
                case 2097156:
                    retreatSelection(true);
                    break;
                case 4194560:
                    advanceSelection(true);
                    break;
                case 32768:
                    // Stages 1, 3, 4, 9, 10 and 19 do not restore a saved selection on this key.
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
                case 7200:
                    barVisible = true;
                    if (stage == 4) {
                        // Stage 4 remembers the confirmed entry so resetState can restore it next
                        // time.
                        checkpointB = savedMode;
                        saveSettings();
                        // Entry 124 selects phase 1; any other entry selects phase 2.
                        BattleScene.setPhase((segmentFlags[savedMode] == 124) ? 1 : 2);
                        if (!isAlwaysVisible()) {
                            selectItem(10);
                        } else {
                            selectItem(2);
                        }

                    } else if (stage == 10) {
                        if (segmentFlags[savedMode] == 117) {
                            if (isSpecialMode() && !isAlwaysVisible()) {
                                selectItem(4);
                            } else if (!isSpecialMode() && isAlwaysVisible()) {
                                selectItem(3);
                            } else {
                                skipStep();
                            }
                        } else {
                            skipStep();
                        }
                    } else if (isSelectable()) {
                        skipStep();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    // Moves the marker bar back and forth across the panel and makes the panel sway slightly
    private static void updateSway(long delta) {
        // A bar position of 0 means not yet started and is reset to the left edge.
        if (barX == 0) {
            barX = 17;
        } else {
            // The bar crosses its 177 px range in about 750 ms; short deltas truncate to no
            // movement.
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

        // The sway speed is about 6 px per 200 ms, bounced between -3 and 3; deltas under 34 ms
        // give no movement.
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
}
