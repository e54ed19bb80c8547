import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a new game from the main menu (its own JVM, as surefire forks each test class): the level
 * loads, the script plays the tutorial's opening scenes, runs the 3x3 grid battle and, once its round
 * closes, the route game, whose held messages show when the view reaches the route box, and then
 * the scope view.
 */
public class NewGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	@Test
	public void newGameRunsTheTutorialThroughTheGridAndRouteGamesToTheScopeAndPausesAndResumes() throws Exception {
		// 115 opens the difficulty menu (17); its first entry starts the game.
		GameTest.press('5');
		assertEquals(17, ((Integer) GameTest.get("GameMenuScreen", "stage")).intValue());
		GameTest.press('5');
		long end = System.currentTimeMillis() + 120000;
		int mode = -1;
		boolean gridBattle = false;
		boolean routeGame = false;
		while (System.currentTimeMillis() < end && mode != 5) {
			assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
			// Fire pages the script's subtitles on.
			GameTest.press('5');
			mode = ((Integer) GameTest.get("LevelScript", "sceneState")).intValue();
			gridBattle |= mode == 4;
			routeGame |= mode == 6;
		}
		assertTrue(gridBattle);
		assertTrue(routeGame);
		assertEquals(5, mode);
		assertTrue(((Integer) GameTest.get("LevelScript", "stackIndex")).intValue() >= 0);
		// Back pauses into menu 10 on screen 107; once its bar has opened, fire on 151 resumes.
		GameTest.press(-7);
		assertEquals(107, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
		assertEquals(10, ((Integer) GameTest.get("GameMenuScreen", "stage")).intValue());
		Thread.sleep(2000);
		GameTest.press('5');
		Thread.sleep(1500);
		assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
	}
}
