/**
 * Narrow phase: contacts between two bones' parts (circle/circle, circle/polygon,
 * polygon/polygon). A contact is made while the parts are closer than they can move in this step,
 * so the contact stops them before they pass through each other.
 */
final class Solver
{
	/**
	 * Shared static scratch for polygon and clip, so calls must not overlap.
	 */
	private static int[] cx = new int[2], cy = new int[2];
	/** A contact that found no points, kept for the next test. */
	private static Contact spare;
	
	static Contact collide(Bone a, Bone b)
	{
		return collideParts(a, 0, b, 0);
	}
	
	static Contact collideParts(Bone a, int i, Bone b, int j)
	{
		// The spare is reused so that a test finding no points allocates nothing.
		Contact c = spare != null ? spare : new Contact();
		c.first = a;
		c.second = b;
		c.partA = i;
		c.partB = j;
		Fixed u = a.velocity, v = b.velocity;
		int m = Fixed.mul(Math.abs(u.x) + Math.abs(u.y) + Math.abs(v.x) + Math.abs(v.y), Skeleton.quality) + 4096;
		// A contact with points is returned and belongs to the caller, so the next call needs a
		// new one.
		spare = test(c, m) > 0 ? null : c;
		return spare == null ? c : null;
	}
	
	/** Whether the raw point lies inside the bone: the point, or null. */
	static Fixed intersect(Bone b, int x, int y)
	{
		for(int i = 0; i < b.world.length; ++i)
		{
			Fixed[] w = b.world[i], n = b.normals[i];
			if(w == null)
			{
				long dx = x - b.position.x, dy = y - b.position.y, r = b.getPart(i).radius;
				// A circle part is centred on the bone's position.
				if(dx * dx + dy * dy < r * r)
					return new Fixed(x, y);
				continue;
			}
			int k = 0;
			// A point lies inside the convex part only if it is behind every edge normal; one edge
			// with dot >= 0 rules that part out.
			while(k < w.length && dot(x - w[k].x, y - w[k].y, n[k].x, n[k].y) < 0)
				++k;
			if(k == w.length)
				return new Fixed(x, y);
		}
		return null;
	}
	
	/**
	 * Sets c's normal (first to second) and its points closer than margin from the current
	 * geometry; returns the point count.
	 */
	static int test(Contact c, int margin)
	{
		Bone a = c.first, b = c.second;
		Fixed[] wa = a.world[c.partA], wb = b.world[c.partB];
		c.count = 0;
		if(wa == null && wb == null)
		{
			Fixed p = a.position;
			long dx = b.position.x - p.x, dy = b.position.y - p.y;
			int d = (int)Fixed.isqrt(dx * dx + dy * dy), ra = a.getPart(c.partA).radius;
			// Coincident centres get the normal (0, 1), which avoids dividing by zero.
			c.nx = d == 0 ? 0 : (int)((dx << 12) / d);
			c.ny = d == 0 ? 4096 : (int)((dy << 12) / d);
			// The point is on a's surface. Centres 10 apart with radii 3 and 4 give a separation
			// of 3.
			add(c, p.x + Fixed.mul(c.nx, ra), p.y + Fixed.mul(c.ny, ra), d - ra - b.getPart(c.partB).radius, margin);
		}
		else if(wa == null)
			circle(c, b, c.partB, a, c.partA, 4096, margin);
		else if(wb == null)
			circle(c, a, c.partA, b, c.partB, -4096, margin);
		else
		{
			Fixed[] na = a.normals[c.partA], nb = b.normals[c.partB];
			// sa saves A's separation before the second face call overwrites found.
			int ea = face(wa, na, wb), sa = found, eb = face(wb, nb, wa);
			// The reference face is the one that separates most; A wins near ties.
			if(found > sa + 512)
				polygon(c, wb, nb, eb, wa, na, -4096, margin);
			else
				polygon(c, wa, na, ea, wb, nb, 4096, margin);
		}
		return c.count;
	}
	
