import javax.microedition.lcdui.Graphics;

// Timed screen effects: a random background grid, a moving panel, meters,
// shrinking point sets, a line trail and stars.
public abstract class BattleScene extends BaseScene {

    public static byte phase2, animStage, counter2, lastIndex;
    public static boolean[] active3;
    public static byte charges;
    public static int[] bounds;
    public static int[] colors;
    public static byte result2;

    // ---- Point sets ----
    public static int[][] pointsA, pointsB;
    public static int renderMode;
    public static long frameTime;
    public static byte overlayState;
    public static int[] laneStarts, lanePoints, laneEnds, laneLengths, laneFlags, laneTimes;
    public static int[] sortedOrder;
    public static int[] anchorX, anchorY, cellLayout, scratchPos, scratchA, scratchB;

    // ---- Grid state ----
    public static int gridOriginX, gridOriginY, gridWidth, gridHeight;
    public static int cycleLength;
    public static long elapsed;
    public static byte[][] gridCells;           // 30x30 random values, some set to -1
    public static boolean regenGrid;

    // ---- Panel state ----
    public static int buttonX, buttonY, targetX, targetY, startX, startY, pointX, pointY;
    public static int stepCount, totalTime, stepTime;
    public static byte dir;
    public static ShapeAnimation panel;
    public static boolean sceneActive;
    public static boolean useGradient;

    // ---- Meter state ----
    public static int[] meterData;              // 3 meters x 7 ints: [startX, startY, x, y, targetX, targetY, size]
    public static int[] meterTimers;
    public static boolean[] meterActive;
    public static int meterBaseX, meterBaseY;
    public static int meterElapsed, meterDuration, nextMeterAt;
    public static boolean meterOn, meterFlag;

    // ---- Trail and star effects ----
    public static long durationTimer;
    public static int[] trailPos, trailColor;
    public static int trailOffA, trailOffB;
    public static long[] durations;
    public static int trailHead, trailTail;
    public static int[] starActive, starColor;
    public static long[] stamps;
    public static long starTimer, starAccum;
    public static int starCenterX, starCenterY;
    public static int fgRed, fgGreen, fgBlue;

    /** Sets up the background grid with position, size, and animation cycle length. */
    public static final void setGrid(int x,int y,int w,int h,int period)
    {
        gridOriginX = x;
        gridOriginY = y;
        gridWidth = w;
        gridHeight = h;
        cycleLength = period;
        elapsed = 0L;
        regenGrid = true;
        regenerateGrid();
    }

    public static final void setRegenGrid(boolean regenGrid1)
    {
        regenGrid = regenGrid1;
    }

    /** Increments grid animation timer and regenerates the grid at cycle end. */
    public static final void advanceElapsed(long l)
    {
        elapsed += l;
        if(elapsed >= cycleLength && cycleLength != -1)
        {
            // Folds the overshoot back into one cycle, so a large step still triggers only one
            // regeneration and keeps the remainder; a cycleLength of -1 disables this, and a
            // cycleLength of 0 would loop forever here.
            for(; elapsed >= cycleLength; elapsed -= cycleLength);
            regenerateGrid();
        }
    }

    /** Fills the grid with random values; some cells become -1. */
    public static final void regenerateGrid()
    {
        // Cells stay frozen while regenGrid is false; updatePanel clears it during each pause so
        // the grid only reshuffles while the button is moving.
        if(!regenGrid)
            return;
        for(int i = 0; i < 30; i++)
        {
            for(int j = 0; j < 30; j++)
            {
                gridCells[i][j] = (byte)GameMenuScreen.randomInRange(0, 15);
                // Only a draw of 3 from 0..3 blanks a cell, so roughly one cell in four becomes
                // -1, assuming randomInRange includes both ends.
                int k = GameMenuScreen.randomInRange(0, 3);
                if(k == 3)
                    gridCells[i][j] = -1;
            }

        }

    }

