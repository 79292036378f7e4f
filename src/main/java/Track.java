/**
 * Scripted motion (section 4): keys `time x y` (time in steps, ascending, first 0), looping with
 * period equal to the last key's time. A bound target's progress lives in the skeleton:
 * targetOffsets holds the current key, targetWeights the steps into it.
 */
final class Track
{
	/**
	 * Number of keys; a track with one key never advances and stays on key 0.
	 */
	private int count;
	private int times[], xs[], ys[];
	
	private Track()
	{
	}
	
	/** The keys never change, so the copy shares them. */
	Track(Track t)
	{
		count = t.count;
		times = t.times;
		xs = t.xs;
		ys = t.ys;
	}
	
	static Track read(DataReader r)
	{
		Track t = new Track();
		int n = t.count = r.readInt();
		t.times = new int[n];
		t.xs = new int[n];
		t.ys = new int[n];
		for(int i = 0; i < n; ++i)
		{
			t.times[i] = r.readInt();
			t.xs[i] = r.readInt();
			t.ys[i] = r.readInt();
		}
		return t;
	}
	
	/**
	 * Puts the target's bone where the track is now and gives it the velocity that takes it to the
	 * track's next position in one step, so bones resting on it are carried along.
	 */
	final void apply(int target, Skeleton s)
	{
		Bone b = s.targetBones[target];
		int k = s.targetOffsets[target], w = s.targetWeights[target];
		Fixed p = b.position, v = b.velocity;
		p.x = at(xs, k, w);
		p.y = at(ys, k, w);
		// At the end of the last segment the track starts again at key 0.
		if(k + 1 < count && ++w >= times[k + 1] - times[k])
		{
			w = 0;
			// k never rests on the last key: reaching it wraps to key 0, so the last key only
			// marks the end of the period.
			if(++k >= count - 1)
				k = 0;
		}
		s.targetOffsets[target] = k;
		s.targetWeights[target] = w;
		// The step to the next position, shifted up 12 bits and divided by Skeleton.quality; it is
		// taken in long so the shift cannot overflow.
		v.x = (int)(((long)(at(xs, k, w) - p.x) << 12) / Skeleton.quality);
		v.y = (int)(((long)(at(ys, k, w) - p.y) << 12) / Skeleton.quality);
	}
	
	/** Coordinate w steps after key k, interpolated toward key k + 1. */
	private int at(int[] c, int k, int w)
	{
		if(w == 0)
			return c[k];
		// The product is taken in long so it cannot overflow. For example, keys at times 0 and 10
		// with x 0 and 100, and w 3, give 30.
		return c[k] + (int)((long)(c[k + 1] - c[k]) * w / (times[k + 1] - times[k]));
	}
}
