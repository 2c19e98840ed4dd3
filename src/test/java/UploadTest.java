/*
 * Runs the phone against a local ScoreServer through the high-score menu. highScores walks from
 * the main menu to an item, a mode and a type, rows reads the six result lines, and backToMainMenu
 * returns before the next walk. The server keeps its lists in memory only, so within a test each
 * list shows only what earlier steps sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Jobs 16 and 17, and 15 with upload on: score upload and online scores, against the stand-in server. */
public class UploadTest extends PhoneTest
{
	private ScoreServer server;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; url and the tests read the chosen one back
		// through port().
		server = new ScoreServer(0);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private String url()
	{
		return "ProvisionX-Highscore-Url: http://localhost:" + server.port() + "/";
	}

	/** From the main menu to the high-score menu, then an item (0 upload, 1 local, 2 online), a mode, a type. */
	private void highScores(int item, int mode, boolean survival) throws Exception
	{
		phone.waitForState(12);
		phone.press(Phone.LEFT, Phone.FIRE);
		phone.waitForState(24);
		phone.press(Phone.LEFT, Phone.LEFT);
		// After the two LEFT presses, item is the number of RIGHT presses: item 2 takes two.
		for (int i = 0; i < item; i++)
			phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.state() != 24 && phone.phase() == 1);
		phone.chooseMode(mode);
		phone.waitFor(() -> List.of(25, 31, 33).contains(phone.state()) && phone.phase() == 1);
		phone.chooseType(survival);
	}

	private List<String> rows() throws Exception
	{
		// Texts 1 to 6, end exclusive: the six rows below the title at index 0.
		return phone.texts().subList(1, 7);
	}

	/** Back from a result page to the main menu. */
	private void backToMainMenu() throws Exception
	{
		// Each RIGHT_SOFT press is followed by a wait for the state to change, so one press leaves
		// exactly one page.
		while (phone.state() != 12)
		{
			int state = phone.state();
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(() -> phone.state() != state && phone.phase() == 1);
		}
		phone.waitForState(12);
	}

	@Test
	public void aNewTopScoreIsUploadedOnceAndTheOnlineListComesBack() throws Exception
	{
		phone = Phone.startWithTopScore(0, 6000, "ACE", url());
		// looking at the online list first does not count as the upload
		highScores(2, 1, false);
		phone.waitForState(37);
		// Six empty rows: the server holds nothing yet, so viewing the list submitted no score.
		assertEquals(List.of("", "", "", "", "", ""), rows());
		backToMainMenu();
		highScores(0, 1, false);
		phone.waitForState(37);
		assertEquals("Online scores", phone.texts().get(0));
		assertEquals(List.of("6000 - ACE", "", "", "", "", ""), rows());

		backToMainMenu();
		highScores(0, 1, false);
		phone.waitForState(41);
		assertEquals("Error", phone.texts().get(0));
		assertTrue(rows().get(0).startsWith("There is no new top score"));

		// a top score of 5000 or less is never sent
		backToMainMenu();
		highScores(0, 2, false);
		phone.waitForState(41);
	}

	@Test
	public void onlineScoresShowTheServersListForTheGroup() throws Exception
	{
		phone = Phone.startWithTopScore(3, 7000, "BOB", url());
		highScores(0, 2, true);
		phone.waitForState(37);
		backToMainMenu();

		// The survival list holds the upload while the timed list of the same mode stays empty, so
		// the two types are separate lists.
		highScores(2, 2, true);
		phone.waitForState(37);
		assertEquals(List.of("7000 - BOB", "", "", "", "", ""), rows());
		backToMainMenu();
		highScores(2, 2, false);
		phone.waitForState(37);
		assertEquals(List.of("", "", "", "", "", ""), rows());
	}

	@Test
	public void aFailedRequestShowsTheErrorPageAndLocalTablesStayReachable() throws Exception
	{
		// Stopping the server before the phone starts makes every request fail.
		server.stop();
		phone = Phone.startWithTopScore(0, 6000, "ACE", url());
		highScores(0, 1, false);
		phone.waitForState(36);
		assertEquals("Error", phone.texts().get(0));
		assertTrue(rows().get(0).startsWith("The score server could not"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(24);
		backToMainMenu();

		highScores(2, 1, false);
		phone.waitForState(36);
		backToMainMenu();

		highScores(1, 1, false);
		phone.waitForState(27);
		assertEquals("6000 - ACE", rows().get(0));
	}

	@Test
	public void aScoreTheServerDoesNotAcceptIsSentAgainLater() throws Exception
	{
		// The url and port are taken before stopping, so later servers bind the same port the
		// phone was given.
		String url = url();
		int port = server.port();
		server.stop();
		HttpServer noContent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		noContent.createContext("/", exchange -> {
			// Length -1 sends the headers with no body; the phone then shows state 36, as when no
			// server answered.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		noContent.start();
		phone = Phone.startWithTopScore(0, 6000, "ACE", url);
		highScores(0, 1, false);
		phone.waitForState(36);
		backToMainMenu();
		noContent.stop(0);

		// A ScoreServer on the same port now receives the kept score on the next upload.
		server = new ScoreServer(port);
		highScores(0, 1, false);
		phone.waitForState(37);
		assertEquals("6000 - ACE", rows().get(0));
	}
}
