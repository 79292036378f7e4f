import java.util.Vector;

/**
 * A spring between two anchors: along the line joining them, each step moves their relative speed
 * a share `stiffness` (4096 = 1) of the way to the speed that restores `length` in one step.
 */
final class Curve extends Channel
{
	private int length, stiffness;
	/** Per step: unit direction A to B, effective inverse mass along it and its softening, the
	 * target speed and the impulse given so far. */
	private int nx, ny;
	private long k, soft, target, total;
	
	static Curve read(DataReader r, Vector bones, Object o)
	{
		Curve c = new Curve();
		c.readAnchors(r, bones);
		c.length = r.readInt();
		c.stiffness = r.readInt();
		return c;
	}
	
	Channel copy(Bone[] newBones)
	{
		Curve c = (Curve)copyAnchors(new Curve(), newBones);
		c.length = length;
		c.stiffness = stiffness;
		return c;
	}
	
	void prepare()
	{
		anchors();
		long d = Fixed.sqrt(Fixed.mul(dx, dx) + Fixed.mul(dy, dy));
		k = 0;
		// A zero distance has no direction, and a stiffness of 0 or less would divide by zero. k 0
		// makes iterate do nothing.
		if(d == 0 || stiffness <= 0)
			return;
		nx = (int)(((long)dx << 12) / d);
		ny = (int)(((long)dy << 12) / d);
		int ca = (int)(((long)rax * ny - (long)ray * nx) >> 12), cb = (int)(((long)rbx * ny - (long)rby * nx) >> 12);
		k = first.getInvMass() + second.getInvMass() + arm(ca, ca, first) + arm(cb, cb, second);
		// Stiffness 4096 gives soft 0 (rigid), and 2048 gives soft equal to k.
		soft = k * (4096 - stiffness) / stiffness;
		target = -((d - length) << 12) / Skeleton.quality;
		total = 0;
	}
	
	void iterate()
	{
		if(k == 0)
			return;
		long v = ((long)relX() * nx + (long)relY() * ny) >> 12;
		// Feeding total back through soft makes the impulse settle over the ten passes instead of
		// growing.
		long j = ((target - v - (soft * total >> 12)) << 12) / (k + soft);
		total += j;
		push((int)(j * nx >> 12), (int)(j * ny >> 12));
	}
}
