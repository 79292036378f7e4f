import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One GET to the score server, made on its own thread. Mode 0 reads the leaderboard into
 * GameState; mode 1 (score submit, feedback) only needs the server to answer 200.
 * The answer is plain text, UTF-8: the first line is the asking player's rank or "-", then one
 * row per line, "name|score|country", best score first.
 */
public final class HttpRequest implements Runnable
{
	private String	url;
	private int		mode;
	
	/** The flag is what GameCanvas passes (always false); nothing reads it. */
	public HttpRequest(String url, boolean unused)
	{
		this.url = url;
	}
	
	/** loading is set here, before the thread runs, so the next frame already shows it. */
	public void start(int mode)
	{
		this.mode = mode;
		GameState.loading = true;
		new Thread(this).start();
	}
	
	public void run()
	{
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			// Any status other than 200 is a failure and ends in the catch below.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception("HTTP " + connection.getResponseCode());
			in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			if (mode == 0)
				readScores(new String(bytes.toByteArray(), "UTF-8"));
			else
			{
				GameState.submitDone = true;
				GameState.submitOk = true;
			}
			// Cleared after a successful answer in either mode, never on failure.
			GameState.hasScores = false;
		}
		catch (Throwable e)
		{
			// Covers connection errors, a bad status and decoding errors alike.
			GameState.dataUnavailable = true;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
			}
			// Cleared on success and failure, so the loading screen always ends.
			GameState.loading = false;
		}
	}
	
	/** Fills the rank arrays with at most 20 rows. A line without two '|' is skipped. */
	private static void readScores(String text)
	{
		String[] names = new String[20], scores = new String[20], countries = new String[20];
		String rank = null;
		int count = 0, start = 0;
		boolean first = true;
		// The rank line does not count toward the 20 rows; rows past the 20th are ignored.
		while (start < text.length() && count < 20)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (first)
			{
				first = false;
				// An empty first line or "-" leaves rank null.
				if (line.length() > 0 && !line.equals("-"))
					rank = line;
				continue;
			}
			// b is searched after a, so a line with one '|' gives b < 0. "Ann|950|SE" gives Ann,
			// 950, SE; a third '|' stays in the country.
			int a = line.indexOf('|'), b = line.indexOf('|', a + 1);
			if (a < 0 || b < 0)
				continue;
			names[count] = line.substring(0, a);
			scores[count] = line.substring(a + 1, b);
			countries[count] = line.substring(b + 1);
			count++;
		}
		// Whole new arrays are swapped in, so rows from an earlier, longer list do not linger.
		GameState.rankNames = names;
		GameState.rankScores = scores;
		GameState.rankCountries = countries;
		GameState.rankCount = count;
		GameState.rank = rank;
	}
}
