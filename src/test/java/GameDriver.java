import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner (RMS in memory, the MIDlet's classes in
 * this class loader) and plays it through the emulator's key events, as a player does.
 */
final class GameDriver
{
	/**
	 * The emulator's negative key codes for these keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	static GameMidlet midlet;
	
	/** Starts the game and waits for the main menu to finish sliding in. */
	static void start() throws Exception
	{
		// The system class loader lets the test read the same static GameState the MIDlet writes.
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240", "GameMidlet"});
		midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
		waitFor("main menu", new Check() { boolean ok() throws Exception { return GameState.state == 2 && !bool("menuAnimating"); } });
	}
	
	static abstract class Check
	{
		abstract boolean ok() throws Exception;
	}
	
	static void waitFor(String what, Check c) throws Exception
	{
		// Polls every 20 ms and fails after 30 s, reporting the state reached.
		long end = System.currentTimeMillis() + 30000;
		while(!c.ok())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameState.state + ")");
			Thread.sleep(20);
		}
	}
	
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	static void press(int key) throws Exception
	{
		display().keyPressed(key);
		display().keyReleased(key);
		// Gives the game's frame loop time to act on the key before the next one.
		Thread.sleep(150);
	}
	
	/** What the display shows once the last setCurrent, which the emulator queues, is through. */
	static Displayable current() throws Exception
	{
		Thread.sleep(150);
		return Display.getDisplay(midlet).getCurrent();
	}
	
	/** Dismisses an alert back to the form it was shown over. */
	static void back(final Displayable form) throws Exception
	{
		// Set through the emulator and then waited on, because setCurrent is queued.
		display().setCurrent(form);
		waitFor("form", new Check() { boolean ok() { return Display.getDisplay(midlet).getCurrent() == form; } });
	}
	
	/** A private field of the game's canvas. */
	static Object field(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		// The canvas fields are private.
		f.setAccessible(true);
		return f.get(midlet.canvas);
	}
	
	static int integer(String name) throws Exception
	{
		return ((Integer)field(name)).intValue();
	}
	
	static boolean bool(String name) throws Exception
	{
		return ((Boolean)field(name)).booleanValue();
	}
	
	/** Opens level select, plays level 1 (past its help screen) and drops a penguin at x. */
	static void playLevelOne(final int x) throws Exception
	{
		press(FIRE);
		waitFor("level select", new Check() { boolean ok() { return GameState.state == 3; } });
		press(FIRE);
		if(GameState.state == 14)
			press(RIGHT_SOFT);
		waitFor("play", new Check() { boolean ok() { return GameState.state == 4; } });
		moveLauncherAndDrop(x);
	}
	
	/** Steps the launcher (8 px a frame while a key is held) onto x, then fires. */
	static void moveLauncherAndDrop(int x) throws Exception
	{
		int at;
		// x must differ from the launcher's position by a multiple of 8; every x used here is 7
		// mod 8.
		while((at = integer("launcherX")) != x)
		{
			int key = at < x ? RIGHT : LEFT;
			display().keyPressed(key);
			// The key is held only until one step is taken, so the launcher cannot overshoot.
			while(integer("launcherX") == at)
				Thread.sleep(2);
			display().keyReleased(key);
		}
		// Lets the last step settle before firing.
		Thread.sleep(100);
		press(FIRE);
	}
}
