/**
 * A relation between two bones with a value (section 5). It is held and copied, not evaluated.
 */
final class Constraint
{
	Bone first, second;
	int value;
	
	private Constraint(Bone first, Bone second, int value)
	{
		this.first = first;
		this.second = second;
		this.value = value;
	}
	
	/** Reads `boneIdA boneIdB value`; the ids are resolved with skeleton.findBoneById. */
	static Constraint read(DataReader r, Skeleton skeleton, Object o)
	{
		// Unlike Channel's bone indexes, these ids go through the skeleton's lookup.
		Bone a = skeleton.findBoneById(r.readInt());
		Bone b = skeleton.findBoneById(r.readInt());
		return new Constraint(a, b, r.readInt());
	}
	
	final Constraint copy(Bone[] newBones)
	{
		// Both bones are mapped through newBones by id, and a null bone stays null.
		return new Constraint(Channel.map(first, newBones), Channel.map(second, newBones), value);
	}
}
