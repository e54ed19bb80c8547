import javax.microedition.lcdui.Graphics;

/*
 One figure placed on a sprite: it shows one of its shape animations, centred on a point given in
 14-bit fractions of that sprite's view and scaled by posZ, and it can glide to another point over
 a given time. The scene objects (a pool of 16 in BattleScene.slots), the boss and the script's
 path actors are all actors.
 */
public class Actor {
    // Placement on the parent sprite: x and y are 14-bit fractions of its view (8192 is the
    // centre), posZ is the scale, where 16384 shows the animation at its own size.
    public int posX;
    public int posY;
    public int posZ = 16384;
    // Draw order: actors with a higher priority are drawn later, over the others.
    public int priority;
    ShapeAnimation parent;
    ShapeAnimation[] animations;
    int[] path;
    ShapeAnimation shape;
    int current = -1;
    boolean looping;
    boolean animating;
    long time;
    // Frames per second set by the script; -1 plays the animation at its own rate.
    int speed = -1;
    boolean fixed;
    boolean mirrored;
    boolean enabled = true;
    // Layer mask passed to paintFrame.
    int frameMask = 7;
    // Glide from the from values to the to values over moveLength ms.
    boolean moving;
    int fromX;
    int fromY;
    int fromZ;
    int toX;
    int toY;
    int toZ;
    long moveTime;
    long moveLength;
    // Screen centre and box {x, y, w, h} of the last placement.
    int screenX;
    int screenY;
    int[] box = new int[4];
    /**
     * Shared scratch arrays for every actor. place and pointOf overwrite view, and getRegion reads
     * the view that its own place call has just left in it, so no call may come between the two.
     */
    static int[] view = new int[4];
    static int[] point = new int[4];

    public Actor() {
    }

    /**
     * An actor on shape's view with one animation per resource name, moving over the nodes of
     * path (BaseScene.pathData).
     */
    public Actor(ShapeAnimation shape, String[] animations, int[] path) {
        // Each animation is loaded from its resource here. The bind path takes copies of
        // animations that are already loaded.
        ShapeAnimation[] loaded = new ShapeAnimation[animations.length];
        for (int i = 0; i < animations.length; i++) {
            loaded[i] = new ShapeAnimation();
            loaded[i].loadFromResource(animations[i]);
        }
        parent = shape;
        this.animations = loaded;
        this.path = path;
    }

    /**
     * A second actor on the same sprite and path, with its own copies of the animations: the
     * shape data is shared, the playback and placement are not.
     */
    public Actor(Actor source) {
        // bind resets mirrored and frameMask, so those are copied only after it. It leaves speed
        // and fixed alone, so both would otherwise keep whatever this actor had before.
        bind(source.parent, source.animations, source.path);
        speed = source.speed;
        fixed = source.fixed;
        mirrored = source.mirrored;
        frameMask = source.frameMask;
    }

    /**
     * Puts the actor on sprite with copies of shapes and the nodes of path, and clears what an
     * earlier use left.
     */
    final void bind(ShapeAnimation sprite, ShapeAnimation[] shapes, int[] nodes) {
        parent = sprite;
        path = nodes;
        animations = new ShapeAnimation[shapes.length];
        for (int i = 0; i < shapes.length; i++) {
            animations[i] = new ShapeAnimation();
            animations[i].copyFrom(shapes[i]);
        }
        // Playback and placement start over. speed and fixed are not reset and carry over from an
        // earlier use.
        shape = null;
        current = -1;
        looping = false;
        animating = false;
        time = 0L;
        moving = false;
        mirrored = false;
        enabled = true;
        frameMask = 7;
        posX = 0;
        posY = 0;
        posZ = 16384;
    }

    /**
     * Maps a point given in 14-bit fractions of sprite's view to screen pixels in out[0] and
     * out[1].
     */
    public static final void pointOf(ShapeAnimation sprite, int x, int y, int[] out) {
        int[] v = view;
        sprite.getViewport(v);
        // Example: view {10, 20, 200, 100} and x = 8192 give 10 + (8192 * 200 >> 14) = 110, the
        // horizontal centre.
        out[0] = v[0] + (x * v[2] >> 14);
        out[1] = v[1] + (y * v[3] >> 14);
    }

