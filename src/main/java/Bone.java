import java.util.Vector;

/**
 * A rigid body: a shape (its kind) at a position and angle. Position raw (4096 = 1 px), velocity
 * raw px/s, angle and spin 24-bit rad (per second). An impulse (px, py) at offset (rx, ry) changes
 * the velocity by p * invMass >> 12 and the spin by ((rx * py - ry * px) >> 12) * invInertia >> 12;
 * a lever arm of r raw adds (r * r >> 12) * invInertia >> 24 to the inverse mass (4096 scale).
 */
final class Bone
{
	/**
	 * One whole turn in the class's 24-bit radians. Angles are kept in 0 to TURN - 1.
	 */
	static final int TURN = 105414356;
	
	int id;
	Vertex shape;
	boolean movable, forceEnabled, collidable;
	int group;
	/** World extents (x: sweep, y: cross), raw; preStep adds this step's motion. */
	int sweepMin, sweepMax, crossMin, crossMax;
	Fixed position, velocity = new Fixed();
	int angle, spin;
	int invMass, invInertia;
	/** Per part: world points and world edge normals, null for a circle part. */
	Fixed[][] world, normals;
	private Fixed[] fixeds;
	/** Contacts (as first bone) of this step and the last, for warm starting. */
	private Vector contacts = new Vector(), last = new Vector();
	private int mass, forceX, forceY;
	/** Squared radius of gyration, 1/16 px units. */
	private long spread;
	
	/** A circle bone; raw radius and position. */
	Bone(int kind, int radius, int x, int y)
	{
		this(new Vertex(kind, radius), x, y, 0, 4096);
	}
	
	private Bone(Vertex shape, int x, int y, int angle, int mass)
	{
		this.shape = shape;
		position = new Fixed(x, y);
		this.angle = angle;
		// A mass of 0 or less becomes 4096, so setMovable never divides by zero.
		this.mass = mass > 0 ? mass : 4096;
		int n = getPartCount();
		world = new Fixed[n][];
		normals = new Fixed[n][];
		Vector all = new Vector();
		all.addElement(position);
		long[] m = new long[2];
		for(int i = 0; i < n; ++i)
		{
			Vertex v = getPart(i);
			v.moment(m);
			if(v.points == null)
				continue;
			world[i] = new Fixed[v.points.length];
			normals[i] = new Fixed[v.points.length];
			for(int j = 0; j < v.points.length; ++j)
			{
				all.addElement(world[i][j] = new Fixed());
				normals[i][j] = new Fixed();
			}
		}
		// A circle has its centre as its one point; a polygon or fan lists only its points.
		if(!shape.isCircle())
			all.removeElementAt(0);
		fixeds = new Fixed[all.size()];
		all.copyInto(fixeds);
		// With no moment (m[0] is 0), spread stays 0 and setMovable gives the bone no spin
		// response.
		spread = m[0] > 0 ? m[1] / m[0] : 0;
		update();
	}
	
	/** Reads `shapeIndex x y angle flags group mass`. */
	static Bone read(DataReader r, Vector shapes, Object o)
	{
		Vertex v = (Vertex)shapes.elementAt(r.readInt());
		// Java's % keeps the sign, so a negative angle is moved up by TURN in the next line.
		int x = r.readInt(), y = r.readInt(), a = r.readInt() % TURN, flags = r.readInt();
		int g = r.readInt();
		Bone b = new Bone(v, x, y, a < 0 ? a + TURN : a, r.readInt());
		b.setMovable((flags & 1) != 0);
		b.forceEnabled = (flags & 2) != 0;
		b.collidable = (flags & 4) != 0;
		b.group = g;
		return b;
	}
	
	/** Same shape and state. */
	Bone copy()
	{
		// The copy shares the same shape object.
		Bone b = new Bone(shape, position.x, position.y, angle, mass);
		b.velocity.set(velocity);
		b.spin = spin;
		b.setMovable(movable);
		b.forceEnabled = forceEnabled;
		b.collidable = collidable;
		b.group = group;
		return b;
	}
	
	int getPartCount()
	{
		return shape instanceof Fan ? ((Fan)shape).getPartCount() : 1;
	}
	
	Vertex getPart(int i)
	{
		return shape instanceof Fan ? ((Fan)shape).getPart(i) : shape;
	}
	
	/** Recomputes the world points, normals and extents from the position and angle. */
	void update()
	{
		int c = Fixed.cos(angle), s = Fixed.sin(angle), x = position.x, y = position.y;
		int x0 = x, x1 = x, y0 = y, y1 = y;
		for(int i = 0; i < world.length; ++i)
		{
			Vertex v = getPart(i);
			Fixed[] w = world[i];
			if(w == null)
			{
				// A circle part's extents are taken around the bone's position, plus or minus the
				// part's radius.
				x0 = Math.min(x0, x - v.radius);
				x1 = Math.max(x1, x + v.radius);
				y0 = Math.min(y0, y - v.radius);
				y1 = Math.max(y1, y + v.radius);
				continue;
			}
			for(int j = 0; j < w.length; ++j)
			{
				rotate(v.points[j], c, s, w[j]);
				rotate(v.normals[j], c, s, normals[i][j]);
				w[j].x += x;
				w[j].y += y;
				x0 = Math.min(x0, w[j].x);
				x1 = Math.max(x1, w[j].x);
				y0 = Math.min(y0, w[j].y);
				y1 = Math.max(y1, w[j].y);
			}
		}
		sweepMin = x0;
		sweepMax = x1;
		crossMin = y0;
		crossMax = y1;
	}
	
