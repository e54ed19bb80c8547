import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/*
 Scene layer between BaseGameCanvas and BattleScene. It runs the scene objects: up to 16 of them,
 object i shown by the pool actor BattleScene.slots[i] while BattleScene.slotIndex[i] is i, that
 walk the nodes of a stage's path as its spawn schedule brings them in. It also holds the ten
 effect records.
 */
public abstract class BaseScene extends BaseGameCanvas {
    // Ints per path node: x, y, scale, layer, next node, wait.
    public static final int NODE_SIZE = 6;
    // Ints per schedule row: time, character, type, node, flags.
    public static final int ROW_SIZE = 5;
    // Object states.
    public static final int WALKING = 0;
    public static final int STANDING = 1;
    public static final int DYING = 2;
    public static final int DONE = 3;
    // Health of a new object; one shot of weapon 0 at normal strength takes it.
    public static final int FULL_HEALTH = 20;
    // Path and sprite of the scene objects.
    public static int[] scenePath;
    public static ShapeAnimation sceneSprite;
    // Characters from "/ch" and the animations loaded for them.
    public static String[][] characters;
    public static ShapeAnimation[][] characterShapes;
    // Spawn schedule: ROW_SIZE ints per row, armed by finishActivation.
    public static int[] schedule;
    public static int scheduleCount;
    public static int scheduleIndex;
    public static long scheduleTime;
    // Scene objects, by object index.
    public static int[] sceneKinds = new int[16];
    public static int[] sceneFlags = new int[16];
    public static int[] sceneStates = new int[16];
    public static int[] sceneNodes = new int[16];
    public static int[] sceneTargets = new int[16];
    public static int[] sceneLayers = new int[16];
    public static int[] sceneHealth = new int[16];
    // One bit per weapon whose hit holds the object.
    public static int[] sceneHits = new int[16];
    public static int[] sceneTimers = new int[16];
    public static int[] sceneWaits = new int[16];
    // Ten effect records of 14 ints: [0] kind (-1 free), [1] [2] spawn x, y, [3] size, [4] cell,
    // [5] speed x, [6] [7] x, y, [8] speed y, [12] time to impact, [13] 1 when it reached the
    // player, 0 when it was stopped.
    public static int[] slotData = new int[140];
    // Walking speed by object type in 14-bit fractions of the view per second; speeds is
    // baseSpeeds scaled by the availableDragons.
    public static int[] baseSpeeds = {2048, 2048, 2048, 2048, 2048, 6144, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048};
    public static int[] speeds = new int[16];
    // Shooting: the first shot comes 40000 / turnTime ms after an object stops, the next ones
    // every 100000 / stepTime ms, and each takes 400 / hitPower from the player. waitTime is
    // added to every stop at a node.
    public static int stepTime = 20;
    public static int turnTime = 40;
    public static int waitTime = 1;
    public static int hitPower = 20;

    static {
        // Scaling starts from the base speeds.
        System.arraycopy(baseSpeeds, 0, speeds, 0, speeds.length);
        // Marks all ten effect records free (kind -1). A zeroed array would read as records of
        // kind 0.
        clearEffects();
    }

    /**
     * All setup is static; the constructor only passes the display on.
     */
    public BaseScene(Display display) {
        super(display);
    }

    /**
     * Frees every object and effect record. BattleScene.initAssets calls it once, after it has
     * filled the actor pool.
     */
    public static final void initResources() {
        for (int i = 0; i < 16; i++) {
            // -1 in slotIndex marks object i as free.
            BattleScene.slotIndex[i] = -1;
            sceneStates[i] = DONE;
            sceneHits[i] = 0;
        }
        scheduleCount = 0;
        scheduleIndex = 0;
        clearEffects();
    }

