import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The core physics through a level file, copyBones and solve(), as GameCanvas uses them. */
public class PhysicsCoreTest
{
	private static final int PX = 4096, TURN = 105414356;
	private Skeleton world;
	
	private Bone[] load(String name)
	{
		world = new Skeleton();
		world.resetBudget(350);
		// The world works on its own copy of the bones, as GameCanvas does.
		return world.copyBones(Skeleton.readFrom(new DataReader("/" + name)));
	}
	
	/** Steps the world; every rotation must stay in [0, TURN). */
	private void run(int steps)
	{
		for(int i = 0; i < steps; ++i)
		{
			world.solve();
			for(int j = 0; j < world.getBoneCount(); ++j)
			{
				int r = world.getBones()[j].getRotation();
				assertTrue("rotation " + r, r >= 0 && r < TURN);
			}
		}
	}
	
	private static long distance(Bone a, Bone b)
	{
		long dx = a.position.x - b.position.x, dy = a.position.y - b.position.y;
		return Fixed.isqrt(dx * dx + dy * dy);
	}
	
	@Test
	public void fallingBonesLandOnAStaticPlatformAndRest()
	{
		// Platform top at y 195 px, 10 px thick: circle (r 12) rests at 183, box (20 px) at 185.
		int[] speeds = {0, 200, 500};
		for(int s = 0; s < speeds.length; ++s)
		{
			Bone[] b = load("core-land.phy");
			b[1].getVelocity().set(Fixed.create(0, speeds[s]));
			b[2].getVelocity().set(Fixed.create(0, speeds[s]));
			int lowest = 0;
			for(int i = 0; i < 60; ++i)
			{
				run(1);
				// The circle rests 2 px higher than the box, so subtracting 2 px puts both on the
				// same 185 px mark. Staying under 186 means neither sank more than 1 px.
				lowest = Math.max(lowest, Math.max(b[1].position.y - 2 * PX, b[2].position.y));
			}
			assertTrue("sank at " + speeds[s], lowest < 186 * PX);
			assertEquals(183 * PX, b[1].position.y, PX / 2);
			assertEquals(185 * PX, b[2].position.y, PX / 2);
			int a = b[2].getRotation();
			// The smaller of a and TURN − a is the tilt either way from 0; it must stay under 1 %
			// of a turn.
			assertTrue("box tipped", Math.min(a, TURN - a) < TURN / 100);
			
			int y1 = b[1].position.y, y2 = b[2].position.y;
			// Once at rest, 40 more steps must move neither bone by more than 1/8 px.
			run(40);
			assertEquals(y1, b[1].position.y, PX / 8);
			assertEquals(y2, b[2].position.y, PX / 8);
			assertEquals(0, b[1].velocity.y, PX);
			assertEquals(0, b[2].velocity.y, PX);
		}
	}
	
	@Test
	public void movableCirclesThatMeetPushApart()
	{
		// 0 runs into 1 at rest; 2 and 3 start overlapping by 14 px. Gravity is off for all.
		Bone[] b = load("core-pair.phy");
		b[0].getVelocity().set(Fixed.create(200, 0));
		run(30);
		assertTrue(b[1].velocity.x > 20 * PX);
		assertTrue(b[1].position.x > 160 * PX);
		for(int i = 0; i < 3; ++i)
		{
			assertTrue(b[i].position.x < b[i + 1].position.x);
			assertTrue("pair " + i, distance(b[i], b[i + 1]) > 23 * PX);
		}
	}
	
	@Test
	public void nonCollidableOrSameGroupBonesPassThrough()
	{
		// Platform in group 1; circle 1 is not collidable, 2 is in group 1, 3 in group 2.
		Bone[] b = load("core-pass.phy");
		run(40);
		assertTrue(b[1].position.y > 300 * PX);
		assertTrue(b[2].position.y > 300 * PX);
		assertEquals(183 * PX, b[3].position.y, PX / 2);
		
		// Once inactive, the circle no longer rests on the platform and falls.
		b[3].setActive(false);
		run(10);
		assertTrue(b[3].position.y > 200 * PX);
	}
	
	@Test
	public void eachPartOfAFanCollides()
	{
		// Fan of two pads with a gap between: circles over the pads land, the middle one falls.
		Bone[] b = load("core-fan.phy");
		run(40);
		assertEquals(183 * PX, b[1].position.y, PX / 2);
		assertEquals(183 * PX, b[2].position.y, PX / 2);
		assertTrue(b[3].position.y > 300 * PX);
	}
	
	@Test
	public void compactingCountsTheLiveEntries()
	{
		// Live entries (not -1) are moved to the front and their count is returned. {-1, 4, -1, 5}
		// becomes {5, 4, -1, -1}, so the last live entry fills the first hole.
		assertEquals(1, Skeleton.compactInts(new int[] {7, -1}, 2));
		int[] a = {-1, 4, -1, 5};
		assertEquals(2, Skeleton.compactInts(a, 4));
		assertTrue(a[0] == 5 && a[1] == 4 && a[2] == -1 && a[3] == -1);
	}
	
	@Test
	public void offCentreHitsTurnBones()
	{
		// A circle hits a floating box above its centre; a ball lands on a slope and rolls down.
		Bone[] b = load("core-spin.phy");
		b[3].getVelocity().set(Fixed.create(300, 0));
		run(40);
		// The hit above the box's centre leaves it spinning positive and moving right.
		assertTrue(b[2].spin > 0);
		assertTrue(b[2].getRotation() != 0);
		assertTrue(b[2].velocity.x > 0);
		assertTrue(b[1].spin < 0);
		assertTrue(b[1].velocity.x < 0);
		assertTrue(b[1].position.x < 150 * PX);
	}
}
