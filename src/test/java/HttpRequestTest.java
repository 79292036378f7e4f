/*
 * Each test runs HttpRequest against an in-process ScoreServer and reads the outcome only from
 * GameState's static fields, which HttpRequest fills in. setUp starts an empty server on a free
 * port, points the JVM's HTTP proxy at it and resets those fields, so no scores or flags carry
 * from one test into the next. tearDown stops the server and drops the proxy settings.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HttpRequest against the stand-in score server (stubs/ScoreServer.java), started fresh for each
 * test on a free loopback port. The game's URLs stay http://scores.example/...; the JVM's
 * http.proxyHost/http.proxyPort send them to the stand-in.
 */
public class HttpRequestTest
{
	private static final String BASE = "http://scores.example/scorecenter2/";
	
	private HttpServer server;
	
	@Before
	public void setUp() throws Exception
	{
		server = ScoreServer.start(0);
		useProxyPort(server.getAddress().getPort());
		// hasScores is set first so that a finished request can be seen clearing it, and rank is
		// nulled so that a missing rank shows up as null.
		GameState.hasScores = true;
		GameState.loading = false;
		GameState.submitDone = false;
		GameState.submitOk = false;
		GameState.dataUnavailable = false;
		GameState.rankCount = 0;
		GameState.rank = null;
	}
	
	@After
	public void tearDown()
	{
		server.stop(0);
		// Left set, these properties would send later HTTP traffic in the same JVM to a stopped
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
	
	private static void useProxyPort(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
	
	/** Runs one request the way GameCanvas does and waits (at most 10 s) for loading to clear. */
	private static void request(String url, int mode) throws InterruptedException
	{
		new HttpRequest(url, false).start(mode);
		long deadline = System.currentTimeMillis() + 10000;
		// The poll ends when HttpRequest clears GameState.loading, which the failure test shows
		// also happens on errors.
		while (GameState.loading && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertFalse("request still loading after 10 s", GameState.loading);
	}
	
	private static void submit(String player, String uid, int score) throws InterruptedException
	{
		GameState.hasScores = true;
		// Pieces are joined by "&&"; the server skips the empty piece between the two ampersands.
		// Mode 1 submits here and mode 0 lists.
		request(BASE + "index.php?gamename=FrozenPenguin&&player=" + player + "&&score=" + score
				+ "&&data=submit&&uid=" + uid + "&&store=null&&res=240x320ModelX", 1);
		assertTrue(GameState.submitDone && GameState.submitOk && !GameState.hasScores);
	}
	
	private static void show(String file, String uid) throws InterruptedException
	{
		GameState.hasScores = true;
		request(BASE + file + "?gamename=FrozenPenguin&&player=p&&score=1250&&data=show&&uid="
				+ uid, 0);
		assertFalse(GameState.dataUnavailable);
		assertFalse(GameState.hasScores);
	}
	
	@Test
	public void showListsAtMostTwentyRowsBestFirstWithTheAskersRank() throws Exception
	{
		// Scores run from 10 to 220, so p22 leads, p1 is last at rank 22, and p1 and p2 fall
		// outside the 20 listed rows.
		for (int i = 1; i <= 22; i++)
			submit("p" + i, "p" + i + "uid", i * 10);
		show("shownew.php", "p1uid");
		assertEquals(20, GameState.rankCount);
		for (int i = 0; i < 20; i++)
		{
			assertEquals("p" + (22 - i), GameState.rankNames[i]);
			assertEquals(String.valueOf((22 - i) * 10), GameState.rankScores[i]);
			assertEquals("--", GameState.rankCountries[i]);
		}
		assertEquals("22", GameState.rank);
		
		// p21 scored 210, second only to p22. A uid that was never submitted gets "-" from the
		// server, which leaves rank null.
		show("index.php", "p21uid");
		assertEquals("2", GameState.rank);
		show("index.php", "1587122");
		assertNull(GameState.rank);
	}
	
	@Test
	public void submitKeepsTheBestScorePerUid() throws Exception
	{
		// Only a higher score replaces a uid's entry: 500 leaves 900 in place, then 950 replaces
		// it, so this uid ranks first above 700. The name is sent percent-encoded in UTF-8 and
		// must come back decoded.
		submit("J%C3%BCrgen%20K", "J%C3%BCrgen%20K77", 900);
		submit("J%C3%BCrgen%20K", "J%C3%BCrgen%20K77", 500);
		submit("ann", "ann5", 700);
		submit("J%C3%BCrgen%20K", "J%C3%BCrgen%20K77", 950);
		show("shownew.php", "J%C3%BCrgen%20K77");
		assertEquals(2, GameState.rankCount);
		assertEquals("J\u00fcrgen K", GameState.rankNames[0]);
		assertEquals("950", GameState.rankScores[0]);
		assertEquals("ann", GameState.rankNames[1]);
		assertEquals("700", GameState.rankScores[1]);
		assertEquals("1", GameState.rank);
	}
	
	@Test
	public void failureSetsDataUnavailableAndLeavesHasScoresSet() throws Exception
	{
		// The server answers an unknown data value with status 400.
		request(BASE + "index.php?gamename=FrozenPenguin&&data=nonsense", 1);
		assertTrue("non-200 answer", GameState.dataUnavailable);
		assertTrue(GameState.hasScores);
		assertFalse(GameState.submitOk);
		
		GameState.dataUnavailable = false;
		int closedPort;
		// The socket closes when the block ends, which leaves a port with nothing listening on it
		// as the proxy target.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		useProxyPort(closedPort);
		request(BASE + "shownew.php?gamename=FrozenPenguin&&data=show&&uid=x", 0);
		assertTrue("nothing listening", GameState.dataUnavailable);
		assertTrue(GameState.hasScores);
	}
}