    /**
     * Reads the character table. "/ch" holds one character per line, numbered from 0 in file
     * order: the animation resources of that character, separated by commas, e.g.
     * "/a18,/a5,/a16". Animation 0 is shown while walking, 1 while standing and 2 while dying.
     * Characters 0 to 5 are the bosses that applySlot puts on the slot of the same number; a boss
     * plays its animation n in its phase n, from 0 to 9.
     */
    public static final void loadResource(String name) {
        String[] lines = readLines(name);
        characters = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            characters[i] = splitFields(lines[i]);
        }
        characterShapes = null;
    }

    /**
     * Reads a spawn schedule; finishActivation starts it. A <name>.activate.csv file holds one
     * object per line, in time order:
     *   time,character,type,node,flags
     * time is in ms from the start of the schedule, character a line of "/ch", type the object
     * type that getCellType reports (the script's target kind; 5 rushes), node the path node it
     * comes in at, and flags bit 0 marks the boss, bit 1 an object that shoots at the player
     * while it stands at a node.
     */
    public static final void loadActivation(String name) {
        String[] lines = readLines(name);
        schedule = new int[lines.length * ROW_SIZE];
        for (int i = 0; i < lines.length; i++) {
            String[] fields = splitFields(lines[i]);
            for (int j = 0; j < ROW_SIZE; j++) {
                // Every line needs at least ROW_SIZE numeric fields; parseInt throws on anything
                // else.
                schedule[i * ROW_SIZE + j] = Integer.parseInt(fields[j]);
            }
        }
        scheduleCount = lines.length;
        // Index equals count, so nothing spawns and isRouteDone is true until finishActivation
        // rewinds the schedule.
        scheduleIndex = scheduleCount;
    }

    /**
     * Lays the scheduled objects on sprite and loads the animations of their characters.
     */
    public static final void buildActivation(ShapeAnimation sprite) {
        sceneSprite = sprite;
        for (int i = 0; i < scheduleCount; i++) {
            // The characters' animations are loaded now, so spawning never reads a resource.
            shapesOf(schedule[i * ROW_SIZE + 1]);
        }
    }

    /**
     * Clears the objects and starts the schedule from time 0.
     */
    public static final void finishActivation() {
        for (int i = 0; i < 16; i++) {
            dropObject(i);
        }
        scheduleIndex = 0;
        scheduleTime = 0L;
    }

    /**
     * Makes object slot, with the pool actor of the same number, the boss of a shared stage. It
     * is on no path and on no layer: BattleScene moves and draws it.
     */
    public static final void setSlotCount(int slot) {
        // The boss uses object slot and pool actor slot alike, which keeps the slotIndex[i] == i
        // rule.
        BattleScene.slotIndex[slot] = slot;
        sceneKinds[slot] = slot;
        sceneFlags[slot] = 1;
        sceneStates[slot] = STANDING;
        sceneNodes[slot] = -1;
        sceneLayers[slot] = -1;
        sceneHealth[slot] = FULL_HEALTH;
        sceneHits[slot] = 0;
    }

    /**
     * Puts the pool actor slot on sprite with the animations of character slot.
     */
    public static final void applySlot(ShapeAnimation sprite, int slot) {
        BattleScene.slots[slot].bind(sprite, shapesOf(slot), null);
    }

    /**
     * Drops every object and the schedule.
     */
    public static void clearSprites() {
        for (int i = 0; i < 16; i++) {
            dropObject(i);
        }
        scheduleCount = 0;
        scheduleIndex = 0;
    }

    /**
     * Frees the schedule, the scene path and the animations loaded for the characters.
     */
    public static final void releaseBuffers() {
        schedule = null;
        scheduleCount = 0;
        scheduleIndex = 0;
        scenePath = null;
        sceneSprite = null;
        characterShapes = null;
    }

    /**
     * Runs the spawn schedule: every row whose time has come gets a free object. When all 16 are
     * in use the row waits.
     */
    public static final void updateObjects(long elapsed) {
        scheduleTime += elapsed;
        // Every row that is due spawns in the same frame. When no object is free, the row keeps
        // its place and is tried again next frame.
        while (scheduleIndex < scheduleCount && schedule[scheduleIndex * ROW_SIZE] <= scheduleTime) {
            int i = freeObject();
            if (i == -1) {
                break;
            }
            spawnObject(i, scheduleIndex * ROW_SIZE);
            scheduleIndex++;
        }
    }

    /**
     * Moves object i along its path: it walks from node to node, stands where a node says so
     * (shooting if it is a shooter) and ends when its dying animation does or the path does.
     * The boss of a shared stage is on no path: BattleScene.updateStage runs it.
     */
    public static final void updateSlot(long elapsed, int i) {
        if (BattleScene.slotIndex[i] == -1) {
            return;
        }
        // sceneNodes -1 marks an object on no path. Only a boss of that kind is run, through its
        // stage.
        if (sceneNodes[i] == -1) {
            if (isBoss(i)) {
                BattleScene.updateStage(elapsed, sceneKinds[i]);
            }
            return;
        }
        Actor actor = BattleScene.slots[BattleScene.slotIndex[i]];
        // The actor is updated before the state checks, so an arrival or the end of a dying clip
        // is seen in the same frame.
        actor.update(elapsed);
        switch (sceneStates[i]) {
            case WALKING:
                // A walk ends when the actor's glide does.
                if (!actor.isMoving()) {
                    arriveAt(i, sceneTargets[i]);
                }
                break;
            case STANDING:
                // A weapon holding the object keeps it from shooting.
                if ((sceneFlags[i] & 2) != 0 && sceneHits[i] == 0) {
                    sceneTimers[i] = (int) (sceneTimers[i] - elapsed);
                    if (sceneTimers[i] <= 0) {
                        // Example: stepTime 20 gives a shot every 5000 ms, and hitPower 20 takes
                        // 400 / 20 = 20 per shot. With turnTime 40 the first shot comes 1000 ms
                        // after the stop or hit.
                        sceneTimers[i] = 100000 / stepTime;
                        BattleScene.applyDamage(400 / hitPower);
                    }
                }
                // The stay at the node counts down even while a weapon holds the object.
                sceneWaits[i] = (int) (sceneWaits[i] - elapsed);
                if (sceneWaits[i] <= 0) {
                    leaveNode(i);
                }
                break;
            case DYING:
                if (!actor.isAnimating()) {
                    sceneStates[i] = DONE;
                }
                break;
        }
    }

    /**
     * End of frame: objects that are done, or whose actor was released, leave the scene.
     */
    public static final void refresh() {
        for (int i = 0; i < 16; i++) {
            int index = BattleScene.slotIndex[i];
            // Objects whose actor was released are dropped here, even when their state is not
            // DONE.
            if (index != -1 && (sceneStates[i] == DONE || BattleScene.slots[index].animations == null)) {
                dropObject(i);
            }
        }
    }

    /**
     * True once every row of the schedule has brought its object in.
     */
    public static final boolean isRouteDone() {
        return scheduleIndex >= scheduleCount;
    }

    public static final int activeCount() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (BattleScene.slotIndex[i] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of schedule rows still to come.
     */
    public static final int queuedCount() {
        return scheduleCount - scheduleIndex;
    }

    public static final boolean isActive(int i) {
        return BattleScene.slotIndex[i] != -1;
    }

    /**
     * True while object i is a target: it exists and its actor is enabled.
     */
    public static final boolean isSlotEnabled(int i) {
        return isActive(i) && BattleScene.slots[BattleScene.slotIndex[i]].enabled;
    }

    public static final boolean isSlotVisible(int i) {
        return isActive(i) && BattleScene.slots[BattleScene.slotIndex[i]].shown();
    }

    /**
     * Puts object i's actor back on its own sprite with the normal layer mask, after drawSlot
     * and setFrameMask had it drawn on another sprite.
     */
    public static final void restoreSlot(int i) {
        if (!isActive(i)) {
            return;
        }
        Actor actor = BattleScene.slots[BattleScene.slotIndex[i]];
        actor.setFrameMask(7);
        actor.place(actor.parent);
    }

    /**
     * Screen rectangle {x, y, w, h} of object i.
     */
    public static final void getCellBounds(int i, int[] out) {
        BattleScene.slots[BattleScene.slotIndex[i]].getBounds(out);
    }

    /**
     * Layer of object i: 0 behind the sprite's foreground, 1 in front, -1 for no object or one
     * its owner draws.
     */
    public static final int layerOf(int i) {
        return isActive(i) ? sceneLayers[i] : -1;
    }

    /**
     * Type of object i from the schedule, -1 when there is no object.
     */
    public static final int getCellType(int i) {
        return isActive(i) ? sceneKinds[i] : -1;
    }

    public static final boolean isBoss(int i) {
        return isActive(i) && (sceneFlags[i] & 1) != 0;
    }

    /**
     * Number of region ids before the first -1.
     */
    public static final int countHits(int[] ids) {
        int count = 0;
        while (count < ids.length && ids[count] != -1) {
            count++;
        }
        return count;
    }

    /**
     * True when value is among the ids before the first -1.
     */
    public static final boolean containsValue(int[] ids, int value) {
        for (int i = 0; i < ids.length && ids[i] != -1; i++) {
            if (ids[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a hit of weapon on object i: the weapon holds it and puts off its next shot, an
     * object on a path loses power and starts dying when its health runs out, and the boss of a
     * shared stage takes the power off its stage's health. Returns false for no object, a dying
     * one or a disabled actor.
     */
    public static final boolean mark(int i, int weapon, int power) {
        int index = BattleScene.slotIndex[i];
        // States are ordered, so >= DYING rules out both dying and done objects.
        if (index == -1 || sceneStates[i] >= DYING || !BattleScene.slots[index].enabled) {
            return false;
        }
        // One bit per weapon, so weapon numbers must stay below 32.
        sceneHits[i] |= 1 << weapon;
        // Each hit restarts the countdown to the next shot at the first-shot delay.
        sceneTimers[i] = 40000 / turnTime;
        if (sceneNodes[i] != -1) {
            sceneHealth[i] -= power;
            if (sceneHealth[i] <= 0) {
                // With FULL_HEALTH 20, a single hit of power 20 kills.
                kill(i);
            }
        } else if (isBoss(i)) {
            BattleScene.damage(sceneKinds[i], power);
        }
        return true;
    }

    public static final void clearHit(int i, int weapon) {
        sceneHits[i] &= ~(1 << weapon);
    }

    /**
     * A new weapon lets go of every object the old one held.
     */
    public static final void onStateChanged(int weapon) {
        for (int i = 0; i < 16; i++) {
            sceneHits[i] = 0;
        }
    }

    public static final void resetCellMarks() {
        for (int cell = 0; cell < 9; cell++) {
            for (int j = 0; j < 16; j++) {
                // Nine grid cells, each with a list of up to 16 object indices; -1 ends a list.
                BattleScene.cellItems[cell][j] = -1;
            }
        }
    }

    /**
     * Adds object i to the list of grid cell cell.
     */
    public static final void markCell(int cell, int i) {
        int[] items = BattleScene.cellItems[cell];
        for (int j = 0; j < items.length; j++) {
            // When a cell's list is full, the object is not added.
            if (items[j] == -1) {
                items[j] = i;
                return;
            }
        }
    }

    /**
     * Paints object i on sprite when it is on layer. The boss of a shared stage is drawn over
     * layer 1 by BattleScene.drawHud, with its health bar.
     */
    public static final void drawSlot(Graphics graphics, ShapeAnimation sprite, int i, int layer) {
        if (layerOf(i) == layer) {
            BattleScene.slots[BattleScene.slotIndex[i]].paint(graphics, sprite);
        } else if (layer == 1 && isBoss(i) && sceneNodes[i] == -1) {
            BattleScene.drawHud(graphics, sceneKinds[i]);
        }
    }

    /**
     * Takes the first free effect record.
     */
    public static final void spawnEffect(int kind, int x, int y, int size, int cell, int speedX, int speedY) {
        // When all ten records are in use, the effect is dropped.
        for (int k = 0; k < 10; k++) {
            int base = k * 14;
            if (slotData[base] == -1) {
                // Clears the fields that are not set below, such as the time to impact and the
                // reached flag, left over from the record's last use.
                clearEffect(k);
                slotData[base] = kind;
                slotData[base + 1] = x;
                slotData[base + 2] = y;
                slotData[base + 3] = size;
                slotData[base + 4] = cell;
                slotData[base + 5] = speedX;
                slotData[base + 6] = x;
                slotData[base + 7] = y;
                slotData[base + 8] = speedY;
                return;
            }
        }
    }

    /**
     * Ends the flight of record k and keeps whether it reached the player. The caller frees the
     * record.
     */
    public static final void finishEffect(int k, boolean reached) {
        slotData[k * 14 + 12] = 0;
        slotData[k * 14 + 13] = reached ? 1 : 0;
    }

    public static final void clearEffect(int k) {
        int base = k * 14;
        for (int j = 0; j < 14; j++) {
            slotData[base + j] = 0;
        }
        // -1 in field 0 marks the record free.
        slotData[base] = -1;
    }

    public static final void clearEffects() {
        for (int k = 0; k < 10; k++) {
            clearEffect(k);
        }
    }

    /**
     * Starts the stage music if none is playing.
     */
    public static final void doMusic() {
        if (!GameMenuScreen.musicPlaying) {
            GameMenuScreen.playStageTrack();
        }
    }

    /**
     * Reads a text resource, found relative to class M, as its lines that are not empty. A
     * missing resource gives no lines.
     */
    static String[] readLines(String name) {
        String text = "";
        try {
            // Any failure, a missing resource included, leaves text empty, so the result has no
            // lines.
            InputStream stream = Class.forName("M").getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int value;
            while ((value = stream.read()) != -1) {
                bytes.write(value);
            }
            stream.close();
            // Decoded with the platform's default encoding.
            text = new String(bytes.toByteArray());
        } catch (Exception e) {
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also removes the '\r' of CRLF line ends.
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static String[] splitFields(String line) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf(',', start)) != -1) {
            fields.addElement(line.substring(start, end).trim());
            start = end + 1;
        }
        // The text after the last comma is always added, so a line with no comma gives one field.
        fields.addElement(line.substring(start).trim());
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Animations of character c, loaded on first use; none for a character "/ch" does not have.
     */
    private static ShapeAnimation[] shapesOf(int c) {
        if (characters == null || c < 0 || c >= characters.length) {
            // An unknown character gives an actor with no animations; setAnimation then ignores
            // every index.
            return new ShapeAnimation[0];
        }
        if (characterShapes == null) {
            characterShapes = new ShapeAnimation[characters.length][];
        }
        // One loaded set per character is shared by all of its objects. bind gives each actor
        // copies of it.
        if (characterShapes[c] == null) {
            ShapeAnimation[] shapes = new ShapeAnimation[characters[c].length];
            for (int i = 0; i < shapes.length; i++) {
                shapes[i] = new ShapeAnimation();
                shapes[i].loadFromResource(characters[c][i]);
            }
            characterShapes[c] = shapes;
        }
        return characterShapes[c];
    }

    // Called so by BattleScene's stage loaders.
    public static final void loadPath(String name, ShapeAnimation shape, boolean actorPath) { CameraPath.loadPath(name, shape, actorPath); }
    // Called so by BattleScene's loadStage and unloadStage.
    public static final void resetObjects() { clearSprites(); }
    // Called so by BattleScene's reset.
    public static final void releaseScene() { clearSprites(); }
    // Called so by BattleScene's reset.
    public static final void releaseSlots() { releaseBuffers(); }
    // Called so by BattleScene's loadStage.
    public static final void selectSlot(int slot) { setSlotCount(slot); }
    // Called so by BattleScene's loadStage.
    public static final void bindSprite(ShapeAnimation sprite, int slot) { applySlot(sprite, slot); }
    // Called so by BattleScene's loadStage.
    public static final void attachSprite(ShapeAnimation sprite) { buildActivation(sprite); }
    // Called so by BattleScene's loadStage.
    public static final void activateObjects() { finishActivation(); }
    // Called so by BattleScene's updateGame.
    public static final void updateObject(long elapsed, int i) { updateSlot(elapsed, i); }
    // Called so by BattleScene's stepRoute.
    public static final void updateRoute(long elapsed) { updateObjects(elapsed); }
    // Called so by BattleScene's runFrame.
    public static final void updateScene(long elapsed) { updateObjects(elapsed); }
    // Called so by BattleScene's updateGame.
    public static final void commitUpdate() { refresh(); }
    // Called so by BattleScene's stepRoute.
    public static final void flushSlots() { refresh(); }
    // Called so by BattleScene's runFrame.
    public static final void finishSlotUpdate() { refresh(); }
    // Called so by BattleScene's checkWinState.
    public static final boolean isFinished() { return isRouteDone(); }
    // Called so by BattleScene's checkWinState.
    public static final int pendingCount() { return activeCount(); }
    // Called so by BattleScene's updateSlots and pickNearestTarget.
    public static final boolean isSlotUsed(int i) { return isActive(i); }
    // Called so by BattleScene's hitTestUnit.
    public static final int getSlotType(int i) { return layerOf(i); }
    // Called so by BattleScene's findTargetIndex.
    public static final boolean checkTarget(int i, int weapon, int power) { return mark(i, weapon, power); }
    // Called so by BattleScene's pickTarget(int,int,int[]).
    public static final boolean hitTarget(int i, int weapon, int power) { return mark(i, weapon, power); }
    // Called so by BattleScene's pickCell.
    public static final boolean tryClaim(int i, int weapon, int power) { return mark(i, weapon, power); }
    // Called so by BattleScene's pickCell.
    public static final void release(int i, byte weapon) { clearHit(i, weapon); }
    // Called so by BattleScene's checkCellHit.
    public static final void release(int k, boolean reached) { finishEffect(k, reached); }
    // Called so by BattleScene's stepRoute: the region ids under the shot hold region.
    public static final boolean canReach(int[] ids, int region) { return containsValue(ids, region); }
    // Called so by BattleScene's hitTest.
    public static final void getHitRect(int i, int[] out) { getCellBounds(i, out); }
    // Called so by BattleScene's hitTestUnit.
    public static final void getSlotBounds(int i, int[] out) { getCellBounds(i, out); }
    // Called so by BattleScene's pickTarget(int).
    public static final void loadBounds(int i, int[] out) { getCellBounds(i, out); }

    private static int freeObject() {
        for (int i = 0; i < 16; i++) {
            // Object i is always shown by pool actor i, so code that uses slots[i] directly relies
            // on this. A pool entry that is null is never used.
            if (BattleScene.slotIndex[i] == -1 && BattleScene.slots[i] != null) {
                return i;
            }
        }
        return -1;
    }

    private static void spawnObject(int i, int row) {
        Actor actor = BattleScene.slots[i];
        actor.bind(sceneSprite, shapesOf(schedule[row + 1]), scenePath);
        BattleScene.slotIndex[i] = i;
        sceneKinds[i] = schedule[row + 2];
        sceneFlags[i] = schedule[row + 4];
        sceneHealth[i] = FULL_HEALTH;
        sceneHits[i] = 0;
        actor.setAnimation(0, true);
        // The actor is put on its entry node before arriveAt, which may start it walking from
        // there.
        CameraPath.placeAtNode(actor, schedule[row + 3]);
        arriveAt(i, schedule[row + 3]);
    }

    /**
     * Object i has reached node: it takes the node's layer and stands there or walks on.
     */
    private static void arriveAt(int i, int node) {
        int base = node * NODE_SIZE;
        sceneNodes[i] = node;
        sceneLayers[i] = scenePath[base + 3];
        // A node with a wait greater than zero is a stop. Example: a wait of 2000 plus waitTime 1
        // keeps the object there 2001 ms.
        if (scenePath[base + 5] > 0) {
            sceneStates[i] = STANDING;
            sceneWaits[i] = scenePath[base + 5] + waitTime;
            sceneTimers[i] = 40000 / turnTime;
            BattleScene.slots[i].setAnimation(1, true);
        } else {
            leaveNode(i);
        }
    }

    /**
     * Object i walks from its node to the next one at the speed of its type, or is done at the
     * end of the path.
     */
    private static void leaveNode(int i) {
        int from = sceneNodes[i];
        int next = scenePath[from * NODE_SIZE + 4];
        // Next node -1 ends the path, and the object is dropped at the next refresh.
        if (next == -1) {
            sceneStates[i] = DONE;
            return;
        }
        int dx = scenePath[next * NODE_SIZE] - scenePath[from * NODE_SIZE];
        int dy = scenePath[next * NODE_SIZE + 1] - scenePath[from * NODE_SIZE + 1];
        // Example: dx 3000 and dy 4000 make a distance of 5000, giving 5000 * 1000 / 2048 = 2441
        // ms, or 813 ms for type 5 at 6144.
        int time = isqrt(dx * dx + dy * dy) * 1000 / speeds[sceneKinds[i]];
        Actor actor = BattleScene.slots[i];
        sceneTargets[i] = next;
        sceneStates[i] = WALKING;
        actor.setAnimation(0, true);
        CameraPath.moveBetweenNodes(actor, from, next, time);
    }

    /**
     * Object i stops and plays its dying animation; one without it is done at once. The level's
     * results count it among the kills.
     */
    private static void kill(int i) {
        // BattleScene.offsetX is the kill count used in the level's results.
        BattleScene.offsetX++;
        Actor actor = BattleScene.slots[i];
        actor.setEnabled(false);
        // halt clears animating first. So when the character has no animation 2, setAnimation
        // ignores the call, isAnimating stays false and the object is done at once.
        actor.halt();
        sceneStates[i] = DYING;
        actor.setAnimation(2, false);
        if (!actor.isAnimating()) {
            sceneStates[i] = DONE;
        }
    }

    private static void dropObject(int i) {
        int index = BattleScene.slotIndex[i];
        if (index != -1) {
            BattleScene.slots[index].removeSelf();
            BattleScene.slotIndex[i] = -1;
        }
        // A free object is always left DONE, so the state arrays never show it as walking or
        // standing.
        sceneStates[i] = DONE;
    }
}
