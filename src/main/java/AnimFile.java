import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite file: frames cut from one image, and animations made of frames.
 * <p>
 * The file is big-endian (DataInputStream): short frameCount; per frame short x, y, w, h, dx, dy
 * (the rectangle in the image, drawn at dx, dy from the x, y given); short animCount; per
 * animation short n and then n frame indexes; the rest of the file is the PNG image. A frame
 * with dx -100 drawn at x 100 starts at the screen's left edge.
 */
public final class AnimFile
{
	/** Six values per frame: x, y, w, h, dx, dy. */
	private short[] frames = new short[0];
	private short[][] anims = new short[0][];
	private Image image;
	
	/** The bytes of a resource of the jar. A missing resource is a broken build, so it throws. */
	public static byte[] readResource(String path)
	{
		InputStream in = AnimFile.class.getResourceAsStream(path);
		if(in == null)
			throw new RuntimeException("missing resource " + path);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies 1 KB at a time until read answers -1 at the end of the stream.
			for(int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(IOException e)
		{
			throw new RuntimeException(path + ": " + e);
		}
	}
	
	/**
	 * Reads the frame and animation tables, and the image when withImage is set (without it the
	 * file only gives sizes and draws nothing).
	 */
	public void load(byte[] data, boolean withImage)
	{
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bytes);
		try
		{
			// Six shorts per frame, so a count of 3 reads 18 values. A negative count throws
			// NegativeArraySizeException, not the truncation error.
			frames = new short[in.readShort() * 6];
			for(int i = 0; i < frames.length; i++)
				frames[i] = in.readShort();
			anims = new short[in.readShort()][];
			for(int i = 0; i < anims.length; i++)
			{
				anims[i] = new short[in.readShort()];
				for(int j = 0; j < anims[i].length; j++)
					anims[i][j] = in.readShort();
			}
		}
		catch(IOException e)
		{
			throw new IllegalArgumentException("truncated sprite file");
		}
		// What the tables did not read is the PNG. In a 100-byte file with 30 bytes left, the
		// image is bytes 70 to 99.
		int rest = bytes.available();
		// Without withImage, or with no bytes left, the image stays null and every draw returns at
		// once.
		image = withImage && rest > 0 ? Image.createImage(data, data.length - rest, rest) : null;
	}
	
	/** Value k (0 x, 1 y, 2 w, 3 h, 4 dx, 5 dy) of a frame; 0 for a frame the file lacks. */
	private int value(int frame, int k)
	{
		// The check covers only the frame's first value. frames.length is a multiple of 6 and k is
		// 0 to 5, so the whole frame is in range.
		return frame >= 0 && frame * 6 < frames.length ? frames[frame * 6 + k] : 0;
	}
	
	public int frameWidth(int frame)
	{
		return value(frame, 2);
	}
	
	public int frameHeight(int frame)
	{
		return value(frame, 3);
	}
	
	/** The number of frames of an animation; 0 for one the file lacks. */
	public int animLength(int animation)
	{
		return animation >= 0 && animation < anims.length ? anims[animation].length : 0;
	}
	
	/** Draws a frame with x, y its top-left (plus the frame's dx, dy); flags is a Sprite transform. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		// A width or height of 0 also means a frame the file lacks, so nothing is drawn for it.
		if(image == null || frameWidth(frame) <= 0 || frameHeight(frame) <= 0)
			return;
		g.drawRegion(image, value(frame, 0), value(frame, 1), frameWidth(frame), frameHeight(frame),
				flags, x + value(frame, 4), y + value(frame, 5), Graphics.TOP | Graphics.LEFT);
	}
	
	/** Draws frame frameOfAnimation of an animation; nothing when either is out of range. */
	public void paintFrame(Graphics g, int animation, int frameOfAnimation, int x, int y, int flags)
	{
		if(frameOfAnimation >= 0 && frameOfAnimation < animLength(animation))
			drawFrame(g, anims[animation][frameOfAnimation], x, y, flags);
	}
	
	/** Drops the image. Sizes still answer; draws then draw nothing. */
	public void release()
	{
		image = null;
	}
}
