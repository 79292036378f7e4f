/**
 * The landscape (section 6): static line segments `x1 y1 x2 y2 value`. Movable, collidable bones
 * are kept on their side of every segment in track(); particles that cross one die in
 * trackUpdater().
 */
final class Envelope
{
	/** Share of the normal velocity change taken off the tangential velocity (4096 = 1). */
	private static final int FRICTION = 2048;
	
	int count = 0;
	/**
	 * The arrays start at 32 and grow through Skeleton's helpers in add.
	 */
	Fixed starts[] = new Fixed[32], ends[] = new Fixed[32];
	int values[] = new int[32];
	/** Unit direction (4096 = 1) and length (raw) of each segment. */
	private int tx[] = new int[32], ty[] = new int[32], lengths[] = new int[32];
	
	static Envelope read(DataReader r)
	{
		Envelope e = new Envelope();
		for(int i = 0, n = r.readInt(); i < n; ++i)
		{
			Fixed a = r.readFixed();
			e.add(a, r.readFixed(), r.readInt());
		}
		return e;
	}
	
	final void add(Fixed start, Fixed end, int value)
	{
		// Every array is grown to hold index count before it is written.
		starts = Skeleton.growFixeds(starts, count);
		ends = Skeleton.growFixeds(ends, count);
		values = Skeleton.growInts(values, count);
		tx = Skeleton.growInts(tx, count);
		ty = Skeleton.growInts(ty, count);
		lengths = Skeleton.growInts(lengths, count);
		long dx = end.x - start.x, dy = end.y - start.y;
		// The long math keeps squared raw lengths from overflowing an int.
		int l = (int)Fixed.isqrt(dx * dx + dy * dy);
		starts[count] = start;
		ends[count] = end;
		values[count] = value;
		lengths[count] = l;
		// A zero-length segment keeps direction 0.
		tx[count] = l == 0 ? 0 : (int)((dx << 12) / l);
		ty[count] = l == 0 ? 0 : (int)((dy << 12) / l);
		++count;
	}
	
	/** Nothing is kept between steps: each bone is handled as it is tracked. */
	final void clear()
	{
	}
	
	final void flush()
	{
	}
	
	final void track(Skeleton s, Bone b)
	{
		// Only bones that can move and collide are kept off the landscape.
		if(!b.movable || !b.collidable)
			return;
		for(int i = 0; i < count; ++i)
		{
			if(b.shape instanceof Fan)
			{
				Fan f = (Fan)b.shape;
				for(int j = 0, n = f.getPartCount(); j < n; ++j)
					collide(b, f.getPart(j), i);
			}
			else
				collide(b, b.shape, i);
		}
	}
	