    public static final void enterPanel(int x,int y,ShapeAnimation shape)
    {
        enterPanel(x, y, shape, false);
    }

    /** Starts the panel sequence: the button hops between random targets, then moves to (i, j). */
    public static final void enterPanel(int i,int j,ShapeAnimation shape,boolean flag)
    {
        useGradient = flag;
        stepCount = 0;
        buttonX = 120;
        targetX = 120;
        startX = 120;
        buttonY = 160;
        targetY = 160;
        startY = 160;
        pointX = i;
        pointY = j;
        stepCount = 0;
        totalTime = 0;
        stepTime = 0;
        panel = shape;
        dir = 0;
        setRegenGrid(true);
        setGrid(10, 120, 40, 80, 100);
        pickNewTargets();
    }

    public static final void clearPanel()
    {
        panel = null;
    }

    /** Randomizes next target position within screen bounds. */
    public static final void pickNewTargets()
    {
        startX = targetX;
        startY = targetY;
        targetX = 60 + GameMenuScreen.randomInRange(0, 120);
        targetY = 80 + GameMenuScreen.randomInRange(0, 80);
    }

    public static final void updatePanel(long l)
    {
        totalTime += l;
        stepTime += l;
        switch(dir)
        {
        case 0: // '\0'
            // Linear interpolation over 500 ms: with start 120, target 180 and stepTime 250,
            // buttonX is 120 + 60*250/500 = 150.
            buttonX = startX + (((targetX - startX) * stepTime) / 500);
            buttonY = startY + (((targetY - startY) * stepTime) / 500);
            // Snaps to the exact target because the last frame can overshoot 500 ms and integer
            // division can fall short.
            if(stepTime >= 500)
            {
                stepTime = 0;
                setRegenGrid(false);
                buttonX = targetX;
                buttonY = targetY;
                dir = 1;
            }
            break;

        case 1: // '\001'
            if(stepTime >= 500)
            {
                stepTime = 0;
                stepCount++;
                // The first three pauses pick random targets, the fourth sends the button to
                // (pointX, pointY), and the pause after that arrival moves on to state 2.
                if(stepCount == 4)
                {
                    startX = targetX;
                    startY = targetY;
                    targetX = pointX;
                    targetY = pointY;
                    setRegenGrid(true);
                    dir = 0;
                } else
                if(stepCount == 5)
                    dir = 2;
                else
                {
                    pickNewTargets();
                    setRegenGrid(true);
                    dir = 0;
                }
            }
            break;

        case 2: // '\002'
            // After a one second hold the state becomes 3, which no case handles, so the button
            // stays put from then on.
            if(stepTime >= 1000)
                dir = 3;
            break;
        }
        // The grid timer runs in every state, but regenerateGrid only acts while regenGrid is set.
        advanceElapsed(l);
    }

    /** Starts the level script on the first call, then updates it. */
    public static final void tickController(long l)
    {
        if(!sceneActive)
        {
            LevelScript.startScript();
            LevelScript.scriptX = 216;
            LevelScript.scriptY = 128;
            GameMenuScreen.spriteFlag[0] = true;
            sceneActive = true;
        }
        LevelScript.updateScript(l);
    }

    public static final void stopController()
    {
        LevelScript.stopScript();
        sceneActive = false;
    }

    /** Starts the meters with a duration and a target position given in percent. */
    public static final void initMeters(int i,int j,int k)
    {
        meterData = new int[21];
        meterTimers = new int[3];
        meterActive = new boolean[3];
        meterElapsed = 0;
        meterDuration = i;
        // Converts the percentage into 14-bit fixed point: 50 becomes 8192.
        j = (j << 14) / 100;
        // Maps k percent into 2048..14336 in 14-bit units: 0 gives 2048, 100 gives 2048 + 12288 =
        // 14336, and 50 gives 8192.
        k = 2048 + (int)((k << 14) / 100 * 12288L >> 14);
        int ai[] = new int[2];
        Actor.projectPoint(GameMenuScreen.spriteList[0], j, k, ai);
        meterBaseX = ai[0];
        meterBaseY = ai[1];
        meterFlag = false;
        spawnMeter();
    }

