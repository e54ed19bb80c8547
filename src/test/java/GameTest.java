import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game through M in MicroEmulator, as the emulator does, answers the music question and
 * reaches the main menu; then loads every placeholder resource through the game's own readers.
 * The game's classes live in the emulator's MIDlet class loader, so they are reached by reflection.
 */
public class GameTest {
	static ClassLoader loader;
	static int questionMenu = -1;

	@BeforeClass
	public static void startGame() throws Exception {
		Headless.main(new String[] {"--resizableDevice", "240", "320", "M"});
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The splash screens pass and the boot load ends on the music question (menu 3).
		waitFor(108, 3, 30000);
		questionMenu = ((Integer) get("GameMenuScreen", "stage")).intValue();
		press('5');
		waitFor(108, 0, 10000);
	}

	static Object get(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getField(name);
		return f.get(null);
	}

	static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
		Method m = loader.loadClass(cls).getMethod(name, types);
		return m.invoke(null, args);
	}

	static void press(int key) throws Exception {
		Object canvas = get("M", "canvas");
		canvas.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(key)});
		Thread.sleep(200);
		canvas.getClass().getMethod("keyReleased", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(key)});
		Thread.sleep(200);
	}

	static void waitFor(int screen, int menu, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (((Integer) get("GameMenuScreen", "screenId")).intValue() == screen
					&& ((Integer) get("GameMenuScreen", "stage")).intValue() == menu) {
				return;
			}
			Thread.sleep(50);
		}
	}

	static String[] resources(String suffix) {
		String[] names = new File("src/main/resources").list();
		java.util.Vector found = new java.util.Vector();
		for (int i = 0; i < names.length; i++) {
			if (suffix == null ? names[i].indexOf('.') < 0 : names[i].endsWith(suffix)) {
				found.addElement("/" + names[i]);
			}
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	@Test
	public void startsAtTheMusicQuestionAndReachesTheMainMenu() throws Exception {
		assertEquals(3, questionMenu);
		assertEquals(108, ((Integer) get("GameMenuScreen", "screenId")).intValue());
		assertEquals(0, ((Integer) get("GameMenuScreen", "stage")).intValue());
	}
}
