/*
 * Points HTTP at a local score server, plays level one to the result screen and opens the feedback
 * form with the left soft key. Four bad field pairs must each raise an alert and start no request.
 * The form is then sent twice: once with a typed name, which gets stored, and once more when the
 * form holds only the message field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The feedback form of a won level checks its fields and sends the message to the stand-in. */
public class FeedbackFormTest
{
	/**
	 * Shared by the test and send(), and passed straight to the canvas's commandAction.
	 */
	static Command ok;
	
	@Test
	public void typedNameAndThenStoredNameSendFeedback() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is the one the started server reports, so the game's GET requests reach
		// it.
		System.setProperty("http.proxyPort", String.valueOf(ScoreServer.start(0).getAddress().getPort()));
		GameDriver.start();
		ok = new Command("OK", Command.OK, 1);
		GameDriver.playLevelOne(159);
		GameDriver.waitFor("result", new GameDriver.Check() { boolean ok() { return GameState.state == 5; } });
		
		GameDriver.press(GameDriver.LEFT_SOFT);
		Form form = (Form)GameDriver.current();
		TextField name = (TextField)form.get(0), text = (TextField)form.get(1);
		// Each pair is a name and a message.
		String[][] refused = {{"", "Nice"}, {"ab", "Nice"}, {"abcdefgh", "Nice"}, {"Ellis", ""}};
		for(int i = 0; i < refused.length; ++i)
		{
			name.setString(refused[i][0]);
			text.setString(refused[i][1]);
			GameDriver.midlet.canvas.commandAction(ok, form);
			assertTrue(refused[i][0] + "/" + refused[i][1], GameDriver.current() instanceof Alert);
			// Any request would have set loading in HttpRequest.start, so both flags must still be
			// false.
			assertFalse(GameState.loading || GameState.feedbackOk);
			GameDriver.back(form);
		}
		text.setString("Nice game");
		send(form);
		assertEquals("Ellis", ScoreStore.getPlayerName());
		
		// The name is stored now: the next form asks for the message alone.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.LEFT_SOFT);
		form = (Form)GameDriver.current();
		assertEquals(1, form.size());
		((TextField)form.get(0)).setString("More levels");
		send(form);
	}
	
	private static void send(Form form) throws Exception
	{
		GameDriver.midlet.canvas.commandAction(ok, form);
		assertSame(GameDriver.midlet.canvas, GameDriver.current());
		// HttpRequest clears loading in its finally block, so this wait ends whether the request
		// succeeds or fails.
		GameDriver.waitFor("feedback sent", new GameDriver.Check() { boolean ok() { return !GameState.loading; } });
		assertTrue(GameState.feedbackOk && GameState.submitDone);
		// dataUnavailable is set only when the request fails, and a successful run clears
		// hasScores.
		assertFalse(GameState.dataUnavailable || GameState.hasScores);
	}
}
