import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a level: whitespace-separated decimal ints from a class resource. The first value is the
 * version.
 */
final class DataReader
{
	private InputStream in;
	private int version;
	
	DataReader(String resourcePath)
	{
		in = getClass().getResourceAsStream(resourcePath);
		// The version is read first, so later reads start on the level data.
		version = readInt();
	}
	
	int getVersion()
	{
		return version;
	}
	
	/** The next value; -1 at the end of the data. */
	int readInt()
	{
		int c = read();
		// Only space, tab and line breaks are skipped. Any other character ends the read with -1.
		while(c == ' ' || c == '\n' || c == '\r' || c == '\t')
			c = read();
		boolean negative = c == '-';
		if(negative)
			c = read();
		// A lone '-' or a non-digit answers -1, which cannot be told apart from a stored -1.
		if(c < '0' || c > '9')
			return -1;
		int v = 0;
		for(; c >= '0' && c <= '9'; c = read())
			v = v * 10 + c - '0';
		return negative ? -v : v;
	}
	
	Fixed readFixed()
	{
		int x = readInt();
		return new Fixed(x, readInt());
	}
	
	int readFixedValue()
	{
		return readInt();
	}
	
	void skipValue()
	{
		readInt();
	}
	
	void finish()
	{
		try
		{
			in.close();
		}
		catch(IOException e)
		{
		}
	}
	
	private int read()
	{
		try
		{
			return in.read();
		}
		catch(IOException e)
		{
			return -1;
		}
	}
}
