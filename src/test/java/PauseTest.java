/*
 * Checks three kinds of pause during play. The pause menu is checked for its help page, its sound
 * toggle, resuming with the very same scene, score, lives and targets, and quitting after a
 * confirmation. An interruption is simulated by showing another Displayable over the canvas. The
 * last test checks the soft keys swapped by the JAD's ms-skPos setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 13, 18 and 19: the pause menu, an interruption by the platform, swapped soft keys. */
public class PauseTest extends PhoneTest
{
	@Test
	public void pauseMenuShowsHelpTogglesSoundAndResumesOrQuitsTheKeptGame() throws Exception
	{
		phone = Phone.start();
		phone.play(2, true);
		// Kept so the test can check that resuming returns this same scene object rather than a
		// new game.
		Object game = Phone.get(phone.screen(), "currentScene");
		Vector<?> targets = (Vector<?>)phone.sprite("activeSprites");
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(15);
		int score = phone.field("score"), lives = phone.field("lives");
		Object[] kept = targets.toArray();

		phone.press(Phone.LEFT, Phone.FIRE);
		phone.waitForState(17);
		assertTrue(phone.texts().toString(), phone.texts().get(1).startsWith("Targets fall"));
		// In the pause menu's help only the right hint shows, unlike on a mode page, where both
		// do.
		Object right = Phone.get(Phone.get(phone.screen(), "currentScene"), "lastObject");
		assertTrue(phone.visible(right));
		assertFalse(phone.visible(Phone.get(right, "prev")));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(15);

		// Slot 3 is the sound-off marker: choosing the item turns sound off and shows the marker,
		// and choosing it again reverses both.
		Object marker = phone.sprite(3);
		assertFalse(phone.visible(marker));
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitFor(() -> phone.visible(marker));
		assertFalse((Boolean)Phone.get(phone.canvas(), "soundEnabled"));
		phone.press(Phone.FIRE);
		phone.waitFor(() -> !phone.visible(marker));

		phone.press(Phone.RIGHT_SOFT);
		// State 3 is 1 + mode for mode 2; the score, lives, targets vector and its first target
		// must all be the ones from before the pause.
		phone.waitFor(() -> phone.state() == 3 && phone.phase() == 1);
		assertSame(game, Phone.get(phone.screen(), "currentScene"));
		assertEquals(score, phone.field("score"));
		assertEquals(lives, phone.field("lives"));
		assertSame(targets, phone.sprite("activeSprites"));
		assertSame(kept[0], targets.size() > 0 ? targets.get(0) : kept[0]);

		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(15);
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForState(21);
		assertTrue(phone.texts().contains("Quit this game?"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(15);
		// After No the cursor is still on the quit item, so FIRE alone asks again; Yes then leads
		// to the main menu.
		phone.press(Phone.FIRE);
		phone.waitForState(21);
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(12);
	}

	@Test
	public void hidingTheCanvasPausesUntilAKeyIsPressed() throws Exception
	{
		phone = Phone.start();
		phone.play(1, false);
		Display display = Display.getDisplay(phone.midlet);
		Displayable canvas = display.getCurrent();
		// Showing another Displayable hides the canvas the way a call would, and that must set
		// messageMode.
		display.setCurrent(new Form("Incoming call"));
		phone.waitFor(() -> (Boolean)Phone.get(phone.canvas(), "messageMode"));
		display.setCurrent(canvas);
		phone.waitFor(() -> phone.current() == canvas);

		// the game stands still behind the paused message
		int timer = phone.field("stateTimer");
		Thread.sleep(500);
		assertEquals(timer, phone.field("stateTimer"));
		assertTrue((Boolean)Phone.get(phone.canvas(), "messageMode"));

		// Any key, FIRE here, clears the message; the game resumes in state 2, which is mode 1,
		// and messageTimer then runs down to 0.
		phone.press(Phone.FIRE);
		phone.waitFor(() -> !(Boolean)Phone.get(phone.canvas(), "messageMode"));
		assertEquals(2, phone.state());
		phone.waitFor(() -> phone.field("stateTimer") > timer);
		phone.waitFor(() -> (Integer)Phone.get(phone.canvas(), "messageTimer") == 0);
	}

	@Test
	public void swappedSoftKeysSwapTheirCodesAndHints() throws Exception
	{
		// With ms-skPos set to 1, the right soft key goes forward in each menu and the left one
		// goes back.
		phone = Phone.start("ms-skPos: 1");
		phone.waitForState(12);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(1);
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(12);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(1);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(14);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(7);

		// the hint at the right edge now shows the left hint's frame, and the other way round
		Object right = Phone.get(Phone.get(phone.screen(), "currentScene"), "lastObject");
		Object left = Phone.get(right, "prev");
		assertEquals(0, frameX(right));
		assertEquals(24, frameX(left));
		assertTrue((Integer)Phone.get(right, "posX") > (Integer)Phone.get(left, "posX"));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(() -> phone.state() == 2 && phone.phase() == 1);
		Object hint = Phone.get(Phone.get(phone.screen(), "currentScene"), "lastObject");
		assertEquals("popup.png", Phone.get(hint, "text"));
		int width = (Integer)Phone.get(phone.canvas(), "scaledWidth");
		// toFixed turns 4 pixels into posX's fixed-point units, so the popup hint sits 4 pixels in
		// from the right edge.
		int fourPixels = (Integer)phone.canvas().getClass().getMethod("toFixed", int.class).invoke(phone.canvas(), 4);
		assertEquals(width - fourPixels, Phone.get(hint, "posX"));

		// The right soft key now opens the pause menu, and the left one resumes play.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(15);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(() -> phone.state() == 2 && phone.phase() == 1);
	}

	/**
	 * Returns the offsetX of a sprite's first frame, which tells the two hint images apart.
	 */
	private static int frameX(Object sprite)
	{
		return (Short)Phone.get(((Object[])Phone.get(sprite, "frames"))[0], "offsetX");
	}
}
