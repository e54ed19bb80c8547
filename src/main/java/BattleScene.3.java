import javax.microedition.lcdui.Graphics;

// This part draws the star field, the shape morph, the glyph grid and the framed button,
// and it runs the colour transition, slide, event, scroll and flash timers.
public abstract class BattleScene extends BaseScene
{

    public static byte active4;
    public static byte phase2;
    public static byte animStage;
    public static byte mode;
    public static byte overlayState;
    public static Actor[] slots;
    public static int[] slotIndex;
    public static int[] anchorY;
    public static int[] scratchA;
    public static int[] hitTargets;
    public static int[] sampleDelay;
    public static int[] pathBuffer;
    public static int[] pathBufferB;
    public static int[] boundsBuf;
    public static long clock;
    public static long mixDenominator;
    public static ShapeAnimation bonusSprite;
    public static ShapeAnimation cursorLayer;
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
    public static int activeSlot;
    public static int[] eventData;
    public static int[] eventAges;
    public static long[] eventTimes;
    public static int gridOriginX;
    public static int gridOriginY;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[][] gridCells;
    public static int buttonX;
    public static int buttonY;
    public static boolean useGradient;
    public static byte dir;
    public static ShapeAnimation panel;
    public static int scrollOffset;
    public static int scrollElapsed;
    public static int borderSize;
    public static boolean wideLayout;
    public static int flashDelay;
    public static boolean flashActive;
    public static int flashElapsed;
    public static int flashStepTimer;
    public static int flashMinSize;
    public static int flashMaxSize;
    public static int flashDuration;
    public static int[] flashBase;
    public static boolean mapReady;
    public static int[] starActive;
    public static int[] starColor;
    public static long[] stamps;
    public static int starCenterX;
    public static int starCenterY;
    public static int waveStartA;
    public static int waveStartB;
    public static int waveStartC;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    public static int waveEndA;
    public static int waveEndB;
    public static int waveEndC;
    public static int waveStartD;
    public static int waveStartE;
    public static int waveStartF;
    public static int fgRed;
    public static int fgGreen;
    public static int fgBlue;
    public static int waveEndD;
    public static int waveEndE;
    public static int waveEndF;
    public static long slideTime;
    public static long slideElapsed;
    public static int particleCount2;
    public static int[] flashPoint;

    public static final void drawStars(Graphics graphics)
    {

        for (int i = 0; i < 25; i++)
        {

            if (starActive[i] != 0)
            {
                // Fixed-point projection: the cos/sin results are divided by 1000000 after being
                // multiplied by the distance in stamps[i], so a star moves outward along its angle
                // as stamps[i] grows. The near end uses factor 480 and the far end 1440, so each
                // streak is three times as far out as its start and lengthens as it travels.
                int x1 = (int)((starCenterX * 1000000 + 480 * Util.cos(starActive[i]) * stamps[i]) / 1000000L);
                int y1 = (int)((starCenterY * 1000000 - 480 * Util.sin(starActive[i]) * stamps[i]) / 1000000L);
                int x2 = (int)((starCenterX * 1000000 + 1440 * Util.cos(starActive[i]) * stamps[i]) / 1000000L);
                int y2 = (int)((starCenterY * 1000000 - 1440 * Util.sin(starActive[i]) * stamps[i]) / 1000000L);

                // Only the near end is tested against the 240x320 screen; once it leaves, the star
                // is respawned at the centre with a new angle and grey level instead of being
                // drawn.
                if (x1 > 0 && x1 < 240 && y1 > 0 && y1 < 320)
                {
                    graphics.setColor(starColor[i], starColor[i], starColor[i]);
                    graphics.drawLine(x1, y1, x2, y2);
                    // The second line, offset by one pixel on both axes, doubles the streak's
                    // thickness.
                    graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                }

                else
                    resetStar(i);
            }
        }
    }

    /**
     * Gives the star a random angle in 1..360 and a grey level in 0..250, and restarts its
     * distance at zero so it reappears at the centre. A nonzero angle is required because
     * drawStars skips entries whose angle is 0.
     */
    public static final void resetStar(int i)
    {
        starActive[i] = Engine.randomInRange(1, 360);
        starColor[i] = Engine.randomInRange(0, 250);
        stamps[i] = 0;
    }

