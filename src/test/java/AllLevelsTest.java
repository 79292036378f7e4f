import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every level loads and is won through the real MIDlet: level 1 from level select, each next
 * level from the won result screen, a penguin dropped at a launcher position that reaches its goal.
 */
public class AllLevelsTest
{
	/**
	 * Launcher x that wins each level, indexed by level − 1.
	 */
	static final int[] WINNING_X = {
		159, 95, 151, 247, 159, 79, 295, 167, 79, 111, 231, 247, 159, 247, 159,
		63, 159, 111, 191, 63, 223, 151, 95, 191, 231, 255, 103, 111, 207, 95
	};
	
	@Test
	public void everyLevelIsWonInTurn() throws Exception
	{
		GameDriver.start();
		// Level 1 is started from level select; the loop below only waits for it to be won.
		GameDriver.playLevelOne(WINNING_X[0]);
		for(int level = 1; level <= 30; ++level)
		{
			if(level > 1)
			{
				// Won result entry 4 is the next level, after its first-play help screen.
				for(int i = 0; i < 3; ++i)
					GameDriver.press(GameDriver.RIGHT);
				GameDriver.press(GameDriver.FIRE);
				// State 14 appears only when the level shows help first; the right soft key closes
				// it.
				if(GameState.state == 14)
					GameDriver.press(GameDriver.RIGHT_SOFT);
				assertEquals("level " + level, 4, GameState.state);
				// Level 30 opens with a hint that the right soft key closes.
				if(level == 30)
					GameDriver.press(GameDriver.RIGHT_SOFT);
				if(level == 5)
					pressSwitchAndReleaseFire();
				GameDriver.moveLauncherAndDrop(WINNING_X[level - 1]);
			}
			// Winning the last level leads to state 13 instead of the result screen, state 5.
			final int end = level == 30 ? 13 : 5;
			GameDriver.waitFor("level " + level + " won", new GameDriver.Check() { boolean ok() { return GameState.state == end; } });
			assertEquals("level " + level, level, GameDriver.integer("levelNumber"));
			assertTrue("level " + level, GameDriver.bool("levelComplete"));
		}
	}
	
	/** Level 5: a penguin dropped onto the switch sets its fire blocks moving. */
	private static void pressSwitchAndReleaseFire() throws Exception
	{
		final Skeleton world = (Skeleton)GameDriver.field("physics");
		assertTrue(fireBlocks(world, false) > 0);
		assertEquals(0, fireBlocks(world, true));
		// Dropping at 303 lands on the switch. Afterwards no fire block is static and some are
		// movable.
		GameDriver.moveLauncherAndDrop(303);
		GameDriver.waitFor("fire released", new GameDriver.Check() { boolean ok() { return fireBlocks(world, false) == 0; } });
		assertTrue(fireBlocks(world, true) > 0);
	}
	
	private static int fireBlocks(Skeleton world, boolean movable)
	{
		int n = 0;
		for(int i = 0; i < world.getBoneCount(); ++i)
		{
			Bone b = world.getBones()[i];
			if(b.getKind().getId() == GameState.fireKind && b.movable == movable)
				++n;
		}
		return n;
	}
}