    /** Moves active meters toward their targets and spawns new ones on time. */
    public static final void updateMeters(long l)
    {
        meterElapsed += l;
        // All meter arrays are nulled once the duration runs out, so initMeters must be called
        // again before the next update.
        if(meterElapsed >= meterDuration)
        {
            clearMeters();
            return;
        }
        for(int i = 0; i < 3; i++)
        {
            // Each meter takes seven consecutive ints in meterData, laid out as the field comment
            // lists.
            int j = i * 7;
            if(meterActive[i])
            {
                meterTimers[i] += l;
                if(meterTimers[i] >= 300)
                {
                    meterActive[i] = false;
                    continue;
                }
                // Meters move linearly from start to target over 300 ms; starting at x -20 with
                // target 100 and 150 ms elapsed, x is -20 + 150*120/300 = 40.
                meterData[j + 2] = meterData[j] + (meterTimers[i] * (meterData[j + 4] - meterData[j])) / 300;
                meterData[j + 3] = meterData[j + 1] + (meterTimers[i] * (meterData[j + 5] - meterData[j + 1])) / 300;
                // The size shrinks from 40 (min(240,320)/6) to 3 over the same 300 ms: at 150 ms
                // it is 150*(3-40)/300 + 40 = 22.
                meterData[j + 6] = (meterTimers[i] * (3 - Math.min(240, 320) / 6)) / 300 + Math.min(240, 320) / 6;
            }
        }

        if(meterElapsed >= nextMeterAt)
            spawnMeter();
    }

    public static final void spawnMeter()
    {
        for(int i = 0; i < 3; i++)
        {
            int j = i * 7;
            if(meterActive[i])
                continue;
            // Each spawn schedules the next one 400 to 700 ms later, and only one meter starts per
            // call.
            nextMeterAt = meterElapsed + GameMenuScreen.randomInRange(400, 700);
            // After the first meter, any spawn that could not finish its 300 ms flight before
            // meterDuration is skipped; nextMeterAt is pushed past the end so no further spawns
            // occur.
            if(meterFlag && nextMeterAt + 300 > meterDuration)
            {
                nextMeterAt = meterDuration + 1;
                continue;
            }
            meterActive[i] = true;
            // Meters enter from just off the left edge, half their starting size (20) to the left.
            meterData[j] = meterData[j + 2] = -(Math.min(240, 320) / 6 >> 1);
            meterData[j + 1] = meterData[j + 3] = GameMenuScreen.randomInRange(80, 240);
            meterData[j + 4] = meterBaseX + GameMenuScreen.randomInRange(-5, 5);
            meterData[j + 5] = meterBaseY + GameMenuScreen.randomInRange(-5, 5);
            meterData[j + 6] = Math.min(240, 320) / 6;
            meterTimers[i] = 0;
            meterFlag = true;
            return;
        }

    }

    public static final void clearMeters()
    {
        meterData = null;
        meterActive = null;
        meterTimers = null;
        meterOn = false;
    }

    public static final void allocPoints()
    {
        // pointsA is handled in pairs (even index, then index + 1), so its length must stay even.
        pointsA = new int[14][3];
        pointsB = new int[5][3];
    }

    public static final void freePoints()
    {
        GameMenuScreen.clearArrays(pointsA);
        pointsA = null;
        GameMenuScreen.clearArrays(pointsB);
        pointsB = null;
    }

    public static final void resetSequence()
    {
        LevelScript.sequenceActive = false;
        renderMode = 0;
        frameTime = 0L;
    }