	/** Circle part ic of bone o against polygon part ip of bone p; sign 4096 when the circle is
	 * first. */
	private static void circle(Contact c, Bone p, int ip, Bone o, int ic, int sign, int margin)
	{
		Fixed[] w = p.world[ip], n = p.normals[ip];
		int x = o.position.x, y = o.position.y, r = o.getPart(ic).radius, k = 0, best = Integer.MIN_VALUE;
		for(int i = 0; i < w.length; ++i)
		{
			int s = dot(x - w[i].x, y - w[i].y, n[i].x, n[i].y);
			if(s > best)
			{
				best = s;
				k = i;
			}
		}
		Fixed v1 = w[k], v2 = w[(k + 1) % w.length], v = null;
		int nx = n[k].x, ny = n[k].y, sep = best - r;
		// Outside the face: the closest feature may be one of its ends.
		if(best > 0)
		{
			if((long)(x - v1.x) * (v2.x - v1.x) + (long)(y - v1.y) * (v2.y - v1.y) <= 0)
				v = v1;
			else if((long)(x - v2.x) * (v1.x - v2.x) + (long)(y - v2.y) * (v1.y - v2.y) <= 0)
				v = v2;
		}
		if(v != null)
		{
			long dx = x - v.x, dy = y - v.y;
			int d = (int)Fixed.isqrt(dx * dx + dy * dy);
			nx = (int)((dx << 12) / d);
			ny = (int)((dy << 12) / d);
			sep = d - r;
		}
		// The face normal points from the polygon toward the circle; negating it and applying sign
		// gives the first-to-second normal.
		c.nx = -Fixed.mul(nx, sign);
		c.ny = -Fixed.mul(ny, sign);
		// The point is on the circle's surface, on the side facing the polygon.
		add(c, x - Fixed.mul(nx, r), y - Fixed.mul(ny, r), sep, margin);
	}
	
	/** Reference face e of polygon w against incident polygon v; sign 4096 when w is first. */
	private static void polygon(Contact c, Fixed[] w, Fixed[] n, int e, Fixed[] v, Fixed[] m, int sign, int margin)
	{
		int nx = n[e].x, ny = n[e].y, k = 0, best = Integer.MAX_VALUE;
		// The incident edge is the one facing the reference normal most.
		for(int i = 0; i < m.length; ++i)
		{
			int d = dot(m[i].x, m[i].y, nx, ny);
			if(d < best)
			{
				best = d;
				k = i;
			}
		}
		// The incident edge runs from vertex k to vertex k + 1, the edge that normal k belongs to.
		cx[0] = v[k].x;
		cy[0] = v[k].y;
		cx[1] = v[(k + 1) % v.length].x;
		cy[1] = v[(k + 1) % v.length].y;
		Fixed v1 = w[e], v2 = w[(e + 1) % w.length];
		// Tangent (-ny, nx) runs from v1 to v2: keep the incident edge between the two.
		if(!clip(ny, -nx, dot(v1.x, v1.y, ny, -nx)) || !clip(-ny, nx, dot(v2.x, v2.y, -ny, nx)))
			return;
		c.nx = Fixed.mul(nx, sign);
		c.ny = Fixed.mul(ny, sign);
		for(int i = 0; i < 2; ++i)
			add(c, cx[i], cy[i], dot(cx[i] - v1.x, cy[i] - v1.y, nx, ny), margin);
	}
	
	/** Clips the segment (cx, cy) to dot(p, u) <= off; false if nothing is left. */
	private static boolean clip(int ux, int uy, int off)
	{
		long d0 = dot(cx[0], cy[0], ux, uy) - off, d1 = dot(cx[1], cy[1], ux, uy) - off;
		if(d0 > 0 && d1 > 0)
			return false;
		if(d0 > 0 || d1 > 0)
		{
			int k = d0 > 0 ? 0 : 1;
			// The ends are on opposite sides, so d0 != d1. d0 = 2 and d1 = -2 give t = 2048, the
			// midpoint, scaled by 4096.
			long t = (d0 << 12) / (d0 - d1);
			cx[k] = cx[0] + (int)((cx[1] - cx[0]) * t >> 12);
			cy[k] = cy[0] + (int)((cy[1] - cy[0]) * t >> 12);
		}
		return true;
	}
	
	private static void add(Contact c, int x, int y, int sep, int margin)
	{
		// Points at or beyond the margin are dropped; a test adds at most two points.
		if(sep >= margin)
			return;
		c.px[c.count] = x;
		c.py[c.count] = y;
		c.sep[c.count++] = sep;
	}
	
	/** Separation found by the last face(). */
	private static int found;
	
	/** The edge of w along whose normal v reaches least deep. */
	private static int face(Fixed[] w, Fixed[] n, Fixed[] v)
	{
		int k = 0, best = Integer.MIN_VALUE;
		for(int i = 0; i < w.length; ++i)
		{
			int s = depth(w, n, i, v);
			if(s > best)
			{
				best = s;
				k = i;
			}
		}
		found = best;
		return k;
	}
	
	/** Separation of v from edge i of w: the least height of a point of v over it. */
	private static int depth(Fixed[] w, Fixed[] n, int i, Fixed[] v)
	{
		int s = Integer.MAX_VALUE;
		for(int j = 0; j < v.length; ++j)
			s = Math.min(s, dot(v[j].x - w[i].x, v[j].y - w[i].y, n[i].x, n[i].y));
		return s;
	}
	
	static int dot(int x, int y, int ux, int uy)
	{
		// The products are taken as long so they do not overflow before >> 12 removes one 4096
		// scale; dot(4096, 0, 4096, 0) is 4096.
		return (int)(((long)x * ux + (long)y * uy) >> 12);
	}
}
