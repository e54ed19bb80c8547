import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one canvas and runs its thread.
 */
public class M extends MIDlet {

	/* FIELDS */
	public static Object canvas = null;
	public static Object midlet = null;

	public M() {
		// shutdown reaches the MIDlet through this field, so it works only after the constructor
		// has run.
		midlet = this;
	}

	public void startApp() {
		// Only the first start creates the canvas; later starts just show it again.
		if (canvas == null) {
			canvas = new GameMenuScreen(Display.getDisplay(this));
			Display.getDisplay(this).setCurrent((Canvas) canvas);
			// The canvas is also the Runnable of the game's only thread, which is started just
			// once.
			new Thread((Runnable) canvas).start();
		} else {
			Display.getDisplay(this).setCurrent((Canvas) canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameMenuScreen.exitGame();
	}

	/**
	 * notifyDestroyed does not call destroyApp, so exitGame is run here first.
	 */
	public static final void shutdown() {
		((M) midlet).destroyApp(true);
		((M) midlet).notifyDestroyed();
	}
}
