import java.util.Vector;

/** A motor: turns its bone at `speed` (24-bit rad per second). */
final class Lookup extends Channel
{
	private int speed;
	
	static Lookup read(DataReader r, Vector bones, Object o)
	{
		Lookup c = new Lookup();
		c.first = (Bone)bones.elementAt(r.readInt());
		c.speed = r.readInt();
		return c;
	}
	
	Channel copy(Bone[] newBones)
	{
		Lookup c = new Lookup();
		c.first = map(first, newBones);
		c.speed = speed;
		return c;
	}
	
	/** A bone that is not movable takes no impulses, so the motor turns it directly. */
	void prepare()
	{
		Bone b = first;
		if(b.movable)
			return;
		b.spin = speed;
		// The remainder keeps the angle within one turn, but stays negative for a negative speed;
		// the next line adds a turn.
		b.angle = (int)((b.angle + ((long)speed * Skeleton.quality >> 12)) % Bone.TURN);
		if(b.angle < 0)
			b.angle += Bone.TURN;
	}
	
	/** Two opposite impulses 64 px either side of the centre give the spin it lacks. */
	void iterate()
	{
		Bone b = first;
		long i = b.getInvInertia();
		// A bone with zero inverse inertia cannot be turned by impulses; returning also avoids
		// dividing by zero.
		if(i == 0)
			return;
		int p = (int)(((long)(speed - b.spin) << 24) / (i << 19));
		b.applyImpulse(0, p, 1 << 18, 0);
		b.applyImpulse(0, -p, -1 << 18, 0);
	}
}
