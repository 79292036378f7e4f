import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn from a sprite file whose frame i is the glyph of characters.charAt(i). Each glyph
 * advances by its width plus 1 px; a character outside the set (a space above all) draws nothing
 * and advances by half the glyph height.
 */
public final class BitmapFont
{
	private final AnimFile glyphs = new AnimFile();
	private final String characters;
	/** The tallest glyph. */
	private int glyphHeight;
	
	public BitmapFont(byte[] spriteFile, String characters, boolean withImage)
	{
		glyphs.load(spriteFile, withImage);
		this.characters = characters;
		// Characters past the file's frame count give height 0, so they never raise the line
		// height.
		for(int i = 0; i < characters.length(); i++)
			glyphHeight = Math.max(glyphHeight, glyphs.frameHeight(i));
	}
	
	/** The height of a line: the tallest glyph and 2 px between lines. */
	public int getHeight()
	{
		return glyphHeight + 2;
	}
	
	public int stringHeight(String text)
	{
		return getHeight();
	}
	
	private int advance(char c)
	{
		int glyph = characters.indexOf(c);
		// With a glyph height of 10, a space advances 5 px.
		return glyph < 0 ? glyphHeight / 2 : glyphs.frameWidth(glyph) + 1;
	}
	
	public int stringWidth(String text)
	{
		int width = 0;
		for(int i = 0; i < text.length(); i++)
			width += advance(text.charAt(i));
		return width;
	}
	
	/** Draws one line with y its top: align 0 starts at x, 1 centres on x, 2 ends at x. */
	public void drawString(Graphics g, String text, int x, int y, int align)
	{
		// Align 1 moves back half the width, so a 40 px line centred on 100 starts at 80. Align 2
		// moves back the whole width.
		x -= align * stringWidth(text) / 2;
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// indexOf gives -1 for a character outside the set, and drawFrame draws nothing for
			// it.
			glyphs.drawFrame(g, characters.indexOf(c), x, y, 0);
			x += advance(c);
		}
	}
	
	/**
	 * Draws text in the box x, y, width, height: wrapped at spaces, one line every getHeight(),
	 * only the lines that fit in height; align places each line in the box like drawString.
	 */
	public void drawWrapped(Graphics g, String text, int x, int y, int width, int height, int align)
	{
		Vector lines = wrap(text, width);
		// Only whole lines are drawn: with height 30 and a line height of 12, two lines.
		for(int i = 0; i < lines.size() && (i + 1) * getHeight() <= height; i++)
			drawString(g, (String)lines.elementAt(i), x + align * width / 2, y + i * getHeight(), align);
	}
	
	/**
	 * The lines of text at most width wide, broken at spaces; a word wider than width gets a line
	 * of its own.
	 */
	Vector wrap(String text, int width)
	{
		Vector lines = new Vector();
		int start = 0, n = text.length();
		while(start < n)
		{
			if(text.charAt(start) == ' ')
			{
				start++;
				continue;
			}
			// end: the last space that still fits, or n when the rest fits
			int end = -1, w = 0, i = start;
			for(; i < n; i++)
			{
				if(text.charAt(i) == ' ')
				{
					// A space becomes a break point only while the text before it still fits. The
					// first space past the width ends the scan.
					if(w > width)
						break;
					end = i;
				}
				w += advance(text.charAt(i));
			}
			if(w <= width)
				end = n;
			else if(end < 0)
				end = i;
			// trim drops the spaces at the break. Spaces at a line's start are skipped at the top
			// of the loop.
			lines.addElement(text.substring(start, end).trim());
			start = end;
		}
		return lines;
	}
}
