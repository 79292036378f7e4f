/**
 * A penguin or another actor of a level: a circle bone of radius 12 px whose shape carries the
 * actor's kind.
 */
public final class Actor
{
	Bone bone;
	
	public Actor(int x, int y, int kind, boolean active, boolean moves)
	{
		// Radius and position are raw units, so 12 px becomes 12 << 12 = 49152.
		bone = new Bone(kind, 12 << 12, x << 12, y << 12);
		bone.setMovable(moves);
		bone.setActive(active);
		bone.setVisible(active);
	}
}
