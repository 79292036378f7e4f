import javax.microedition.lcdui.Graphics;

/**
 * One animation of an AnimFile being played. Both paintFrame and tick move one frame on; past
 * the last frame a looping animation starts over and any other stays on its last frame.
 */
public final class AnimSprite
{
	/** May be null: such a sprite draws nothing and counts as played through at once. */
	private final AnimFile file;
	private final int animation;
	private int frame;
	
	public AnimSprite(AnimFile file, int animation)
	{
		this.file = file;
		this.animation = animation;
	}
	
	/** Draws the current frame, then moves on. */
	public void paintFrame(Graphics g, int x, int y, int flags, boolean loop)
	{
		if(file != null)
			file.paintFrame(g, animation, frame, x, y, flags);
		step(loop);
	}
	
	/**
	 * Moves on without looping. True once the animation has played through: from the step off
	 * its last frame on, every call answers true until reset.
	 */
	public boolean tick()
	{
		return step(false);
	}
	
	private boolean step(boolean loop)
	{
		int length = file == null ? 0 : file.animLength(animation);
		// With length 4, the steps onto frames 1 to 3 answer false. The step off frame 3 answers
		// true and goes to 0 when looping, else stays on 3.
		if(++frame < length)
			return false;
		// An animation with no frames keeps frame at 0, so every step answers true.
		frame = loop || length == 0 ? 0 : length - 1;
		return true;
	}
	
	public void reset()
	{
		frame = 0;
	}
}