    public static final void updateSequence(long l,long l1,long l2,long l3,long l4,int i,int j,int k,
            int i1,int j1)
    {
        frameTime += l;
        if(frameTime < l1)
            return;
        // The sequence runs as a delay l1, a hold l2, then animation; it ends once frameTime
        // passes l1+l2+l3+l4.
        if(frameTime > l1 + l2 + l3 + l4)
        {
            resetSequence();
            return;
        }
        switch(renderMode)
        {
        case 0: // '\0'
            buildPoints(i, j, k, i1, j1);
            renderMode++;
            break;

        case 1: // '\001'
            if(frameTime < l1 + l2)
                break;
            // Rewinds frameTime to l1 when the hold ends, so the animation phase is timed from l1
            // again.
            frameTime = l1;
            renderMode++;
            break;

        case 2: // '\002'
            // Points begin shrinking once frameTime reaches 60 ms, and from then on they shrink on
            // every update.
            if(frameTime / 30L > 1L)
                advancePoints();
            break;
        }
    }

    public static final void buildPoints(int i,int j,int k,int l,int i1)
    {
        // Base size is a third of the average of width and height: for k=90 and l=60, j1 is 75/3 =
        // 25.
        int j1 = (l + k) / 2 / 3;
        pointsB[0][2] = j1;
        pointsB[0][0] = i;
        pointsB[0][1] = j + j1 / 2;
        pointsB[1][2] = j1;
        pointsB[1][0] = i + j1;
        pointsB[1][1] = j;
        pointsB[2][2] = (j1 * 3) / 4;
        pointsB[2][0] = (i + k) - pointsB[2][2] * 2;
        pointsB[2][1] = j + j1 / 2;
        pointsB[3][2] = j1;
        pointsB[3][0] = (i + k / 2) - j1 / 2;
        pointsB[3][1] = (j + l / 2) - j1 / 4;
        pointsB[4][2] = (j1 * 3) / 4;
        pointsB[4][0] = (i + k) - pointsB[4][2] * 2;
        pointsB[4][1] = j + l / 2;
        // Sets sizes in pairs: the even entry gets i1 and the next gets three quarters of it; k1
        // advances by two per pass.
        for(int k1 = 0; k1 < pointsA.length; k1++)
        {
            pointsA[k1][2] = i1;
            pointsA[k1 + 1][2] = (i1 * 3) / 4;
            k1++;
        }

        // Each point jitters by up to a thirtieth of the width on either side; the first three x
        // jitters stay on one side only.
        int l1 = -k / 30;
        int i2 = k / 30;
        int j2 = GameMenuScreen.randomInRange(l1, 0);
        pointsA[0][0] = i + j2;
        pointsA[1][0] = pointsA[0][0] + (pointsA[0][2] * 5) / 12 + j2;
        int k2 = GameMenuScreen.randomInRange(0, i2);
        pointsA[2][0] = i + k2;
        pointsA[3][0] = i + (pointsA[2][2] * 5) / 12 + k2;
        int l2 = GameMenuScreen.randomInRange(l1, 0);
        pointsA[4][0] = i + l2;
        pointsA[5][0] = i + (pointsA[4][2] * 5) / 12 + l2;
        int i3 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[6][0] = (i + k / 2) - pointsA[6][2] + i3;
        pointsA[7][0] = pointsA[6][0] + (pointsA[7][2] * 5) / 12 + i3;
        int j3 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[8][0] = (i + k / 2) - pointsA[8][2] + j3;
        pointsA[9][0] = pointsA[8][0] + (pointsA[9][2] * 5) / 12 + j3;
        int k3 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[10][0] = (i + k) - pointsA[10][2] * 2 + k3;
        pointsA[11][0] = pointsA[10][0] + k3;
        int l3 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[12][0] = (i + k) - pointsA[12][2] * 2 + l3;
        pointsA[13][0] = pointsA[12][0] + l3;
        int i4 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[0][1] = j + i4;
        pointsA[1][1] = pointsA[0][1] + (pointsA[0][2] * 5) / 12 + i4;
        int j4 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[2][1] = (j + l / 2) - pointsA[2][2] + j4;
        pointsA[3][1] = pointsA[2][1] + (pointsA[3][2] * 5) / 12 + j4;
        int k4 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[4][1] = (j + l) - pointsA[4][2] * 2 + k4;
        pointsA[5][1] = pointsA[4][1] + (pointsA[5][2] * 5) / 12 + k4;
        int l4 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[6][1] = j + l4;
        pointsA[7][1] = pointsA[6][1] + (pointsA[7][2] * 5) / 12 + l4;
        int i5 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[8][1] = (j + l / 2) - pointsA[8][2] + i5;
        pointsA[9][1] = pointsA[8][1] + (pointsA[9][2] * 5) / 12 + i5;
        int j5 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[10][1] = j + j5;
        pointsA[11][1] = pointsA[10][1] + (pointsA[10][2] * 5) / 12 + j5;
        int k5 = GameMenuScreen.randomInRange(l1, i2);
        pointsA[12][1] = (j + l) - pointsA[12][2] * 2 + k5;
        pointsA[13][1] = pointsA[12][1] + k5;
    }

