/*
 * Checks AnimFile, AnimSprite and BitmapFont against the game's resource files by painting into
 * MIDP images and measuring the ink left behind. The class setup installs just enough of a
 * MicroEmulator device for Image.createImage and Graphics to work outside a running emulator, then
 * loads the shared animation file and the font. Most checks go through ink, which scans an image
 * for pixels that are not white. play turns each paint's ink count into a frame size; each paint
 * of an AnimSprite moves it on by one frame.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** The sprite and font classes on the real resource files, drawing into MIDP images. */
public class SpriteFontTest
{
	static AnimFile winLost;
	static BitmapFont font;
	
	/** The least of MicroEmulator that Image and Graphics need outside the emulator. */
	@BeforeClass
	public static void device()
	{
		// The one-element array lets the context return a display that can only be built from that
		// same context.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext()
		{
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		// The device must be registered before any image is created, so the resources are loaded
		// only after this line.
		DeviceFactory.setDevice(device);
		winLost = file("/win&lost.AF");
		font = new BitmapFont(AnimFile.readResource("/fontstrip.AF"),
				"0123456789!@$%&(),:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
	}
	
	static AnimFile file(String path)
	{
		AnimFile f = new AnimFile();
		f.load(AnimFile.readResource(path), true);
		return f;
	}
	
	/** Draws into a blank image and returns the ink's {left, top, right, bottom, pixel count}. */
	interface Paint { void on(Graphics g); }
	static int[] ink(int w, int h, Paint paint)
	{
		Image image = Image.createImage(w, h);
		paint.on(image.getGraphics());
		// A new mutable MIDP image starts white, so any pixel that is not pure white counts as
		// ink. The box starts inverted (left w, top h, right and bottom -1) so that the first ink
		// pixel sets all four edges; a blank image comes back with count 0.
		int[] rgb = new int[w * h], box = {w, h, -1, -1, 0};
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for(int i = 0; i < rgb.length; i++)
			if((rgb[i] & 0xffffff) != 0xffffff)
			{
				// Pixel i of the row-major array lies at x = i % w and y = i / w: in a 40 px wide
				// image, i = 85 is x 5, y 2.
				box[0] = Math.min(box[0], i % w); box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w); box[3] = Math.max(box[3], i / w); box[4]++;
			}
		return box;
	}
	
	/** The star animation's frames are 10, 20, 30 and 30 px squares: the ink tells which was drawn. */
	static int[] play(final AnimSprite star, final boolean loop, int paints)
	{
		int[] sizes = new int[paints];
		for(int i = 0; i < paints; i++)
			sizes[i] = (int)Math.sqrt(ink(40, 40, new Paint() { public void on(Graphics g) { star.paintFrame(g, 0, 0, 0, loop); } })[4]);
		return sizes;
	}
	
	@Test
	public void animationsLoopOrHoldAndTickReportsTheEnd()
	{
		// With looping the sizes run 10, 20, 30, 30 and start over; without looping the sprite
		// holds its last 30 px frame.
		assertArrayEquals(new int[] {10, 20, 30, 30, 10, 20}, play(new AnimSprite(winLost, 1), true, 6));
		AnimSprite held = new AnimSprite(winLost, 1);
		assertArrayEquals(new int[] {10, 20, 30, 30, 30, 30}, play(held, false, 6));
		held.reset();
		// After reset the first three ticks stay within the four frames, and the fourth steps off
		// the end.
		assertFalse(held.tick());
		assertFalse(held.tick());
		assertFalse(held.tick());
		assertTrue("stepping off the last frame", held.tick());
		assertTrue("and it stays played through", held.tick());
		assertArrayEquals("held on the last frame", new int[] {30}, play(held, false, 1));
	}
	
	/** drawLevelComplete's loop: tick the current star, pin it when it ends, paint it without looping. */
	@Test
	public void resultScreenStarsArePinnedOneAfterAnother()
	{
		AnimSprite[] stars = {new AnimSprite(winLost, 1), new AnimSprite(winLost, 1), new AnimSprite(winLost, 1)};
		int[] pinnedAt = {-1, -1, -1};
		// Nothing is measured here, so a small throwaway image is enough to paint on.
		Graphics g = Image.createImage(10, 10).getGraphics();
		int index = 0;
		for(int frame = 0; frame < 20; frame++)
		{
			// Each star advances only while it is current. When its tick reports the end, the
			// frame number is noted and the next star takes over; the third star stays current.
			if(stars[index].tick())
			{
				if(pinnedAt[index] < 0)
					pinnedAt[index] = frame;
				if(index < 2)
					index++;
			}
			stars[index].paintFrame(g, 0, 0, 0, false);
		}
		// Strictly increasing frame numbers show that each star finished after the one before it.
		assertTrue(0 < pinnedAt[0] && pinnedAt[0] < pinnedAt[1] && pinnedAt[1] < pinnedAt[2]);
	}
	
	@Test
	public void sizesComeFromTheFileAndSurviveRelease()
	{
		AnimFile buttons = file("/menubtn.AF");
		// frameHeight(10) plus 16 must be a multiple of 10.
		assertEquals("menus slide in 10 px steps", 0, (buttons.frameHeight(10) + 16) % 10);
		// Frame 99 lies past the file's frames and reports width 0.
		assertEquals(0, buttons.frameWidth(99));
		final AnimFile logo = file("/logo.AF");
		int width = logo.frameWidth(0);
		// After release the frame sizes still answer, but painting draws nothing.
		logo.release();
		assertEquals(width, logo.frameWidth(0));
		assertEquals(0, ink(200, 100, new Paint() { public void on(Graphics g) { logo.paintFrame(g, 0, 0, 0, 0, 0); } })[4]);
	}
	
	@Test
	public void fontWidthsAndAlignment()
	{
		final String two = "00";
		assertEquals(14, font.stringWidth(two));
		assertEquals("space and unknown characters advance alike", font.stringWidth("0 0"), font.stringWidth("0#0"));
		assertTrue(font.stringWidth("0 0") > 14);
		int[] left = ink(60, 20, new Paint() { public void on(Graphics g) { font.drawString(g, two, 20, 0, 0); } });
		assertEquals(20, left[0]);
		assertEquals(32, left[2]);
		// Alignment 1 centres the 14 px width on x, so the ink starts at 20 - 7 = 13 and keeps the
		// same 12-column span as the left-aligned case.
		int[] centred = ink(60, 20, new Paint() { public void on(Graphics g) { font.drawString(g, two, 20, 0, 1); } });
		assertEquals(13, centred[0]);
		assertEquals(25, centred[2]);
	}
	
	@Test
	public void wrappingBreaksAtSpacesAndStopsAtTheBoxHeight()
	{
		// "aa bb" fits in 28 px but not in 27, so the narrower box puts each word on its own line;
		// the double space yields no empty line.
		assertEquals(lines("aa bb|cc"), font.wrap("aa bb  cc", 28));
		assertEquals(lines("aa|bb|cc"), font.wrap("aa bb cc", 27));
		// A word wider than the box is not split.
		assertEquals("a long word keeps its own line", lines("abcdefgh|x"), font.wrap("abcdefgh x", 10));
		final int h = font.getHeight();
		// The box is one pixel taller than two lines, so the third line is left out and the lowest
		// ink row falls within the second line.
		int[] box = ink(60, 60, new Paint() { public void on(Graphics g) { font.drawWrapped(g, "aa bb cc", 0, 0, 27, 2 * h + 1, 0); } });
		assertTrue("two lines drawn, the third cut", box[3] >= h && box[3] < 2 * h);
		String paragraph = "That was a mammoth effort. This mission would not have been possible without "
				+ "the shear genius & superhero like you.";
		assertTrue("the end screen's paragraph fits its box", font.wrap(paragraph, 150).size() * h <= 100);
	}
	
	static Vector lines(String joined)
	{
		Vector v = new Vector();
		// Splits on '|' into a Vector: "a|b" gives "a" and "b", and text without '|' gives one
		// element.
		for(int i; (i = joined.indexOf('|')) >= 0; joined = joined.substring(i + 1))
			v.addElement(joined.substring(0, i));
		v.addElement(joined);
		return v;
	}
}
