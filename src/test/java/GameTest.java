import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game through M in MicroEmulator, as the emulator does, answers the music question and
 * reaches the main menu; then loads every placeholder resource through the game's own readers and
 * opens the menus. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by reflection. The level select starts level 3 after the menu tests, whose first grid
 * round shows the guide lines and whose ending, once the health runs out, plays its animation
 * before its hold; the exit from its pause menu ends the program last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The game's classes belong to the emulator's MIDlet loader, not to the test's own, so every
	 * lookup goes through this loader.
	 */
	static ClassLoader loader;
	/**
	 * This is -1 until startGame records the menu that the boot load stopped on.
	 */
	static int questionMenu = -1;

	@BeforeClass
	public static void startGame() throws Exception {
		// Runs M headless on a resizable 240x320 device.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "M"});
		// Waits up to 20 s for the emulator to make M current.
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The splash screens pass and the boot load ends on the music question (menu 3).
		waitFor(108, 3, 30000);
		questionMenu = ((Integer) get("GameMenuScreen", "stage")).intValue();
		// '5' selects the music answer, which leads to the main menu: screen 108, menu 0.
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
		// Each press is a key-down, then a key-up 200 ms later, with another 200 ms after it. This
		// lets the game's frame loop see both.
		canvas.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(key)});
		Thread.sleep(200);
		canvas.getClass().getMethod("keyReleased", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(key)});
		Thread.sleep(200);
	}

	/**
	 * Returns silently on timeout; the asserts of the caller catch a screen or menu that was never
	 * reached.
	 */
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
		// The path is relative, so tests must run from the project root. A null suffix picks only
		// names without a dot.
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

	static Object callStatic(String cls, String name, Class type, Object arg) throws Exception {
		return call(cls, name, type == null ? new Class[0] : new Class[] {type}, type == null ? new Object[0] : new Object[] {arg});
	}

	// Calls a private static method of the game, one without arguments or with a long.
	static void callPrivate(String cls, String name, Long arg) throws Exception {
		// getDeclaredMethod with setAccessible reaches private methods, which getMethod in call
		// cannot.
		Method m = loader.loadClass(cls).getDeclaredMethod(name, arg == null ? new Class[0] : new Class[] {long.class});
		m.setAccessible(true);
		m.invoke(null, arg == null ? new Object[0] : new Object[] {arg});
	}

	@Test
	public void sceneTwosAssetsReleaseWhenNoLevelHasSetItsFrameIds() throws Exception {
		// Until a level sets them both frame ids are 0, so scene 2 loads without its stage frame
		// set, which its release must then skip. The menu's images are put back afterwards.
		assertEquals(get("LevelScript", "frameIdA"), get("LevelScript", "frameIdB"));
		String[] kept = {"leftCap", "rightCap", "centerTitle", "iconImage", "arrowUpImage", "arrowDownImage", "scrollTopImage",
				"scrollBottomImage", "scrollThumbImage"};
		Object[] images = new Object[kept.length];
		// While this lock is held, the game thread stops at its next serviceRepaints, so it cannot
		// draw while the swapped fields are in place.
		synchronized (repaintLock()) {
			Thread.sleep(200);
			for (int i = 0; i < kept.length; i++) {
				images[i] = get("GameMenuScreen", kept[i]);
			}
			set("LevelScript", "sceneType", new Integer(2));
			try {
				callPrivate("GameMenuScreen", "loadSceneAssets", null);
				callPrivate("GameMenuScreen", "releaseAssets", null);
			} finally {
				set("LevelScript", "sceneType", new Integer(0));
				for (int i = 0; i < kept.length; i++) {
					set("GameMenuScreen", kept[i], images[i]);
				}
			}
		}
		assertEquals(null, get("GameMenuScreen", "stageFrames"));
		assertEquals(108, screen());
	}

	@Test
	public void spritePacksLoadThroughThePalettesAndStyles() throws Exception {
		callStatic("BaseGameCanvas", "initDefaults", null, null);
		String[] packs = resources(null);
		int loaded = 0;
		for (int p = 0; p < packs.length; p++) {
			// Sprite packs are named by number alone; index 1 skips the leading '/'.
			if (!Character.isDigit(packs[p].charAt(1))) {
				continue;
			}
			int id = Integer.parseInt(packs[p].substring(1));
			java.io.InputStream in = new java.io.FileInputStream("src/main/resources" + packs[p]);
			// The first byte of a pack is its entry count.
			int count = in.read();
			in.close();
			for (int i = 0; i < count; i++) {
				// The key is the pack id in the high byte and the entry in the low byte: pack 3,
				// entry 2 gives 0x0302.
				Object image = call("BaseGameCanvas", "loadSpriteNoFlip", new Class[] {short.class, byte.class, short[].class},
						new Object[] {new Short((short) (id << 8 | i)), new Byte((byte) 0), null});
				assertNotNull(packs[p] + " entry " + i, image);
				loaded++;
			}
		}
		callStatic("BaseGameCanvas", "releaseResources", null, null);
		assertTrue(loaded > 0);
	}

	@Test
	public void fontAndTextBanksLoad() throws Exception {
		// Bank 0 loads the font.
		callStatic("BaseGameCanvas", "setFileBank", int.class, new Integer(0));
		assertNotNull(get("BaseGameCanvas", "fontImage"));
		assertTrue(((Integer) get("BaseGameCanvas", "glyphCount")).intValue() > 0);
		// Banks 1 to 10 fill textData; entry 119 must be present once all are read.
		for (int bank = 1; bank <= 10; bank++) {
			callStatic("BaseGameCanvas", "loadTextBank", int.class, new Integer(bank));
		}
		byte[][] texts = (byte[][]) get("BaseGameCanvas", "textData");
		assertNotNull(texts[119]);
	}

	@Test
	public void vectorAnimationsLoad() throws Exception {
		String[] names = resources(null);
		Class shapeClass = loader.loadClass("ShapeAnimation");
		int loaded = 0;
		for (int i = 0; i < names.length; i++) {
			if (!names[i].matches("/([abegk][0-9]+|lt1)")) {
				continue;
			}
			Object shape = shapeClass.newInstance();
			shapeClass.getMethod("loadFromResource", new Class[] {String.class}).invoke(shape, new Object[] {names[i]});
			assertTrue(names[i], shapeClass.getField("frameCount").getInt(shape) > 0);
			loaded++;
		}
		assertTrue(loaded > 0);
	}

	@Test
	public void stagePathsSchedulesAndCharactersLoad() throws Exception {
		String[] paths = resources(".path.csv");
		for (int i = 0; i < paths.length; i++) {
			// A null shape is allowed here because an actor path never stores it.
			call("CameraPath", "loadPath", new Class[] {String.class, loader.loadClass("ShapeAnimation"), boolean.class},
					new Object[] {paths[i], null, Boolean.TRUE});
			assertTrue(paths[i], ((int[]) get("CameraPath", "pathData")).length > 0);
		}
		String[] schedules = resources(".activate.csv");
		for (int i = 0; i < schedules.length; i++) {
			callStatic("BaseScene", "loadActivation", String.class, schedules[i]);
			assertTrue(schedules[i], ((Integer) get("BaseScene", "scheduleCount")).intValue() > 0);
		}
		callStatic("BaseScene", "loadResource", String.class, "/ch");
		assertEquals(7, ((String[][]) get("BaseScene", "characters")).length);
	}

	@Test
	public void imagesSoundsAndTheLinkLoad() throws Exception {
		String[] images = resources(".png");
		for (int i = 0; i < images.length; i++) {
			assertNotNull(images[i], javax.microedition.lcdui.Image.createImage(images[i]));
		}
		String[] sounds = resources(".mid");
		for (int i = 0; i < sounds.length; i++) {
			call("BaseGameCanvas", "loadClipDefault", new Class[] {int.class, String.class, int.class},
					new Object[] {new Integer(0), sounds[i].substring(1), new Integer(0)});
			assertNotNull(sounds[i], ((Object[]) get("BaseGameCanvas", "clips"))[0]);
		}
		// The boot load read /gmg, so the "more games" entry points at this machine.
		assertEquals("http://127.0.0.1/", get("GameMenuScreen", "downloadUrl"));
	}

	@Test
	public void sineAndCosineGiveTheirOwnValues() throws Exception {
		// The angle is in degrees and the result in thousandths: sine(30) = 500, cosine(150) =
		// -866.
		assertEquals(0, ((Integer) callStatic("BaseGameCanvas", "sine", int.class, new Integer(0))).intValue());
		assertEquals(500, ((Integer) callStatic("BaseGameCanvas", "sine", int.class, new Integer(30))).intValue());
		assertEquals(1000, ((Integer) callStatic("BaseGameCanvas", "cosine", int.class, new Integer(0))).intValue());
		assertEquals(-866, ((Integer) callStatic("BaseGameCanvas", "cosine", int.class, new Integer(150))).intValue());
	}

	// The frame loop's serviceRepaints takes the display's serviceRepaintsLock each frame; a test
	// that holds it stalls the game's thread.
	static Object repaintLock() throws Exception {
		// Walks the emulator's own fields: the canvas's Display, then its event dispatcher, then
		// the lock.
		Field display = Class.forName("javax.microedition.lcdui.Displayable").getDeclaredField("currentDisplay");
		Field dispatcher = Class.forName("javax.microedition.lcdui.Display").getDeclaredField("eventDispatcher");
		Field lock = Class.forName("org.microemu.device.ui.EventDispatcher").getDeclaredField("serviceRepaintsLock");
		display.setAccessible(true);
		dispatcher.setAccessible(true);
		lock.setAccessible(true);
		return lock.get(dispatcher.get(display.get(get("M", "canvas"))));
	}

	@Test
	public void keyPressesFillTheQueueUpToItsSixEntries() throws Exception {
		// In the grid battle's key masks Back (-7) stands for two actions; five presses of '1' are
		// queued before it, and the sixth entry is the last that the queue takes.
		Object canvas = get("M", "canvas");
		Method pressed = canvas.getClass().getMethod("keyPressed", new Class[] {int.class});
		synchronized (repaintLock()) {
			// The menu's mask is swapped for the battle's and put back in finally.
			Object menuMask = get("BaseGameCanvas", "keyMask");
			set("BaseGameCanvas", "keyMask", get("GameMenuScreen", "keyMasks"));
			try {
				for (int i = 0; i < 5; i++) {
					pressed.invoke(canvas, new Object[] {new Integer('1')});
				}
				pressed.invoke(canvas, new Object[] {new Integer(-7)});
				// The queue takes five '1' entries and one Back entry, six in all.
				assertEquals(6, ((Integer) get("BaseGameCanvas", "keyCount")).intValue());
			} finally {
				set("BaseGameCanvas", "keyMask", menuMask);
				set("BaseGameCanvas", "keyCount", new Integer(0));
				set("BaseGameCanvas", "digitInput", new Integer(0));
			}
		}
	}

	static int item() throws Exception {
		short[] items = (short[]) get("GameMenuScreen", "segmentFlags");
		// segmentFlags indexed by savedMode is the text id of the highlighted entry.
		return items[((Integer) get("GameMenuScreen", "savedMode")).intValue()];
	}

	@Test
	public void theMusicAnswerTurnsMusicOnAndIsSavedInRecordOne() throws Exception {
		assertTrue(((Boolean) get("GameMenuScreen", "audioEnabled")).booleanValue());
		java.io.DataInputStream in = new java.io.DataInputStream((java.io.InputStream) callStatic("BaseGameCanvas", "readRecord",
				int.class, new Integer(1)));
		// Record 1 starts with a short, three booleans and an int; the music setting comes after
		// them.
		in.readShort();
		in.readBoolean();
		in.readBoolean();
		in.readBoolean();
		in.readInt();
		// The answer's place in the menu table is kept as the music setting.
		assertEquals(15, in.readInt());
	}

	@Test
	public void downMovesThroughTheMainMenuAndBackLeavesAnOpenedEntry() throws Exception {
		// '8' moves down; eight presses cover the main menu.
		for (int i = 0; i < 8 && item() != 117; i++) {
			press('8');
		}
		assertEquals(117, item());
		press('5');
		assertEquals(2, ((Integer) get("GameMenuScreen", "stage")).intValue());
		// -7 is Back.
		press(-7);
		assertEquals(0, ((Integer) get("GameMenuScreen", "stage")).intValue());
		assertEquals(117, item());
	}

	static int stage() throws Exception {
		return ((Integer) get("GameMenuScreen", "stage")).intValue();
	}

	static int screen() throws Exception {
		return ((Integer) get("GameMenuScreen", "screenId")).intValue();
	}

	// Moves down the open menu, which wraps, to the entry.
	static void moveTo(int entry) throws Exception {
		// Ten presses cover any of the game's menus, since they wrap.
		for (int i = 0; i < 10 && item() != entry; i++) {
			press('8');
		}
		assertEquals(entry, item());
	}

	// The frame loop ends on screen 2 and destroys M, and the emulator's launcher takes its place.
	static void assertEnded() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for a MIDlet other than M to become current.
		while (MIDletBridge.getCurrentMIDlet() == get("M", "midlet") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, screen());
		assertEquals(0, ((Integer) get("BaseGameCanvas", "stateFlags")).intValue());
		assertTrue(MIDletBridge.getCurrentMIDlet() != get("M", "midlet"));
	}

	@Test
	public void helpPagesAndAboutOpenAndBackReturnsFromEach() throws Exception {
		// 118 opens help (menu 5), whose 139 and 140 open its pages 7 and 8; 119 opens about (6).
		moveTo(118);
		press('5');
		assertEquals(5, stage());
		moveTo(139);
		press('5');
		assertEquals(7, stage());
		press(-7);
		assertEquals(5, stage());
		moveTo(140);
		press('5');
		assertEquals(8, stage());
		press(-7);
		assertEquals(5, stage());
		press(-7);
		assertEquals(0, stage());
		moveTo(119);
		press('5');
		assertEquals(6, stage());
		press(-7);
		assertEquals(0, stage());
	}

	@Test
	public void theGridGuideLineOptionTurnsOnAndIsSavedInRecordOne() throws Exception {
		// Options (117, menu 2) show 168 on the main menu's screen; it opens menu 4, whose 124 is yes.
		moveTo(117);
		press('5');
		moveTo(168);
		press('5');
		assertEquals(4, stage());
		moveTo(124);
		press('5');
		assertEquals(2, stage());
		assertTrue(((Boolean) get("BattleScene", "soundOn")).booleanValue());
		java.io.DataInputStream in = new java.io.DataInputStream((java.io.InputStream) callStatic("BaseGameCanvas", "readRecord",
				int.class, new Integer(1)));
		in.readShort();
		in.readBoolean();
		in.readBoolean();
		in.readBoolean();
		in.readInt();
		// The guide-line setting comes one int after the music setting.
		in.readInt();
		// The chosen entry's place is kept; loadSettings turns the option on when that entry is 124.
		assertEquals(124, ((short[]) get("GameMenuScreen", "segmentFlags"))[in.readInt()]);
		press(-7);
		assertEquals(0, stage());
	}

	static void set(String cls, String name, Object value) throws Exception {
		loader.loadClass(cls).getField(name).set(null, value);
	}

	@Test
	public void wBattleFadeSlideSlotsAndScopeShotRunFromTheirOwnStart() throws Exception {
		// Every field that the calls below change is saved and written back in finally.
		String[] names = {"exitRequested", "active", "flag", "phase", "subState", "bonus", "tintFadeTime", "currentStage", "hitPending",
				"colorValue", "slideOffset", "slideTarget", "slideStart", "slidePhase", "slideMinX", "slideMaxX", "slideMinY", "slideMaxY",
				"slideTime", "slideElapsed", "slideStarCount", "fadeLevel", "charges", "currentPlayer", "inBattle", "fireLock", "hasFocus",
				"awaitingInput", "frameIndex", "bonusTimer", "shakeX", "shakeY", "playerState"};
		Object[] saved = new Object[names.length];
		synchronized (repaintLock()) {
			for (int i = 0; i < names.length; i++) {
				saved[i] = get("BattleScene", names[i]);
			}
			// The arrays are changed in place, so their contents are cloned and copied back rather
			// than the references being reset.
			int[] levels = (int[]) ((int[]) get("BattleScene", "levels")).clone();
			int[] reserves = (int[]) ((int[]) get("BattleScene", "frameIds")).clone();
			boolean[] slots = (boolean[]) ((boolean[]) get("BattleScene", "weaponEnabled")).clone();
			int[] keys = (int[]) ((int[]) get("BaseGameCanvas", "readyKeys")).clone();
			Object keyCount = get("BaseGameCanvas", "keyCount");
			boolean sliding = ((Boolean) get("LevelScript", "slideRunning")).booleanValue();
			try {
				// Level 5's bonus round, step 4: the fade from black to white starts near black.
				set("BattleScene", "active", Boolean.FALSE);
				set("BattleScene", "phase", new Integer(0));
				set("BattleScene", "subState", new Integer(2));
				set("BattleScene", "bonus", new Byte((byte) 4));
				set("BattleScene", "tintFadeTime", new Integer(0));
				set("BattleScene", "currentStage", loader.loadClass("Actor").newInstance());
				// advance runs 100 ms of level 5's bonus step 4.
				call("BattleScene", "advance", new Class[] {long.class, int.class}, new Object[] {new Long(100), new Integer(5)});
				assertEquals(0x131313, ((Integer) get("BattleScene", "colorValue")).intValue());
				// A second forward slide opens from closed again: 30 of 900 ms opens 160 by 16.
				Class[] start = {int.class, int.class, int.class, int.class, long.class, int.class, boolean.class};
				Class[] update = {long.class, long.class, long.class, boolean.class};
				for (int run = 0; run < 2; run++) {
					call("BattleScene", "startSlide", start, new Object[] {new Integer(0), new Integer(240), new Integer(0), new Integer(320),
							new Long(900), new Integer(0), Boolean.FALSE});
					// Each run starts from 0, even after the first slide has moved.
					assertEquals(0, ((Integer) get("BattleScene", "slideStart")).intValue());
					// Example: 30 of 900 ms is 1/30, and 1/30 of 480 is 16.
					call("BattleScene", "updateSlide", update, new Object[] {new Long(30), new Long(900), new Long(0), Boolean.FALSE});
					assertEquals(16, ((Integer) get("BattleScene", "slideOffset")).intValue());
					call("BattleScene", "updateSlide", update, new Object[] {new Long(400), new Long(900), new Long(0), Boolean.FALSE});
					call("BattleScene", "updateSlide", update, new Object[] {new Long(600), new Long(900), new Long(0), Boolean.FALSE});
				}
				// A slot's level with no reserve behind it stays through reloadWeapons, and the slot on.
				int[] now = (int[]) get("BattleScene", "levels");
				now[1] = 5;
				((int[]) get("BattleScene", "frameIds"))[1] = 0;
				((boolean[]) get("BattleScene", "weaponEnabled"))[1] = true;
				callStatic("BattleScene", "reloadWeapons", null, null);
				assertEquals(5, now[1]);
				assertTrue(((boolean[]) get("BattleScene", "weaponEnabled"))[1]);
				// A scope shot with weapon 0 in hand costs weapon 0, not weapon 3.
				now[0] = 5;
				now[3] = 0;
				set("BattleScene", "currentPlayer", new Byte((byte) 0));
				set("BattleScene", "inBattle", Boolean.TRUE);
				set("BattleScene", "fireLock", Boolean.FALSE);
				((int[]) get("BaseGameCanvas", "readyKeys"))[0] = 6176;
				set("BaseGameCanvas", "keyCount", new Integer(1));
				// updateCamera reads the one queued key and fires a scope shot.
				callStatic("BattleScene", "updateCamera", long.class, new Long(0));
				assertEquals(4, now[0]);
				assertEquals(0, now[3]);
			} finally {
				for (int i = 0; i < names.length; i++) {
					set("BattleScene", names[i], saved[i]);
				}
				System.arraycopy(levels, 0, (int[]) get("BattleScene", "levels"), 0, levels.length);
				System.arraycopy(reserves, 0, (int[]) get("BattleScene", "frameIds"), 0, reserves.length);
				System.arraycopy(slots, 0, (boolean[]) get("BattleScene", "weaponEnabled"), 0, slots.length);
				System.arraycopy(keys, 0, (int[]) get("BaseGameCanvas", "readyKeys"), 0, keys.length);
				set("BaseGameCanvas", "keyCount", keyCount);
				set("LevelScript", "slideRunning", Boolean.valueOf(sliding));
			}
		}
	}

	@Test
	public void triangleWithAShallowLowerEdgeFillsItsLowerRowsBetweenItsEdges() throws Exception {
		// A new mutable image is white, so pixels left unfilled read 0xFFFFFF once alpha is masked
		// off.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(40, 20);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(0);
		Class i = int.class;
		call("GameMenuScreen", "fillTriangle", new Class[] {javax.microedition.lcdui.Graphics.class, i, i, i, i, i, i}, new Object[] {g,
				new Integer(2), new Integer(2), new Integer(2), new Integer(12), new Integer(30), new Integer(14)});
		int[] rgb = new int[40 * 20];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
		// The lower edge runs from (2,12) to (30,14): (5,13) and (12,14) lie left of it, (28,14) on it.
		assertEquals(0xFFFFFF, rgb[13 * 40 + 5] & 0xFFFFFF);
		assertEquals(0xFFFFFF, rgb[14 * 40 + 12] & 0xFFFFFF);
		assertEquals(0, rgb[14 * 40 + 28] & 0xFFFFFF);
	}

	/**
	 * Under NAME_ASCENDING the x, y and z prefixes put these tests after the menu tests. x starts
	 * level 3, both y tests run inside it and z ends the program.
	 */
	@Test
	public void xEitherCodeShowsTheLevelSelectWhoseThirdLevelStartsAtTheFirstDifficulty() throws Exception {
		// Each code typed at the main menu sets its bit of pendingFlags; either bit sets fullVersion,
		// which shows 167.
		String[] codes = {"61363848", "84836316"};
		for (int c = 0; c < codes.length; c++) {
			for (int i = 0; i < codes[c].length(); i++) {
				press(codes[c].charAt(i));
			}
			// The first code sets bit 1 (2), and the second adds bit 0 (3).
			assertEquals(c == 0 ? 2 : 3, ((Integer) get("BaseGameCanvas", "pendingFlags")).intValue());
			assertTrue(((Boolean) get("GameMenuScreen", "fullVersion")).booleanValue());
		}
		moveTo(167);
		press('5');
		// 167 opens the level select, menu 21; its 177 opens menu 23.
		assertEquals(21, stage());
		moveTo(177);
		press('5');
		assertEquals(23, stage());
		// 161 stands locked in 160's place.
		moveTo(161);
		press('5');
		assertEquals(23, stage());
		assertEquals(108, screen());
		moveTo(159);
		press('5');
		// Loading the level can take up to 30 s before screen 1 shows.
		long end = System.currentTimeMillis() + 30000;
		while (screen() != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, screen());
		assertEquals(3, ((Byte) get("GameMenuScreen", "currentLevel")).intValue());
		// menuAt 0 is the first difficulty.
		assertEquals(0, ((Integer) get("GameMenuScreen", "menuAt")).intValue());
	}

	static int sceneState() throws Exception {
		return ((Integer) get("LevelScript", "sceneState")).intValue();
	}

	// Counts the guide lines' colour in a frame that paintScreen paints into an image.
	static int guideLinePixels() throws Exception {
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
		call("GameMenuScreen", "paintScreen", new Class[] {javax.microedition.lcdui.Graphics.class}, new Object[] {frame.getGraphics()});
		int[] rgb = new int[240 * 320];
		frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		int count = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 4259648) {
				count++;
			}
		}
		return count;
	}

	static void pause() throws Exception {
		// Presses Back until the pause screen 107 shows, at most 30 times.
		for (int i = 0; i < 30 && screen() != 107; i++) {
			press(-7);
		}
		assertEquals(10, stage());
		// Gives the pause bar 2 s to open before any entry is chosen.
		Thread.sleep(2000);
	}

	@Test
	public void yTheGuideLinesAndTheirOptionBelongToTheGridRoundWhereverItsCursorIs() throws Exception {
		long end = System.currentTimeMillis() + 300000;
		// '5' steps the script on until the grid round, scene state 4, with up to 5 minutes for
		// both loops.
		while (System.currentTimeMillis() < end && sceneState() != 4) {
			press('5');
		}
		assertEquals(4, sceneState());
		// In a grid round the pause menu's 117 opens the options (menu 2), whose 168 turns the lines on.
		pause();
		moveTo(117);
		press('5');
		assertEquals(2, stage());
		moveTo(168);
		press('5');
		moveTo(124);
		press('5');
		press(-7);
		// 151 leaves the pause menu; 1.5 s later the round must be back on screen 1.
		moveTo(151);
		press('5');
		Thread.sleep(1500);
		assertEquals(1, screen());
		// '1' fires at cell 0, where the cursor goes.
		press('1');
		assertEquals(0, ((Byte) get("BattleScene", "mode")).intValue());
		assertEquals(4, sceneState());
		assertTrue(guideLinePixels() > 0);
		// Steps on through states 4 and 7 until the grid round is over.
		while (System.currentTimeMillis() < end && (sceneState() == 4 || sceneState() == 7)) {
			press('5');
		}
		assertTrue(sceneState() != 4);
		assertEquals(0, guideLinePixels());
	}

	static int fadeStep() throws Exception {
		return ((Integer) get("LevelScript", "fadeStep")).intValue();
	}

	@Test
	public void yWhenTheHealthRunsOutTheEndingsAnimationPlaysToItsEndBeforeItsHold() throws Exception {
		// Damage beyond armour and health starts the type-2 ending. The test steps the held game's
		// frames itself: 65 ms each until /a61 is loaded, which is given 48 frames (the
		// placeholder has one), then 100 ms each.
		boolean ended = false;
		for (int i = 0; i < 30 && !ended; i++) {
			synchronized (repaintLock()) {
				Thread.sleep(200);
				if (!((Boolean) get("LevelScript", "sequenceRunning")).booleanValue()) {
					// Coins plus budget is the whole damage that consumeBudget is asked to take.
					int damage = ((Integer) get("GameMenuScreen", "coinCount")).intValue() + ((Integer) get("BattleScene", "budget")).intValue();
					callStatic("BattleScene", "consumeBudget", int.class, new Integer(damage));
					assertEquals(2, ((Integer) get("LevelScript", "sequenceType")).intValue());
					// Steps 65 ms frames until the sequence reaches fade step 3, at most 100
					// frames.
					for (int j = 0; j < 100 && fadeStep() != 3; j++) {
						callPrivate("GameMenuScreen", "updateState", new Long(65));
					}
					Object animation = ((Object[]) get("GameMenuScreen", "spriteList"))[0];
					Field frames = animation.getClass().getField("frameCount");
					Field playing = animation.getClass().getField("playing");
					int placeholderFrames = frames.getInt(animation);
					// The placeholder has one frame, so 48 are set to make the animation outlast
					// the first 3000 ms.
					frames.setInt(animation, 48);
					for (int j = 0; j < 30; j++) {
						// 30 frames of 100 ms add up to the 3000 ms checked below.
						callPrivate("GameMenuScreen", "updateState", new Long(100));
					}
					// 3000 ms in, the animation still plays and the sequence still shows it.
					assertEquals(3, fadeStep());
					assertTrue(playing.getBoolean(animation));
					// The 2000 ms hold counts from the frame where the animation ends.
					for (int j = 0; j < 100 && playing.getBoolean(animation); j++) {
						callPrivate("GameMenuScreen", "updateState", new Long(100));
					}
					// 19 frames are 1900 ms of the hold, so the step is still 3; the 20th frame
					// reaches 2000 ms and step 4.
					for (int j = 0; j < 19; j++) {
						callPrivate("GameMenuScreen", "updateState", new Long(100));
					}
					assertEquals(3, fadeStep());
					callPrivate("GameMenuScreen", "updateState", new Long(100));
					assertEquals(4, fadeStep());
					// Restores the placeholder's frame count and rewinds it, so later frames draw
					// what the file holds.
					frames.setInt(animation, placeholderFrames);
					animation.getClass().getMethod("seek", new Class[] {int.class}).invoke(animation, new Object[] {new Integer(0)});
					ended = true;
				}
				callStatic("GameMenuScreen", "resetFrameTimer", null, null);
			}
			if (!ended) {
				// Outside the lock '5' steps the level on until a sequence stops running and the
				// damage can be dealt.
				press('5');
			}
		}
		assertTrue(ended);
	}

	@Test
	public void zExitFromThePauseMenuEndsTheProgram() throws Exception {
		// Back pauses level 3 into menu 10; once its bar has opened, 120 asks (menu 9) and 124 exits.
		pause();
		moveTo(120);
		press('5');
		assertEquals(9, stage());
		moveTo(124);
		press('5');
		assertEnded();
	}
}
