import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BattleScene extends BaseScene
{

    /**
     * Returns the claimed cell index in 0..15, or -1 when nothing was hit, the hit was rejected or
     * the claim failed. The first slot of is is reset to -1 before the lookup writes into it.
     */
    public static final int pickCell(int i, int i1, int[] is)
    {
        is[0] = -1;
        boolean claimed = false;
        int cell;
        if((cell = findCellAt(i, i1, is)) != -1 && !BaseScene.containsValue(is, 1) && !BaseScene.containsValue(is, 2) && !BaseScene.containsValue(is, 3))
            cell = -1;
        if(cell != -1)
            claimed = BaseScene.tryClaim(cell, activeSide, frameIds[activeSide]);
        // every other cell is released for the active side
        for(int j = 0; j < 16; j++)
        {
            if(j != cell)
                BaseScene.release(j, activeSide);
        }

        if(claimed)
            return cell;
        return -1;
    }

    public static final void drawView(Graphics graphics)
    {
        drawScope(graphics);
        GameMenuScreen.drawOverlay(graphics);
    }

    public static final void drawScope(Graphics graphics)
    {
        ShapeAnimation.resetFrame();
        backColor.setColor(9812944);
        hudColor.setColor(bgRed << 16 | bgGreen << 8 | bgBlue);
        // The clip is reset to the full 240x320 screen so that earlier clipping cannot cut off the
        // background fill or the mask.
        graphics.setClip(0, 0, 240, 320);
        int radius;
        if(viewMode == 0)
        {
            graphics.setColor(bgRed << 16 | bgGreen << 8 | bgBlue);
            graphics.fillRect(0, 0, 240, 320);
            int left = viewX - 40;
            int top = viewY - 40;
            drawShape(graphics, hudColor);
            drawLayers(graphics);
            graphics.setColor(7912163);
            graphics.drawRect(left, top, 79, 79);
            drawCrosshair(graphics, viewX, viewY, 80, 80);
            // In mode 0 the marker orbits just outside the 80x80 box: half the box (40) plus a
            // quarter of the marker image width. For a 32-pixel-wide image this gives 40 + 8 = 48.
            radius = 40 + (imageWidth >> 2);
        } else
        {
            graphics.setColor(bgRed << 16 | bgGreen << 8 | bgBlue);
            graphics.fillRect(0, 0, 240, 320);
            drawShape(graphics, hudColor);
            drawLayers(graphics);
            graphics.setColor(maskRed << 16 | maskGreen << 8 | maskBlue);
            // Only the 240x240 band starting at y=40 is left unmasked, which matches the crosshair
            // size drawn next.
            fillAround(graphics, 0, 40, 240, 240);
            drawCrosshair(graphics, viewX, viewY, 240, 240);
            // This is half of the 240-pixel view, so the marker sits on the edge of the unmasked
            // square.
            radius = 120;
        }
        drawTargetMarker(graphics, radius);
        GameMenuScreen.drawHud(graphics);
        if(LevelScript.hintIndex != -1)
        {
            // Eight consecutive markers are painted, starting at hintIndex, so hintIndex + 7 must
            // stay inside markerVisible and markers.
            for(int j = LevelScript.hintIndex; j < LevelScript.hintIndex + 8; j++)
            {
                graphics.setColor(16711680);
                if(GameMenuScreen.markerVisible[j])
                    GameMenuScreen.markers[j].paint(graphics);
            }

        }
    }

    // Fills the whole screen except the given rectangle
    public static final void fillAround(Graphics graphics, int x, int y, int width, int height)
    {
        // Each strip is drawn only when it has a positive size. The left and right strips span the
        // full height, and the top and bottom strips span only the hole width, so no pixel is
        // filled twice.
        if(x > 0)
            graphics.fillRect(0, 0, x, 320);
        if(x + width < 240)
            graphics.fillRect(x + width, 0, 240 - (x + width), 320);
        if(y > 0)
            graphics.fillRect(x, 0, width, y);
        if(y + height < 320)
            graphics.fillRect(x, y + height, width, 320 - (y + height));
    }

    public static final void drawCrosshair(Graphics graphics, int cx, int cy, int width, int height)
    {
        // The half-width is split into 7 steps. The solid arm covers 6 of them, and the 5 ticks
        // sit at steps 1 to 5 from the outer edge. For width 80, stepX is 5 and each arm is 30
        // pixels long.
        int stepX = width / 14;
        int stepY = height / 14;
        int thick;
        int thin;
        if(viewMode == 0)
        {
            thick = 2;
            thin = 1;
        } else
        {
            thick = 4;
            thin = 2;
        }
        graphics.setColor(16647429);
        graphics.fillRect(cx - thick / 2, cy - thick / 2, thick, thick);
        graphics.setColor(7912163);
        graphics.fillRect(cx - (width >> 1), cy - thick / 2, stepX * 6, thick);
        graphics.fillRect(cx + (width >> 1) - stepX * 6, cy - thick / 2, stepX * 6, thick);
        graphics.fillRect(cx - thick / 2, cy - (height >> 1), thick, stepY * 6);
        graphics.fillRect(cx - thick / 2, cy + (height >> 1) - stepY * 6, thick, stepY * 6);
        int tick = thin;
        // scale ticks, the innermost one is longer
        for(int k = 0; k < 5; k++)
        {
            if(k == 4)
                tick = thick + thin;
            graphics.fillRect(cx - (width >> 1) + (k + 1) * stepX - thin / 2, cy - thick / 2 - tick, thin, thick + tick * 2);
            // The extra -1 mirrors the tick on the far side, so the ticks line up symmetrically
            // around the centre.
            graphics.fillRect(cx + (width >> 1) - (k + 1) * stepX - thin / 2 - 1, cy - thick / 2 - tick, thin, thick + tick * 2);
            graphics.fillRect(cx - thick / 2 - tick, cy - (height >> 1) + (k + 1) * stepY - thin / 2, thick + tick * 2, thin);
            graphics.fillRect(cx - thick / 2 - tick, cy + (height >> 1) - (k + 1) * stepY - thin / 2 - 1, thick + tick * 2, thin);
        }

    }

    // Places the marker image on the square of the given half-size, in the direction of angle2 (degrees)
    public static final void drawTargetMarker(Graphics graphics, int i)
    {
        if(targetIndex == -1)
            return;
        int angle = angle2;
        int cos = BaseGameCanvas.cos(angle);
        int sin = BaseGameCanvas.sin(angle);
        int dx;
        int dy;
        // The angle is split into four quadrant sectors that each end at a diagonal. In every
        // sector one coordinate is pinned to the square edge i and the other follows the tangent,
        // which puts the marker on the border of the square and not on a circle. Dividing by the
        // larger of sin and cos keeps the divisor away from zero. angle2 is assumed to lie in
        // 0..359.
        if(angle > 45 && angle < 315)
        {
            if(angle <= 135)
            {
                dx = i * cos / sin;
                dy = i;
            } else
            if(angle <= 225)
            {
                dx = -i;
                dy = -(i * sin) / cos;
            } else
            {
                dx = -(i * cos) / sin;
                dy = -i;
            }
        } else
        {
            dx = i;
            // This sector also takes angles at or below 45 and at or above 315, so the right edge
            // covers the wrap around 0 degrees.
            dy = i * sin / cos;
        }
        int px = viewX + dx;
        // dy is subtracted because screen y grows downward while the angle's y grows upward.
        int py = viewY - dy;
        graphics.drawImage(buttonImage, px - (imageWidth >> 1), py - (imageHeight >> 1), 0);
    }

    /**
     * Always returns true. Only stages 0, 1, 3, 4 and 5 set currentStage. For 2 or any other
     * value, currentStage keeps its previous actor, which must be non-null for applyPose below.
     */
    public static final boolean loadStage(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            currentStage = slots[i];
            currentStage.moveTo(8192, 2048, 4096);
            phase = 2;
            blinkFlag = false;
            break;

        case 3: // '\003'
            currentStage = slots[i];
            currentStage.moveTo(-5461, 8192, 16384);
            phase = 0;
            // The images are loaded between loadImages and releaseResources, and bodyImage must be
            // loaded before its height is used in the three divisions below.
            BaseGameCanvas.loadImages();
            imgA = BaseGameCanvas.loadSpriteNoFlip((short)23040, (byte)0, null);
            endImage = BaseGameCanvas.loadSprite((short)23040, (byte)0, null, (byte)2);
            bodyImage = BaseGameCanvas.loadSpriteNoFlip((short)23041, (byte)0, null);
            BaseGameCanvas.releaseResources();
            decorated = false;
            // Multiplying by 100 and then dividing by 100 gives back the plain quotient of the
            // anchor difference, halved and divided by the body height, so these values are
            // whole-number ratios. A body height of 0 would throw. updateTurn repeats the same
            // three formulas when the spin ends.
            leftPad = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            markerB = 100 * ((anchorY[3] + anchorY[2]) - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            markerC = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
            spinStep = 0;
            penaltyColor = 250;
            blinkFlag = false;
            break;

        case 4: // '\004'
            currentStage = slots[i];
            currentStage.moveTo(8192, 8192, 16384);
            phase = 0;
            break;

        case 5: // '\005'
            currentStage = slots[i];
            currentStage.moveTo(8192, -2730, 16384);
            phase = 0;
            remainingRounds = 0;
            break;

        case 0: // '\0'
            currentStage = slots[i];
            currentStage.moveTo(8192, 8192, 6144);
            currentStage.setState(5, true);
            phase = 32;
            colorValue = 0xffffff;
            countdown2 = 4000;
            finished = false;
            remainingRounds = 0;
            bonusColor = 250;
            break;

        case 2: // '\002'
        default:
            break;
        }
        // Stage 4 keeps a positive bufferB value that differs from bufferA. Every other stage, and
        // stage 4 when that value is unset or equal, resets both bufferB and lastAngles to
        // bufferA.
        if(bufferB[i] == bufferA[i] || bufferB[i] <= 0 || i != 4)
        {
            lastAngles[i] = bufferA[i];
            bufferB[i] = bufferA[i];
        }
        if(slots[i] != null)
            slots[i].step(0L);
        currentStage.applyPose(bufferArr);
        if(i == 5)
        {
            offsetY2 = 10922;
            // The move is animated over 250 ms rather than snapped, so the actor rises by offsetY2
            // on screen.
            currentStage.animateTo(currentStage.posX, currentStage.posY + offsetY2, currentStage.posZ, 250);
            currentStage.setState(3, false);
            slots[i].step(0L);
            subState = 2;
            bonus = 10;
            frameWidth = true;
            countdown2 = 0;
            flag = false;
            counter = 0;
            blinkFlag = false;
            flagH = false;
        } else
        {
            subState = 0;
            bonus = 0;
        }
        elapsedMs = 0L;
        level = 1;
        hitPending = false;
        aimVisible = false;
        launched = false;
        // All per-stage flags are cleared last so that no state from the previous stage leaks into
        // the first update.
        resetSlots();
        defeated = false;
        alarmed = false;
        exitRequested = false;
        active = false;
        return true;
    }

    public static final void showMessage(String title, String body)
    {
        if(playMode == 0)
        {
            showIngameMessage(title, body);
            return;
        }
        if(playMode == 1)
        {
            showTutorialMessage(title, body);
            return;
        }
        showDemoMessage(title, body);
    }

    public static final void releaseStage()
    {
        // Requires a loaded stage, since currentStage is dereferenced before it is cleared.
        currentStage.removeSelf();
        currentStage = null;
        clock = 0L;
        mapReady = false;
        frameWidth = false;
        imgA = null;
        endImage = null;
        bodyImage = null;
    }

    public static final void playEffect(int i)
    {
        consumeBudget(i);
    }

    public static final boolean updatePlay(long dt, int i)
    {
        if(exitRequested)
        {
            raiseAlarm(i);
            currentStage.halt();
            return true;
        }
        // Phase 9 is entered from phases 1 and 2 once the enemy is defeated. It waits until the
        // actor is no longer done, then goes back to phase 0.
        if(phase == 9)
        {
            launched = false;
            resetSlots();
            if(!currentStage.isDone() && phase == 9)
            {
                currentStage.setState(9, false);
                phase = 0;
                bonusCount = GameMenuScreen.randomInRange(4, 6);
            }
            currentStage.step(dt);
            return true;
        }
        if(!exitRequested && active)
        {
            // While bonus mode is active, the bonus only advances when the actor is idle, but the
            // actor is stepped every frame.
            if(!currentStage.isBusy())
                updateBonus(dt);
            currentStage.step(dt);
            return true;
        }
        if(launched)
        {
            updateSlots(dt, i);
            return true;
        }
        if(phase == 32)
            tweenTint(dt, 8192, 8192, 12288, 255, 255, 255, 0, 0, 0, 0, false);
        // The phase order is 0, then 3 or 4 at random. From 3 it goes to 7 and then 1; from 4 it
        // goes to 6 and then 2. Phases 1 and 2 lead to 9 once defeated, or otherwise apply the
        // level preset. Each transition happens only when the actor is idle. Phases 6 and 7 shift
        // posX by 5461 in opposite directions.
        if(!currentStage.isBusy())
        {
            currentStage.setState(phase, false);
            if(phase == 2 || phase == 4 || phase == 6)
                currentStage.setEnabled(true);
            if(phase == 6)
                currentStage.animateTo(currentStage.posX - 5461, currentStage.posY, currentStage.posZ, 1000);
            if(phase == 7)
                currentStage.animateTo(currentStage.posX + 5461, currentStage.posY, currentStage.posZ, 1000);
            switch(phase)
            {
            case 0: // '\0'
                switch(GameMenuScreen.randomInRange(0, 1))
                {
                case 0: // '\0'
                    phase = 3;
                    break;

                case 1: // '\001'
                    phase = 4;
                    break;
                }
                break;

            case 3: // '\003'
                phase = 7;
                break;

            case 4: // '\004'
                phase = 6;
                break;

            case 6: // '\006'
                phase = 2;
                break;

            case 7: // '\007'
                phase = 1;
                break;

            case 1: // '\001'
            case 2: // '\002'
                if(defeated)
                {
                    phase = 9;
                    break;
                }
                applyLevelPreset(i);
                break;

            case 8: // '\b'
                aimVisible = false;
                resetSlots();
                activeCount2 = activeCount;
                for(int j = 0; j < activeCount2; j++)
                {
                    slotActive[j] = true;
                    if(kinds[j] == 0)
                        assignSlot(j, i);
                }

                launched = true;
                // A launch uses up one round. remainingRounds is not checked here, so it can go
                // negative.
                remainingRounds--;
                phase = 8;
                break;
            }
        } else
        if(phase == 6 || phase == 7)
        {
            aimVisible = true;
            playEffect(1);
            // bonusColor counts down with frame time and wraps back to 250, which gives a blink
            // period of about 250 ms.
            bonusColor -= (int)dt;
            if(bonusColor <= 0)
                bonusColor = 250;
        }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateMove(long dt)
    {
        // i is the margin that keeps the actor inside 0..0x4000 on X. Any viewMode other than 0 or
        // 1 leaves it at 0.
        int i = 0;
        if(viewMode == 0)
            i = baseX2 + edgeMarginX;
        else
        if(viewMode == 1)
            i = baseY2 + edgeMarginX;
        if(!currentStage.isBusy() && !currentStage.isDone() || phase == 2)
        {
            if(phase == 3 || phase == 0)
                currentStage.setEnabled(true);
            else
                currentStage.setEnabled(false);
            currentStage.setState(phase, false);
            switch(phase)
            {
            case 0: // '\0'
                phase = 2;
                break;

            case 1: // '\001'
                phase = 2;
                break;

            case 4: // '\004'
                phase = 1;
                currentStage.animateTo(currentStage.posX + 2048, currentStage.posY, currentStage.posZ, 1500);
                break;

            case 3: // '\003'
                phase = 0;
                currentStage.animateTo(currentStage.posX - 2048, currentStage.posY, currentStage.posZ, 1500);
                break;

            case 2: // '\002'
                phaseTime += dt;
                if(phaseTime > 5000L)
                {
                    // A side step only starts when there is room: moving right by 2048 needs posX
                    // below 0x4000 - i, and moving left needs posX above i. If neither holds, the
                    // phase stays 2 and waits another 5 s.
                    if(GameMenuScreen.randomInRange(0, 1) == 0 && currentStage.posX < 0x4000 - i)
                        phase = 4;
                    else
                    if(currentStage.posX > i)
                        phase = 3;
                    phaseTime = 0L;
                }
                break;

            default:
                break;
            }
        }
        elapsed += dt;
        if(elapsed > 75L && phase == 2)
        {
            elapsed = 0L;
            // Every 75 ms in phase 2, posZ shrinks by 1/80. Integer division rounds down, so the
            // value keeps falling until it goes below the 182 threshold.
            currentStage.moveTo(currentStage.posX, currentStage.posY, currentStage.posZ * 79 / 80);
        }
        // Once posZ is below 182, this branch runs on every later frame, so blinkFlag toggles and
        // the script alternately pushes a target and stops.
        if(currentStage.posZ < 182)
            if(!blinkFlag)
            {
                LevelScript.pushTarget(3, 27);
                blinkFlag = true;
            } else
            {
                blinkFlag = false;
                LevelScript.setRunning(false);
            }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateTurn(long dt, int i)
    {
        if(exitRequested)
        {
            raiseAlarm(i);
            currentStage.halt();
        } else
        if(phase == 4)
        {
            if(!currentStage.isDone() && phase == 4)
            {
                currentStage.animateTo(8192, 8192, 12288, 500);
                currentStage.setState(4, false);
                phase = 0;
                bonusCount = GameMenuScreen.randomInRange(4, 6);
            }
            currentStage.step(dt);
        } else
        if(!exitRequested && active)
        {
            if(!currentStage.isBusy() && !currentStage.isDone())
                updateBonus(dt);
            currentStage.step(dt);
        } else
        if(currentStage.isBusy() && currentStage.isDone())
        {
            if(phase == 1 || phase == 2 || phase == 0)
            {
                aimVisible = true;
                hitTime += (int)dt;
                penaltyColor -= (int)dt;
                // The effect repeats every 100 ms while turning left and every 300 ms otherwise.
                if(turnLeft && hitTime >= 100 || !turnLeft && hitTime >= 300)
                {
                    playEffect(1);
                    hitTime = 0;
                    penaltyColor = 250;
                }
            }
            if(phase == 3)
                aimVisible = false;
            if(decorated)
            {
                leftPad -= 2;
                markerB -= 2;
                markerC -= 2;
            }
        } else
        {
            if(rotating)
            {
                chooseRandomEffect();
                rotating = false;
            }
            if(turnLeft && !turnRight)
            {
                turnLeft = false;
                turnRight = false;
                // A big turn of 24576 either way depends on an exact posX match, so positions must
                // land exactly on these constants.
                if(currentStage.posX == -5461)
                    currentStage.animateTo(currentStage.posX + 24576, currentStage.posY, currentStage.posZ, 2200);
                else
                    currentStage.animateTo(currentStage.posX - 24576, currentStage.posY, currentStage.posZ, 2200);
                rotating = true;
            }
            if(soundOn2)
            {
                if(currentStage.posX == 2731)
                {
                    currentStage.animateTo(currentStage.posX - 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 1;
                } else
                {
                    currentStage.animateTo(currentStage.posX + 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 2;
                }
                soundOn2 = false;
                rotating = true;
            }
            if(!turnLeft && turnRight)
            {
                turnLeft = false;
                turnRight = false;
                if(currentStage.posX == -5461)
                {
                    currentStage.animateTo(currentStage.posX + 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 2;
                } else
                {
                    currentStage.animateTo(currentStage.posX - 8192, currentStage.posY, currentStage.posZ, 400);
                    phase = 1;
                }
                soundOn2 = true;
            }
            turnTime += dt;
            if(currentStage.posY == 8192 && turnTime > 800L)
            {
                phase = 3;
                turnTime = 0L;
                rotating = false;
            }
            // Each spin step runs one 500 ms animation. Step 3 restores full depth 0x4000 and
            // recomputes the pads that the decorated branch wore down by 2 per frame.
            if(phase == 3 && spinStep == 2)
                currentStage.setState(3, true);
            if(phase == 3)
                switch(spinStep)
                {
                case 2: // '\002'
                    currentStage.animateTo(24576, currentStage.posY, currentStage.posZ, 500);
                    decorated = true;
                    spinStep++;
                    break;

                case 1: // '\001'
                    currentStage.animateTo(-8192, currentStage.posY, currentStage.posZ * 2, 500);
                    spinStep++;
                    break;

                case 0: // '\0'
                    currentStage.animateTo(8192, currentStage.posY, currentStage.posZ, 500);
                    spinStep++;
                    break;

                case 3: // '\003'
                    phase = 0;
                    currentStage.animateTo(currentStage.posX, currentStage.posY, 0x4000, 1000);
                    leftPad = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    markerB = 100 * ((anchorY[3] + anchorY[2]) - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    markerC = 100 * (anchorY[3] - anchorY[1]) / 2 / bodyImage.getHeight() / 100;
                    decorated = false;
                    spinStep = 0;
                    playEffect(5);
                    rotating = true;
                    break;
                }
            switch(phase)
            {
            case 0: // '\0'
                if(GameMenuScreen.randomInRange(0, 100) < 60)
                {
                    turnLeft = false;
                    turnRight = true;
                } else
                {
                    turnLeft = true;
                    turnRight = false;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                phase = 0;
                break;

            case 3: // '\003'
                // Phase 3 is kept so that the spin sequence continues on the next idle frame.
                phase = 3;
                break;
            }
        }
        currentStage.step(dt);
        return true;
    }

    public static final boolean updateWait(long dt)
    {
        if(exitRequested)
            alarmed = true;
        else
        if(phase == 1)
        {
            phase = 0;
            bonusCount = GameMenuScreen.randomInRange(4, 6);
        } else
        if(!exitRequested && active)
            updateBonus(dt);
        else
            currentStage.setState(phase, false);
        currentStage.step(dt);
        return true;
    }

    public static byte activeSide;
    public static int[] angles;
    public static int[] bounds;
    public static int[] colors;
    public static byte subMode;
    public static int[] levels;
    public static int[] frameIds;
    public static int[] cooldowns;
    public static Actor[] slots;
    public static int[] lastAngles;
    public static boolean finished;
    public static int[] anchorY;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static Image buttonImage;
    public static int imageWidth;
    public static int imageHeight;
    public static int edgeMarginX;
    public static int baseX2;
    public static int baseY2;
    public static int angle2;
    public static int targetIndex;
    public static ShapeAnimation backColor;
    public static ShapeAnimation hudColor;
    public static boolean blinkFlag;
    public static boolean isRouted;
    public static boolean overlayShown;
    public static boolean isFast;
    public static int phase;
    public static Actor currentStage;
    public static boolean hitPending;
    public static int countdown2;
    public static int colorValue;
    public static int remainingRounds;
    public static int activeCount;
    public static int activeCount2;
    public static boolean[] slotActive;
    public static boolean launched;
    public static long elapsedMs;
    public static int[] kinds;
    public static int level;
    public static int[] bufferA;
    public static int[] bufferB;
    public static boolean defeated;
    public static boolean alarmed;
    public static boolean exitRequested;
    public static int bonusCount;
    public static boolean active;
    public static boolean aimVisible;
    public static int[] bufferArr;
    public static int bonusColor;
    public static long elapsed;
    public static long phaseTime;
    public static byte playMode;
    public static int hitTime;
    public static int penaltyColor;
    public static Image imgA;
    public static Image endImage;
    public static Image bodyImage;
    public static long turnTime;
    public static boolean decorated;
    public static int spinStep;
    public static int leftPad;
    public static int markerB;
    public static int markerC;
    public static boolean turnLeft;
    public static boolean turnRight;
    public static boolean soundOn2;
    public static boolean rotating;
    public static boolean flag;
    public static int subState;
    public static int offsetY2;
    public static byte bonus;
    public static boolean frameWidth;
    public static int counter;
    public static boolean flagH;
    public static long clock;
    public static boolean mapReady;
    public static int bgRed;
    public static int bgGreen;
    public static int bgBlue;
    public static int maskRed;
    public static int maskGreen;
    public static int maskBlue;
}
