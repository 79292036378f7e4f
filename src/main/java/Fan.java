import java.util.Vector;

/** A shape made of parts (circles or polygons read before it) in one local frame. */
final class Fan extends Vertex
{
	private Vertex[] parts;
	
	private Fan(int id)
	{
		// The radius starts at 0 and grows to the largest part radius as parts are read.
		super(id, 0);
	}
	
	/** Reads `id n idx1 ... idxn`, indexes into the shapes read so far. */
	static Fan read(DataReader r, Object o, Vector shapes)
	{
		Fan f = new Fan(r.readInt());
		f.parts = new Vertex[r.readInt()];
		for(int i = 0; i < f.parts.length; ++i)
		{
			// Only shapes read before this one can be parts.
			f.parts[i] = (Vertex)shapes.elementAt(r.readInt());
			f.radius = Math.max(f.radius, f.parts[i].radius);
		}
		return f;
	}
	
	int getPartCount()
	{
		return parts.length;
	}
	
	Vertex getPart(int i)
	{
		return parts[i];
	}
	
	boolean isCircle()
	{
		return false;
	}
	
	void moment(long[] m)
	{
		// Each part adds its moment into the same m.
		for(int i = 0; i < parts.length; ++i)
			parts[i].moment(m);
	}
}
