import java.util.Vector;

/** The shapes in use by a skeleton, each once. */
final class Transforms
{
	Vector shapes = new Vector();
	
	void addShape(Vertex v)
	{
		// Linear search, so adding n shapes costs O(n²).
		if(!shapes.contains(v))
			shapes.addElement(v);
	}
	
	void addShapes(Vector v)
	{
		for(int i = 0; i < v.size(); ++i)
			addShape((Vertex)v.elementAt(i));
	}
}
