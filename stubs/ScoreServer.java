import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the game's score server (scores.example/scorecenter2), which is not
 * available. Everything is kept in memory. It answers /scorecenter2/index.php and
 * /scorecenter2/shownew.php:
 *   data=submit  keeps the best score per uid with its player name, answers "OK";
 *   data=show    answers the rank of uid (or "-") on the first line, then the top 20 rows
 *                "name|score|country", best first (the requests carry no country: "--");
 *   data=feed    records player and msg, prints a line, answers "OK".
 * Parameters are separated by "&&" (empty pieces are skipped) and percent-encoded in UTF-8.
 * The game keeps its http://scores.example/... URLs; point it here with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (the request paths then arrive in absolute
 * form, which HttpServer routes by path).
 * Run: java stubs/ScoreServer.java [port]   (default 8080)
 */
public class ScoreServer
{
	private static final class Entry
	{
		String name;
		long score;
	}
	
	private final Map<String, Entry> best = new LinkedHashMap<>();
	private final List<String[]> feedback = new ArrayList<>();
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ScoreServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}
	
	/** Starts a fresh, empty server on loopback; port 0 picks a free one. */
	public static HttpServer start(int port) throws IOException
	{
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/scorecenter2/index.php", scores::handle);
		server.createContext("/scorecenter2/shownew.php", scores::handle);
		server.start();
		return server;
	}
	
	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String piece : (query == null ? "" : query).split("&"))
		{
			int eq = piece.indexOf('=');
			if (eq > 0)
				p.put(piece.substring(0, eq), URLDecoder.decode(piece.substring(eq + 1), "UTF-8"));
		}
		String data = p.getOrDefault("data", ""), uid = p.get("uid"), answer = null;
		if (data.equals("submit") && uid != null && p.containsKey("score"))
		{
			try
			{
				long score = Long.parseLong(p.get("score").trim());
				Entry e = best.get(uid);
				if (e == null || score > e.score)
				{
					e = new Entry();
					e.name = p.getOrDefault("player", "");
					e.score = score;
					best.put(uid, e);
				}
				answer = "OK\n";
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (data.equals("show"))
			answer = show(uid);
		else if (data.equals("feed"))
		{
			feedback.add(new String[] {p.get("player"), p.get("msg")});
			System.out.println("feedback from " + p.get("player") + ": " + p.get("msg"));
			answer = "OK\n";
		}
		byte[] body = (answer == null ? "bad request\n" : answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	private String show(String uid)
	{
		List<Map.Entry<String, Entry>> rows = new ArrayList<>(best.entrySet());
		rows.sort((a, b) -> Long.compare(b.getValue().score, a.getValue().score));
		String rank = "-";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.get(i).getKey().equals(uid))
				rank = String.valueOf(i + 1);
			if (i < 20)
				out.append(clean(rows.get(i).getValue().name)).append('|')
						.append(rows.get(i).getValue().score).append("|--\n");
		}
		return rank + "\n" + out;
	}
	
	private static String clean(String s)
	{
		return s.replace('|', ' ').replace('\n', ' ').replace('\r', ' ');
	}
}
