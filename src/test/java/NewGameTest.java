import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts a new game from the main menu (its own JVM, as surefire forks each test class): the level
 * loads, the script plays the tutorial's opening scenes, runs the 3x3 grid battle and, once its round
 * closes, the route game, whose held messages show when the view reaches the route box, and then
 * the scope view. The scope's round closes the tutorial; the menus between levels make a full save,
 * which the pause menu of level 1 loads back, level 1 runs the boss sequence and level 2 opens on the
 * sniper scope, which pans while the script's path actors play their moves, and level 3's scope
 * with eight targets clears and sets off its explosions, and the grid rounds after its scopes end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	@Test
	public void aNewGameRunsTheTutorialThroughTheGridAndRouteGamesToTheScopeAndPausesAndResumes() throws Exception {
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

	static int scene() throws Exception {
		int top = ((Integer) GameTest.get("LevelScript", "stackIndex")).intValue();
		return ((int[]) GameTest.get("LevelScript", "sceneStack"))[top];
	}

	static int step() throws Exception {
		int top = ((Integer) GameTest.get("LevelScript", "stackIndex")).intValue();
		return ((int[]) GameTest.get("LevelScript", "sceneSubStep"))[top];
	}

	static int screen() throws Exception {
		return ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue();
	}

	@Test
	public void bTheScopeEndsTheTutorialAndTheFullSaveBetweenLevelsLoadsBack() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		boolean betweenLevels = false;
		while (System.currentTimeMillis() < end && scene() != 0) {
			GameTest.press('5');
			betweenLevels |= screen() == 3 && scene() == 38;
		}
		assertTrue(betweenLevels);
		assertEquals(0, scene());
		// Scene 38 saved in full: marker, level, then the full-save flag.
		ByteArrayInputStream record = (ByteArrayInputStream) GameTest.callStatic("BaseGameCanvas", "readRecord", int.class, new Integer(2));
		assertEquals(1, record.read());
		record.read();
		assertEquals(1, record.read());
		// The first subtitle installs a mask with Back, which pauses; 179 and 124 load the save.
		for (int i = 0; i < 30 && screen() != 107; i++) {
			GameTest.press(-7);
		}
		Thread.sleep(2000);
		for (int i = 0; i < 8 && GameTest.item() != 179; i++) {
			GameTest.press('8');
		}
		GameTest.press('5');
		for (int i = 0; i < 3 && GameTest.item() != 124; i++) {
			GameTest.press('8');
		}
		GameTest.press('5');
		Thread.sleep(4000);
		assertEquals(3, screen());
		assertEquals(38, scene());
		assertEquals(11, ((Integer) GameTest.get("GameMenuScreen", "stage")).intValue());
	}

	@Test
	public void cLevelOneRunsTheBossSequenceWhoseBallsHurtThePlayer() throws Exception {
		long end = System.currentTimeMillis() + 150000;
		boolean launched = false;
		while (System.currentTimeMillis() < end && !(launched && ((Integer) GameTest.get("BattleScene", "budget")).intValue() < 600)) {
			GameTest.press('5');
			launched |= ((Integer) GameTest.get("LevelScript", "sceneState")).intValue() == 7
					&& ((Boolean) GameTest.get("BattleScene", "launched")).booleanValue();
		}
		assertTrue(launched);
		assertTrue(((Integer) GameTest.get("BattleScene", "budget")).intValue() < 600);
	}

	@Test
	public void dLevelTwoOpensOnTheSniperScopeWhilePathActorsMove() throws Exception {
		long end = System.currentTimeMillis() + 240000;
		while (System.currentTimeMillis() < end && !(scene() == 1 && ((Integer) GameTest.get("LevelScript", "sceneState")).intValue() == 15)) {
			GameTest.press('5');
		}
		assertEquals(15, ((Integer) GameTest.get("LevelScript", "sceneState")).intValue());
		int x = ((Integer) GameTest.get("BattleScene", "scopeX")).intValue();
		for (int i = 0; i < 10; i++) {
			GameTest.press('5');
			GameTest.press('6');
		}
		assertTrue(((Integer) GameTest.get("BattleScene", "scopeX")).intValue() > x);
		// Phases 50 to 56 move the actors node by node; the last one steps the script on, and
		// scene 10's actors keep their path's layers while its scope loads another path.
		end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end && ((int[]) GameTest.get("LevelScript", "sceneSubStep"))[1] < 15) {
			GameTest.press('5');
		}
		assertTrue(((Integer) GameTest.get("LevelScript", "levelPhase")).intValue() >= 134);
		assertEquals(1, scene());
	}

	@Test
	public void eLevelThreesTargetScopeClearsOnEightKillsAndItsExplosionsPlay() throws Exception {
		long end = System.currentTimeMillis() + 180000;
		boolean targets = false;
		while (System.currentTimeMillis() < end && !(scene() == 3 && step() >= 41)) {
			GameTest.press('5');
			targets |= scene() == 3 && ((Boolean) GameTest.get("BattleScene", "inBattle")).booleanValue();
		}
		// Step 24's scope holds eight targets; their clear jumps to the explosions of steps 27 to 29.
		assertTrue(targets);
		assertEquals(3, scene());
		assertTrue(step() >= 41);
	}

	@Test
	public void fLevelThreesGridRoundsAfterItsScopesRunToTheirEnd() throws Exception {
		// Scene 26 takes turns of grid rounds and scopes. The scope's reset disables its weapon 3,
		// which a grid round must not hand the turn back to; scene 25 follows once they are over.
		long end = System.currentTimeMillis() + 150000;
		boolean scenePlayed = false;
		while (System.currentTimeMillis() < end && scene() != 25) {
			GameTest.press('5');
			scenePlayed |= scene() == 26 && step() >= 10;
		}
		assertTrue(scenePlayed);
		assertEquals(25, scene());
	}
}
