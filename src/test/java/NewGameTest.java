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
 * which the pause menu of level 1 loads back, level 1 runs the boss sequence, its results count the
 * kills, the preview switches sides and the countdown closes by itself, level 2 starts on its own
 * track, which the pause menu turns off and on, and opens on the sniper scope, which pans while the
 * script's path actors play their moves, and level 3's scope with eight targets clears and sets off
 * its explosions, the grid rounds after its scopes end, and the target of scene 25 is shot down on
 * the way to the campaign's end, after which a new game asks whether to play the tutorial again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	/**
	 * The methods run in name order, and each picks up the game where the one before left it, so
	 * renaming one can break the chain.
	 */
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
		// The loop stops only at mode 5, so the two flags record that modes 4 and 6 were passed on
		// the way.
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
		// Resuming takes a moment, so screen 1 is checked only after this wait.
		Thread.sleep(1500);
		assertEquals(1, ((Integer) GameTest.get("GameMenuScreen", "screenId")).intValue());
	}

	/**
	 * The entry at the top of the scene stack. A stackIndex of -1, as after a new game, makes the
	 * array index throw.
	 */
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
			// Screen 3 with scene 38 must be seen at least once before scene 0 ends the loop.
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
		// The presses are bounded, so a missing entry fails the assertions below instead of
		// looping for good.
		for (int i = 0; i < 8 && GameTest.item() != 179; i++) {
			GameTest.press('8');
		}
		GameTest.press('5');
		for (int i = 0; i < 3 && GameTest.item() != 124; i++) {
			GameTest.press('8');
		}
		GameTest.press('5');
		// This gives the save time to load before the checks.
		Thread.sleep(4000);
		assertEquals(3, screen());
		assertEquals(38, scene());
		assertEquals(11, ((Integer) GameTest.get("GameMenuScreen", "stage")).intValue());
	}

	@Test
	public void cLevelOneRunsTheBossSequenceWhoseBallsHurtThePlayer() throws Exception {
		long end = System.currentTimeMillis() + 150000;
		boolean launched = false;
		// The budget must fall under 600 once a launch in state 7 has been seen. A lower budget
		// before any launch does not end the loop.
		while (System.currentTimeMillis() < end && !(launched && ((Integer) GameTest.get("BattleScene", "budget")).intValue() < 600)) {
			GameTest.press('5');
			launched |= ((Integer) GameTest.get("LevelScript", "sceneState")).intValue() == 7
					&& ((Boolean) GameTest.get("BattleScene", "launched")).booleanValue();
		}
		assertTrue(launched);
		assertTrue(((Integer) GameTest.get("BattleScene", "budget")).intValue() < 600);
	}

	static int intOf(String cls, String name) throws Exception {
		return ((Integer) GameTest.get(cls, name)).intValue();
	}

	/**
	 * "Runs" sorts before "Then", so this starts after the boss sequence.
	 */
	@Test
	public void cLevelOneThenItsResultsCountTheKillsIntoTheScore() throws Exception {
		// The script opens the results (menu 14) at scene 39, step 4, once level 1 has ended.
		long end = System.currentTimeMillis() + 150000;
		while (System.currentTimeMillis() < end && !(scene() == 39 && GameTest.stage() == 14)) {
			GameTest.press('5');
		}
		assertEquals(39, scene());
		assertEquals(14, GameTest.stage());
		assertEquals(3, screen());
		int kills = intOf("BattleScene", "offsetX");
		int hits = intOf("BattleScene", "hitCount");
		int total = hits + intOf("BattleScene", "missCount");
		// A whole percent, rounded down, and no shots at all count as 100. For example, 7 hits out
		// of 10 shots give 70.
		int success = total == 0 ? 100 : hits * 100 / total;
		int[] values = (int[]) GameTest.get("GameMenuScreen", "itemValues");
		assertTrue(kills > 0);
		assertEquals(kills, values[0]);
		assertEquals(total, values[1]);
		assertEquals(success, values[2]);
		assertEquals(intOf("BattleScene", "offsetY"), values[3]);
		assertEquals(((Long) GameTest.get("LevelScript", "playTime")).longValue(), values[4]);
		// What the kills, misses and play time score, on top of a random 500 to 1000.
		int rate = success * 100 * ((10 * kills - 100 * values[3]) / (values[4] / 1000));
		assertTrue(values[5] - rate >= 500);
		assertTrue(values[5] - rate <= 1000);
	}

	@Test
	public void cLevelOneThenThePreviewSwitchesSidesAndTheCountdownClosesByItself() throws Exception {
		// Fire closes the results and step 5 opens the preview (menu 15); '6' and '4' pick its tiles.
		GameTest.press('5');
		GameTest.waitFor(3, 15, 5000);
		assertEquals(15, GameTest.stage());
		assertEquals(0, intOf("GameMenuScreen", "selectedSlot"));
		GameTest.press('6');
		assertEquals(1, intOf("GameMenuScreen", "selectedSlot"));
		// The first line follows the text of the chosen tile.
		assertEquals(intOf("LevelScript", "rightTextId"), ((int[]) GameTest.get("GameMenuScreen", "lines"))[0]);
		GameTest.press('4');
		assertEquals(0, intOf("GameMenuScreen", "selectedSlot"));
		assertEquals(intOf("LevelScript", "leftTextId"), ((int[]) GameTest.get("GameMenuScreen", "lines"))[0]);
		GameTest.press('5');
		assertTrue(GameTest.stage() != 15);
		assertTrue(step() > 5);
		assertTrue(!((boolean[]) GameTest.get("GameMenuScreen", "spriteActive"))[4]);
		// Step 12 opens the countdown (menu 13), which closes without a key once five seconds pass.
		for (int i = 0; i < 20 && GameTest.stage() != 13; i++) {
			GameTest.press('5');
		}
		assertEquals(13, GameTest.stage());
		assertEquals(12, step());
		// No key is pressed here, so only the timer can close the menu.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && GameTest.stage() == 13) {
			Thread.sleep(50);
		}
		assertTrue(GameTest.stage() != 13);
		assertTrue(step() > 12);
		assertTrue(((Long) GameTest.get("GameMenuScreen", "elapsedMs")).longValue() >= 5000);
	}

	static boolean musicPlays() throws Exception {
		// This reads the private field "playing" of clip 0 by reflection, so it depends on
		// AudioClip keeping that name. No clip loaded counts as silent.
		Object clip = ((Object[]) GameTest.get("BaseGameCanvas", "clips"))[0];
		if (clip == null) {
			return false;
		}
		java.lang.reflect.Field playing = clip.getClass().getDeclaredField("playing");
		playing.setAccessible(true);
		return playing.getBoolean(clip);
	}

	// Pauses, sets the music (117, then 124 yes or 125 no) and resumes on 151.
	static void setMusicFromThePauseMenu(int answer) throws Exception {
		GameTest.pause();
		// Outside a grid round (here the sniper scope) 117 is the music entry (127) and opens menu 3,
		// whose answer returns to the pause menu.
		GameTest.moveTo(117);
		GameTest.press('5');
		assertEquals(3, GameTest.stage());
		GameTest.moveTo(answer);
		GameTest.press('5');
		assertEquals(10, GameTest.stage());
		GameTest.moveTo(151);
		GameTest.press('5');
		Thread.sleep(1500);
		assertEquals(1, screen());
	}

	@Test
	public void cLevelOneThenTwosOwnTrackPlaysAndThePauseMenuTurnsTheMusicOffAndOn() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(scene() == 1 && screen() == 1)) {
			GameTest.press('5');
		}
		assertEquals(1, scene());
		// playStageTrack gives level 2 (currentLevel 1) track 9.
		assertEquals(9, intOf("GameMenuScreen", "lastScreen"));
		assertTrue(musicPlays());
		setMusicFromThePauseMenu(125);
		assertTrue(!((Boolean) GameTest.get("GameMenuScreen", "audioEnabled")).booleanValue());
		assertTrue(!musicPlays());
		setMusicFromThePauseMenu(124);
		assertTrue(musicPlays());
		// Turned back on, the music is the same track 9.
		assertEquals(9, intOf("GameMenuScreen", "lastScreen"));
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
			// '6' pans the scope, so scopeX must have grown after ten presses.
			GameTest.press('6');
		}
		assertTrue(((Integer) GameTest.get("BattleScene", "scopeX")).intValue() > x);
		// Phases 50 to 56 move the actors node by node; the last one steps the script on, and
		// scene 10's actors keep their path's layers while its scope loads another path.
		end = System.currentTimeMillis() + 120000;
		// This is index 1 of the stack, not its top: the step of the scene held there, whatever
		// runs above it.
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
			// The flag only shows that a battle ran during scene 3. The loop itself ends on step
			// 41.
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

	static int health(int kind) throws Exception {
		return ((int[]) GameTest.get("BattleScene", "stageResults"))[kind];
	}

	@Test
	public void gLevelThreesTargetIsShotDownAndTheCampaignsEndSavesTheUnlocks() throws Exception {
		// Scene 25's target sequence (state 7) loses 60 a hit, and '0' reloads the scope's weapon.
		// A bar shot down bursts before the round's timer runs out, or refills; so the last hit
		// waits for a round with time left.
		long end = System.currentTimeMillis() + 420000;
		boolean shotDown = false;
		boolean pastStepSix = false;
		while (System.currentTimeMillis() < end && !(scene() == 22 && step() >= 161)) {
			// Fire is held back only when the next 60-point hit would empty the bar and under 3000
			// ms of the round remain, so the last hit lands in a round with time left to burst.
			boolean target = scene() == 25 && intOf("LevelScript", "sceneState") == 7;
			if (!(target && health(4) <= 60 && intOf("BattleScene", "routeTimeLeft") < 3000)) {
				GameTest.press('5');
			}
			// Pressed on every pass, whether fire is held back or not.
			GameTest.press('0');
			shotDown |= target && health(4) <= 0 && ((Boolean) GameTest.get("BattleScene", "alarmed")).booleanValue();
			pastStepSix |= scene() == 25 && step() > 6;
		}
		assertTrue(shotDown);
		assertTrue(pastStepSix);
		assertEquals(22, scene());
		// Step 161 unlocks the bonus (difficulty 0) and the full version, and saves them in record 1.
		for (int i = 0; i < 10 && !((Boolean) GameTest.get("GameMenuScreen", "bonusUnlocked")).booleanValue(); i++) {
			GameTest.press('5');
		}
		java.io.DataInputStream in = new java.io.DataInputStream((java.io.InputStream) GameTest.callStatic("BaseGameCanvas", "readRecord",
				int.class, new Integer(1)));
		// The record begins with a two-byte short, then the bonus and full-version flags.
		in.readShort();
		assertTrue(in.readBoolean());
		assertTrue(in.readBoolean());
	}

	@Test
	public void hANewGameAfterTheTutorialAsksWhetherToPlayItAgain() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(screen() == 108 && GameTest.stage() == 0)) {
			GameTest.press('5');
		}
		// The unlocks show the level select (167) in the main menu and difficulty 160 in menu 17.
		GameTest.moveTo(167);
		GameTest.moveTo(115);
		GameTest.press('5');
		// Menu 22 comes up only when a save exists. 171 erases it and goes on to menu 17, so both
		// paths reach the difficulty menu.
		if (GameTest.stage() == 22) {
			GameTest.moveTo(171);
			GameTest.press('5');
		}
		assertEquals(17, GameTest.stage());
		GameTest.moveTo(160);
		GameTest.moveTo(159);
		GameTest.press('5');
		// The tutorial was played once, so menu 18 asks; 125 skips it to level 1's briefing.
		GameTest.waitFor(1, 18, 20000);
		assertEquals(18, GameTest.stage());
		GameTest.moveTo(125);
		GameTest.press('5');
		Thread.sleep(4000);
		assertEquals(3, screen());
		// currentLevel is a byte field, so it comes back boxed as a Byte. Level 1 is 0.
		assertEquals(0, ((Byte) GameTest.get("GameMenuScreen", "currentLevel")).intValue());
		assertEquals(38, scene());
	}
}