    /**
     * Linear blend over Engine.transitionDuration. For example, with start 0, end 200, duration
     * 1000 and progress 250, the result is 50. Progress beyond the duration would extrapolate, so
     * the result is clamped to the end value. A duration of zero divides by zero.
     */
    public static final int lerpValue(int startvalue, int Endvalue, long progress)
    {
        // The products are computed in long, because progress is long, so a large start value
        // times the duration does not overflow int here.
        int result = (int)((startvalue * (Engine.transitionDuration - progress) + Endvalue * progress) / Engine.transitionDuration);

        // never overshoot the end value
        if (Endvalue > startvalue && result > Endvalue || Endvalue < startvalue && result < Endvalue)
            result = Endvalue;

        return result;
    }

    /**
     * The colour blend waits until limitTime has passed, then runs for delay more time units. The
     * duration is captured only on the first call, so changing delay mid-transition does not
     * change the blend speed, only the stop time.
     */
    public static final void updateTransition(long newtime, long limitTime, long delay)
    {

        if (!Engine.transitionStarted)
        {
            Engine.transitionDuration = (int)delay;
            Engine.transitionStarted = true;
        }

        Engine.transitionElapsed += newtime;

        // Each of the six channels is interpolated from its start value to its end value by the
        // same progress, which is the time elapsed beyond limitTime.
        if (Engine.transitionElapsed >= limitTime)
            Screen.setColors( lerpValue(waveStartA, waveEndA, Engine.transitionElapsed - limitTime), lerpValue(waveStartB, waveEndB, Engine.transitionElapsed - limitTime), lerpValue(waveStartC, waveEndC, Engine.transitionElapsed - limitTime),
                                lerpValue(waveStartD, waveEndD, Engine.transitionElapsed - limitTime), lerpValue(waveStartE, waveEndE, Engine.transitionElapsed - limitTime), lerpValue(waveStartF, waveEndF, Engine.transitionElapsed - limitTime));

        // Reset only after the whole delay has passed, so the final lerp (clamped to the end
        // values) is already applied before the transition stops.
        if (Engine.transitionElapsed >= limitTime + delay)
            resetTransition();
    }

    public static final void resetTransition()
    {

        Engine.transitionElapsed = 0;
        Screen.transitionActive = false;
        Engine.transitionStarted = false;
    }

    /**
     * With data2 false the slide runs forward from time 0. With data2 true it starts at the end
     * (time = time) with the vertical offset already at half height, and updateSlide runs it
     * backward.
     */
    public static final void startSlide(int minX, int maxX, int minY, int maxY, long time, int data, boolean data2)
    {

        Screen.slideActive = true;
        particleCount2 = data;
        slideMinX = minX;
        slideMaxX = maxX;
        slideMinY = minY;
        slideMaxY = maxY;
        fadeLevel = false;
        slideElapsed = 0L;

        if (!data2)
        {
            slideTime = 0L;
        }

        else
        {
            slideOffset = (slideMaxY - slideMinY) / 2;
            slideStart = 0;
            slideTime = time;
        }
    }

