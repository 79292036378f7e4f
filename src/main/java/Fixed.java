/**
 * A 2D vector in fixed point (4096 = 1 px), plus the fixed-point helpers of the physics. Angles are
 * radians with 24 fraction bits (105414356 = full turn).
 */
final class Fixed
{
	int x, y;
	
	Fixed()
	{
	}
	
	Fixed(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	Fixed(Fixed f)
	{
		x = f.x;
		y = f.y;
	}
	
	/** From whole pixels. */
	static Fixed create(int px, int py)
	{
		return new Fixed(px << 12, py << 12);
	}
	
	int getX()
	{
		return x >> 12;
	}
	
	int getY()
	{
		return y >> 12;
	}
	
	void set(Fixed f)
	{
		x = f.x;
		y = f.y;
	}
	
	static int mul(int a, int b)
	{
		// The product is formed in 64 bits, so it cannot overflow before the shift back to 12
		// fraction bits. For example, mul(8192, 8192) = 16384, that is 2 * 2 = 4.
		return (int)((long)a * b >> 12);
	}
	
	static int div(int a, int b)
	{
		return (int)(((long)a << 12) / b);
	}
	
	static int sqrt(int v)
	{
		// Shifting the input up by 12 first keeps the root at 12 fraction bits. For example,
		// sqrt(16384) = isqrt(67108864) = 8192, so the root of 4 is 2.
		return (int)isqrt((long)v << 12);
	}
	
	/** Integer square root of v >= 0. */
	static long isqrt(long v)
	{
		long r = 0, b = 1L << 62;
		while(b > v)
			b >>= 2;
		for(; b != 0; b >>= 2)
		{
			if(v >= r + b)
			{
				v -= r + b;
				r = (r >> 1) + b;
			}
			else
				r >>= 1;
		}
		return r;
	}
	
	static int sin(int angle)
	{
		long a = angle % Bone.TURN;
		if(a > 52707178)
			a -= Bone.TURN;
		else if(a < -52707178)
			a += Bone.TURN;
		// Folded into [-pi/2, pi/2], then the Taylor series up to a^9 (24 fraction bits).
		if(a > 26353589)
			a = 52707178 - a;
		else if(a < -26353589)
			a = -52707178 - a;
		long a2 = a * a >> 24, t = a, s = a;
		for(int i = 2; i < 10; i += 2)
		{
			t = (-t * a2 >> 24) / (i * (i + 1));
			s += t;
		}
		return (int)((s + 2048) >> 12);
	}
	
	static int cos(int angle)
	{
		return sin((int)((angle + 26353589L) % Bone.TURN));
	}
}