    /**
     * Starts animation index, unless it is already the one playing; an index the actor does not
     * have is ignored.
     */
    public final void setAnimation(int index, boolean loop) {
        if (animations == null || index < 0 || index >= animations.length) {
            return;
        }
        looping = loop;
        // Asking again for the clip that is already playing only updates the loop flag. It does
        // not restart the clip.
        if (index == current && animating) {
            return;
        }
        current = index;
        shape = animations[index];
        time = 0L;
        animating = true;
        // A negative speed lets the animation run on its own clock. Otherwise the frame is worked
        // out from time.
        if (speed < 0) {
            shape.playWithLoop(loop);
        } else {
            showFrame();
        }
        // Places the actor at once, so that the first paint or bounds query sees the new clip's
        // size.
        place(parent);
    }

    /**
     * Stops the current animation, so that the next setAnimation starts it again even with the
     * same index.
     */
    public final void resetAnimation() {
        animating = false;
        time = 0L;
        if (shape != null) {
            shape.stop();
        }
    }

    public final void setTime(long time) {
        this.time = time;
        if (shape == null) {
            return;
        }
        if (speed < 0) {
            shape.setTime(time);
        } else {
            showFrame();
        }
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * A fixed actor keeps showing the frame it has: its animation does not advance.
     */
    public final void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public final void setFrameMask(int mask) {
        frameMask = mask;
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * A disabled actor is not a target: BaseScene neither registers hits on it nor counts it.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void moveTo(int x, int y, int z) {
        moving = false;
        posX = x;
        posY = y;
        posZ = z;
        place(parent);
    }

    /**
     * Glides from the current placement to x, y, z in time ms; isMoving is true until it gets
     * there.
     */
    public final void animateTo(int x, int y, int z, int time) {
        // A zero or negative time jumps straight to the target and ends any glide in progress.
        if (time <= 0) {
            moveTo(x, y, z);
            return;
        }
        fromX = posX;
        fromY = posY;
        fromZ = posZ;
        toX = x;
        toY = y;
        toZ = z;
        moveTime = 0L;
        moveLength = time;
        moving = true;
    }

    /**
     * Advances the glide and the animation by elapsed ms and places the actor again.
     */
    public final void update(long elapsed) {
        if (moving) {
            moveTime += elapsed;
            if (moveTime >= moveLength) {
                moving = false;
                posX = toX;
                posY = toY;
                posZ = toZ;
            } else {
                // Linear, with 16384 standing for the whole glide.
                int done = (int) ((moveTime << 14) / moveLength);
                posX = fromX + (int) ((long) (toX - fromX) * done >> 14);
                posY = fromY + (int) ((long) (toY - fromY) * done >> 14);
                posZ = fromZ + (int) ((long) (toZ - fromZ) * done >> 14);
            }
        }
        // A fixed actor does not advance its time either, so its frame stays put.
        if (shape != null && animating && !fixed) {
            time += elapsed;
            if (speed < 0) {
                shape.advance(elapsed);
                // Follows the animation's own playing flag, so a clip that does not loop stops
                // counting as animating once it ends.
                animating = shape.playing;
            } else {
                showFrame();
            }
        }
        // Larger actors are drawn over smaller ones.
        priority = posZ;
        place(parent);
    }

    /**
     * Shows the frame that time reaches at speed frames per second. A clip that does not loop
     * holds its last frame and stops animating.
     */
    private void showFrame() {
        int count = shape.frameCount;
        // With no frames there is nothing to seek, and the modulo below would divide by zero.
        if (count == 0) {
            return;
        }
        // Example: time 1500 at speed 8 gives frame 12. With 10 frames, a looping clip shows frame
        // 2 and a clip that does not loop holds frame 9. Speed 0 always shows frame 0.
        int frame = (int) (time * speed / 1000L);
        if (frame >= count) {
            if (looping) {
                frame %= count;
            } else {
                frame = count - 1;
                animating = false;
            }
        }
        shape.seek(frame);
    }

    /**
     * Stops the glide where it is and the animation on its frame.
     */
    public final void halt() {
        moving = false;
        animating = false;
        if (shape != null) {
            shape.pause();
        }
    }

    /**
     * Drops the animations and the path. A scene object whose actor is released leaves the scene
     * at the next BaseScene.refresh.
     */
    public final void removeSelf() {
        // BaseScene.refresh treats null animations as a released actor.
        animations = null;
        shape = null;
        current = -1;
        path = null;
        animating = false;
        moving = false;
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final boolean isMoving() {
        return moving;
    }

    /**
     * The animation shown now, or null before any has been started.
     */
    public final ShapeAnimation getPose() {
        return shape;
    }

    /**
     * Index of the animation shown now, -1 when there is none.
     */
    public final int currentFrame() {
        return current;
    }

    public final ShapeAnimation getAnimation(int index) {
        return animations[index];
    }

    /**
     * An animation with no frames counts as not shown. It is not painted, has no bounds of its own
     * and cannot be hit.
     */
    final boolean shown() {
        return shape != null && shape.frameCount > 0;
    }

    /**
     * Sets the shown animation's viewport from the placement on sprite. The animation's own width
     * and height are in the sprite's units, so both scale with the sprite's view, and posZ scales
     * them again. Mirroring is bit 0 of the animation's transform.
     */
    final void place(ShapeAnimation sprite) {
        if (sprite == null) {
            return;
        }
        int[] v = view;
        sprite.getViewport(v);
        screenX = v[0] + (posX * v[2] >> 14);
        screenY = v[1] + (posY * v[3] >> 14);
        int w = 0;
        int h = 0;
        if (shape != null && sprite.width > 0 && sprite.height > 0) {
            // Example: a shape 40 wide on a sprite 320 wide with a view 160 wide at posZ 16384
            // gives (40 * 160 * 16384 / 320) >> 14 = 20 px. The product is taken in long, and a
            // sprite with no size gives an empty box.
            w = (int) (((long) shape.width * v[2] * posZ / sprite.width) >> 14);
            h = (int) (((long) shape.height * v[3] * posZ / sprite.height) >> 14);
        }
        // The box is centred on the placement point.
        box[0] = screenX - (w >> 1);
        box[1] = screenY - (h >> 1);
        box[2] = w;
        box[3] = h;
        if (shape != null) {
            shape.applyViewport(box);
            // Only bit 0 is changed; the animation's other transform bits are kept.
            shape.transform = mirrored ? shape.transform | 1 : shape.transform & ~1;
        }
    }

    public final void paint(Graphics graphics) {
        paint(graphics, parent);
    }

    /**
     * Paints the actor placed on sprite, which need not be its own.
     */
    public final void paint(Graphics graphics, ShapeAnimation sprite) {
        // Placing on another sprite leaves screenX, screenY and box in that sprite's terms until
        // the next placement on parent.
        place(sprite);
        if (shown()) {
            shape.paintFrame(graphics, frameMask, false);
        }
    }

    public final int getScreenX() {
        place(parent);
        return screenX;
    }

    public final int getScreenY() {
        place(parent);
        return screenY;
    }

    /**
     * Screen rectangle {x, y, w, h} of the shape drawn, or of the placement box when nothing is
     * shown.
     */
    public final void getBounds(int[] out) {
        // The actor is placed again first, because the parent's viewport may have moved since the
        // last placement.
        place(parent);
        if (shown()) {
            shape.getBounds(out);
            return;
        }
        System.arraycopy(box, 0, out, 0, 4);
    }

    /**
     * Screen box {x, y, w, h} that the animation is placed in.
     */
    public final void applyPose(int[] out) {
        place(parent);
        System.arraycopy(box, 0, out, 0, 4);
    }

    public final void getCenter(int[] out) {
        place(parent);
        out[0] = screenX;
        out[1] = screenY;
    }

    /**
     * Screen position of point id of the shown animation; false when it has no such point.
     */
    public final boolean getAnchor(int id, int[] out) {
        place(parent);
        if (!shown() || !shape.getPoint(id, point)) {
            return false;
        }
        // Anchor points are 14-bit fractions of the placement box.
        out[0] = box[0] + (point[0] * box[2] >> 14);
        out[1] = box[1] + (point[1] * box[3] >> 14);
        return true;
    }

    /**
     * Region id of the shown animation as {x, y, w, h} in 14-bit fractions of the parent sprite's
     * view, the space of the path nodes; false when there is no such region.
     */
    public final boolean getRegion(int id, int[] out) {
        place(parent);
        if (!shown() || !shape.getRegion(id, point)) {
            return false;
        }
        int[] v = view;
        // Turns the box back into fractions of the view. Example: view {0, 0, 160, 120} and box x
        // 40 give left = (40 << 14) / 160 = 4096.
        int left = (box[0] - v[0] << 14) / v[2];
        int top = (box[1] - v[1] << 14) / v[3];
        int width = (box[2] << 14) / v[2];
        int height = (box[3] << 14) / v[3];
        out[0] = left + (point[0] * width >> 14);
        out[1] = top + (point[1] * height >> 14);
        out[2] = point[2] * width >> 14;
        out[3] = point[3] * height >> 14;
        return true;
    }

    /**
     * True when the shown animation has hit regions, so probe can be used on it.
     */
    public final boolean hasShape() {
        return shown() && shape.hasRegions();
    }

    /**
     * Fills out with the ids of the regions under screen point x, y, sorted, and -1 after them.
     */
    public final void probe(int x, int y, int[] out) {
        place(parent);
        // With nothing shown, or an empty box, out holds only -1, so countHits gives 0.
        if (!shown() || box[2] == 0 || box[3] == 0) {
            for (int i = 0; i < out.length; i++) {
                out[i] = -1;
            }
            return;
        }
        shape.getRegionsAt(x, y, out);
    }

    // Called so by BattleScene's stage code.
    public final boolean isBusy() { return isAnimating(); }
    // Called so by BattleScene's stage code.
    public final boolean isDone() { return isMoving(); }
    // Called so by BattleScene's stage code and pool setup.
    public final void step(long elapsed) { update(elapsed); }
    // Called so by BattleScene's updateSlots.
    public final void tick(long elapsed) { update(elapsed); }
    // Called so by BattleScene's stage code.
    public final void setState(int index, boolean loop) { setAnimation(index, loop); }
    // Called so by BattleScene's chooseRandomEffect and tweenTint.
    public final void setPlacement(int x, int y, int z) { moveTo(x, y, z); }
    // Called so by BattleScene's advance.
    public final void refresh() { halt(); }
    // Called so by BattleScene's ball code.
    public final int getX() { return getScreenX(); }
    // Called so by BattleScene's ball code.
    public final int getY() { return getScreenY(); }
    // Called so by BattleScene's tweenTint.
    public final void applyPalette(int[] out) { applyPose(out); }
    // Called so by BattleScene's pickTarget.
    public final boolean fetchBounds(int id, int[] out) { return getAnchor(id, out); }
    // Called so by BattleScene's hitTestUnit.
    public final boolean hasHitMask() { return hasShape(); }
    // Called so by BattleScene's hitTestUnit.
    public final void hitTest(int x, int y, int[] out) { probe(x, y, out); }
    // Called so by BattleScene's initMeters.
    public static final void projectPoint(ShapeAnimation sprite, int x, int y, int[] out) { pointOf(sprite, x, y, out); }
    // Called so by BattleScene's drawPing.
    public static final void mapToScreen(ShapeAnimation sprite, int x, int y, int[] out) { pointOf(sprite, x, y, out); }
    // Called so by LevelScript's path scenes: the animation shown now.
    public final ShapeAnimation pathSetup() { return getPose(); }
    // Called so by LevelScript's releaseSlot.
    public final void release() { removeSelf(); }
    // Called so by LevelScript's setPathCamera.
    public final void setReverse(boolean reverse) { setMirrored(reverse); }
    // Called so by LevelScript's setPathCamera: starts animation index of the path actor.
    public final void setStartNode(int index, boolean loop) { setAnimation(index, loop); }
}
