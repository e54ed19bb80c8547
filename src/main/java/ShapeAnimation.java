/*
 * Loads a vector animation from a binary resource and draws its frames as polylines with the lcdui
 * Graphics API. loadFromResource resets the object, and readHeader parses the flag byte, size,
 * frame rate, corner coordinates, palette and element table. loadByteFrames or loadShortFrames
 * then decode every frame through decodeByteLayer and decodeByteSegments (or the short variants);
 * with delta encoding, a frame can reuse and nudge the previous frame's segments. Playback is a
 * millisecond clock: advance, seek and setTime turn elapsedTime into currentFrame. paintInternal
 * maps the Graphics clip into shape space, picks elements with computeVisibleMask and sends each
 * polyline through drawLineTo. Clip, texture-space bounds, pen points and the decode stream are
 * static, so every instance shares them and calls on different instances must not interleave.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ShapeAnimation {
    /**
     * First int of the resource, read by readFrom before the flag byte that readHeader parses.
     */
    private int header;
    /**
     * Low three bits of the header flag byte; bits 3 to 7 are decoded into the fields below
     * instead.
     */
    private int flags;
    public int width;
    public int height;
    /**
     * Width as a percentage of height, computed once in readHeader: a 240 by 320 shape gives 24000
     * / 320 = 75.
     */
    private int percent;
    public int frameCount;
    /**
     * True when bits 4 and 5 of the flag byte equal 01; decodeByteSegments and decodeShortSegments
     * then read keep/skip codes and point deltas before the new segments.
     */
    private boolean deltaEncoded;
    /**
     * Orientation bits passed to transformCoords: bit 0 mirrors x, bit 1 mirrors y, and bits 2 and
     * 3 select a quarter-turn rotation; lookupPoint and lookupRegion apply only the two mirror
     * bits.
     */
    public int transform;
    // Controls addressing scheme: 0 = byte refs into byteFrames/byteCoords,
    // 1 = short refs into shortFrames/shortCoords. Selected once at load time by
    // flag bit 3.
    public int coordMode;
    /**
     * Type 0 segments per frame, indexed [frame][segment], where each segment holds x,y byte pairs
     * in 0..255 shape space; readFrom stores only type 0 here.
     */
    private byte[][][] byteFrames;
    private short[][][] shortFrames;
    /**
     * Per frame, one int per element with the start index of its first segment in the high 16 bits
     * and its segment count in the low 16 bits; zero means the element draws nothing in that
     * frame.
     */
    private int[][] frameElements;
    /**
     * Stream that the static read helpers pull from; readFrom sets it for the duration of decoding
     * and clears it afterwards.
     */
    private static DataInputStream input;
    private byte pendingByte;
    private byte lastByte;
    private byte[] byteCoords;
    private short[] shortCoords;
    private int elementCount;
    /**
     * One byte per element: bits 0 to 2 give the type that selects the segment array and the mask
     * bit, and bits 3 to 5 give the palette index used by applyColor.
     */
    private byte[] elementTypes;
    /**
     * Element index that computeVisibleMask restricts drawing to, or -1 to consider every element.
     */
    private int filterElement;
    private int currentFrame;
    private int frameRate;
    /**
     * Playback position in milliseconds; advance keeps it inside one loop of the animation and
     * derives currentFrame from it.
     */
    public long elapsedTime;
    public boolean playing;
    // Drawing layer and visibility that the script gives its HUD panel.
    public int layer;
    public boolean visible = true;
    private boolean looping;
    /**
     * RGB colors from the header, indexed by bits 3 to 5 of an element's type byte.
     */
    public int[] palette;
    private int paletteSize;
    private boolean paletteOverride;
    private int overrideColor;
    private boolean hasOverrideColor;
    /**
     * Graphics color captured at the start of a paint; applyColor falls back to it, and
     * restoreColor puts it back when drawing ends.
     */
    private static int savedColor = 0;
    /**
     * Screen rectangle onto which shape space is scaled: 0..255 in byte mode, 0..65535 in short
     * mode, and 0..16384 for points and regions.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set once any paint has reached the draw loop; getRenderedBounds only trusts the accumulated
     * bounds after that.
     */
    private boolean rendered;
    /**
     * True until the first endpoint of a paint is recorded; expandBounds then seeds min and max
     * from that point instead of from zero.
     */
    private boolean boundsUnset;
    private int boundsMinX;
    private int boundsMaxX;
    private int boundsMinY;
    private int boundsMaxY;
    /**
     * Graphics clip in screen pixels, inclusive on both ends, refreshed by setupClip at the start
     * of each paint.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    /**
     * Clip rectangle converted back into shape space; rangeOverlaps tests each segment's box
     * against it so that lines outside the clip are skipped before any transform.
     */
    private static int texLeft;
    private static int texTop;
    private static int texRight;
    private static int texBottom;
    private boolean thickLines;
    /**
     * Pen state carried between drawLineTo calls: prevPoint holds the last shape-space point, and
     * startPoint holds the screen point where the next line begins.
     */
    private static int[] startPoint = new int[2];
    private static int[] prevPoint = new int[2];
    private static boolean hasPrevPoint;
    /**
     * Bit per element in four 64-bit words, so at most 256 elements can be selected in one paint.
     */
    private static long[] visibleMask = new long[4];
    private static int[] endPoint = new int[2];
    private static int[] boundsRect = new int[4];
    /**
     * Scratch array that receives the three decoded type arrays in readFrom; it is shared by all
     * instances.
     */
    private static Object[] loadBuffer = new Object[3];
    /**
     * Number of drawLine calls since resetDrawCount; a thickened line counts twice.
     */
    public static int drawCount = 0;
    /**
     * Value read as a short by readExtraData; 16384 when the resource has no extra data.
     */
    public int scale;
    /**
     * Optional stored bounding corners from the extra data, used by getStoredBounds when nothing
     * has been rendered.
     */
    private byte[] byteBounds;
    private short[] shortBounds;
    private int pointCount;
    private int regionCount;
    /**
     * Ids of the named points and regions, compared as unsigned bytes by indexOfId; the position
     * arrays below hold the matching coordinates.
     */
    private byte[] pointIds;
    private byte[] regionIds;
    /**
     * Two ints per point (x, y) in the 0..16384 space.
     */
    private int[] pointPositions;
    /**
     * Four ints per region (x, y, width, height) in the same 0..16384 space as the points.
     */
    private int[] regionRects;
    /**
     * Scratch arrays for coordinate transforms, allocated once per instance so that painting does
     * not allocate.
     */
    public byte[] byteRect;
    public byte[] bytePoint;
    public short[] shortRect;
    public short[] shortPoint;

    /**
     * Allocates the scratch arrays first because reset does not recreate them; reset then sets
     * every other field to its empty default.
     */
    public ShapeAnimation() {
        byteRect = new byte[4];
        bytePoint = new byte[2];
        shortRect = new short[4];
        shortPoint = new short[2];
        reset();
    }

    /**
     * Returns the object to its empty state: nothing is loaded, the viewport is 240 by 320 at the
     * origin, the frame rate is 12 and playback is stopped.
     */
    public final void reset() {
        header = 0;
        flags = 0;
        width = 0;
        height = 0;
        percent = 100;
        frameCount = 0;
        deltaEncoded = false;
        transform = 0;
        coordMode = 0;
        // Clears the nested frame arrays slot by slot before dropping them; copyFrom shares these
        // arrays, so resetting one instance also empties the frames of every copy made from it.
        if (byteFrames != null) {
            for (int i = 0; i < byteFrames.length; i++) {
                if (byteFrames[i] != null) {
                    for (int j = 0; j < byteFrames[i].length; j++)
                        byteFrames[i][j] = null;

                    byteFrames[i] = null;
                }
            }

            byteFrames = null;
        }
        if (shortFrames != null) {
            for (int i = 0; i < shortFrames.length; i++) {
                if (shortFrames[i] != null) {
                    for (int j = 0; j < shortFrames[i].length; j++)
                        shortFrames[i][j] = null;

                    shortFrames[i] = null;
                }
            }

            shortFrames = null;
        }
        frameElements = null;
        input = null;
        pendingByte = 0;
        lastByte = 0;
        byteCoords = null;
        shortCoords = null;
        elementCount = 0;
        elementTypes = null;
        filterElement = -1;
        currentFrame = 0;
        frameRate = 12;
        elapsedTime = 0;
        playing = false;
        looping = false;
        palette = null;
        paletteSize = 0;
        paletteOverride = false;
        overrideColor = 0;
        hasOverrideColor = false;
        thickLines = false;
        // Matches the static clip defaults set two lines below, which cover pixels 0..239 by
        // 0..319.
        setViewport(0, 0, 240, 320);
        rendered = false;
        boundsUnset = true;
        boundsMaxX = boundsMinX = boundsMaxY = boundsMinY = 0;
        // These are static, so resetting any instance changes the clip seen by all of them until
        // the next setupClip.
        clipRight = clipLeft = clipBottom = clipTop = 0;
        clipRight = 239;
        clipBottom = 319;
        texTop = texLeft = texBottom = texRight = 0;
        scale = 16384;
        byteBounds = null;
        shortBounds = null;
        pointCount = 0;
        regionCount = 0;
        pointIds = null;
        pointPositions = null;
        regionIds = null;
        regionRects = null;
    }

    /**
     * Copies every field from otherAnim; frame arrays, palette, element table, points and regions
     * are shared by reference rather than duplicated, so setByteFrame or setShortFrame on either
     * object changes both.
     */
    public final void copyFrom(ShapeAnimation otherAnim) {
        header = otherAnim.header;
        flags = otherAnim.flags;
        width = otherAnim.width;
        height = otherAnim.height;
        percent = otherAnim.percent;
        frameCount = otherAnim.frameCount;
        deltaEncoded = otherAnim.deltaEncoded;
        transform = otherAnim.transform;
        coordMode = otherAnim.coordMode;
        byteFrames = otherAnim.byteFrames;
        shortFrames = otherAnim.shortFrames;
        frameElements = otherAnim.frameElements;
        input = input;
        pendingByte = otherAnim.pendingByte;
        lastByte = otherAnim.lastByte;
        byteCoords = otherAnim.byteCoords;
        shortCoords = otherAnim.shortCoords;
        elementCount = otherAnim.elementCount;
        elementTypes = otherAnim.elementTypes;
        filterElement = otherAnim.filterElement;
        currentFrame = otherAnim.currentFrame;
        frameRate = otherAnim.frameRate;
        elapsedTime = otherAnim.elapsedTime;
        playing = otherAnim.playing;
        looping = otherAnim.looping;
        viewX = otherAnim.viewX;
        viewY = otherAnim.viewY;
        viewWidth = otherAnim.viewWidth;
        viewHeight = otherAnim.viewHeight;
        rendered = otherAnim.rendered;
        boundsUnset = otherAnim.boundsUnset;
        boundsMinX = otherAnim.boundsMinX;
        boundsMaxX = otherAnim.boundsMaxX;
        boundsMinY = otherAnim.boundsMinY;
        boundsMaxY = otherAnim.boundsMaxY;
        // The shared static clip and texture bounds go back to their defaults; the next paint
        // recomputes them in setupClip.
        clipTop = 0;
        clipLeft = 0;
        clipRight = 239;
        clipBottom = 319;
        texTop = 0;
        texLeft = 0;
        texRight = 0;
        texBottom = 0;
        palette = otherAnim.palette;
        paletteSize = otherAnim.paletteSize;
        paletteOverride = otherAnim.paletteOverride;
        overrideColor = otherAnim.overrideColor;
        hasOverrideColor = otherAnim.hasOverrideColor;
        thickLines = otherAnim.thickLines;
        scale = otherAnim.scale;
        byteBounds = otherAnim.byteBounds;
        shortBounds = otherAnim.shortBounds;
        pointCount = otherAnim.pointCount;
        regionCount = otherAnim.regionCount;
        pointIds = otherAnim.pointIds;
        pointPositions = otherAnim.pointPositions;
        regionIds = otherAnim.regionIds;
        regionRects = otherAnim.regionRects;
    }

    /**
     * Resets the object, then decodes the named resource through readFrom. Any exception is
     * swallowed, so a missing or truncated resource leaves the fields that were already filled.
     */
    public final void loadFromResource(String path) {
        reset();
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(path));
            readFrom(stream);
            stream.close();
        } catch (ClassNotFoundException ignored) {
        } catch (Exception ignored) {
        }
        // The viewport becomes the shape's own size at the origin, for example 240 by 320 after a
        // header that declares those dimensions, or 0 by 0 if nothing was read.
        setViewport(0, 0, width, height);
        currentFrame = 0;
    }

    public final void play() {
        playWithLoop(false);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Rewinds to frame 0 through seek before setting the flags; seek runs advance while playing is
     * still false, so no time is added.
     */
    public final void playWithLoop(boolean loop) {
        seek(0);
        playing = true;
        looping = loop;
    }

    /**
     * Rewinds the clock but leaves currentFrame alone until the next advance, seek or setTime;
     * pause keeps elapsedTime.
     */
    public final void stop() {
        elapsedTime = 0;
        playing = false;
    }

    public final void pause() {
        playing = false;
    }

    /**
     * Adds delta only while playing, then wraps or clamps the clock to one pass of the animation
     * and recomputes currentFrame from it.
     */
    public final void advance(long delta) {
        if (playing)
            elapsedTime += delta;
        // Length of one pass in whole milliseconds: 24 frames at 12 frames per second give 24 *
        // 1000 / 12 = 2000.
        int duration = frameCount * 1000 / frameRate;
        if (elapsedTime >= duration) {
            if (looping) {
                if (duration == 0)
                    elapsedTime = 0;
                else {
                    // Wraps by repeated subtraction, so a large delta keeps only its remainder:
                    // 2500 ms on a 2000 ms loop becomes 500, which is frame 500 * 12 / 1000 = 6.
                    while (elapsedTime >= duration)
                        elapsedTime -= duration;
                }
            } else {
                // Without looping, the clock stops one millisecond before the end so the last
                // frame stays shown: 1999 * 12 / 1000 = 23 for 24 frames. With zero frames this
                // yields -1, and the division below truncates that to frame 0.
                elapsedTime = duration - 1;
                playing = false;
            }
        }
        // Truncating division: 500 ms at 12 frames per second gives 6000 / 1000 = frame 6.
        currentFrame = (int) ((elapsedTime * frameRate) / 1000L);
    }

    public final void setViewport(int x, int y, int w, int h) {
        storeViewport(x, y, w, h);
    }

    public final void applyViewport(int[] rect) {
        storeViewport(rect[0], rect[1], rect[2], rect[3]);
    }

    public final void getViewport(int[] rect) {
        rect[0] = viewX;
        rect[1] = viewY;
        rect[2] = viewWidth;
        rect[3] = viewHeight;
    }

    private void storeViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Returns the previous setting so that a caller can restore it after a temporary change; while
     * enabled, applyColor ignores the palette.
     */
    public final boolean setPaletteOverride(boolean enabled) {
        boolean previous = paletteOverride;
        paletteOverride = enabled;
        return previous;
    }

    public static void resetDrawCount() {
        drawCount = 0;
    }

    /**
     * Rounds the time up so that the truncating division in advance lands back on the same frame:
     * frame 5 at 12 frames per second gives (5000 + 11) / 12 = 417 ms, and 417 * 12 / 1000 = 5,
     * whereas 416 ms would give frame 4.
     */
    public final void seek(int frame) {
        elapsedTime = (frame * 1000 + (frameRate - 1)) / frameRate;
        advance(0L);
    }

    /**
     * Marks that no frame is selected and stops playback; advance, seek or setTime set a real
     * frame again.
     */
    public final void clearFrame() {
        currentFrame = -1;
        playing = false;
    }

    /**
     * Jumps to an absolute time in milliseconds, then lets advance wrap or clamp it and pick the
     * frame.
     */
    public final void setTime(long time) {
        elapsedTime = time;
        advance(0L);
    }

    public final void setOverrideColor(int color) {
        overrideColor = color;
        hasOverrideColor = true;
    }

    /**
     * Mask 7 selects element types 0, 1 and 2 without the before/after modes of
     * computeVisibleMask.
     */
    public final void paint(Graphics graphics) {
        paintFrame(graphics, 7, false);
    }

    public final void paintFlipped(Graphics graphics, boolean flipped) {
        paintFrame(graphics, 7, flipped);
    }

    /**
     * -1 for both jitter bounds turns the random offsets in drawLineTo off.
     */
    public final void paintWithFlags(Graphics graphics, int layerMask) {
        paintInternal(graphics, layerMask, false, -1, -1);
    }

    /**
     * Draws with each line endpoint moved by a random amount between jitterMin and jitterMax on
     * each axis, with a random sign.
     */
    public final void paintOffset(Graphics graphics, int layerMask, int jitterMin, int jitterMax) {
        paintInternal(graphics, layerMask, false, jitterMin, jitterMax);
    }

    // Low 14 bits select element types; 0x4000 keeps elements before the first
    // selected one, 0x8000 keeps the elements after it.
    private long[] computeVisibleMask(int layerMask, int[] elements) {
        // Bit n of the type mask stands for element type n, as computed from the element's type
        // byte below.
        int typeMask = layerMask & 0x3fff;
        boolean drawBefore = (layerMask & 0x4000) != 0;
        boolean drawAfter = (layerMask & 0x8000) != 0;
        boolean matched = false;
        long[] mask = visibleMask;
        for (int i = 0; i < 4; i++) mask[i] = 0L;
        int word = 0;
        // Elements with no segments in this frame are never selected and never set matched. In
        // before/after mode the first element of a selected type is itself left out; elements
        // before it are kept with 0x4000 and elements after it, of any type, with 0x8000.
        for (int element = 0; element < elementCount; element++) {
            if (filterElement == -1 || filterElement == element) {
                int count = elements[element] & 0xffff;
                if (count > 0) {
                    byte typeByte = elementTypes[element];
                    // Type 0 maps to bit 1, type 1 to bit 2 and type 2 to bit 4, so the mask 7
                    // used by paint covers all three.
                    int typeBit = 1 << ((typeByte & 7) >> 0);
                    // In plain mode, an element is kept exactly when its type bit is in the mask,
                    // for example type 1 under mask 2.
                    if (!drawBefore && !drawAfter) {
                        if ((typeMask & typeBit) != 0)
                            mask[word] |= 1L << element;
                    } else if (!matched && (typeMask & typeBit) != 0)
                        matched = true;
                    else if (drawBefore && !matched || drawAfter && matched)
                        mask[word] |= 1L << element;
                }
                // Every 64 elements the bit index moves to the next long, matching how
                // paintInternal walks the mask.
                if (((element + 1) & 0x3f) == 0) {
                    word++;
                }
            }
        }

        return mask;
    }

    private static void saveColor(Graphics graphics) {
        savedColor = graphics.getColor();
    }

    private static void restoreColor(Graphics graphics) {
        graphics.setColor(savedColor);
    }

    /**
     * Chooses the line color from three sources in order: the override color, the palette entry,
     * then the color saved at the start of the paint.
     */
    private void applyColor(Graphics graphics, int type, int colorIndex) {
        int color = savedColor;
        // The test 2 & (1 << type) is nonzero only for type 1, so the override color never applies
        // to other types.
        if (hasOverrideColor && (2 & 1 << type) != 0)
            color = overrideColor;
        else if (palette != null && !paletteOverride)
            color = palette[colorIndex];
        graphics.setColor(color);
    }

    /**
     * Maps the header's corner coordinates through transform and the viewport and returns an
     * inclusive screen rectangle as x, y, width, height.
     */
    public final void getBounds(int[] rect) {
        switch (coordMode) {
            case 0: {
                transformPoint(byteCoords[0], byteCoords[1], rect, 0);
                transformPoint(byteCoords[2], byteCoords[3], rect, 2);
                break;
            }
            case 1: {
                transformShortPoint(shortCoords[0], shortCoords[1], rect, 0);
                transformShortPoint(shortCoords[2], shortCoords[3], rect, 2);
                break;
            }
        }
        if (rect[0] > rect[2]) {
            int tmp = rect[0];
            rect[0] = rect[2];
            rect[2] = tmp;
        }
        if (rect[1] > rect[3]) {
            int tmp = rect[1];
            rect[1] = rect[3];
            rect[3] = tmp;
        }
        // Converts the sorted corners to an inclusive size: corners (20,10) and (50,40) give width
        // 31 and height 31.
        rect[2] = rect[2] - rect[0] + 1;
        rect[3] = rect[3] - rect[1] + 1;
    }

    private void expandBoundsAt(int[] point, int offset) {
        expandBounds(point[offset], point[offset + 1]);
    }

    /**
     * Widens the rendered box by one screen point; the first call after resetBounds takes the
     * point as both minimum and maximum.
     */
    private void expandBounds(int x, int y) {
        if (boundsUnset) {
            boundsMaxX = boundsMinX = x;
            boundsMaxY = boundsMinY = y;
            boundsUnset = false;
            return;
        }
        if (x < boundsMinX)
            boundsMinX = x;
        if (x > boundsMaxX)
            boundsMaxX = x;
        if (y < boundsMinY)
            boundsMinY = y;
        if (y > boundsMaxY)
            boundsMaxY = y;
    }

    private void resetBounds() {
        boundsUnset = true;
        boundsMinX = boundsMaxX = boundsMinY = boundsMaxY = 0;
    }

    /**
     * Prefers the box accumulated by the last paint. When that paint drew no line (for example
     * because intersectsClip returned false after resetBounds), it falls back to the stored
     * extra-data bounds, and otherwise writes zeros and returns false.
     */
    public final boolean getRenderedBounds(int[] rect) {
        if (rendered && !boundsUnset) {
            rect[0] = boundsMinX;
            rect[1] = boundsMinY;
            rect[2] = boundsMaxX - boundsMinX + 1;
            rect[3] = boundsMaxY - boundsMinY + 1;
            return true;
        }
        if (getStoredBounds(rect))
            return true;
        rect[3] = rect[2] = rect[1] = rect[0] = 0;
        return false;
    }

    /**
     * Must run before any segment is tested: it refreshes the static clip from the Graphics object
     * and converts it into shape space for whichever coordinate mode has frames loaded.
     */
    private void setupClip(Graphics graphics) {
        clipLeft = graphics.getClipX();
        clipTop = graphics.getClipY();
        clipRight = (clipLeft + graphics.getClipWidth()) - 1;
        clipBottom = (clipTop + graphics.getClipHeight()) - 1;
        if (coordMode == 1) {
            if (shortFrames != null) {
                computeShortTexBounds();
                return;
            }
        } else {
            if (byteFrames != null) {
                computeByteTexBounds();
            }
        }
    }

    /**
     * Tests the transformed header rectangle against the clip so that paintInternal can skip a
     * frame that lies wholly off-screen.
     */
    private boolean intersectsClip() {
        int[] rect = boundsRect;
        getBounds(rect);
        int left = rect[0];
        int top = rect[1];
        int right = rect[0] + rect[2];
        int bottom = rect[1] + rect[3];
        return right >= clipLeft && left <= clipRight && bottom >= clipTop && top <= clipBottom;
    }

    /**
     * Tests the bounding box of one segment, given in shape space, against the shape-space clip
     * from computeByteTexBounds or computeShortTexBounds; touching edges count as overlapping.
     */
    private static boolean rangeOverlaps(int x1, int y1, int x2, int y2) {
        int minX;
        int maxX;
        if (x1 < x2) {
            minX = x1;
            maxX = x2;
        } else {
            minX = x2;
            maxX = x1;
        }
        int minY;
        int maxY;
        if (y1 < y2) {
            minY = y1;
            maxY = y2;
        } else {
            minY = y2;
            maxY = y1;
        }
        return maxX >= texLeft && minX <= texRight && maxY >= texTop && minY <= texBottom;
    }

    /**
     * Edges are inclusive, so a viewport at x 0 and 240 wide accepts x from 0 to 240; inside it,
     * the answer comes from checkTouch.
     */
    public final boolean containsPoint(int x, int y) {
        if (x < viewX || x > viewX + viewWidth || y < viewY || y > viewY + viewHeight)
            return false;
        else
            return checkTouch();
    }

    private static boolean checkTouch() {
        return false;
    }

    public final boolean pointerHit(int x, int y) {
        return pointerEnabled();
    }

    private static boolean pointerEnabled() {
        return false;
    }

    /**
     * Decodes every frame in order, passing each frame's arrays and element records to the next
     * frame so that delta-encoded segments can be copied from it. Each type whose frames are all
     * null or empty is replaced by null in layers.
     */
    private void loadByteFrames(Object[] layers) {
        Object[] decoded = new Object[3];
        Object[] previous = new Object[3];
        byte[][][] type0Frames = new byte[frameCount][][];
        byte[][][] type1Frames = new byte[frameCount][][];
        byte[][] type2Frames = new byte[frameCount][];
        layers[0] = type0Frames;
        layers[1] = type1Frames;
        layers[2] = type2Frames;
        frameElements = new int[frameCount][];
        int[] prevElements = null;
        boolean[] hasData = new boolean[3];
        for (int i = 0; i < 3; i++)
            hasData[i] = false;

        for (int frame = 0; frame < frameCount; frame++) {
            frameElements[frame] = new int[elementCount];
            decodeByteLayer(previous, prevElements, decoded, frameElements[frame]);
            type0Frames[frame] = (byte[][]) decoded[0];
            type1Frames[frame] = (byte[][]) decoded[1];
            type2Frames[frame] = (byte[]) decoded[2];
            if (type0Frames[frame] != null && type0Frames[frame].length > 0)
                hasData[0] = true;
            if (type1Frames[frame] != null && type1Frames[frame].length > 0)
                hasData[1] = true;
            if (type2Frames[frame] != null && type2Frames[frame].length > 0)
                hasData[2] = true;
            // The per-frame element records and arrays become the reference for the next frame's
            // delta decode.
            for (int i = 0; i < 3; i++)
                previous[i] = decoded[i];

            prevElements = frameElements[frame];
        }

        // A type whose frames all have no segments is replaced by null, so callers see null rather
        // than an array of empty frames.
        for (int i = 0; i < 3; i++)
            if (!hasData[i])
                layers[i] = null;

    }

    /**
     * Same frame loop as loadByteFrames, but for short coordinates: each frame holds 16-bit x,y
     * pairs.
     */
    private void loadShortFrames(Object[] layers) {
        Object[] decoded = new Object[3];
        Object[] previous = new Object[3];
        short[][][] type0Frames = new short[frameCount][][];
        short[][][] type1Frames = new short[frameCount][][];
        short[][] type2Frames = new short[frameCount][];
        layers[0] = type0Frames;
        layers[1] = type1Frames;
        layers[2] = type2Frames;
        frameElements = new int[frameCount][];
        int[] prevElements = null;
        boolean[] hasData = new boolean[3];
        for (int i = 0; i < 3; i++)
            hasData[i] = false;

        for (int frame = 0; frame < frameCount; frame++) {
            frameElements[frame] = new int[elementCount];
            decodeShortLayer(previous, prevElements, decoded, frameElements[frame]);
            type0Frames[frame] = (short[][]) decoded[0];
            type1Frames[frame] = (short[][]) decoded[1];
            type2Frames[frame] = (short[]) decoded[2];
            if (type0Frames[frame] != null && type0Frames[frame].length > 0)
                hasData[0] = true;
            if (type1Frames[frame] != null && type1Frames[frame].length > 0)
                hasData[1] = true;
            if (type2Frames[frame] != null && type2Frames[frame].length > 0)
                hasData[2] = true;
            for (int i = 0; i < 3; i++)
                previous[i] = decoded[i];

            prevElements = frameElements[frame];
        }

        for (int i = 0; i < 3; i++)
            if (!hasData[i])
                layers[i] = null;

    }

    /**
     * Reads the leading int and header, then decodes all frames with the byte or short decoder
     * that coordMode selects. The static input is set only for the duration of the decode, so this
     * must not run for two instances at once.
     */
    private void readFrom(DataInputStream stream) {
        // Static scratch array; its contents are overwritten by each load.
        Object[] layers = loadBuffer;
        try {
            header = stream.readInt();
        } catch (IOException ignored) {
        }
        input = stream;
        readHeader();
        switch (coordMode) {
            case 0:
                loadByteFrames(layers);
                // Only the type 0 layer is kept; the decoded type 1 and type 2 arrays are not
                // stored in any field.
                byteFrames = (byte[][][]) layers[0];
                break;

            case 1:
                loadShortFrames(layers);
                shortFrames = (short[][][]) layers[0];
                break;
        }
        // Drops the stream reference so that later static reads cannot reach a closed stream.
        input = null;
        currentFrame = 0;
    }

    public final void paintFrame(Graphics graphics, int layerMask, boolean flipped) {
        paintInternal(graphics, layerMask, flipped, -1, -1);
    }

    /**
     * Starts a fresh rendered box, prepares the clip and returns early when the frame lies
     * off-screen. Otherwise it walks the selected elements of currentFrame and draws their
     * polylines, then restores the caller's color.
     */
    private void paintInternal(Graphics graphics, int layerMask, boolean flipped, int jitterMin, int jitterMax) {
        resetBounds();
        setupClip(graphics);
        // An early return leaves the Graphics color untouched, because saveColor has not run yet.
        if (!intersectsClip())
            return;
        saveColor(graphics);
        // The mask is the shared static array, and the loop below consumes it by shifting, so it
        // is only valid for this one pass.
        long[] mask = computeVisibleMask(layerMask, frameElements[currentFrame]);
        int element = 0;
        int word = 0;
        while (element < elementCount) {
            // Bit 0 of the current word always belongs to the element being visited, because the
            // word is shifted right once per element.
            if ((mask[word] & 1L) != 0L) {
                int entry = frameElements[currentFrame][element];
                // Unpacks the frame record: 0x00030002 means the element's segments start at index
                // 3 and there are 2 of them.
                int start = entry >> 16;
                int count = entry & 0xffff;
                if (count > 0) {
                    byte typeByte = elementTypes[element];
                    int type = (typeByte & 7) >> 0;
                    // Bits 3 to 5 give a palette index from 0 to 7.
                    int colorIndex = (typeByte & 0x38) >> 3;
                    applyColor(graphics, type, colorIndex);
                    // Only type 0 entries reach a draw call; other types still set the Graphics
                    // color.
                    if (coordMode == 1) {
                        switch (type) {
                            case 0: {
                                if (shortFrames != null && shortFrames[currentFrame] != null)
                                    drawShortSegments(graphics, shortFrames[currentFrame], start, count, flipped, jitterMin, jitterMax);
                                break;
                            }
                        }
                    } else {
                        switch (type) {
                            case 0: {
                                if (byteFrames != null && byteFrames[currentFrame] != null)
                                    drawSegments(graphics, byteFrames[currentFrame], start, count, flipped, jitterMin, jitterMax);
                                break;
                            }
                        }
                    }
                }
            }
            // Shifting after each element brings the next element's bit to position 0; once a word
            // becomes zero, the while loop below jumps element to the first index of the next
            // nonzero word, or past 255 when none is left.
            mask[word] >>= 1;
            element++;
            if ((element & 0x3f) == 0)
                word++;
            // skip empty 64-element words
            while (word < 4 && mask[word] == 0L) {
                word++;
                element = word << 6;
            }
        }

        restoreColor(graphics);
        rendered = true;
    }

    /**
     * Returns the segments of the frame being shown, or null when no byte frames were loaded.
     */
    public final byte[][] getByteFrame() {
        if (byteFrames == null)
            return null;
        else
            return byteFrames[currentFrame];
    }

    public final short[][] getShortFrame() {
        if (shortFrames == null)
            return null;
        else
            return shortFrames[currentFrame];
    }

    /**
     * Replaces the segments of the current frame in place; copies made with copyFrom see the
     * change because they share byteFrames.
     */
    public final void setByteFrame(byte[][] frame) {
        if (byteFrames == null)
            return;
        else {
            byteFrames[currentFrame] = frame;
            return;
        }
    }

    public final void setShortFrame(short[][] frame) {
        if (shortFrames == null)
            return;
        else {
            shortFrames[currentFrame] = frame;
            return;
        }
    }

    /**
     * pendingByte is cleared on every read so it never carries state from one read to the next.
     */
    private byte readByte() {
        pendingByte = 0;
        return readRawByte();
    }

    private byte readRawByte() {
        return readStreamByte();
    }

    private short readShort() {
        pendingByte = 0;
        return readRawShort();
    }

    private short readRawShort() {
        return readStreamShort();
    }

    private int readShortAsInt() {
        return readShort();
    }

    // one byte for values up to 127, otherwise 15 bits over two bytes
    private short readVarShort() {
        // Values up to 127 take one byte; otherwise the high byte's low 7 bits come first: bytes
        // 0x81 0x02 give (1 << 8) | 2 = 258.
        int value = readByte() & 0xff;
        if (value <= 127)
            return (short) value;
        else
            return (short) ((value & 0x7f) << 8 | readByte() & 0xff);
    }

    /**
     * Returns 0 when the read fails, including at end of stream, so truncated data decodes as
     * zeros rather than stopping the load.
     */
    private static byte readStreamByte() {
        byte value = 0;
        try {
            value = input.readByte();
        } catch (IOException ignored) {
        }
        return value;
    }

    private static short readStreamShort() {
        short value = 0;
        try {
            value = input.readShort();
        } catch (IOException ignored) {
        }
        return value;
    }

    /**
     * Fills length bytes starting at offset, calling read until a call returns at least the number
     * still missing.
     */
    private static void readBytes(byte[] buffer, int offset, int length) {
        try {
            int pos = offset;
            int remaining = length;
            int count;
            boolean more = true;
            // read returns a byte count, not a position; the next call starts that many bytes on.
            do
                if ((count = input.read(buffer, pos, remaining)) >= remaining)
                    more = false;
                else {
                    pos += count;
                    remaining -= count;
                }
            while (more);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads big-endian shorts one by one; an IOException stops the fill and leaves the remaining
     * slots as they were.
     */
    private static void readShorts(short[] buffer, int offset, int length) {
        try {
            for (int i = offset; i < offset + length; i++)
                buffer[i] = input.readShort();

        } catch (IOException ignored) {
        }
    }

    /**
     * Parses the header in stream order: the flag byte, an optional skipped byte, width, height
     * and frame rate as variable-length shorts, optional extra data, four corner coordinates, then
     * the palette, the element types and the frame count.
     */
    private void readHeader() {
        int headerFlags = readByte() & 0xff;
        flags = headerFlags & 7;
        // Only the pattern 01 in bits 4 and 5 (value 16) enables delta decoding; 00, 10 and 11 all
        // disable it.
        deltaEncoded = (headerFlags & 0x30) == 16;
        coordMode = (headerFlags & 8) >> 3;
        if ((headerFlags & 0x80) != 0)
            readByte(); // unused byte read
        width = readVarShort();
        height = readVarShort();
        // An integer percentage, truncated: width 100 and height 30 give 333.
        percent = (width * 100) / height;
        frameRate = readVarShort();
        if ((headerFlags & 0x40) != 0)
            readExtraData();
        switch (coordMode) {
            case 0:
                byteCoords = new byte[4];
                readBytesInto(byteCoords, 0, 4);
                shortCoords = null;
                break;

            case 1:
                shortCoords = new short[4];
                readShortsInto(shortCoords, 0, 4);
                byteCoords = null;
                break;
        }
        // Palette entries are three bytes each, packed big-endian into 0xRRGGBB.
        short colorCount = readVarShort();
        palette = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            int rgb = 0;
            for (int j = 0; j < 3; j++)
                rgb = (rgb << 8) | readByte() & 0xff;

            palette[i] = rgb;
        }

        paletteSize = colorCount;
        // Element indices in frame data are single unsigned bytes, so only elements 0 to 255 can
        // be addressed there, which matches the 256-bit visibleMask.
        elementCount = readVarShort();
        elementTypes = new byte[elementCount];
        for (int i = 0; i < elementCount; i++)
            elementTypes[i] = readByte();

        frameCount = readVarShort();
    }

    private void readBytesInto(byte[] buffer, int offset, int length) {
        readBytes(buffer, offset, length);
    }

    /**
     * Decodes one frame. A count is followed by entries, each naming an element and appending
     * segments to the array of that element's type, and the element's record stores where its
     * segments start and how many there are. Segments from earlier entries in the same frame stay
     * in front.
     */
    private void decodeByteLayer(Object[] previous, int[] prevElements, Object[] decoded, int[] elements) {
        byte[][] prevType0 = (byte[][]) previous[0];
        byte[][] prevType1 = (byte[][]) previous[1];
        byte[][] type0 = null;
        byte[][] type1 = null;
        byte[] type2 = null;
        for (int i = 0; i < elementCount; i++)
            elements[i] = 0;

        // The element records were zeroed above, so any element not listed in this frame draws
        // nothing.
        short entryCount = readVarShort();
        for (int i = 0; i < entryCount; i++) {
            int element = readByte() & 0xff;
            byte typeByte = elementTypes[element];
            int type = (typeByte & 7) >> 0;
            int start = 0;
            int added = 0;
            int prevStart = 0;
            int prevCount = 0;
            // Without a previous frame (the first frame), prevStart and prevCount stay 0, so no
            // segments can be reused.
            if (prevElements != null) {
                prevStart = prevElements[element];
                prevStart >>= 16;
                prevCount = prevElements[element] & 0xffff;
            }
            switch (type) {
                case 0: {
                    // The new segments are appended, so they start at the array's old length: with
                    // 5 segments already decoded and 3 added, the record reads start 5, count 3.
                    start = type0 != null ? type0.length : 0;
                    type0 = decodeByteSegments(prevType0, prevStart, prevCount, type0);
                    added = type0 != null ? type0.length - start : 0;
                    break;
                }
                case 1: {
                    start = type1 != null ? type1.length : 0;
                    type1 = decodeByteSegments(prevType1, prevStart, prevCount, type1);
                    added = type1 != null ? type1.length - start : 0;
                    break;
                }
                // Type 2 records count groups of four values; the array comes from
                // createByteBuffer, and when that is null, added stays 0.
                case 2: {
                    start = type2 != null ? type2.length / 4 : 0;
                    type2 = createByteBuffer();
                    added = type2 != null ? (type2.length / 4) - start : 0;
                    break;
                }
            }
            // An element listed twice keeps only its last record, although the segments of both
            // entries remain in the array.
            if (added > 0) {
                elements[element] = ((start & 0xffff) << 16) | (added & 0xffff);
            }
        }
        decoded[0] = type0;
        decoded[1] = type1;
        decoded[2] = type2;
    }

    /**
     * Builds a new segment array from three parts: the segments already decoded for this type, the
     * reused previous-frame segments with deltas applied, then fresh segments read whole. Reused
     * segments get new arrays, so the previous frame keeps its own data.
     */
    private byte[][] decodeByteSegments(byte[][] prevSegments, int prevStart, int prevCount, byte[][] segments) {
        int existing = segments != null ? segments.length : 0;
        int reused = 0;
        byte[][] kept = null;
        byte[][] result = null;
        if (deltaEncoded) {
            int total = 0;
            if (prevSegments != null) {
                total = prevCount;
                kept = new byte[prevCount][];
            }
            // The code loop runs at least once, so a delta-encoded entry always carries one code
            // byte, even with no previous segments. With 4 previous segments, codes 0x21 then 0x10
            // keep segments 0 and 1, skip 2 and keep 3.
            int pos = 0;
            byte code;
            // high nibble: segments kept from the previous frame, low nibble: segments skipped
            do {
                code = readByte();
                int keep = (code & 0xf0) >> 4;
                int skip = code & 0xf;
                if (keep > 0)
                    System.arraycopy(prevSegments, prevStart + pos, kept, reused, keep);
                pos += keep + skip;
                reused += keep;
            }
            while (pos < total);
            // Each reused segment then reads one delta byte per point, in the same order as its
            // points.
            for (int i = 0; i < reused; i++) {
                int length = kept[i].length;
                byte[] old = kept[i];
                kept[i] = new byte[length];
                for (int j = 0; j < length; j += 2) {
                    code = readByte();
                    // The high nibble is shifted from a signed byte, so it ranges from -8 to 7;
                    // the low nibble is sign-extended by shifting it up and back down.
                    int dx = code >> 4;
                    byte dy = (byte) (code & 0xf);
                    dy = (byte) (dy << 4);
                    dy = (byte) (dy >> 4);
                    // Each delta step is 3 units, and the result is clamped to 0..255: code 0xF2
                    // moves a point by x -3 and y +6.
                    int x = (old[j + 0] & 0xff) + dx * 3;
                    int y = (old[j + 1] & 0xff) + dy * 3;
                    if (x < 0)
                        x = 0;
                    else if (x > 255)
                        x = 255;
                    if (y < 0)
                        y = 0;
                    else if (y > 255)
                        y = 255;
                    kept[i][j + 0] = (byte) x;
                    kept[i][j + 1] = (byte) y;
                }

            }

        }
        // Each fresh segment is a point count followed by that many x,y byte pairs.
        short newCount = readVarShort();
        result = new byte[existing + reused + newCount][];
        if (existing > 0 && segments != null)
            System.arraycopy(segments, 0, result, 0, existing);
        if (reused > 0 && kept != null)
            System.arraycopy(kept, 0, result, existing, reused);
        for (int i = 0; i < newCount; i++) {
            short points = readVarShort();
            // A segment of n points occupies 2n bytes; drawPolyline needs at least two points.
            result[existing + reused + i] = new byte[points * 2];
            readBytesInto(result[existing + reused + i], 0, points * 2);
        }

        return result;
    }

    private static byte[] createByteBuffer() {
        return null;
    }

    private void readShortsInto(short[] buffer, int offset, int length) {
        readShorts(buffer, offset, length);
    }

    /**
     * Same frame layout as decodeByteLayer, with segments held as short arrays; element indices
     * are still single bytes.
     */
    private void decodeShortLayer(Object[] previous, int[] prevElements, Object[] decoded, int[] elements) {
        short[][] prevType0 = (short[][]) previous[0];
        short[][] prevType1 = (short[][]) previous[1];
        short[][] type0 = null;
        short[][] type1 = null;
        short[] type2 = null;
        for (int i = 0; i < elementCount; i++)
            elements[i] = 0;

        short entryCount = readVarShort();
        for (int i = 0; i < entryCount; i++) {
            int element = readByte() & 0xff;
            byte typeByte = elementTypes[element];
            int type = (typeByte & 7) >> 0;
            int start = 0;
            int added = 0;
            int prevStart = 0;
            int prevCount = 0;
            if (prevElements != null) {
                prevStart = prevElements[element];
                prevStart >>= 16;
                prevCount = prevElements[element] & 0xffff;
            }
            switch (type) {
                case 0: {
                    start = type0 != null ? type0.length : 0;
                    type0 = decodeShortSegments(prevType0, prevStart, prevCount, type0);
                    added = type0 != null ? type0.length - start : 0;
                    break;
                }
                case 1: {
                    start = type1 != null ? type1.length : 0;
                    type1 = decodeShortSegments(prevType1, prevStart, prevCount, type1);
                    added = type1 != null ? type1.length - start : 0;
                    break;
                }
                case 2: {
                    start = type2 != null ? type2.length / 4 : 0;
                    type2 = createShortBuffer();
                    added = type2 != null ? (type2.length / 4) - start : 0;
                    break;
                }
            }
            if (added > 0) {
                elements[element] = ((start & 0xffff) << 16) | (added & 0xffff);
            }
        }
        decoded[0] = type0;
        decoded[1] = type1;
        decoded[2] = type2;
    }

    /**
     * Same three-part merge as decodeByteSegments, but point deltas are shorts and coordinates are
     * 16-bit.
     */
    private short[][] decodeShortSegments(short[][] prevSegments, int prevStart, int prevCount, short[][] segments) {
        int existing = segments != null ? segments.length : 0;
        int reused = 0;
        short[][] kept = null;
        short[][] result = null;
        if (deltaEncoded) {
            int total = 0;
            if (prevSegments != null) {
                total = prevCount;
                kept = new short[prevCount][];
            }
            int pos = 0;
            byte code;
            // high nibble: segments kept from the previous frame, low nibble: segments skipped
            do {
                code = readByte();
                int keep = (code & 0xf0) >> 4;
                int skip = code & 0xf;
                if (keep > 0)
                    System.arraycopy(prevSegments, prevStart + pos, kept, reused, keep);
                pos += keep + skip;
                reused += keep;
            }
            while (pos < total);
            for (int i = 0; i < reused; i++) {
                int length = kept[i].length;
                short[] old = kept[i];
                kept[i] = new short[length];
                for (int j = 0; j < length; j += 2) {
                    // The high byte gives a signed dx and the low byte a signed dy, each
                    // multiplied by 64: 0x01FE moves a point by x +64 and y -128, clamped to
                    // 0..65535.
                    short delta = readShort();
                    int dx = delta >> 8;
                    byte dy = (byte) (delta & 0xff);
                    int x = (old[j + 0] & 0xffff) + (dx << 6);
                    int y = (old[j + 1] & 0xffff) + (dy << 6);
                    if (x < 0)
                        x = 0;
                    else if (x > 65535)
                        x = 65535;
                    if (y < 0)
                        y = 0;
                    else if (y > 65535)
                        y = 65535;
                    kept[i][j + 0] = (short) x;
                    kept[i][j + 1] = (short) y;
                }

            }

        }
        // Fresh segments are a varshort point count followed by 2n big-endian shorts.
        short newCount = readVarShort();
        result = new short[existing + reused + newCount][];
        if (existing > 0 && segments != null)
            System.arraycopy(segments, 0, result, 0, existing);
        if (reused > 0 && kept != null)
            System.arraycopy(kept, 0, result, existing, reused);
        for (int i = 0; i < newCount; i++) {
            short points = readVarShort();
            result[existing + reused + i] = new short[points * 2];
            readShortsInto(result[existing + reused + i], 0, points * 2);
        }

        return result;
    }

    private static short[] createShortBuffer() {
        return null;
    }

    /**
     * Converts the screen clip into 0..255 shape coordinates, undoes the rotation and sorts the
     * edges. A zero-sized viewport collapses the area to the point (0,0) instead of dividing by
     * zero.
     */
    private void computeByteTexBounds() {
        if (viewWidth == 0 || viewHeight == 0) {
            texLeft = 0;
            texTop = 0;
            texRight = 0;
            texBottom = 0;
            return;
        }
        // The subtraction binds tighter than the shift, so this is ((clipLeft - viewX) << 8) /
        // viewWidth: with a viewport at x 0 and 240 wide, clip pixel 239 maps to 61184 / 240 =
        // 254.
        texLeft = (clipLeft - viewX << 8) / viewWidth;
        texTop = (clipTop - viewY << 8) / viewHeight;
        texRight = (clipRight - viewX << 8) / viewWidth;
        texBottom = (clipBottom - viewY << 8) / viewHeight;
        // Clamps to the byte range so that the casts below do not wrap a negative or oversized
        // edge.
        if (texLeft < 0)
            texLeft = 0;
        if (texTop < 0)
            texTop = 0;
        if (texRight > 255)
            texRight = 255;
        if (texBottom > 255)
            texBottom = 255;
        // inverse rotation maps the clip back into shape space
        int inverse = transform;
        // Quarter-turn codes 4 and 12 undo each other, so they are swapped; the half turn (8) and
        // the mirror bits are passed through unchanged.
        if ((inverse & 0xc) == 4)
            inverse = (inverse & 0xfffffff3) | 0xc;
        else if ((inverse & 0xc) == 12)
            inverse = (inverse & 0xfffffff3) | 4;
        // Rotation can swap or reverse axes, so the two transformed corners are re-sorted below
        // into left/right and top/bottom order.
        byte[] rect = byteRect;
        transformCoords(inverse, (byte) texLeft, (byte) texTop, rect, 0);
        transformCoords(inverse, (byte) texRight, (byte) texBottom, rect, 2);
        texLeft = rect[0] & 0xff;
        texTop = rect[1] & 0xff;
        texRight = rect[2] & 0xff;
        texBottom = rect[3] & 0xff;
        if (texLeft > texRight) {
            int tmp = texLeft;
            texLeft = texRight;
            texRight = tmp;
        }
        if (texTop > texBottom) {
            int tmp = texTop;
            texTop = texBottom;
            texBottom = tmp;
        }
    }

    /**
     * Scales an unsigned byte coordinate onto the viewport with rounding: 128 on a 240-wide view
     * gives (30720 + 128) >> 8 = 120, and 255 gives 239.
     */
    public final int toScreenX(byte value) {
        return viewX + (((value & 0xff) * viewWidth + 128) >> 8);
    }

    public final int toScreenY(byte value) {
        return viewY + (((value & 0xff) * viewHeight + 128) >> 8);
    }

    /**
     * Applies the instance's transform to a byte point, then maps it to screen pixels through the
     * viewport.
     */
    private void transformPoint(byte x, byte y, int[] out, int offset) {
        byte[] point = bytePoint;
        transformToBytes(x, y, point, 0);
        out[offset + 0] = toScreenX(point[0]);
        out[offset + 1] = toScreenY(point[1]);
    }

    private void transformToBytes(byte x, byte y, byte[] out, int offset) {
        transformCoords(transform, x, y, out, offset);
    }

    // bit 0 mirrors x, bit 1 mirrors y, bits 2-3 rotate in quarter turns
    private static void transformCoords(int mode, byte x, byte y, byte[] out, int offset) {
        int tx = x & 0xff;
        int ty = y & 0xff;
        if ((mode & 1) != 0)
            tx = 255 - tx;
        if ((mode & 2) != 0)
            ty = 255 - ty;
        // Rotation is applied after mirroring: mode 4 sends (10,20) to (20,245), and mode 12 sends
        // (20,245) back to (10,20).
        switch (mode & 0xc) {
            case 4: {
                int tmp = tx;
                tx = ty;
                ty = 255 - tmp;
                break;
            }
            case 8:
                tx = 255 - tx;
                ty = 255 - ty;
                break;
            case 12: {
                int tmp = tx;
                tx = 255 - ty;
                ty = tmp;
                break;
            }
            default:
                break;
        }
        out[offset + 0] = (byte) tx;
        out[offset + 1] = (byte) ty;
    }

    /**
     * Draws segments start to start + count - 1 of one frame, each as an independent polyline.
     */
    private void drawSegments(Graphics graphics, byte[][] segments, int start, int count, boolean flipped, int jitterMin, int jitterMax) {
        int end = start + count;
        for (int i = start; i < end; i++)
            drawPolyline(graphics, segments[i], 0, segments[i].length, flipped, jitterMin, jitterMax);

    }

    /**
     * Points are packed x,y; the first call consumes two points and each later step one, so a
     * segment needs at least four values.
     */
    private void drawPolyline(Graphics graphics, byte[] points, int offset, int length, boolean flipped, int jitterMin, int jitterMax) {
        drawFirstSegment(graphics, points[offset + 0], points[offset + 1], points[offset + 2], points[offset + 3], flipped, jitterMin, jitterMax);
        for (int i = 4; i < length; i += 2)
            drawLineTo(graphics, points[offset + i], points[offset + i + 1], flipped, jitterMin, jitterMax);

    }

    /**
     * Seeds the pen with the first point and marks the screen start as unknown, so the first line
     * transforms both of its ends.
     */
    private void drawFirstSegment(Graphics graphics, byte x1, byte y1, byte x2, byte y2, boolean flipped, int jitterMin, int jitterMax) {
        prevPoint[0] = x1 & 0xff;
        prevPoint[1] = y1 & 0xff;
        hasPrevPoint = false;
        drawLineTo(graphics, x2, y2, flipped, jitterMin, jitterMax);
    }

    /**
     * Draws from the pen position to (x,y) when the segment's box meets the clip, recording both
     * screen endpoints in the rendered bounds. A skipped segment still moves the pen, and it
     * clears hasPrevPoint so the next drawn line transforms its start afresh.
     */
    private void drawLineTo(Graphics graphics, byte x, byte y, boolean flipped, int jitterMin, int jitterMax) {
        int prevX = prevPoint[0];
        int prevY = prevPoint[1];
        int nextX = x & 0xff;
        int nextY = y & 0xff;
        // The test runs on raw coordinates, before transform, against the inverse-transformed
        // clip, so off-screen lines cost no transform or draw.
        if (!rangeOverlaps(prevX, prevY, nextX, nextY)) {
            hasPrevPoint = false;
            prevPoint[0] = nextX;
            prevPoint[1] = nextY;
            return;
        }
        int[] from = startPoint;
        int[] to = endPoint;
        // When the previous line was drawn, startPoint already holds its screen end, so only the
        // new point is transformed.
        if (!hasPrevPoint)
            transformPoint((byte) prevX, (byte) prevY, from, 0);
        transformPoint(x, y, to, 0);
        // The mirror is about x = 120 on a 240-pixel-wide screen, independent of the viewport.
        if (flipped) {
            from[0] = 240 - from[0];
            to[0] = 240 - to[0];
        }
        // The bounds use the flipped positions without jitter, so they describe where the line
        // would sit without random offsets.
        expandBoundsAt(from, 0);
        expandBoundsAt(to, 0);
        drawCount++;
        int fromJitterX = 0;
        int fromJitterY = 0;
        int toJitterX = 0;
        int toJitterY = 0;
        // -1 disables jitter. Each offset's size comes from
        // GameMenuScreen.randomInRange(jitterMin, jitterMax), and its sign flips when
        // randomInRange(0, 1) returns 0.
        if (jitterMin != -1) {
            fromJitterX = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                fromJitterX *= -1;
            fromJitterY = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                fromJitterY *= -1;
            toJitterX = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                toJitterX *= -1;
            toJitterY = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                toJitterY *= -1;
        }
        graphics.drawLine(from[0] + fromJitterX, from[1] + fromJitterY, to[0] + toJitterX, to[1] + toJitterY);
        // The second line is shifted one pixel across the line's main direction: down when it is
        // wider than tall, right otherwise.
        if (thickLines) {
            drawCount++;
            int dx = to[0] - from[0];
            if (dx < 0)
                dx = -dx;
            int dy = to[1] - from[1];
            if (dy < 0)
                dy = -dy;
            if (dx > dy)
                graphics.drawLine(from[0] + fromJitterX, (from[1] + fromJitterY) + 1, to[0] + toJitterX, to[1] + toJitterY + 1);
            else
                graphics.drawLine(from[0] + fromJitterX + 1, from[1] + fromJitterY, to[0] + toJitterX + 1, to[1] + toJitterY);
        }
        // startPoint is the same array as from; the new start is stored unflipped because the next
        // call flips it again, so a flipped end of 200 is stored as 40 and becomes 200 once more.
        hasPrevPoint = true;
        prevPoint[0] = nextX;
        prevPoint[1] = nextY;
        startPoint[0] = flipped ? 240 - to[0] : to[0];
        startPoint[1] = to[1];
    }

    /**
     * Reads the optional block that follows the frame rate: a skipped byte, four bounds values,
     * the scale, the named points (id plus x,y) and the named regions (id plus x,y,w,h), with
     * coordinates as shorts.
     */
    private void readExtraData() {
        readByte(); // unused byte read
        switch (coordMode) {
            case 0:
                byteBounds = new byte[4];
                readBytesInto(byteBounds, 0, 4);
                shortBounds = null;
                break;

            case 1:
                shortBounds = new short[4];
                readShortsInto(shortBounds, 0, 4);
                byteBounds = null;
                break;
        }
        // Read as a signed short, so values above 32767 come out negative.
        scale = readShortAsInt();
        short points = readVarShort();
        pointCount = points;
        // The counts come from readVarShort, so both lists are limited to 32767 entries.
        pointIds = new byte[points];
        pointPositions = new int[points * 2];
        int pointPos = 0;
        for (int i = 0; i < points; i++) {
            pointIds[i] = readByte();
            pointPositions[pointPos++] = readShortAsInt();
            pointPositions[pointPos++] = readShortAsInt();
        }

        short regions = readVarShort();
        regionCount = regions;
        regionIds = new byte[regions];
        // Regions are stored flat: region i occupies regionRects[4i] to regionRects[4i + 3].
        regionRects = new int[regions * 4];
        int regionPos = 0;
        for (int i = 0; i < regions; i++) {
            regionIds[i] = readByte();
            regionRects[regionPos++] = readShortAsInt();
            regionRects[regionPos++] = readShortAsInt();
            regionRects[regionPos++] = readShortAsInt();
            regionRects[regionPos++] = readShortAsInt();
        }

    }

    /**
     * Stored bounds exist only when the header carried extra data in the current coordinate mode.
     */
    private boolean hasBounds() {
        switch (coordMode) {
            case 0:
                return byteBounds != null;
            case 1:
                return shortBounds != null;
            default:
                return false;
        }
    }

    public final boolean hasRegions() {
        return regionIds != null;
    }

    /**
     * Same conversion as getBounds, but from the stored extra-data corners; returns false with a
     * zero rectangle when there are none.
     */
    private boolean getStoredBounds(int[] rect) {
        rect[3] = rect[2] = rect[1] = rect[0] = 0;
        if (!hasBounds())
            return false;
        switch (coordMode) {
            case 0:
                transformPoint(byteBounds[0], byteBounds[1], rect, 0);
                transformPoint(byteBounds[2], byteBounds[3], rect, 2);
                break;

            case 1:
                transformShortPoint(shortBounds[0], shortBounds[1], rect, 0);
                transformShortPoint(shortBounds[2], shortBounds[3], rect, 2);
                break;
        }
        if (rect[0] > rect[2]) {
            int tmp = rect[0];
            rect[0] = rect[2];
            rect[2] = tmp;
        }
        if (rect[1] > rect[3]) {
            int tmp = rect[1];
            rect[1] = rect[3];
            rect[3] = tmp;
        }
        rect[2] = rect[2] - rect[0] + 1;
        rect[3] = rect[3] - rect[1] + 1;
        return true;
    }

    public final boolean getPoint(int id, int[] out) {
        return lookupPoint(id, out, 0);
    }

    /**
     * Looks up id among the points first, then uses the centre of a region with that id, and
     * mirrors the result by the transform's flip bits within 0..16384. A missing id still writes a
     * position (0,0), or 16384 on a mirrored axis, and returns false.
     */
    private boolean lookupPoint(int id, int[] out, int offset) {
        boolean found = false;
        int x = 0;
        int y = 0;
        int index;
        int base;
        if ((index = indexOfId(id, pointIds)) >= 0) {
            base = index << 1;
            x = pointPositions[base];
            y = pointPositions[base + 1];
            found = true;
        } else if ((index = indexOfId(id, regionIds)) >= 0) {
            base = index << 2;
            // The centre uses a halved size: a region at x 1000 and 2000 wide gives x 2000.
            x = regionRects[base] + (regionRects[base + 2] >> 1);
            y = regionRects[base + 1] + (regionRects[base + 3] >> 1);
            found = true;
        }
        // Only bits 0 and 1 of transform are applied here; the quarter-turn bits do not affect
        // points or regions.
        if ((transform & 1) != 0)
            x = 16384 - x;
        if ((transform & 2) != 0)
            y = 16384 - y;
        out[offset + 0] = x;
        out[offset + 1] = y;
        return found;
    }

    public final boolean getRegion(int id, int[] out) {
        return lookupRegion(id, out, 0);
    }

    /**
     * Looks up a region first, then a point treated as a zero-sized region, and writes x, y,
     * width, height in 0..16384 space.
     */
    private boolean lookupRegion(int id, int[] out, int offset) {
        boolean found = false;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int index;
        if ((index = indexOfId(id, regionIds)) >= 0) {
            int base = index << 2;
            x = regionRects[base];
            y = regionRects[base + 1];
            w = regionRects[base + 2];
            h = regionRects[base + 3];
            found = true;
        } else if ((index = indexOfId(id, pointIds)) >= 0) {
            int base = index << 1;
            x = pointPositions[base];
            y = pointPositions[base + 1];
            w = 0;
            h = 0;
            found = true;
        }
        // Mirroring uses the far edge, so the rectangle keeps its size: x 1000 and width 2000
        // become 16384 - 3000 = 13384.
        if ((transform & 1) != 0)
            x = 16384 - (x + w);
        if ((transform & 2) != 0)
            y = 16384 - (y + h);
        out[offset + 0] = x;
        out[offset + 1] = y;
        out[offset + 2] = w;
        out[offset + 3] = h;
        return found;
    }

    /**
     * Linear search comparing unsigned ids; the first match wins when ids repeat.
     */
    private static int indexOfId(int id, byte[] ids) {
        if (ids == null)
            return -1;
        for (int i = 0; i < ids.length; i++)
            if ((ids[i] & 0xff) == id)
                return i;

        return -1;
    }

    /**
     * Fills out with the ids of every region containing the point, in ascending order, and marks
     * unused slots with -1; extra matches beyond out.length are dropped.
     */
    private void collectRegionsAt(int x, int y, int[] out) {
        int found = 0;
        for (int i = 0; i < out.length; i++)
            out[i] = -1;

        if (regionIds == null)
            return;
        // The query point is mirrored instead of each region, which gives the same containment
        // result.
        if ((transform & 1) != 0)
            x = 16384 - x;
        if ((transform & 2) != 0)
            y = 16384 - y;
        int pos = 0;
        for (int i = 0; i < regionIds.length; i++) {
            int rx = regionRects[pos++];
            int ry = regionRects[pos++];
            int rw = regionRects[pos++];
            int rh = regionRects[pos++];
            // Edges are inclusive, so a point on a region's border counts as inside.
            if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh && found < out.length)
                insertSorted(out, found++, regionIds[i] & 0xff);
        }

    }

    /**
     * Converts screen pixels into 0..16384 space relative to the viewport: x 120 on a 240-wide
     * view at x 0 gives 1966080 / 240 = 8192.
     */
    public final void getRegionsAt(int x, int y, int[] out) {
        collectRegionsAt(((x - viewX) << 14) / viewWidth, ((y - viewY) << 14) / viewHeight, out);
    }

    /**
     * Insertion step of an insertion sort over the first count slots; equal values go after the
     * existing ones. Inserting 3 into [2,5] gives [2,3,5].
     */
    private static final void insertSorted(int[] values, int count, int value) {
        int pos;
        for (pos = 0; pos < count && value >= values[pos]; pos++) ;
        if (pos < count)
            System.arraycopy(values, pos, values, pos + 1, count - pos);
        values[pos] = value;
    }

    /**
     * Short-mode counterpart of computeByteTexBounds, mapping the clip into 0..65535 shape
     * coordinates.
     */
    private void computeShortTexBounds() {
        if (viewWidth == 0 || viewHeight == 0) {
            texLeft = 0;
            texTop = 0;
            texRight = 0;
            texBottom = 0;
            return;
        }
        // Shifting by 16 instead of 8 matches the 16-bit coordinate range: clip pixel 239 on a
        // 240-wide view at x 0 gives 15663104 / 240 = 65262.
        texLeft = (clipLeft - viewX << 16) / viewWidth;
        texTop = (clipTop - viewY << 16) / viewHeight;
        texRight = (clipRight - viewX << 16) / viewWidth;
        texBottom = (clipBottom - viewY << 16) / viewHeight;
        if (texLeft < 0)
            texLeft = 0;
        if (texTop < 0)
            texTop = 0;
        if (texRight > 0xffff)
            texRight = 0xffff;
        if (texBottom > 0xffff)
            texBottom = 0xffff;
        // inverse rotation maps the clip back into shape space
        int inverse = transform;
        if ((inverse & 0xc) == 4)
            inverse = (inverse & 0xfffffff3) | 0xc;
        else if ((inverse & 0xc) == 12)
            inverse = (inverse & 0xfffffff3) | 4;
        short[] rect = shortRect;
        transformShortCoords(inverse, (short) texLeft, (short) texTop, rect, 0);
        transformShortCoords(inverse, (short) texRight, (short) texBottom, rect, 2);
        texLeft = rect[0] & 0xffff;
        texTop = rect[1] & 0xffff;
        texRight = rect[2] & 0xffff;
        texBottom = rect[3] & 0xffff;
        if (texLeft > texRight) {
            int tmp = texLeft;
            texLeft = texRight;
            texRight = tmp;
        }
        if (texTop > texBottom) {
            int tmp = texTop;
            texTop = texBottom;
            texBottom = tmp;
        }
    }

    /**
     * Same rounding as toScreenX with a 16-bit scale: 65535 on a 240-wide view gives (15728400 +
     * 32768) >> 16 = 240.
     */
    private int toScreenXShort(short value) {
        return viewX + (((value & 0xffff) * viewWidth + 32768) >> 16);
    }

    private int toScreenYShort(short value) {
        return viewY + (((value & 0xffff) * viewHeight + 32768) >> 16);
    }

    private void transformShortPoint(short x, short y, int[] out, int offset) {
        short[] point = shortPoint;
        transformToShorts(x, y, point, 0);
        out[offset + 0] = toScreenXShort(point[0]);
        out[offset + 1] = toScreenYShort(point[1]);
    }

    private void transformToShorts(short x, short y, short[] out, int offset) {
        transformShortCoords(transform, x, y, out, offset);
    }

    // bit 0 mirrors x, bit 1 mirrors y, bits 2-3 rotate in quarter turns
    private static void transformShortCoords(int mode, short x, short y, short[] out, int offset) {
        // Same mirror and quarter-turn rules as transformCoords, with 65535 as the far edge
        // instead of 255.
        int tx = x & 0xffff;
        int ty = y & 0xffff;
        if ((mode & 1) != 0)
            tx = 65535 - tx;
        if ((mode & 2) != 0)
            ty = 65535 - ty;
        switch (mode & 0xc) {
            case 4: {
                int tmp = tx;
                tx = ty;
                ty = 65535 - tmp;
                break;
            }
            case 8:
                tx = 65535 - tx;
                ty = 65535 - ty;
                break;
            case 12: {
                int tmp = tx;
                tx = 65535 - ty;
                ty = tmp;
                break;
            }
            default:
                break;
        }
        out[offset + 0] = (short) tx;
        out[offset + 1] = (short) ty;
    }

    /**
     * Draws each selected short segment as its own polyline, in index order.
     */
    private void drawShortSegments(Graphics graphics, short[][] segments, int start, int count, boolean flipped, int jitterMin, int jitterMax) {
        int end = start + count;
        for (int i = start; i < end; i++)
            drawShortPolyline(graphics, segments[i], 0, segments[i].length, flipped, jitterMin, jitterMax);

    }

    private void drawShortPolyline(Graphics graphics, short[] points, int offset, int length, boolean flipped, int jitterMin, int jitterMax) {
        drawShortFirstSegment(graphics, points[offset + 0], points[offset + 1], points[offset + 2], points[offset + 3], flipped, jitterMin, jitterMax);
        for (int i = 4; i < length; i += 2)
            drawShortLineTo(graphics, points[offset + i], points[offset + i + 1], flipped, jitterMin, jitterMax);

    }

    private void drawShortFirstSegment(Graphics graphics, short x1, short y1, short x2, short y2, boolean flipped, int jitterMin, int jitterMax) {
        prevPoint[0] = x1 & 0xffff;
        prevPoint[1] = y1 & 0xffff;
        hasPrevPoint = false;
        drawShortLineTo(graphics, x2, y2, flipped, jitterMin, jitterMax);
    }

    /**
     * Short-mode counterpart of drawLineTo: the same clip test, pen handling, flip, jitter and
     * thickening, with 16-bit shape coordinates.
     */
    private void drawShortLineTo(Graphics graphics, short x, short y, boolean flipped, int jitterMin, int jitterMax) {
        int prevX = prevPoint[0];
        int prevY = prevPoint[1];
        int nextX = x & 0xffff;
        int nextY = y & 0xffff;
        if (!rangeOverlaps(prevX, prevY, nextX, nextY)) {
            hasPrevPoint = false;
            prevPoint[0] = nextX;
            prevPoint[1] = nextY;
            return;
        }
        int[] from = startPoint;
        int[] to = endPoint;
        if (!hasPrevPoint)
            transformShortPoint((short) prevX, (short) prevY, from, 0);
        transformShortPoint(x, y, to, 0);
        if (flipped) {
            from[0] = 240 - from[0];
            to[0] = 240 - to[0];
        }
        expandBoundsAt(from, 0);
        expandBoundsAt(to, 0);
        drawCount++;
        int fromJitterX = 0;
        int fromJitterY = 0;
        int toJitterX = 0;
        int toJitterY = 0;
        if (jitterMin != -1) {
            fromJitterX = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                fromJitterX *= -1;
            fromJitterY = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                fromJitterY *= -1;
            toJitterX = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                toJitterX *= -1;
            toJitterY = GameMenuScreen.randomInRange(jitterMin, jitterMax);
            if (GameMenuScreen.randomInRange(0, 1) == 0)
                toJitterY *= -1;
        }
        graphics.drawLine(from[0] + fromJitterX, from[1] + fromJitterY, to[0] + toJitterX, to[1] + toJitterY);
        if (thickLines) {
            drawCount++;
            int dx = to[0] - from[0];
            if (dx < 0)
                dx = -dx;
            int dy = to[1] - from[1];
            if (dy < 0)
                dy = -dy;
            if (dx > dy)
                graphics.drawLine(from[0] + fromJitterX, (from[1] + fromJitterY) + 1, to[0] + toJitterX, to[1] + toJitterY + 1);
            else
                graphics.drawLine(from[0] + fromJitterX + 1, from[1] + fromJitterY, to[0] + toJitterX + 1, to[1] + toJitterY);
        }
        hasPrevPoint = true;
        prevPoint[0] = nextX;
        prevPoint[1] = nextY;
        // Stored unflipped for the same reason as in drawLineTo, because the next call flips
        // from[0] again.
        startPoint[0] = flipped ? 240 - to[0] : to[0];
        startPoint[1] = to[1];
    }
}
