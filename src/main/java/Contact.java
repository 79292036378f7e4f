/**
 * Up to two contact points between parts of two bones, with a normal from first to second
 * (4096 = 1). Impulses stop the parts closing more than their gap this step and carry friction;
 * resolve pushes apart what still overlaps after integration.
 */
final class Contact
{
	/** Friction coefficient (4096 = 1), the overlap (raw) contacts settle at and the overlap left
	 * uncorrected by resolve(). Settling a little inside keeps a resting bone off pixel edges. */
	private static final int FRICTION = 2048, REST = 256, SLOP = 1024;
	
	Bone first, second;
	boolean processed;
	int partA, partB, nx, ny, count;
	int[] px = new int[2], py = new int[2], sep = new int[2];
	/** Per point: accumulated normal and tangent impulse, their effective masses (4096 scale) and
	 * the least normal velocity allowed. */
	private int[] pn = new int[2], pt = new int[2], kn = new int[2], kt = new int[2], bias = new int[2];
	private long error;
	
	/** Lowest points first, so stacks are solved from the ground up. */
	static void sortAll(Contact[] c, int n)
	{
		for(int h = 1; h < n; ++h)
		{
			Contact o = c[h];
			int i;
			// Sorts by descending y of the first point. The insertion sort is stable, so equal
			// contacts keep their order.
			for(i = h - 1; i >= 0 && c[i].py[0] < o.py[0]; --i)
				c[i + 1] = c[i];
			c[i + 1] = o;
		}
	}
	
	/** Each contact prepares itself in init(). */
	static void prepareAll(Contact[] c, int n, Envelope e)
	{
	}
	
	/** Takes the impulses of the points of o within 2 px of this contact's points. */
	void warm(Contact o)
	{
		for(int k = 0; k < count; ++k)
		{
			for(int j = 0; j < o.count; ++j)
			{
				// The test uses the sum of the x and y distances, under 8192 raw (2 px). When two
				// old points are close, the last one wins.
				if(Math.abs(px[k] - o.px[j]) + Math.abs(py[k] - o.py[j]) < 8192)
				{
					pn[k] = o.pn[j];
					pt[k] = o.pt[j];
				}
			}
		}
	}
	
	/** Applies the impulses taken by warm(). */
	void init()
	{
		for(int k = 0; k < count; ++k)
		{
			int ax = px[k] - first.position.x, ay = py[k] - first.position.y;
			int bx = px[k] - second.position.x, by = py[k] - second.position.y;
			kn[k] = mass(ax, ay, bx, by, nx, ny);
			kt[k] = mass(ax, ay, bx, by, -ny, nx);
			// A gap may close in this step but not more; an overlap is left to resolve().
			bias[k] = sep[k] > -REST ? -(int)(((long)(sep[k] + REST) << 12) / Skeleton.quality) : 0;
			push(ax, ay, bx, by, nx, ny, pn[k]);
			push(ax, ay, bx, by, -ny, nx, pt[k]);
		}
	}
	
	/** Inverse mass of the pair along (ux, uy) at arms a and b. */
	private int mass(int ax, int ay, int bx, int by, int ux, int uy)
	{
		long ra = Solver.dot(ax, ay, -uy, ux), rb = Solver.dot(bx, by, -uy, ux);
		// The +1 keeps kn and kt above 0 even for two unmovable bones, since iterate divides by
		// them.
		return first.invMass + second.invMass + (int)(((ra * ra >> 12) * first.invInertia + (rb * rb >> 12) * second.invInertia) >> 24) + 1;
	}
	
	/** One pass of normal and friction impulses. */
	void iterate()
	{
		for(int k = 0; k < count; ++k)
		{
			int ax = px[k] - first.position.x, ay = py[k] - first.position.y;
			int bx = px[k] - second.position.x, by = py[k] - second.position.y;
			int v = speed(ax, ay, bx, by, nx, ny), old = pn[k];
			// The total normal impulse is clamped at 0, so a contact only pushes. Only the change
			// from old is applied.
			pn[k] = Math.max(old + (int)(((long)(bias[k] - v) << 12) / kn[k]), 0);
			push(ax, ay, bx, by, nx, ny, pn[k] - old);
			
			int f = Fixed.mul(pn[k], FRICTION);
			v = speed(ax, ay, bx, by, -ny, nx);
			old = pt[k];
			// The friction total is held within plus or minus half the normal total (FRICTION
			// 2048).
			pt[k] = Math.max(-f, Math.min(f, old - (int)(((long)v << 12) / kt[k])));
			push(ax, ay, bx, by, -ny, nx, pt[k] - old);
		}
	}
	
	/** Velocity of second relative to first along (ux, uy) at the arms. */
	private int speed(int ax, int ay, int bx, int by, int ux, int uy)
	{
		return point(second, bx, by, ux, uy) - point(first, ax, ay, ux, uy);
	}
	
	private static int point(Bone b, int rx, int ry, int ux, int uy)
	{
		return Solver.dot(b.velocity.x - (int)((long)b.spin * ry >> 24), b.velocity.y + (int)((long)b.spin * rx >> 24), ux, uy);
	}
	
	private void push(int ax, int ay, int bx, int by, int ux, int uy, int j)
	{
		int x = Fixed.mul(ux, j), y = Fixed.mul(uy, j);
		first.applyImpulse(-x, -y, ax, ay);
		second.applyImpulse(x, y, bx, by);
	}
	
	/** Moves the bones apart by most of the overlap they have after integration. */
	void resolve(int dt)
	{
		error = 0;
		int w = first.invMass + second.invMass;
		// There is nothing to do when neither bone can move or when Solver.test answers 0.
		if(w == 0 || Solver.test(this, Integer.MAX_VALUE) == 0)
			return;
		// The deepest point sets the overlap. The first SLOP (1024, a quarter px) of it is left
		// alone.
		int s = Math.min(sep[0], count > 1 ? sep[1] : sep[0]), pen = -s - SLOP;
		if(pen <= 0)
			return;
		// Three quarters of the rest is moved: pen 4000 moves 3000 and leaves an error of 1000.
		int m = pen - (pen >> 2);
		error = pen - m;
		// The move is split by inverse mass: a bone with twice the invMass moves twice as far, and
		// an unmovable one stays put.
		move(first, -(int)((long)m * first.invMass / w));
		move(second, (int)((long)m * second.invMass / w));
	}
	
	private void move(Bone b, int d)
	{
		b.position.x += Fixed.mul(nx, d);
		b.position.y += Fixed.mul(ny, d);
		b.update();
	}
	
	long getError()
	{
		return error;
	}
}
