import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saves a running level in record 2 and loads it back from the pause menu's load entry (its own
 * JVM, as surefire forks each test class); the level pauses by itself when its thread is held, the
 * pause menu's entries open their menus and lead to the main menu, where the save is continued,
 * and a new game started over it erases it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	static int scene() throws Exception {
		int top = ((Integer) GameTest.get("LevelScript", "stackIndex")).intValue();
		return ((int[]) GameTest.get("LevelScript", "sceneStack"))[top];
	}

	/**
	 * The two low bits of stateFlags. 3 means both are set, the state a held thread leaves.
	 */
	static int paused() throws Exception {
		return ((Integer) GameTest.get("BaseGameCanvas", "stateFlags")).intValue() & 3;
	}

	// Moves down the open menu to the entry and fires it.
	static void choose(int id) throws Exception {
		GameTest.moveTo(id);
		GameTest.press('5');
	}

	static byte[] savedGame() throws Exception {
		// available() on a ByteArrayInputStream counts every byte left, so one read takes the
		// whole record.
		ByteArrayInputStream in = (ByteArrayInputStream) GameTest.callStatic("BaseGameCanvas", "readRecord", int.class, new Integer(2));
		byte[] data = new byte[in.available()];
		in.read(data);
		return data;
	}

	@Test
	public void aQuickSaveIsLoadedBackFromThePauseMenu() throws Exception {
		GameTest.press('5');
		GameTest.press('5');
		for (int i = 0; i < 6; i++) {
			GameTest.press('5');
		}
		assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
		GameTest.callStatic("GameMenuScreen", "saveGameState", boolean.class, Boolean.FALSE);
		assertNotNull(GameTest.callStatic("BaseGameCanvas", "readRecord", int.class, new Integer(2)));
		// The pause menu offers 179 once a save exists; it asks (menu 1) and 124 loads the save.
		GameTest.press(-7);
		Thread.sleep(2000);
		for (int i = 0; i < 8 && GameTest.item() != 179; i++) {
			GameTest.press('8');
		}
		assertEquals(179, GameTest.item());
		GameTest.press('5');
		assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "stage")).intValue());
		for (int i = 0; i < 3 && GameTest.item() != 124; i++) {
			GameTest.press('8');
		}
		GameTest.press('5');
		Thread.sleep(4000);
		assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
		int top = ((Integer) GameTest.get("LevelScript", "stackIndex")).intValue();
		assertEquals(27, ((int[]) GameTest.get("LevelScript", "sceneStack"))[top]);
	}

	@Test
	public void bAHeldGameThreadPausesTheLevelUntilFive() throws Exception {
		// Holding the repaint lock stalls the thread for over 2 s, as a phone that suspends the
		// program does.
		Object held = GameTest.repaintLock();
		assertTrue(paused() != 3);
		synchronized (held) {
			Thread.sleep(2500);
		}
		// Polled in 100 ms steps for up to 5 s.
		for (int i = 0; i < 50 && paused() != 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(3, paused());
		// Game time stands still and Back opens no pause menu; only '5' resumes.
		long time = ((Long) GameTest.get("BaseGameCanvas", "currentTime")).longValue();
		GameTest.press(-7);
		assertEquals(3, paused());
		assertEquals(1, GameTest.screen());
		assertEquals(time, ((Long) GameTest.get("BaseGameCanvas", "currentTime")).longValue());
		GameTest.press('5');
		assertTrue(paused() != 3);
		assertEquals(1, GameTest.screen());
		assertTrue(((Long) GameTest.get("BaseGameCanvas", "currentTime")).longValue() > time);
	}

	@Test
	public void cThePauseMenusEntriesOpenTheirMenusAnd150LeadsToTheMainMenu() throws Exception {
		GameTest.press(-7);
		assertEquals(107, GameTest.screen());
		assertEquals(10, GameTest.stage());
		Thread.sleep(2000);
		// 137 and 118 open menus that Back leaves; outside a grid round 117 asks about the music
		// (menu 3), and 150 (new game) and 120 (quit) ask too.
		int[][] entries = {{137, 11}, {118, 5}, {117, 3}, {150, 19}, {120, 9}};
		for (int i = 0; i < entries.length; i++) {
			choose(entries[i][0]);
			assertEquals(entries[i][1], GameTest.stage());
			// The first two are left with Back, and the rest are answered 125, no. Either way,
			// menu 10 comes back with the cursor still on the entry.
			if (i < 2) {
				GameTest.press(-7);
			} else {
				choose(125);
			}
			assertEquals(10, GameTest.stage());
			assertEquals(entries[i][0], GameTest.item());
		}
		// 150 is just above 120.
		GameTest.press('2');
		choose(150);
		choose(124);
		GameTest.waitFor(108, 0, 30000);
		assertEquals(108, GameTest.screen());
		assertEquals(0, GameTest.stage());
	}

	@Test
	public void dTheMainMenuContinuesTheSave() throws Exception {
		// The new game left no scene on the stack; 179 asks (menu 1) and 124 loads the saved one.
		assertEquals(-1, ((Integer) GameTest.get("LevelScript", "stackIndex")).intValue());
		choose(179);
		assertEquals(1, GameTest.stage());
		// 125 declines, and the main menu returns with its cursor still on 179.
		choose(125);
		assertEquals(0, GameTest.stage());
		assertEquals(179, GameTest.item());
		choose(179);
		choose(124);
		for (int i = 0; i < 300 && GameTest.screen() != 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, GameTest.screen());
		assertEquals(27, scene());
	}

	@Test
	public void eANewGameOverTheSaveAsksAndErasesIt() throws Exception {
		for (int i = 0; i < 30 && GameTest.screen() != 107; i++) {
			GameTest.press(-7);
		}
		Thread.sleep(2000);
		// 150 is two up from the first entry, 151.
		GameTest.press('2');
		GameTest.press('2');
		choose(150);
		choose(124);
		GameTest.waitFor(108, 0, 30000);
		byte[] save = savedGame();
		// Over one byte means a real save, not the single zero byte of an erased record.
		assertTrue(save.length > 1);
		// With a save, 115 asks first (menu 22); Back keeps the save and 171 erases it.
		choose(115);
		assertEquals(22, GameTest.stage());
		GameTest.press(-7);
		assertEquals(0, GameTest.stage());
		assertTrue(Arrays.equals(save, savedGame()));
		choose(115);
		choose(171);
		assertEquals(17, GameTest.stage());
		assertEquals(1, savedGame().length);
		assertEquals(0, savedGame()[0]);
	}
}
