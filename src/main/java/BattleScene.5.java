import javax.microedition.lcdui.Graphics;

public abstract class BattleScene extends BaseScene {
    public static byte active4;
    public static int[] levels;
    public static int[] frameIds;
    public static int[] cooldowns;
    public static int homeX;
    public static int homeY;
    public static byte phase2;
    public static boolean pending;
    public static byte animStage;
    public static int animTimer;
    public static byte counter2;
    public static byte[] barScales;
    public static int[] angles;
    public static int[] bounds;
    public static int[] colors;
    public static int[] animDurations;
    public static int cameraX2;
    public static int cameraY;
    public static long timerA;
    public static long timerB;
    public static int cycleTimer;
    public static int comboCount;
    public static int gridSize;
    public static int angle;
    public static int frameRemainder;
    public static byte[] cellFlags;
    public static int flashTimer;
    public static int[] particles;
    public static byte[] particleKinds;
    public static int particleCount;
    public static boolean active2;
    public static int cursorX;
    public static int cursorY;
    public static byte mode;
    public static byte overlayState;
    public static Actor[] slots;
    public static int[] slotIndex;
    public static boolean isOnline;
    public static int[][] cellItems;
    public static int pendingAction;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int missCount;
    public static int hitCount;
    public static int[] cellLayout;
    public static int bonusTimer;
    public static byte buttonState;
    public static int[] scratchPos;
    public static int[] scratchA;
    public static int[] hitTargets;
    public static int focusX;
    public static int focusY;
    public static boolean introActive;
    public static boolean modeFlag;
    public static ShapeAnimation moveSprite;
    public static int activeCount2;
    public static int[] fadeSteps;
    public static int[] slotOffsetX;
    public static int[] slotLane;
    public static int[] endPositions;
    public static String[][] labelTexts;
    public static int targetIndex2;
    public static byte difficulty;
    public static boolean soundOn2;
    public static boolean flag;
    public static boolean autoCorrect;
    public static boolean frameWidth;
    public static boolean flagH;
    public static boolean fadeLevel;
    public static boolean[] eventUsed;
    public static int activeSlot;
    public static int[] eventData;
    public static int[] eventAges;

    /**
     * Runs down a drain timer for gauge 2 or 4: each time the stored total reaches limit, one
     * level is spent and the overflow carries into the next call.
     */
    public static final void accumulateTimer(int limit, long elapsedMs, int which) {
        long total = 0L;
        if (which == 2)
            total = timerA;
        else if (which == 4)
            total = timerB;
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
            timerA = total;
        else if (which == 4)
            timerB = total;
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
                    activeCount2--;
                    release(targetIndex2, false);
                    slotData[i * 14 + 0] = -1;
                    resetSlot(targetIndex2);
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
        int idx = findSlot(targetIndex, 10);
        if (idx != -1)
            return;
        findTargetIndex(targetIndex);
    }