	private static void rotate(Fixed p, int c, int s, Fixed out)
	{
		int x = p.x, y = p.y;
		// cos and sin are on the 4096 scale. The long products keep raw coordinates from
		// overflowing before the shift.
		out.x = (int)(((long)x * c - (long)y * s) >> 12);
		out.y = (int)(((long)x * s + (long)y * c) >> 12);
	}
	
	Fixed toWorld(int lx, int ly)
	{
		Fixed f = new Fixed(lx, ly);
		rotate(f, Fixed.cos(angle), Fixed.sin(angle), f);
		f.x += position.x;
		f.y += position.y;
		return f;
	}
	
	void onAdded()
	{
		update();
	}
	
	/** Gravity (an acceleration, raw px/s^2), taken into the velocity by preStep. */
	void applyForce(Fixed f)
	{
		forceX += f.x;
		forceY += f.y;
	}
	
	/** Applies the force, then the extents from the position, widened by this step's motion. */
	void preStep(int dt)
	{
		if(movable)
		{
			velocity.x += Fixed.mul(forceX, dt);
			velocity.y += Fixed.mul(forceY, dt);
		}
		forceX = forceY = 0;
		update();
		if(movable)
		{
			// Extents widen only on the side the bone moves toward, so this step's motion is
			// covered by the overlap tests.
			int m = Fixed.mul(velocity.x, dt);
			if(m < 0)
				sweepMin += m;
			else
				sweepMax += m;
			m = Fixed.mul(velocity.y, dt);
			if(m < 0)
				crossMin += m;
			else
				crossMax += m;
		}
	}
	
	/** A new contact starts from the impulses of the same pair's contact in the last step. */
	void addContact(Contact c)
	{
		if(c.first != this)
			return;
		for(int i = 0; i < last.size(); ++i)
		{
			Contact o = (Contact)last.elementAt(i);
			// A contact matches only when the second bone and both part indexes are the same. warm
			// then pairs the contacts point by point.
			if(o.second == c.second && o.partA == c.partA && o.partB == c.partB)
				c.warm(o);
		}
		contacts.addElement(c);
	}
	
	void postCollide()
	{
		// The two lists are swapped, not rebuilt. This step's contacts become last, and the old
		// list is emptied for the next step.
		Vector v = last;
		last = contacts;
		contacts = v;
		contacts.removeAllElements();
	}
	
	void applyImpulse(int px, int py, int rx, int ry)
	{
		if(!movable)
			return;
		velocity.x += (int)((long)px * invMass >> 12);
		velocity.y += (int)((long)py * invMass >> 12);
		// The cross product rx * py - ry * px is the torque of the impulse. The long math keeps
		// raw arms times impulses from overflowing.
		spin += (int)((((long)rx * py - (long)ry * px) >> 12) * invInertia >> 12);
	}
	
	void integrate(int dt)
	{
		if(!movable)
			return;
		position.x += Fixed.mul(velocity.x, dt);
		position.y += Fixed.mul(velocity.y, dt);
		// spin * dt >> 12 is this step's turn. It is reduced into 0 to TURN - 1 like in read.
		angle = (int)((angle + ((long)spin * dt >> 12)) % TURN);
		if(angle < 0)
			angle += TURN;
		update();
	}
	
	void damp(int dx, int dy)
	{
		velocity.x = Fixed.mul(velocity.x, dx);
		velocity.y = Fixed.mul(velocity.y, dy);
	}
	
	/** A little spin is lost every step, so a rolling bone stops at last. */
	void endStep(int dt)
	{
		// Takes 1/128 of the spin: 1280 becomes 1270. A positive spin below 128 loses nothing,
		// because the shift gives 0.
		spin -= spin >> 7;
	}
	
	Fixed getPosition()
	{
		return position;
	}
	
	Fixed getVelocity()
	{
		return velocity;
	}
	
	int getRotation()
	{
		return angle;
	}
	
	/** World points: the centre for a circle, else the polygon points of every part. */
	Fixed[] getFixeds()
	{
		return fixeds;
	}
	
	Vertex getKind()
	{
		return shape;
	}
	
	int getInvMass()
	{
		return invMass;
	}
	
	int getInvInertia()
	{
		return invInertia;
	}
	
	void setMovable(boolean m)
	{
		movable = m;
		// invMass is 2^24 / mass on the 4096 scale: mass 4096 gives 4096, mass 8192 gives 2048. An
		// unmovable bone gets 0 for both values, so impulses leave it alone.
		invMass = m ? (int)(16777216L / mass) : 0;
		// A spread of 0 gives invInertia 0, so impulses never spin the bone.
		invInertia = m && spread > 0 ? (int)((1L << 44) / (mass * spread)) : 0;
	}
	
	void setVisible(boolean v)
	{
		forceEnabled = v;
	}
	
	void setActive(boolean a)
	{
		collidable = a;
	}
	
	/** Puts the bone at t. */
	void setTarget(Fixed t)
	{
		// Velocity and spin are left as they were.
		position.set(t);
		update();
	}
}
