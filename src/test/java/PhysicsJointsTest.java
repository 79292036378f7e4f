/*
 * Three tests each load a small joints level into a fresh skeleton, step it with solve and measure
 * the copied bones in whole pixels. Positions are fixed point with 4096 units to a pixel: getX and
 * getY report pixels, while the raw x and y fields are compared with values shifted left by 12.
 * Private Skeleton fields are read by reflection to check what copyBones carried over: the
 * constraint set and the updaters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Loads tiny levels the way the game does (readFrom, then resetBudget and copyBones into a fresh
 * skeleton) and steps them, so every section is checked on the copy.
 */
public class PhysicsJointsTest
{
	private Skeleton world;
	private Bone[] bones;
	
	private void load(String name)
	{
		Skeleton template = Skeleton.readFrom(new DataReader("/joints-" + name + ".phy"));
		world = new Skeleton();
		world.resetBudget(350);
		bones = world.copyBones(template);
	}
	
	private void step(int n)
	{
		for(int i = 0; i < n; ++i)
			world.solve();
	}
	
	/** Whole-pixel distance. */
	private static int distance(Fixed a, Fixed b)
	{
		long dx = a.x - b.x, dy = a.y - b.y;
		// The root is taken in double and then cast down, so fractions of a pixel are dropped: dx
		// 163840 gives 40 px, and so does a 40.9 px gap.
		return (int)(Math.sqrt((double)(dx * dx + dy * dy)) / 4096);
	}
	
	private Object field(String name) throws Exception
	{
		Field f = Skeleton.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(world);
	}
	
	@Test
	public void channelsJoinSpringAndTurnBonesAndConstraintsAreCopied() throws Exception
	{
		load("channels");
		Bone pivot = bones[0], bob = bones[1], a = bones[2], b = bones[3], wheel = bones[4];
		// minSpring starts at 80 so that the first measured gap replaces it. angle holds the
		// starting rotation until step 20, then the turn made over those 20 steps.
		int angle = wheel.getRotation(), maxGap = 0, minSpring = 80;
		for(int i = 0; i < 40; ++i)
		{
			step(1);
			// The Rule pins bob's anchor (40 px to its left) on the fixed pivot's centre.
			maxGap = Math.max(maxGap, distance(pivot.toWorld(0, 0), bob.toWorld(-163840, 0)));
			minSpring = Math.min(minSpring, distance(a.getPosition(), b.getPosition()));
			if(i == 19)
				angle = wheel.getRotation() - angle;
		}
		assertTrue("bob swung down", bob.getPosition().getY() > 60);
		assertEquals(40, distance(pivot.getPosition(), bob.getPosition()), 1);
		assertTrue("pin drift " + maxGap, maxGap <= 1);
		assertTrue("spring pulled in to " + minSpring, minSpring < 50);
		assertEquals(40, distance(a.getPosition(), b.getPosition()), 1);
		// A quarter turn per second, about one second of steps.
		assertEquals(26353589, angle, 2000000);
		
		// The constraint must point at the copied bones 1 and 3, not at the template's bones, and
		// keep its value 7.
		Vector list = ((ConstraintSet)field("constraints")).getConstraints();
		assertEquals(1, list.size());
		Constraint c = (Constraint)list.elementAt(0);
		assertSame(bones[1], c.first);
		assertSame(bones[3], c.second);
		assertEquals(7, c.value);
	}
	
	@Test
	public void trackedPlatformFollowsItsKeysAndCarriesABox()
	{
		load("track");
		Bone platform = bones[0], rider = bones[1];
		// The first step puts the platform on key 0; then it moves 40 px in 20 steps and back.
		step(11);
		// getX is in whole pixels, so after these step counts the platform must sit exactly on its
		// key positions.
		assertEquals(120, platform.getPosition().getX());
		step(10);
		assertEquals(140, platform.getPosition().getX());
		assertTrue("box carried along", rider.getPosition().getX() > 130);
		step(20);
		assertEquals(100, platform.getPosition().getX());
		assertEquals(150, platform.getPosition().getY());
		assertEquals("box still on top", 138, rider.getPosition().getY(), 1);
	}
	
	@Test
	public void landscapeHoldsBonesAndParticles() throws Exception
	{
		load("land");
		Bone ball = bones[0];
		Vector updaters = (Vector)field("updaters");
		// Updater 0 is expected over the ball and updater 1 over the ground.
		Updater overBall = (Updater)updaters.elementAt(0), overGround = (Updater)updaters.elementAt(1);
		step(6);
		assertTrue(overGround.active);
		for(int i = 0; i < overGround.pointCount; ++i)
			assertTrue("particle fell", overGround.pointCross[i] >= 150 << 12);
		assertTrue(overGround.pointCross[0] > 150 << 12);
		
		for(int i = 0; i < 60; ++i)
		{
			step(1);
			// The ball may touch the ground at 193 px but never pass it, and no particle may pass
			// 200 px.
			assertTrue("ball above ground", ball.getPosition().y <= 193 << 12);
			for(int j = 0; j < overGround.pointCount; ++j)
				assertTrue("particle crossed ground", overGround.pointCross[j] <= 200 << 12);
		}
		assertEquals(192, ball.getPosition().getY(), 1);
		// The shift turns velocity into whole pixels, so up to 2 units either way still counts as
		// resting.
		assertEquals(0, ball.getVelocity().y >> 12, 2);
		// Particles over the ball must have struck it near x 160, while those over the ground
		// report no hits.
		assertTrue("particles hit the ball", overBall.hits > 0 && overBall.hit != null);
		assertEquals(160, overBall.hit.getX(), 8);
		assertEquals(0, overGround.hits);
	}
}
