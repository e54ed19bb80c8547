/*
 Path camera of the scenes: the actor path loaded last (its nodes and their layers), the node
 moves of the script's path actors and the camera moves onto a point of the scene.
 */
public class CameraPath {
    // Actor path loaded last: NODE_SIZE ints per node, positions and scale in 14-bit fractions.
    public static int[] pathData;
    public static byte[] nodeLayers;
    // Camera of the path scenes. While zoomOverride is set, actors put on nodes take
    // overrideZoom as their scale.
    public static boolean autoCenter = true;
    public static boolean zoomOverride;
    public static int overrideZoom = 16384;

    /**
     * Reads a path: with actorPath set into pathData and nodeLayers, for the script's path actors;
     * otherwise it becomes the path of the scene objects, laid on shape. A <name>.path.csv file
     * holds one node per line, numbered from 0 in file order:
     *   x,y,scale,layer,next,wait
     * x and y are in thousandths of the sprite's view, scale is a percentage of the animation's
     * own size, layer is 0 (behind the sprite's foreground) or 1 (in front of it), next is the
     * node an object walks on to (-1: it leaves the scene there) and wait is how many ms an object
     * stands at the node before it walks on (0: it walks through).
     */
    public static final void loadPath(String name, ShapeAnimation shape, boolean actorPath) {
        String[] lines = BaseScene.readLines(name);
        int[] nodes = new int[lines.length * BaseScene.NODE_SIZE];
        byte[] layers = new byte[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] fields = BaseScene.splitFields(lines[i]);
            int base = i * BaseScene.NODE_SIZE;
            // Shifting before dividing keeps the fraction: x 500 gives (500 << 14) / 1000 = 8192,
            // half of 16384. Values of 131072 or more overflow the shift.
            nodes[base] = (Integer.parseInt(fields[0]) << 14) / 1000;
            nodes[base + 1] = (Integer.parseInt(fields[1]) << 14) / 1000;
            // Scale is in percent, so 100 gives (100 << 14) / 100 = 16384, the animation's own
            // size.
            nodes[base + 2] = (Integer.parseInt(fields[2]) << 14) / 100;
            nodes[base + 3] = Integer.parseInt(fields[3]);
            nodes[base + 4] = Integer.parseInt(fields[4]);
            nodes[base + 5] = Integer.parseInt(fields[5]);
            // The layer is kept a second time as a byte, for nodeLayers.
            layers[i] = (byte) nodes[base + 3];
        }
        // An actor path replaces both pathData and nodeLayers. A scene path replaces scenePath and
        // sceneSprite, and the actor path stays as it was.
        if (actorPath) {
            pathData = nodes;
            nodeLayers = layers;
        } else {
            BaseScene.scenePath = nodes;
            BaseScene.sceneSprite = shape;
        }
    }

    /**
     * Puts actor on node of its path.
     */
    public static final void placeAtNode(Actor actor, int node) {
        int base = node * BaseScene.NODE_SIZE;
        // zoomOverride replaces only the scale; the position always comes from the path.
        actor.moveTo(actor.path[base], actor.path[base + 1], zoomOverride ? overrideZoom : actor.path[base + 2]);
    }

    /**
     * Puts actor on node from of its path and has it glide to node to in time ms.
     */
    public static final void moveBetweenNodes(Actor actor, int from, int to, int time) {
        placeAtNode(actor, from);
        int base = to * BaseScene.NODE_SIZE;
        actor.animateTo(actor.path[base], actor.path[base + 1], zoomOverride ? overrideZoom : actor.path[base + 2], time);
    }

    /**
     * Moves the script camera onto screen point x, y of sprite 0, keeping zoom percent of the
     * scene in view; speed 6 takes a second. With autoCenter off the camera may leave the
     * sprite's edges in view.
     */
    public static final void focusOn(int x, int y, int zoom, int speed) {
        int[] v = Actor.view;
        // getViewport fills v: v[0] and v[1] are the origin subtracted below, and v[2] and v[3]
        // are the sizes divided by.
        GameMenuScreen.spriteList[0].getViewport(v);
        // startCameraMove takes thousandths of the scene, with y in its 2048..14336 band, and the
        // scale of the scene in percent.
        int fx = (x - v[0] << 14) / v[2];
        // fx and fy are 14-bit fractions of the viewport, so 16384 is its far edge.
        int fy = (y - v[1] << 14) / v[3];
        // Example: fy 8192 gives (8192 - 2048) * 1000 / 12288 = 500. Zoom 100 gives a scale of
        // 100, and speed 6 gives 1000 ms. A zoom or speed of 0 throws ArithmeticException.
        LevelScript.startCameraMove(fx * 1000 >> 14, (fy - 2048) * 1000 / 12288, 10000 / zoom, 0L, 6000 / speed, autoCenter);
    }
}