    /**
     * After an initial delay, the slide time moves forward or backward and passes through three
     * equal thirds of limitTime. The first third opens vertically to half the Y range, the second
     * opens horizontally to a quarter of the X range, and the last moves slideTarget and
     * slideStart apart. For example, with a Y range of 200 and limitTime 900, each delta of 30
     * adds 100*30*3/900 = 10 to slideOffset.
     */
    public static final void updateSlide(long delta, long limitTime, long delay, boolean data2)
    {

        slideElapsed += delta;

        if (slideElapsed >= delay)
        {

            if (!data2)
                slideTime += delta;

            else
                slideTime -= delta;

            // The phase is chosen from slideTime, not from slideElapsed, so the backward direction
            // passes through the phases in reverse order.
            if (slideTime < limitTime / 3L)
            {
                slidePhase = 0;

                if (!data2)
                {
                    slideOffset += (slideMaxY - slideMinY) / 2 * delta * 3L / limitTime;

                    if (slideOffset > (slideMaxY - slideMinY) / 2)
                        slideOffset = (slideMaxY - slideMinY) / 2;
                }

                else
                {
                    slideOffset -= (slideMaxY - slideMinY) / 2 * delta * 3L / limitTime;

                    if (slideOffset < slideMinY)
                        slideOffset = slideMinY;
                }
            }

            else if (slideTime >= limitTime / 3L && slideTime < limitTime * 2L / 3L)
            {
                slidePhase = 1;
                slideOffset = (slideMaxY - slideMinY) / 2;

                if (!data2)
                {
                    slideTarget += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;

                    if (slideTarget > (slideMaxX - slideMinX) / 4)
                        slideTarget = (slideMaxX - slideMinX) / 4;
                }

                else
                {
                    slideTarget -= (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;

                    if (slideTarget < slideMinX)
                        slideTarget = slideMinX;
                }

                // slideStart follows slideTarget during phase 1 so that phase 2 starts with both
                // edges at the same point.
                slideStart = slideTarget;
            }

            else
            {
                slidePhase = 2;

                if (!data2)
                {
                    slideTarget += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                    slideStart -= (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                }

                else
                {
                    slideTarget = (slideMaxX - slideMinX) / 4;
                    slideStart += (slideMaxX - slideMinX) / 4 * delta * 3L / limitTime;
                }
            }

            // Stops when forward time reaches limitTime or backward time reaches zero.
            if (slideTime >= limitTime && !data2 || slideTime <= 0L && data2)
                stopSlide();
        }
    }

    public static final void stopSlide()
    {

        Screen.slideActive = false;
        slideTime = 0L;
        slideTarget =  0;
    }

    /**
     * The event ring has 15 slots; eventData holds two ints (kind, data) for each slot. Arrays are
     * allocated only when they are null, so repeated calls reuse them and only clear the in-use
     * flags.
     */
    public static final void initBuffers()
    {

        if (eventUsed == null)
            eventUsed = new boolean[15];

        for (int i = 0; i < 15; i++)
            eventUsed[i] = false;

        if (eventData == null)
            eventData = new int[30];

        if (eventAges == null)
            eventAges = new int[15];

        if (eventTimes == null)
            eventTimes = new long[15];

        activeSlot = 0;
    }

    public static final void addEvent(int kind, int data)
    {
        queueEvent(kind, data, 0L);
    }

    public static final int queueEvent(int kind, int data, long delay)
    {
        // Ring insertion: if the next slot is still in use, the event is rejected with -1 rather
        // than overwriting it. Slot 0 is filled only after wrapping, since the first insert goes
        // to slot 1.
        int next = (activeSlot + 1) % 15;

        if (eventUsed[next])
            return -1;

        activeSlot = next;
        eventUsed[activeSlot] = true;
        eventTimes[activeSlot] = delay;
        eventAges[activeSlot] = 0;
        eventData[2 * activeSlot] = kind;
        eventData[2 * activeSlot + 1] = data;
        return activeSlot;
    }

    /**
     * Every slot ages, including free ones; a used slot is freed once its age exceeds 1500. When
     * no slot is in use, the pending flag on Screen is cleared.
     */
    public static final void updateEvents(long newtime)
    {
        boolean anyused = false;

        if (eventUsed != null)
        {

            for (int i =  0; i < 15; i++)
            {
                // eventAges is int while newtime is long; the compound assignment narrows the sum
                // silently.
                eventAges[i] += newtime;

                if (eventUsed[i])
                {
                    anyused = true;

                    if (eventAges[i] > 1500)
                        eventUsed[i] = false;
                }
            }

            if (Screen.eventsPending && !anyused)
                Screen.eventsPending = false;
        }
    }

    /**
     * A full restart nulls the arrays so initBuffers reallocates them, but eventTimes is kept.
     * Between that call and initBuffers, queueEvent would dereference null.
     */
    public static final void clearEvents(boolean restartAllIndexes)
    {

        if (restartAllIndexes)
        {
            eventUsed = null;
            eventData = null;
            eventAges = null;
        }

        else if (eventUsed != null)
            for (int i =  0; i < 15; i++)
                eventUsed[i] = false;

        activeSlot = 0;
    }

    public static final void updateScroll(long newtime, long limitTime, boolean widemode)
    {
        scrollElapsed += newtime;

        // The scroll width is 320 in wide layout and 240 otherwise.
        int maxX = wideLayout ? 320 : 240;

        // The offset grows linearly with elapsed time. For example, 240 width, limitTime 500 and
        // 250 elapsed gives 120. When widemode is set, the scroll runs from the right edge toward
        // zero.
        scrollOffset = (int)(scrollElapsed * maxX / limitTime);

        if (widemode)
            scrollOffset = (wideLayout ? 320 : 240) - scrollOffset;

        if (scrollElapsed > limitTime)
            resetScroll();
    }

    public static final void resetScroll()
    {
        borderSize = 0;
        Screen.scrollActive = false;
        scrollElapsed =   0;
        scrollOffset =  0;
    }

    public static final void startFlash(int delay, int minSize, int maxSize, int duration)
    {

        flashDelay = delay;
        flashActive = false;
        flashElapsed = 0;
        flashStepTimer =   0;
        // The sizes are given in thousandths of the shorter screen side (240). For example, 50
        // gives 12 pixels. A result of zero is raised to 1 so the shake always moves.
        flashMinSize = Math.min(240, 320) * minSize / 1000;
        flashMinSize = flashMinSize == 0 ? 1 : flashMinSize;
        flashMaxSize = Math.min(240, 320) * maxSize / 1000;
        flashMaxSize = flashMaxSize == 0 ? 1 : flashMaxSize;
        flashDuration = duration;
        // Two ints per sprite slot (x, y), indexed the same way as Engine.spriteList, so stopFlash
        // can restore every position. flashPoint must already be allocated with at least two
        // entries.
        flashBase = new int[Engine.spriteList.length * 2];

        // remember the resting position of every active sprite
        for (int i =  0; i < Engine.spriteList.length; i++)
            if (Engine.spriteActive[i] && Engine.spriteList[i] != null)
            {
                Engine.spriteList[i].getPosition(flashPoint);
                flashBase[2 * i] = flashPoint[0];
                flashBase[2 * i + 1] = flashPoint[1];
            }

        Screen.flashRunning = true;
    }

    /**
     * Waits flashDelay, then runs for flashDuration. The elapsed counter restarts at activation,
     * so the amplitude ramp covers only the active part. Sprites are moved at most once every 60
     * time units.
     */
    public static final void updateFlash(long newtime)
    {

        int size;

        flashElapsed += newtime;

        if (flashActive)
        {

            if (flashElapsed >= flashDuration)
            {
                stopFlash();
                return;
            }
        }

        else if (flashElapsed >= flashDelay)
        {
            flashActive = true;
            flashElapsed = 0;
        }

        if (!flashActive)
            return;

        flashStepTimer += newtime;

        if (flashStepTimer < 60)
            return;

        flashStepTimer =   0;
        // The amplitude ramps linearly from min to max size across the duration. For example, min
        // 2, max 12, duration 1000 and elapsed 500 gives 7.
        size = flashMinSize + flashElapsed * (flashMaxSize - flashMinSize) / flashDuration;

        for (int i =  0; i < Engine.spriteList.length; i++)
            if (Engine.spriteActive[i] && Engine.spriteList[i] != null)
            {
                Engine.spriteList[i].getPosition(flashPoint);

                int firstX = flashPoint[0];
                int firstY = flashPoint[1];

                // pick a random offset that differs from the current position
                while (firstX == flashPoint[0] && firstY == flashPoint[1])
                {
                    int x = Engine.randomInRange(-1, 1);
                    flashPoint[0] = flashBase[2 * i] + x * size;
                    int y = Engine.randomInRange(-1, 1);
                    flashPoint[1] = flashBase[2 * i + 1] + y * size;
                }

                Engine.spriteList[i].setPosition(flashPoint);
            }
    }

    public static final void stopFlash()
    {

        for (int i =  0; i < Engine.spriteList.length; i++)
            if (Engine.spriteActive[i] && Engine.spriteList[i] != null)
            {
                flashPoint[0] = flashBase[2 * i];
                flashPoint[1] = flashBase[2 * i + 1];
                Engine.spriteList[i].setPosition(flashPoint);
            }

        Screen.flashRunning = false;
        // Resetting the positions first requires flashBase, so it is cleared only after the loop.
        flashBase = null;
    }

    public static final void drawWaves(Graphics graphics)
    {

        int x0 =  0;
        int y0 =  0;
        int x1 =  0;
        int y1 =  0;

        if (bonusSprite != null && cursorLayer != null && mapReady)
        {
            short[][] shapes = null;
            byte[][] starLayer = null;
            byte[][] lineLayer = null;

            // In coordMode 1 the frame stores short coordinates. They are shifted right by 8 to
            // get the byte form that toScreenX and toScreenY take for the other mode.
            if (cursorLayer.coordMode ==  1)
            {
                shapes = cursorLayer.getShortFrame();
                starLayer = new byte[shapes.length][];

                for (int i =  0; i < shapes.length; i++)
                {
                    starLayer[i] = new byte[shapes[i].length];

                    for (int j =  0; j < shapes[i].length; j++)
                        starLayer[i][j] = (byte)(shapes[i][j] >> 8);
                }
            }

            else
                starLayer = cursorLayer.getByteFrame();

            if (bonusSprite.coordMode ==  1)
            {
                shapes = bonusSprite.getShortFrame();
                lineLayer = new byte[shapes.length][];

                for (int i =  0; i < shapes.length; i++)
                {
                    lineLayer[i] = new byte[shapes[i].length];

                    for (int j =  0; j < shapes[i].length; j++)
                        lineLayer[i][j] = (byte)(shapes[i][j] >> 8);
                }
            }

            else
                lineLayer = bonusSprite.getByteFrame();

            // blend each point of one shape towards the other and connect the points
            for (int a = 0; a < lineLayer.length; a++)
            {
                x0 = y0 =  0;

                for (int i =  0; i < lineLayer[a].length;)
                {
                    x1 = cursorLayer.toScreenX(starLayer[a][i]);
                    y1 = cursorLayer.toScreenY(starLayer[a][i + 1]);
                    int x2 = bonusSprite.toScreenX(lineLayer[a][i]);
                    int y2 = bonusSprite.toScreenY(lineLayer[a][i + 1]);
                    // The point is mixed by clock/mixDenominator. For example, clock 1 of 4 puts
                    // the point a quarter of the way from the cursorLayer shape to the bonusSprite
                    // shape. mixDenominator must not be zero.
                    int x3 = (int)(x1 + (x2 - x1) * clock / mixDenominator);
                    int y3 = (int)(y1 + (y2 - y1) * clock / mixDenominator);

                    // The first point of each polyline only sets the pen position; segments begin
                    // at the second point.
                    if (i > 0)
                        graphics.drawLine(x0, y0, x3, y3);

                    y0 = y3;
                    x0 = x3;
                    i += 2;
                }
            }
        }
    }

    public static final void drawGrid(Graphics graphics, int color)
    {
        int col =  0;

        int x = gridOriginX;
        int y = 0;

        // Each cell is 4 pixels wide and 5 tall, so the grid shows gridWidth/4 columns and
        // gridHeight/5 rows. Cell indices wrap every 30, so gridCells must be at least 30x30, and
        // the pattern repeats beyond that.
        int bx = gridWidth / 4;
        int by = gridHeight / 5;

        graphics.setColor(color);

        for (int i =  0; i < bx; i++)
        {
            y = gridOriginY;
            col = i;

            while (col >= 30)
                col -= 30;

            for (int j =  0; j < by; j++)
            {
                int cr = j;

                while (cr >= 30)
                    cr -= 30;

                // A value of -1 marks an empty cell. Values outside 0..15 also draw nothing, via
                // the default branch.
                if (gridCells[col][cr] != -1)
                    drawDigit(graphics, gridCells[col][cr], x, y);

                y += 5;
            }

            x += 4;
        }
    }

    // draws one 3x3 glyph made of filled rectangles
    public static final void drawDigit(Graphics graphics, byte data, int x, int y)
    {

        switch (data)
        {
            case 0:
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 1:
                graphics.fillRect(x + 1, y, 1, 3);
                graphics.fillRect(x, y + 2, 1, 1);
                break;

            case 2:
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 3:
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 4:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 5:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x + 1, y, 1, 3);
                break;

            case 6:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x, y + 1, 1, 1);
                break;

            case 7:
                graphics.fillRect(x, y, 1, 1);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                graphics.fillRect(x, y + 2, 1, 1);
                break;

            case 8:
                graphics.fillRect(x, y + 1, 1, 2);
                graphics.fillRect(x + 1, y, 1, 1);
                break;

            case 9:
                graphics.fillRect(x + 1, y + 1, 1, 1);
                break;

            case 10:
                graphics.fillRect(x, y, 3, 1);
                graphics.fillRect(x + 1, y, 1, 3);
                break;

            case 11:
                graphics.fillRect(x, y + 1, 1, 2);
                graphics.fillRect(x + 2, y + 1, 1, 2);
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x, y + 2, 3, 1);
                break;

            case 12:
                graphics.fillRect(x, y + 1, 3, 1);
                break;

            case 13:
                graphics.fillRect(x + 1, y, 1, 1);
                graphics.fillRect(x, y + 1, 1, 1);
                graphics.fillRect(x + 1, y + 2, 1, 1);
                break;

            case 14:
                graphics.fillRect(x, y, 3, 1);
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 2, y, 1, 3);
                break;

