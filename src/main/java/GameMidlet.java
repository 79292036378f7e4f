import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
	GameCanvas canvas;
	
	protected void startApp()
	{
		// A second startApp after a pause keeps the canvas and the thread already running it.
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
			// The canvas runs its own loop on this thread, so startApp returns without waiting.
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
}
