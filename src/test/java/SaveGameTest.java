import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves a running level in record 2 and loads it back from the pause menu's load entry (its own
 * JVM, as surefire forks each test class).
 */
public class SaveGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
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
}
