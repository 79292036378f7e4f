import java.util.Vector;

/** A pin joint: keeps anchor A of the first bone on anchor B of the second. */
final class Rule extends Channel
{
	/** Share of the anchors' separation closed each step (4096 = 1). */
	private static final int BIAS = 2048;
	
	/** Inverse of the 2 x 2 effective mass: adjugate and determinant (4096 scale). */
	private long mxx, mxy, myy, det;
	private int biasX, biasY;
	
	static Rule read(DataReader r, Vector bones, Object o)
	{
		Rule c = new Rule();
		c.readAnchors(r, bones);
		return c;
	}
	
	Channel copy(Bone[] newBones)
	{
		return copyAnchors(new Rule(), newBones);
	}
	
	void prepare()
	{
		anchors();
		long m = first.getInvMass() + second.getInvMass();
		long kxx = m + arm(ray, ray, first) + arm(rby, rby, second);
		long kyy = m + arm(rax, rax, first) + arm(rbx, rbx, second);
		long kxy = -arm(rax, ray, first) - arm(rbx, rby, second);
		// A zero det, as when neither bone takes impulses, makes iterate skip the joint.
		det = kxx * kyy - kxy * kxy;
		// The adjugate of [[kxx, kxy], [kxy, kyy]]; iterate divides by det to finish the inverse.
		mxx = kyy;
		myy = kxx;
		mxy = -kxy;
		// Divided by the step, so each step closes BIAS / 4096, half, of the separation.
		biasX = (int)(((long)dx * BIAS) / Skeleton.quality);
		biasY = (int)(((long)dy * BIAS) / Skeleton.quality);
	}
	
	/** The impulse that makes the anchors close this step's share of their separation. */
	void iterate()
	{
		if(det == 0)
			return;
		long vx = relX() + biasX, vy = relY() + biasY;
		// The << 12 keeps the 4096 scale through the division by det.
		push((int)(-((mxx * vx + mxy * vy) << 12) / det), (int)(-((mxy * vx + myy * vy) << 12) / det));
	}
}
