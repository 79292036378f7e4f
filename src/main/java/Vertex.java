/**
 * A shape, which is also a bone's kind: a circle centred on the bone, or a convex polygon in the
 * bone's local frame (raw coordinates).
 */
class Vertex
{
	int id;
	/** Circle: the radius; polygon: the largest distance of a point from the centre. */
	int radius;
	/** Polygon points in positive winding, and the outward unit normal (4096 = 1) of the edge
	 * from each point to the next; null for a circle. */
	Fixed[] points, normals;
	
	Vertex(int id, int radius)
	{
		this.id = id;
		this.radius = radius;
	}
	
	/** Reads `id type ...`: type 0 `radius`, type 1 `count x1 y1 ... xcount ycount`. */
	static Vertex read(DataReader r, Object o)
	{
		// Radius starts at 0; a polygon's radius is raised to its farthest point.
		Vertex v = new Vertex(r.readInt(), 0);
		if(r.readInt() == 0)
		{
			v.radius = r.readInt();
			return v;
		}
		int n = r.readInt();
		Fixed[] p = new Fixed[n];
		long area = 0;
		for(int i = 0; i < n; ++i)
		{
			p[i] = r.readFixed();
			// Squares are taken in long so large coordinates cannot overflow.
			v.radius = Math.max(v.radius, (int)Fixed.isqrt((long)p[i].x * p[i].x + (long)p[i].y * p[i].y));
			if(i > 0)
				area += (long)p[i - 1].x * p[i].y - (long)p[i].x * p[i - 1].y;
		}
		area += (long)p[n - 1].x * p[0].y - (long)p[0].x * p[n - 1].y;
		// A negative sum is the other winding. Reversing the points makes it positive, which the
		// normals below rely on.
		if(area < 0)
		{
			for(int i = 0; i < n / 2; ++i)
			{
				Fixed t = p[i];
				p[i] = p[n - 1 - i];
				p[n - 1 - i] = t;
			}
		}
		v.points = p;
		v.normals = new Fixed[n];
		for(int i = 0; i < n; ++i)
		{
			Fixed a = p[i], b = p[(i + 1) % n];
			long ex = b.x - a.x, ey = b.y - a.y, l = Fixed.isqrt(ex * ex + ey * ey);
			// (ey, -ex) / length, scaled by 4096. Edge (0,0)→(4096,0) gives (0, -4096).
			// Consecutive points must differ, since l is the divisor.
			v.normals[i] = new Fixed((int)((ey << 12) / l), (int)((-ex << 12) / l));
		}
		return v;
	}
	
	int getId()
	{
		return id;
	}
	
	void setId(int id)
	{
		this.id = id;
	}
	
	int getValue()
	{
		return radius;
	}
	
	boolean isCircle()
	{
		return points == null;
	}
	
	/**
	 * Adds the area to m[0] and the second moment about the centre to m[1], in 1/16 px units, so
	 * m[1] / m[0] is the squared radius of gyration.
	 */
	void moment(long[] m)
	{
		if(points == null)
		{
			// >> 8 gives 1/16 px units, and 201/64 ≈ 3.14, so a = πr² and the disc's second moment
			// is a·r²/2.
			long r = radius >> 8, a = r * r * 201 >> 6;
			m[0] += a;
			m[1] += a * r * r / 2;
			return;
		}
		for(int i = 0, n = points.length; i < n; ++i)
		{
			long x0 = points[i].x >> 8, y0 = points[i].y >> 8;
			long x1 = points[(i + 1) % n].x >> 8, y1 = points[(i + 1) % n].y >> 8;
			// Twice the signed area of the triangle from the centre to this edge; the /12 term is
			// that triangle's second moment.
			long c = x0 * y1 - x1 * y0;
			m[0] += c / 2;
			m[1] += c * (x0 * x0 + y0 * y0 + x0 * x1 + y0 * y1 + x1 * x1 + y1 * y1) / 12;
		}
	}
}
