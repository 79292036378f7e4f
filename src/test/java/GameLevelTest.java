import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 played through the real MIDlet: won, replayed, saved, and lost. */
public class GameLevelTest
{
	static final GameDriver.Check RESULT = new GameDriver.Check() { boolean ok() { return GameState.state == 5; } };
	static final GameDriver.Check PLAY = new GameDriver.Check() { boolean ok() { return GameState.state == 4; } };
	
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.start();
	}
	
	@Test
	public void wonLevelRatesUnlocksAndIsSaved_lostLevelShowsTheLostScreen() throws Exception
	{
		assertFalse(ScoreStore.isUnlocked(1));
		// A threshold of 0 makes any win earn three stars.
		GameState.starThresholds[0] = 0;
		GameDriver.playLevelOne(159);
		GameDriver.waitFor("won result", RESULT);
		assertTrue(GameDriver.bool("levelComplete"));
		assertEquals(3, GameDriver.integer("earnedStars"));
		assertTrue(ScoreStore.isUnlocked(1));
		int best = ScoreStore.getBestScore(0);
		// The stored best is the level score plus the bonus.
		assertEquals(GameDriver.integer("levelScore") + GameDriver.integer("bonusScore"), best);
		assertTrue(GameState.newRecord);
		
		// Won result entry 2 replays the level; a score far below the threshold earns one star and
		// the level keeps its three.
		GameState.starThresholds[0] = 5000;
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("replay", PLAY);
		GameDriver.moveLauncherAndDrop(159);
		GameDriver.waitFor("won result", RESULT);
		assertEquals(1, GameDriver.integer("earnedStars"));
		assertEquals(3, ScoreStore.getStars(0));
		assertTrue(ScoreStore.getBestScore(0) >= best);
		
		// The stores are read back as a restart of the game reads them.
		clear("unlocked", new boolean[30]);
		clear("stars", new int[30]);
		ScoreStore.levelScores[0] = 0;
		new ScoreStore();
		assertTrue(ScoreStore.isUnlocked(1));
		assertEquals(3, ScoreStore.getStars(0));
		assertTrue(ScoreStore.getBestScore(0) >= best);
		
		// Replayed again: the right soft key pauses and fire resumes; the left soft key restarts
		// with every penguin back. Then every penguin dropped beside the platform loses the level.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("replay", PLAY);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor("pause menu", new GameDriver.Check() { boolean ok() throws Exception
		{
			return GameState.state == 12 && !GameDriver.bool("animatingMenu");
		} });
		GameDriver.press(GameDriver.FIRE);
		// press() already waited 150 ms, so the state can be checked without polling.
		assertEquals(4, GameState.state);
		GameDriver.press(GameDriver.FIRE);
		// One drop used one penguin; the restart below gives it back.
		assertEquals(1, GameState.penguinsRemaining);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(2, GameState.penguinsRemaining);
		assertEquals(4, GameState.state);
		for(int i = 0; i < 3; ++i)
		{
			GameDriver.press(GameDriver.FIRE);
			Thread.sleep(300);
		}
		// After three drops the count has gone below 0, which ends the level.
		assertTrue(GameState.penguinsRemaining < 0);
		GameDriver.waitFor("lost result", RESULT);
		assertFalse(GameDriver.bool("levelComplete"));
		// A lost level unlocks nothing.
		assertFalse(ScoreStore.isUnlocked(2));
	}
	
	private static void clear(String name, Object value) throws Exception
	{
		Field f = ScoreStore.class.getDeclaredField(name);
		f.setAccessible(true);
		// The value is copied into the field's existing array, so the field keeps the same array
		// object.
		System.arraycopy(value, 0, f.get(null), 0, 30);
	}
}
