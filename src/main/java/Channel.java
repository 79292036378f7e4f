import java.util.Vector;

/**
 * A joint between bones (section 3). solve() calls prepare() once a step and then iterate() ten
 * times between the contact passes; both work on velocities, which are integrated afterwards.
 * Rule and Curve join anchor points given in the local frames of their two bones.
 */
abstract class Channel
{
	Bone first, second;
	int ax, ay, bx, by;
	/** Set by anchors(): world arms of the anchors from their bones' centres, and anchor B - A. */
	int rax, ray, rbx, rby, dx, dy;
	
	abstract Channel copy(Bone[] newBones);
	
	abstract void prepare();
	
	abstract void iterate();
	
	/** The copy of a template bone; newBones is indexed by template ids. */
	static Bone map(Bone b, Bone[] newBones)
	{
		// A null bone stays null. Any other bone is looked up by its id, so every id must be an
		// index into newBones.
		return b == null ? null : newBones[b.id];
	}
	
	/** Reads `boneA boneB ax ay bx by`, bone indexes in the order they were read. */
	final void readAnchors(DataReader r, Vector bones)
	{
		first = (Bone)bones.elementAt(r.readInt());
		second = (Bone)bones.elementAt(r.readInt());
		ax = r.readInt();
		ay = r.readInt();
		bx = r.readInt();
		by = r.readInt();
	}
	
	final Channel copyAnchors(Channel c, Bone[] newBones)
	{
		c.first = map(first, newBones);
		c.second = map(second, newBones);
		c.ax = ax;
		c.ay = ay;
		c.bx = bx;
		c.by = by;
		return c;
	}
	
	final void anchors()
	{
		// This reads the current position and angle, so it must run after the bones are updated
		// for this step.
		Fixed a = first.toWorld(ax, ay), b = second.toWorld(bx, by);
		rax = a.x - first.position.x;
		ray = a.y - first.position.y;
		rbx = b.x - second.position.x;
		rby = b.y - second.position.y;
		dx = b.x - a.x;
		dy = b.y - a.y;
	}
	
	/** Velocity of anchor B relative to anchor A, x and y (raw px/s). */
	final int relX()
	{
		// The spin term is spin times the perpendicular arm (-ry, rx), brought from 24-bit spin
		// and raw arm back to raw by >> 24.
		return second.velocity.x - (int)((long)second.spin * rby >> 24) - first.velocity.x + (int)((long)first.spin * ray >> 24);
	}
	
	final int relY()
	{
		return second.velocity.y + (int)((long)second.spin * rbx >> 24) - first.velocity.y - (int)((long)first.spin * rax >> 24);
	}
	
	/** Impulse (px, py) on anchor B and its opposite on anchor A. */
	final void push(int px, int py)
	{
		second.applyImpulse(px, py, rbx, rby);
		// The two impulses are equal and opposite, so the pair's combined momentum does not
		// change.
		first.applyImpulse(-px, -py, rax, ray);
	}
	
	/** Inverse inertia times the arm product u * w, as inverse mass (4096 scale). */
	static long arm(int u, int w, Bone b)
	{
		// With u = w = 4096 and invInertia 2^24, the result is 4096.
		return ((long)u * w >> 12) * b.getInvInertia() >> 24;
	}
}