    public static final void advancePoints()
    {
        if(overlayState == 0)
        {
            for(int i = 0; i < pointsB.length; i++)
            {
                int ai[] = pointsB[i];
                // Each of the five points has its own drift direction, and every size decays by 5%
                // per step with a floor of 1.
                if(i == 1)
                    ai[1] -= ai[2] / 4;
                if(i == 2 || i == 4)
                    ai[0] += ai[2] / 2;
                if(i == 3)
                {
                    ai[0] += ai[2] / 10;
                    ai[1] += ai[2] / 4;
                }
                ai[2] = (ai[2] * 19) / 20;
                if(ai[2] <= 0)
                    ai[2] = 1;
            }

            // j steps by two so each pass handles a pair; the loop relies on pointsA.length being
            // even, or pointsA[j + 1] would overflow.
            for(int j = 0; j < pointsA.length; j++)
            {
                int ai1[] = pointsA[j];
                int ai2[] = pointsA[j + 1];
                if(j == 2)
                {
                    ai1[0] -= ai1[2] / 4;
                    ai2[0] -= ai2[2] / 2;
                    ai1[1] += ai1[2] / 4;
                    ai2[1] += ai2[2] / 4;
                }
                if(j == 4)
                {
                    ai1[1] += (ai1[2] * 2) / 3;
                    ai2[1] += (ai2[2] * 2) / 3;
                    ai1[0] += ai1[2] / 4;
                    ai2[0] += ai2[2] / 4;
                }
                if(j == 6)
                {
                    ai1[1] -= ai1[2] / 4;
                    ai2[1] -= ai2[2] / 4;
                    ai1[0] += ai1[2] / 4;
                    ai2[0] += ai2[2] / 4;
                }
                if(j == 8)
                {
                    ai1[0] += ai1[2] / 4;
                    ai1[1] += (ai1[2] * 2) / 3;
                    ai2[0] += ai2[2] / 4;
                    ai2[1] += (ai2[2] * 2) / 3;
                }
                if(j == 10)
                {
                    ai1[0] += ai1[2] / 2;
                    ai2[0] += (ai2[2] * 2) / 3;
                }
                if(j == 12)
                {
                    ai1[0] += ai1[2] / 2;
                    ai2[0] += ai2[2] / 2;
                }
                // Even entries shrink faster (to 3/4) than odd ones (19/20), and unlike pointsB
                // there is no floor, so these sizes can reach 0.
                ai1[2] = (ai1[2] * 3) / 4;
                ai2[2] = (ai2[2] * 19) / 20;
                j++;
            }

        } else
        {
            for(int k = 0; k < pointsB.length; k++)
            {
                if(k == 2 || k == 4)
                    pointsB[k][0] += pointsB[k][2] / 2;
                if(k == 3)
                {
                    pointsB[k][0] += pointsB[k][2] / 4;
                    pointsB[k][1] += (pointsB[k][2] * 2) / 3;
                }
                pointsB[k][2] = (pointsB[k][2] * 3) / 4;
                if(pointsB[k][2] <= 0)
                    pointsB[k][2] = 1;
            }

            for(int l = 0; l < pointsA.length; l++)
            {
                if(l == 2)
                {
                    pointsA[l][1] += pointsA[l][2] / 4;
                    pointsA[l + 1][1] += pointsA[l + 1][2] / 4;
                }
                if(l == 4)
                {
                    pointsA[l][1] += (pointsA[l][2] * 2) / 3;
                    pointsA[l + 1][1] += (pointsA[l + 1][2] * 2) / 3;
                }
                if(l == 6)
                {
                    pointsA[l][0] += pointsA[l][2] / 4;
                    pointsA[l + 1][0] += pointsA[l + 1][2] / 4;
                }
                if(l == 8)
                {
                    pointsA[l][0] += pointsA[l][2] / 4;
                    pointsA[l][1] += (pointsA[l][2] * 2) / 3;
                    pointsA[l + 1][0] += pointsA[l + 1][2] / 4;
                    pointsA[l + 1][1] += (pointsA[l + 1][2] * 2) / 3;
                }
                if(l == 10)
                {
                    pointsA[l][0] += pointsA[l][2] / 2;
                    pointsA[l + 1][0] += (pointsA[l + 1][2] * 2) / 3;
                }
                if(l == 12)
                {
                    pointsA[l][0] += pointsA[l][2] / 2;
                    pointsA[l][1] += (pointsA[l][2] * 2) / 3;
                    pointsA[l + 1][0] += pointsA[l + 1][2] / 2;
                    pointsA[l + 1][1] += (pointsA[l + 1][2] * 2) / 3;
                }
                pointsA[l][2] = (pointsA[l][2] * 3) / 4;
                pointsA[l + 1][2] = (pointsA[l + 1][2] * 3) / 4;
                l++;
            }

        }
    }

