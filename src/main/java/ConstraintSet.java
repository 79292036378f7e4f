/*
 * Keeps Constraint objects in the order they were added, duplicates included.
 */
import java.util.Vector;

final class ConstraintSet
{
	private Vector constraints = new Vector();
	
	final void add(Constraint c)
	{
		constraints.addElement(c);
	}
	
	final Vector getConstraints()
	{
		// Returns the set's own Vector, so changes made through it change the set.
		return constraints;
	}
}