            case 15:
                graphics.fillRect(x, y + 2, 3, 1);
                graphics.fillRect(x, y, 1, 3);
                graphics.fillRect(x + 2, y, 1, 3);
                break;

            default:
                return;
        }
    }

    public static final void drawFrame(Graphics gr)
    {
        // The previous palette override state is saved and restored after the panel is painted, so
        // the change does not leak to other draws.
        boolean palette = panel.setPaletteOverride(true);

        int i =  0;

        for (i = 0; i < 16; i++)
            if (BaseScene.isSlotVisible(i))
            {
                int var = slotIndex[i];
                slots[var].refresh(10);
            }

        Screen.beginLayer(0, 188, 21, 40, 109, 5, 16);
        gr.setColor(colorR, colorG, colorB);
        gr.fillRect(0, 0, 240, 320);

        gr.setColor(fgRed, fgGreen, fgBlue);

        if (useGradient)
        {
            panel.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
            panel.paint(gr);
        }

        else
        {
            drawRoute(gr, panel);
        }

        panel.setPaletteOverride(palette);
        Screen.endLayer(0);

        // The slots refreshed above are restored only on the route path.
        if (!useGradient)

            for (i = 0; i < 16; i++)
                BaseScene.restoreSlot(i);

        int overlayColor = 0;

        switch (dir)
        {
            case 2:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;

            case 1:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;

            case 0:
                gr.setColor(12117238);
                overlayColor = 12117238;
                drawButton(gr);
                break;
        }

        // The grid is drawn last with the full-screen clip, so it sits on top of the panel and
        // button. overlayColor stays 0 when dir is not 0, 1 or 2.
        Util.drawPanel(gr, 198, 120, 40, 33);

        gr.setClip(0, 0, 240, 320);
        drawGrid(gr, overlayColor);
    }

    public static final void drawButton(Graphics graphics)
    {

        // The button is a 45x45 box centred on (buttonX, buttonY). Its content is clipped to the
        // box, and the clip is reset to full screen before the outline and connector are drawn.
        graphics.setClip(buttonX - 22, buttonY - 22, 45, 45);
        // The colour set by the caller is kept for the outline and connector after the fill
        // changes it.
        int col = graphics.getColor();
        graphics.setColor(colorR, colorG, colorB);
        graphics.fillRect(buttonX - 22, buttonY - 22, 45, 45);

        graphics.setColor(fgRed, fgGreen, fgBlue);

        if (useGradient)
        {
            panel.setOverrideColor(colorR << 16 | colorG << 8 | colorB);
            panel.paint(graphics);
        }

        else
        {
            drawRoute(graphics, panel);
        }

        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(col);
        graphics.drawRect(buttonX - 22, buttonY - 22, 45, 45);
        graphics.drawRect(buttonX - 22 - 1, buttonY - 22 - 1, 45 + 2, 45 + 2);

        // connector line from the grid to the button
        int halfX = gridOriginX + gridWidth + (buttonX - (gridOriginX + gridWidth) >> 1);
        int y = gridOriginY + gridHeight + 2;

        graphics.drawLine(gridOriginX, y, halfX, y);
        graphics.drawLine(halfX, y, buttonX - 22, buttonY);

        graphics.drawLine(gridOriginX, y + 1, halfX, y + 1);
        graphics.drawLine(halfX, y + 1, buttonX - 22, buttonY + 1);
    }
}