    /**
     * Returns true when the cell already has a slot or one can be found; the hit and miss counters
     * only change when not online.
     */
    public static final boolean tryPlace(int targetIndex) {
        int idx = findSlot(targetIndex, bounds[active4]);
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
            idx = 0;
            idx = findTargetIndex(targetIndex);
            if (idx != -1) {
                int[] pos = scratchPos;
                int[] bounds = scratchA;
                int actorIdx = slotIndex[idx];
                Actor actor;
                // When the actor gives no anchor point, the center of its loaded bounds is used,
                // e.g. x 40 with width 20 gives 50.
                if (!(actor = slots[actorIdx]).fetchBounds(9, pos)) {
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

    public static final void resetCursor2() {
        cursorX = homeX;
        cursorY = homeY;
    }

    /**
     * Moves the cursor toward home at dx, dy pixels per second, in the direction from the camera
     * to home, and stops at home without passing it.
     */
    public static final void moveCursor(int dx, int dy, long elapsedMs) {
        if (cursorX != homeX || cursorY != homeY) {
            int ox = homeX < cameraX2 ? -1 : homeX > cameraX2 ? 1 : 0;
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
        cameraX2 = cursorX;
        cameraY = cursorY;
        byte advancedSlot = 0;
        if (which == 2) {
            if (active2) {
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
            if (active2) {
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
                        particleKinds[j] = randomBit();
                    }

                homeY = gridCenterY(action);
                homeX = gridCenterX(1);
                advancedSlot = 1;
                mode = (byte) (igx + advancedSlot);
                levels[1]--;
            } else {
                cooldowns[which] = colors[which];
                bonusTimer = 250;
                advancedSlot = active4;
                homeX = gridCenterX(action);
                homeY = gridCenterY(action);
                mode = (byte) action;
                levels[active4]--;
            }
            tryAdvance(advancedSlot);
            active2 = true;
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
                active2 = !active2;
                if (!active2) {
                    phase2 = 3;
                    cameraX2 = homeX;
                    cameraY = homeY;
                    homeX = gridCenterX(4);
                    homeY = gridCenterY(4);
                    // An age of 201 ends every particle, so none remain on screen through the
                    // switch.
                    for (int i = 0; i < particleCount; i++)
                        particles[3 * i + 2] = 201;

                    break;
                }
                phase2 = 0;
                selectCell(2, 4);
                flashTimer = 0;
                cycleTimer = 0;
                for (int i = 0; i < particleCount; i++)
                    particles[3 * i + 2] = 201;

                break;

            case 4: // '\004'
                active2 = !active2;
                if (!active2) {
                    phase2 = 3;
                    mode = 4;
                    cameraX2 = homeX;
                    cameraY = homeY;
                    homeX = gridCenterX(4);
                    homeY = gridCenterY(4);
                    break;
                }
                phase2 = 0;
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
        // counter2 during the return turns it around from the same place.
        if (animStage == 1 || animStage == 2)
            animTimer += elapsedMs;
        if (animStage == 1) {
            int igx = 320 + GameMenuScreen.pieceImages[which].getHeight();
            if (animTimer >= animDurations[which]) {
                animStage = 2;
                advanceState(counter2);
                counter2 = 0;
                GameMenuScreen.layoutWidth = igx;
                animTimer = 0;
            } else {
                GameMenuScreen.layoutWidth = 304 + ((igx - 304) * animTimer) / animDurations[which];
            }
        } else if (animStage == 2) {
            if (counter2 != 0) {
                animStage = 1;
                // Reversing uses the remaining time, so the slide picks up from its current
                // position and does not jump.
                animTimer = animDurations[which] - animTimer;
                return;
            }
            int igy = 320 + (GameMenuScreen.pieceImages[which].getHeight() >> 1);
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
                    if (active2) {
                        if (pendingAction >= 0) {
                            pickTarget(pendingAction);
                            triggerShake(cursorX, cursorY);
                            BaseScene.refresh();
                        }
                        active2 = false;
                    }
                    break;

                case 1: // '\001'
                    if (active2) {
                        // This reads cellItems[mode - 1] to [mode + 1], so mode must be the center
                        // of a row, as selectCell sets it.
                        for (int igx = mode - 1; igx <= mode + 1; igx++) {
                            for (int igy = 0; igy < cellItems[igx].length; igy++) {
                                if (cellItems[igx][igy] != -1)
                                    BaseScene.mark(cellItems[igx][igy], 1, bounds[1]);
                            }
                            checkCellHit(igx, bounds[1]);
                        }
                        resetCursor2();
                        active2 = false;
                        BaseScene.refresh();
                    }
                    ageParticles(elapsedMs, 250);
                    break;

                case 3: // '\003'
                    cursorX = homeX = focusX;
                    cursorY = homeY = focusY;
                    if (active2) {
                        triggerShake(cursorX, cursorY);
                        active2 = false;
                        BaseScene.refresh();
                    }
                    break;

                case 5: // '\005'
                    if (active2) {
                        int igx = mode % 3;
                        int igy = mode / 3;
                        for (int i = 0; i <= 8; i++) {
                            // This covers the whole row and the whole column through the chosen
                            // cell, e.g. mode 4 takes cells 1, 3, 4, 5 and 7.
                            if (i % 3 != igx && i / 3 != igy)
                                continue;
                            for (int j = 0; j < cellItems[i].length; j++) {
                                if (cellItems[i][j] != -1)
                                    BaseScene.mark(cellItems[i][j], 5, bounds[5]);
                            }
                            checkCellHit(i, bounds[5]);
                        }
                        resetCursor2();
                        active2 = false;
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
                    if (active2) {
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
                        } else if (phase2 == 1 || phase2 == 0)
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
                            phase2 = 2;
                            if (pending) {
                                pending = false;
                                animStage = 1;
                                animTimer = 0;
                                active2 = false;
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
                    if (active2) {
                        if (levels[4] != 0) {
                            if (eventAges[activeSlot] > 100)
                                addEvent(cursorX + GameMenuScreen.randomInRange(-12, 12), cursorY + GameMenuScreen.randomInRange(-16, 16));
                            accumulateTimer(600, elapsedMs, 4);
                            BaseScene.refresh();
                        } else if (phase2 == 1 || phase2 == 0)
                            toggleMode(4);
                    } else if (phase2 == 2 && pending) {
                        pending = false;
                        animStage = 1;
                        animTimer = 0;
                    }
                    // Turning off finishes once the cursor is back at home on x.
                    if (phase2 == 3 && cursorX == homeX)
                        phase2 = 2;
                    if (phase2 == 0)
                        phase2 = 1;
                    break;
            }
            // For instant gauges, a finished cooldown in scene state 4, or in state 7 at
            // difficulty 0, resets the cursor.
            if (which != 2 && which != 4 && which != 3)
                if (cooldowns[which] == 0 && (LevelScript.sceneState == 4 || (LevelScript.sceneState == 7 && difficulty == 0)))
                    resetCursor();
        }
        if (eventUsed != null) {
            updateEvents(elapsedMs);
            updateSpawns(elapsedMs);
        }
    }
}