    public static final void startTrail()
    {
        LevelScript.trailActive = true;
        durations = new long[10];
        GameMenuScreen.spriteActive[0] = false;
    }

    public static final void stopTrail()
    {
        LevelScript.trailActive = false;
        durationTimer = 0L;
        trailPos = null;
        trailColor = null;
        durations = null;
        trailHead = 0;
        trailOffA = 0;
        trailOffB = 0;
        trailTail = 0;
    }

    public static final void updateTrail(long l,long l1)
    {
        if(durationTimer >= l1)
        {
            stopTrail();
            return;
        } else
        {
            durationTimer += l;
            return;
        }
    }

    public static final void drawTrail(Graphics g)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        // The head grows to index 9, then the tail follows, keeping a window of at most ten
        // recorded times.
        if(trailHead + 1 < 10)
            trailHead++;
        else
        if(trailTail + 1 < 10)
            trailTail++;
        durations[trailHead] = durationTimer;
        for(int j = trailTail; j <= trailHead; j++)
        {
            // Frames hold x,y byte pairs; consecutive vertices of a part are joined with the
            // foreground colour.
            for(int i = 0; i < GameMenuScreen.spriteList[0].getByteFrame().length; i++)
            {
                for(int j1 = 0; j1 < GameMenuScreen.spriteList[0].getByteFrame()[i].length; j1 += 2)
                {
                    i1++;
                    int k1 = GameMenuScreen.spriteList[0].toScreenX(GameMenuScreen.spriteList[0].getByteFrame()[i][j1]);
                    int l1 = GameMenuScreen.spriteList[0].toScreenY(GameMenuScreen.spriteList[0].getByteFrame()[i][j1 + 1]);
                    if(trailPos != null)
                    {
                        // sine and cosine appear to be scaled by 1,000,000, so dividing by 0xf4240
                        // (1,000,000) returns pixels; the points move outward along each vertex's
                        // stored angle.
                        int i2 = (int)(((k1 * 0xf4240) + ((trailOffA * BaseGameCanvas.sine(trailPos[i])) * durations[j])) / 0xf4240L);
                        int j2 = (int)(((l1 * 0xf4240) - ((trailOffA * BaseGameCanvas.cosine(trailPos[i])) * durations[j])) / 0xf4240L);
                        if(j == trailTail)
                        {
                            k1 = (int)(((k1 * 0xf4240) + ((trailOffB * BaseGameCanvas.sine(trailPos[i])) * durationTimer)) / 0xf4240L);
                            l1 = (int)(((l1 * 0xf4240) - ((trailOffB * BaseGameCanvas.cosine(trailPos[i])) * durationTimer)) / 0xf4240L);
                            g.setColor(trailColor[i], trailColor[i], trailColor[i]);
                            g.drawLine(i2, j2, k1, l1);
                            // Offsets grow with time at 80 and 100 pixels per second: after 500 ms
                            // they are 40 and 50.
                            trailOffA = (int)((80L * durationTimer) / 1000L);
                            trailOffB = (int)((100L * durationTimer) / 1000L);
                        }
                        k1 = i2;
                        l1 = j2;
                    }
                    if(j1 > 0)
                    {
                        g.setColor(fgRed, fgGreen, fgBlue);
                        g.drawLine(k, l, k1, l1);
                    }
                    k = k1;
                    l = l1;
                }

            }

        }

