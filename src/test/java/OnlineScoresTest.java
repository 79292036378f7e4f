/*
 * Plays level 1 to its result screen, submits a name through the game's own form, then opens the
 * Scores screen and checks that the listing holds just that entry. The server and the proxy
 * properties are set up before the game starts, so every request the game makes goes to this
 * in-process server, which stays up for the whole class.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** A won level's score goes to the stand-in score server and comes back on the Scores screen. */
public class OnlineScoresTest
{
	static HttpServer server;
	
	@BeforeClass
	public static void startGame() throws Exception
	{
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		GameDriver.start();
	}
	
	@Test
	public void submittedScoreIsListedWithTheRank() throws Exception
	{
		GameDriver.playLevelOne(159);
		GameDriver.waitFor("result", new GameDriver.Check() { boolean ok() { return GameState.state == 5; } });
		Thread.sleep(1500);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// On the result screen the right soft key brings up a form whose first item is the name
		// field.
		Form form = (Form)GameDriver.current();
		TextField name = (TextField)form.get(0);
		// commandAction is called directly with this command, without pressing a soft key on the
		// form.
		Command ok = new Command("OK", Command.OK, 1);
		
		// Empty, two-letter and eight-letter names are each answered with an alert;
		// GameDriver.back returns to the form before the next try.
		String[] tooShortOrLong = {"", "ab", "abcdefgh"};
		for(int i = 0; i < tooShortOrLong.length; ++i)
		{
			name.setString(tooShortOrLong[i]);
			GameDriver.midlet.canvas.commandAction(ok, form);
			assertTrue(tooShortOrLong[i], GameDriver.current() instanceof Alert);
			GameDriver.back(form);
		}
		// A five-letter name passes the check and starts the submit, which ends with submitOk set
		// and loading cleared.
		name.setString("Ellis");
		GameDriver.midlet.canvas.commandAction(ok, form);
		GameDriver.waitFor("submitted", new GameDriver.Check() { boolean ok() { return GameState.submitOk && !GameState.loading; } });
		assertFalse(GameState.hasScores);
		
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameState.hasScores);
		// Result menu entry 3 of a won level goes to the main menu; its entry 2 is Scores.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("main menu", new GameDriver.Check() { boolean ok() { return GameState.state == 2; } });
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("scores", new GameDriver.Check() { boolean ok() { return GameState.state == 7 && !GameState.loading; } });
		assertFalse(GameState.dataUnavailable);
		assertFalse(GameState.hasScores);
		// The server is fresh for this class, so the one submitted name is the whole list and
		// holds rank 1.
		assertEquals(1, GameState.rankCount);
		assertEquals("Ellis", GameState.rankNames[0]);
		assertEquals("1", GameState.rank);
	}
}
