import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Jobs 8, 9 and 14: modes 1 and 2, the get-ready and game-over scenes, a new high score. */
public class GameTest extends PhoneTest
{
	@Test
	public void ballBouncesOffThePlayerAndEveryMissCostsAHeartUntilOutOfLives() throws Exception
	{
		phone = Phone.start();
		phone.play(1, true);
		Object ball = phone.sprite("ball");
		Object player = phone.sprite("player");
		Object barrier = phone.sprite("barrier");

		// the player stands under the falling ball: it bounces back up
		phone.waitFor(() -> (Integer)Phone.get(ball, "velY") < 0);
		// Still three lives, so the bounce cost nothing.
		assertEquals(3, phone.field("lives"));

		// moved aside, the player misses the ball: a heart breaks and "get ready" shows again
		phone.hold(Phone.LEFT, 1500);
		// Held left for 1.5 s, the player stops at the barrier's x. Comparing as text lets the two
		// boxed values match whatever their types.
		assertEquals(Phone.get(barrier, "posX").toString(), Phone.get(player, "posX").toString());
		phone.waitFor(() -> phone.field("lives") == 2);
		Object heart = phone.sprite("livesSprite3");
		// Phase 5 is the get-ready scene that follows a lost heart.
		assertEquals(5, phone.phase());
		phone.waitFor(() -> Phone.get(heart, "currentAction").equals(1));

		phone.gameOver(7);
		phone.press(Phone.FIRE);
		// After FIRE on the game-over scene, lives reads -1, one below the last heart.
		assertEquals(-1, phone.field("lives"));
	}

	@Test
	public void typingATargetsNumberShootsItAndTimedPlayEndsWhenTimeIsUp() throws Exception
	{
		phone = Phone.start();
		phone.play(2, false);
		Object timeBar = phone.sprite("timeBar");
		int fullBar = (Integer)Phone.get(timeBar, "width");
		// The bar shrinking shows the timed clock is running before any shot.
		phone.waitFor(() -> (Integer)Phone.get(timeBar, "width") < fullBar);

		int score, combo;
		// Score and combo are read again before each try, so the expected gain uses the combo in
		// force at the shot that hit.
		do
		{
			score = phone.field("score");
			combo = phone.field("comboLevel");
		}
		while (!shootATarget());
		// A hit scores 200 times one more than the combo level, so at combo 2 it scores 600.
		assertEquals(score + 200 * (combo + 1), phone.field("score"));
		assertEquals(phone.field("score"), phone.number(phone.sprite("scoreDisplay")));

		// the clock runs to its end: "time up", then the game-over scene
		java.lang.reflect.Field timer = phone.screen().getClass().getDeclaredField("stateTimer");
		timer.setAccessible(true);
		// Jumping the state timer to 2990 brings "time up" within a few frames instead of after a
		// full round.
		timer.setInt(phone.screen(), 2990);
		phone.gameOver(8);
		phone.press(Phone.FIRE);
		// The score stays at or below 1500, the lowest default entry, so no new-high-score scene
		// comes between game over and state 1.
		assertTrue(phone.field("score") <= 1500);
		phone.waitFor(() -> phone.state() == 1);
	}

	@Test
	public void aQualifyingScoreIsEnteredUnderATypedNameInItsTable() throws Exception
	{
		phone = Phone.start();
		phone.play(2, true);
		// The score must be strictly above 1500, the lowest of the five default scores, so it
		// enters the table.
		while (phone.field("score") <= 1500)
			shootATarget();
		int score = phone.field("score");
		phone.gameOver(7);
		phone.press(Phone.FIRE);
		phone.waitForState(29);
		assertTrue(phone.texts().contains("New high score!"));
		phone.press(Phone.LEFT_SOFT);

		phone.waitFor(() -> phone.current() instanceof TextBox);
		TextBox nameBox = (TextBox)phone.current();
		assertEquals("Your name", nameBox.getTitle());
		assertEquals("", nameBox.getString());
		assertEquals(12, nameBox.getMaxSize());
		nameBox.setString("ACE");
		Command ok = (Command)Phone.get(phone.canvas(), "okCommand");
		// Setting the text does not submit the box; the OK command goes through the emulator's
		// display as a device would send it.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, nameBox);

		phone.waitForState(40);
		assertEquals("MainCanvas", phone.current().getClass().getName());
		// the name box hid the canvas, but that is no interruption: no paused message
		assertEquals(false, Phone.get(phone.canvas(), "messageMode"));
		// Row 0 is the title, and rows 1 to 6 are the table.
		List<String> rows = phone.texts().subList(1, 7);
		// the new entry stands above every lower score, and the lowest drops off
		List<String> table = new java.util.ArrayList<>(List.of("5000 - Bouncer", "3000 - Sniper", "2500 - Lights",
			"2000 - Jumper", "1500 - Cages"));
		int place = 0;
		// The loop steps past every entry at or above the new score, so an equal score stays above
		// it. Since the score is above 1500, place ends at 4 or less.
		while (Integer.parseInt(table.get(place).split(" ")[0]) >= score)
			place++;
		table.add(place, score + " - ACE");
		assertEquals(table.subList(0, 5), rows.subList(0, 5));
		assertTrue(new String(Phone.record(), "UTF-8").contains("ACE"));

		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1);
	}

	/**
	 * Types the number of the lowest target of mode 2, after clearing what was typed before (a 0
	 * typed past four digits starts the number again at 0), and tells whether a target was hit.
	 */
	private boolean shootATarget() throws Exception
	{
		phone.waitFor(() -> phone.phase() == 1, 60000);
		// Relies on the wrap described above: zeros are pressed until typedNumber reads 0, or
		// until the phase leaves 1.
		while (phone.field("typedNumber") != 0 && phone.phase() == 1)
			phone.press('0');
		Object lowest = null;
		// The Vector is copied by toArray, so the game loop can change it during the walk.
		for (Object target : ((Vector<?>)phone.sprite("activeSprites")).toArray())
			if (lowest == null || (Integer)Phone.get(target, "posY") > (Integer)Phone.get(lowest, "posY"))
				lowest = target;
		// The number sprite is the second object after its target in the scene's chain.
		Object number = lowest == null ? null : Phone.get(Phone.get(lowest, "next"), "next");
		if (number == null)
			return false;
		int hits = phone.field("hits");
		phone.type(Integer.toString(phone.number(number)));
		// Returns false when no hit registers within a second, whether the target was lost or the
		// typed number missed.
		return phone.within(() -> phone.field("hits") > hits, 1000);
	}
}