        // Angles and colours are built only on the first draw, after the vertex count i1 is known,
        // so the first frame draws without offsets.
        if(trailPos == null)
        {
            trailPos = new int[i1];
            trailColor = new int[i1];
            for(int i3 = 0; i3 < GameMenuScreen.spriteList[0].getByteFrame().length; i3++)
            {
                for(int l2 = 0; l2 < GameMenuScreen.spriteList[0].getByteFrame()[i3].length; l2 += 2)
                {
                    int j3 = GameMenuScreen.spriteList[0].toScreenX(GameMenuScreen.spriteList[0].getByteFrame()[i3][l2]);
                    int l3 = GameMenuScreen.spriteList[0].toScreenY(GameMenuScreen.spriteList[0].getByteFrame()[i3][l2 + 1]);
                    // Angle is measured from (120,160), with y flipped so that up is positive.
                    trailPos[i3] = BaseGameCanvas.angleOf(j3 - 120, -l3 + 160);
                    trailColor[i3] = GameMenuScreen.randomInRange(0, 250);
                }

            }

        }
    }

    public static final void initStars(int i,int j)
    {
        LevelScript.starsActive = true;
        starActive = new int[25];
        starColor = new int[25];
        stamps = new long[25];
        starCenterX = i;
        starCenterY = j;
        // Only the first ten of the 25 slots start active; the rest fill in through updateStars.
        for(int k = 0; k < 10; k++)
            resetStar(k);

    }

    public static final void stopStars()
    {
        LevelScript.starsActive = false;
        starActive = null;
        starColor = null;
        stamps = null;
        starTimer = 0L;
    }

    public static final void updateStars(long l, long l1)
    {
        // A limit of -1 keeps the stars running until stopStars is called.
        if(l1 != -1L && starTimer >= l1)
        {
            stopStars();
            return;
        }
        starTimer += l;
        for(int i = 0; i < 25; i++)
            if(starActive[i] != 0)
            {
                // A zero stamp marks a newly started star, which gets a random 1..100 start so
                // stars do not stay in step.
                if(stamps[i] == 0L)
                    stamps[i] = GameMenuScreen.randomInRange(1, 100);
                else
                    stamps[i] += l;
            }

        starAccum += l;
        if(starAccum >= 50L)
        {
            // Frees up to one slot per 50 ms of accumulated time; the remainder is dropped, not
            // carried over.
            int j = (int)(starAccum / 50L);
            for(int k = 0; k < 25 && j > 0; k++)
                if(starActive[k] == 0)
                {
                    j--;
                    resetStar(k);
                }

            starAccum = 0L;
        }
    }

}