	/**
	 * Keeps one shape of the bone off segment i: a shape already inside is pushed out along the
	 * normal, and the normal velocity is cut to what just closes the gap this step, so the bone
	 * neither passes the segment nor bounces, and friction slows its tangential velocity.
	 */
	private void collide(Bone b, Vertex v, int i)
	{
		Fixed p = b.position, vel = b.velocity, a = starts[i];
		int ux = tx[i], uy = ty[i], l = lengths[i];
		int rx = p.x - a.x, ry = p.y - a.y;
		int nx, ny, sep;
		if(v.isCircle())
		{
			// From the nearest point of the segment to the centre.
			int t = Solver.dot(rx, ry, ux, uy);
			// t is clamped to the segment, so the segment's ends are the nearest points beyond its
			// length.
			t = t < 0 ? 0 : t > l ? l : t;
			int dx = rx - Fixed.mul(ux, t), dy = ry - Fixed.mul(uy, t);
			int d = (int)Fixed.isqrt((long)dx * dx + (long)dy * dy);
			sep = d - v.radius;
			// When the centre lies on the segment there is no direction to it, so the segment
			// normal is turned against the velocity.
			if(d == 0)
			{
				nx = -uy;
				ny = ux;
				if(Solver.dot(vel.x, vel.y, nx, ny) > 0)
				{
					nx = -nx;
					ny = -ny;
				}
			}
			else
			{
				nx = (int)(((long)dx << 12) / d);
				ny = (int)(((long)dy << 12) / d);
			}
		}
		else
		{
			// The normal points to the centre's side; sep is the lowest height of the polygon's
			// outline above the segment, taken where the two overlap along the segment.
			nx = -uy;
			ny = ux;
			// The normal is turned toward the side the centre is on.
			if(Solver.dot(rx, ry, nx, ny) < 0)
			{
				nx = -nx;
				ny = -ny;
			}
			sep = Integer.MAX_VALUE;
			Fixed[] pts = v.points;
			Fixed q = b.toWorld(pts[pts.length - 1].x, pts[pts.length - 1].y);
			int s0 = Solver.dot(q.x - a.x, q.y - a.y, ux, uy), h0 = Solver.dot(q.x - a.x, q.y - a.y, nx, ny);
			for(int j = 0; j < pts.length; ++j)
			{
				q = b.toWorld(pts[j].x, pts[j].y);
				int s1 = Solver.dot(q.x - a.x, q.y - a.y, ux, uy), h1 = Solver.dot(q.x - a.x, q.y - a.y, nx, ny);
				// This edge's span along the segment is cut to 0 to l. An edge outside that span
				// adds nothing.
				int lo = Math.max(Math.min(s0, s1), 0), hi = Math.min(Math.max(s0, s1), l);
				if(lo <= hi)
				{
					// An edge across the segment (same s at both ends) takes its lower end.
					if(s0 == s1)
						sep = Math.min(sep, Math.min(h0, h1));
					else
					{
						// The edge's height at both ends of the clipped span is interpolated, and
						// the lower of the two is kept.
						sep = Math.min(sep, h0 + (int)((long)(h1 - h0) * (lo - s0) / (s1 - s0)));
						sep = Math.min(sep, h0 + (int)((long)(h1 - h0) * (hi - s0) / (s1 - s0)));
					}
				}
				s0 = s1;
				h0 = h1;
			}
			// No edge overlaps the segment along its length, so there is no contact.
			if(sep == Integer.MAX_VALUE)
				return;
		}
		
		int q = Skeleton.quality;
		int vn = Solver.dot(vel.x, vel.y, nx, ny);
		// The bone still stays clear after one step at this normal speed, so it is left alone.
		if(sep + Fixed.mul(vn, q) >= 0)
			return;
		if(sep < 0)
		{
			// An overlap is removed at once by moving out along the normal. The gap then counts as
			// 0.
			p.x -= Fixed.mul(nx, sep);
			p.y -= Fixed.mul(ny, sep);
			sep = 0;
		}
		// dv sets the normal speed to exactly -sep / quality, which closes the gap in one step
		// without a bounce.
		int dv = (int)(-((long)sep << 12) / q) - vn;
		int vt = Solver.dot(vel.x, vel.y, -ny, nx), f = Fixed.mul(dv, FRICTION);
		// Friction takes at most FRICTION times dv off the tangential speed and never reverses it.
		int dt = vt > f ? -f : vt < -f ? f : -vt;
		vel.x += Fixed.mul(nx, dv) - Fixed.mul(ny, dt);
		vel.y += Fixed.mul(ny, dv) + Fixed.mul(nx, dt);
	}
	
	/** Kills the live points whose last move crossed a segment. */
	final void trackUpdater(Updater u)
	{
		int q = Skeleton.quality;
		for(int j = 0; j < u.pointCount; ++j)
		{
			if(u.pointStates[j] <= 0)
				continue;
			int x1 = u.pointSweep[j], y1 = u.pointCross[j];
			// The start of the last move, one step of length quality back from the current point.
			int x0 = x1 - Fixed.mul(u.pointVx[j], q), y0 = y1 - Fixed.mul(u.pointVy[j], q);
			for(int i = 0; i < count; ++i)
			{
				Fixed a = starts[i], e = ends[i];
				// The move crosses the segment when each line has the other's two ends on opposite
				// sides or on it, so touching counts.
				if(side(a.x, a.y, e.x, e.y, x0, y0) * side(a.x, a.y, e.x, e.y, x1, y1) <= 0
					&& side(x0, y0, x1, y1, a.x, a.y) * side(x0, y0, x1, y1, e.x, e.y) <= 0)
				{
					u.pointStates[j] = 0;
					break;
				}
			}
		}
	}
	
	/** Which side of the line from (ax, ay) to (bx, by) the point (x, y) lies on: -1, 0 or 1. */
	private static int side(int ax, int ay, int bx, int by, int x, int y)
	{
		long c = (long)(bx - ax) * (y - ay) - (long)(by - ay) * (x - ax);
		return c < 0 ? -1 : c > 0 ? 1 : 0;
	}
}
