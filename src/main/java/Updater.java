/**
 * A particle emitter (section 8). Every `period` steps it emits a point at its position (relative to
 * its bone if it has one) with velocity (vx, vy); a point lives `life` steps and at most `max` are
 * alive. Points are kept in ascending pointSweep (x) order for the sweep in Skeleton.solve.
 */
final class Updater
{
	private Bone bone;
	private int x, y, vx, vy, period, life, max, timer;
	
	/** True while any point is alive. */
	boolean active;
	int pointCount;
	/** Steps left to live; a point is alive while its state is above 0. */
	int pointStates[], pointSweep[], pointCross[], pointVx[], pointVy[];
	/** Points that met a bone: how many, and where the last one did. */
	int hits;
	Fixed hit;
	
	private Updater(Bone bone, int x, int y, int vx, int vy, int period, int life, int max)
	{
		this.bone = bone;
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.period = period;
		this.life = life;
		this.max = max;
		pointStates = new int[max];
		pointSweep = new int[max];
		pointCross = new int[max];
		pointVx = new int[max];
		pointVy = new int[max];
	}
	
	/** Reads `boneId x y vx vy period life max`; boneId < 0 places the emitter in the world. */
	static Updater read(DataReader r, Skeleton skeleton, Object o)
	{
		int id = r.readInt();
		return new Updater(id < 0 ? null : skeleton.findBoneById(id), r.readInt(), r.readInt(),
			r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt());
	}
	
	final Updater copy(Bone[] newBones)
	{
		// The copy starts with no points and timer 0, so it emits on its first step.
		return new Updater(Channel.map(bone, newBones), x, y, vx, vy, period, life, max);
	}
	
	/** Ages and moves the points, emits one when due, and sorts them by pointSweep again. */
	final void apply(Fixed gravity, int step)
	{
		int n = pointCount;
		for(int i = 0; i < n; ++i)
		{
			// A point whose count reaches 0 here is left where it is, and finish() drops it.
			if(pointStates[i] <= 0 || --pointStates[i] <= 0)
				continue;
			// Velocity is updated before position, so each move already uses this step's gravity.
			pointVx[i] += Fixed.mul(gravity.x, step);
			pointVy[i] += Fixed.mul(gravity.y, step);
			pointSweep[i] += Fixed.mul(pointVx[i], step);
			pointCross[i] += Fixed.mul(pointVy[i], step);
		}
		
		// finish() keeps only live points, so a free slot means fewer than max are alive.
		if(--timer <= 0 && n < max)
		{
			timer = period;
			pointStates[n] = life;
			pointSweep[n] = bone == null ? x : bone.position.x + x;
			pointCross[n] = bone == null ? y : bone.position.y + y;
			pointVx[n] = vx;
			pointVy[n] = vy;
			pointCount = ++n;
		}
		
		// Insertion sort, cheap because the order mostly holds from the last step. The strict >
		// keeps equal sweeps in their old order.
		for(int h = 1; h < n; ++h)
		{
			int s = pointSweep[h], c = pointCross[h], st = pointStates[h], px = pointVx[h], py = pointVy[h];
			int i;
			for(i = h - 1; i >= 0 && pointSweep[i] > s; --i)
				move(i, i + 1);
			pointSweep[i + 1] = s;
			pointCross[i + 1] = c;
			pointStates[i + 1] = st;
			pointVx[i + 1] = px;
			pointVy[i + 1] = py;
		}
		
		// Dead points not yet dropped by finish() are counted as not alive.
		active = false;
		for(int i = 0; i < n; ++i)
			active |= pointStates[i] > 0;
	}
	
	/** A live point lies inside a bone: it stops there. */
	final void setHit(Fixed n, int index)
	{
		// State 0 marks the point dead. It stays in place until finish() removes it, so indices
		// used during the sweep stay valid.
		pointStates[index] = 0;
		++hits;
		hit = n;
	}
	
	/** Drops the dead points, keeping the live ones in order. */
	final void finish()
	{
		int n = 0;
		for(int i = 0; i < pointCount; ++i)
		{
			if(pointStates[i] > 0)
				move(i, n++);
		}
		pointCount = n;
	}
	
	private void move(int from, int to)
	{
		pointSweep[to] = pointSweep[from];
		pointCross[to] = pointCross[from];
		pointStates[to] = pointStates[from];
		pointVx[to] = pointVx[from];
		pointVy[to] = pointVy[from];
	}
}
