/*
 * Drives the main menu through the emulator and checks where each item leads: help text that wraps
 * and scrolls, the about page's version taken from the JAD, the sound flag kept across restarts in
 * the file record store, the exit question, the mode and type menus down to a mode page, and a
 * local high score table. Each test starts a fresh Phone, moves the cursor with key presses, waits
 * on the screen's state number, and reads the visible text sprites back by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Jobs 3-7 and 15: help, about, sound, exit, choosing a game and the local score tables. */
public class MenuTest extends PhoneTest
{
	/**
	 * Every test starts here because choose counts its key presses from the cursor's first
	 * position on play; settings are "Name: value" lines that replace the JAD's entries.
	 */
	private void mainMenu(String... settings) throws Exception
	{
		phone = Phone.start(settings);
		phone.waitForState(12);
	}

	/** Moves the main menu's cursor from its start (play) to an item and chooses it. */
	private void choose(int... keys) throws Exception
	{
		phone.press(keys);
		phone.press(Phone.FIRE);
	}

	/**
	 * Index 0 of texts() is the heading, so these are the six rows below it; fewer than seven
	 * visible texts throws IndexOutOfBoundsException.
	 */
	private List<String> rows() throws Exception
	{
		return phone.texts().subList(1, 7);
	}

	@Test
	public void helpWrapsTheInstructionsIntoRowsThatScrollWithPageArrows() throws Exception
	{
		mainMenu();
		choose(Phone.DOWN, Phone.LEFT);
		phone.waitForState(23);
		assertEquals("Help", phone.texts().get(0));
		String[] lines = (String[])Phone.get(phone.screen(), "pageLabels");
		assertTrue(lines.length > 6);
		assertEquals(List.of(lines).subList(0, 6), rows());
		// Slot 8 holds the page arrows; as the checks below show, their currentAction is 1 at the
		// top, 0 part way down and 2 at the bottom.
		Object arrows = phone.sprite(8);
		assertEquals(1, Phone.get(arrows, "currentAction"));

		// every row fits the screen less 8 pixels, and no word is lost or split
		Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuilder joined = new StringBuilder();
		for (String line : lines)
		{
			assertTrue(line, small.stringWidth(line) <= 176 - 8);
			joined.append(line).append(' ');
		}
		// getText is static, hence the null receiver; the joined rows must equal its text with
		// each run of whitespace cut to one space, so wrapping neither drops nor breaks a word.
		String text = (String)phone.midlet.getClass().getMethod("getText", int.class).invoke(null, 54);
		assertEquals(text.replaceAll("\\s+", " "), joined.toString().trim());

		phone.press(Phone.DOWN);
		phone.waitFor(() -> rows().equals(List.of(lines).subList(1, 7)));
		assertEquals(0, Phone.get(arrows, "currentAction"));
		// Pressing DOWN once per line overshoots on purpose: the rows must stop at the last six
		// lines.
		for (int i = 0; i < lines.length; i++)
			phone.press(Phone.DOWN);
		phone.waitFor(() -> rows().equals(List.of(lines).subList(lines.length - 6, lines.length)));
		assertEquals(2, Phone.get(arrows, "currentAction"));
		phone.press(Phone.UP);
		phone.waitFor(() -> Phone.get(arrows, "currentAction").equals(0));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(12);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception
	{
		mainMenu("MIDlet-Version: 4.5.6");
		choose(Phone.DOWN);
		phone.waitForState(22);
		assertEquals("About", phone.texts().get(0));
		assertTrue(rows().toString(), rows().contains("Version 4.5.6"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(12);
	}

	@Test
	public void soundSettingIsKeptInTheRecordStoreAndReadAtTheNextStart() throws Exception
	{
		Phone.clearFileStore();
		phone = Phone.start(Phone.FILE_STORE, new String[0]);
		phone.waitForState(12);
		Object marker = phone.sprite(4);
		assertFalse(phone.visible(marker));
		choose(Phone.RIGHT);
		phone.waitFor(() -> phone.visible(marker));
		assertFalse((Boolean)Phone.get(phone.canvas(), "soundEnabled"));

		// leaving the menu saves: the record starts with the sound flag
		choose(Phone.LEFT, Phone.DOWN);
		phone.waitForState(22);
		// A saved false sound flag reads as the byte 0 at the start of the record.
		assertEquals(0, Phone.record()[0]);
		phone.stop();

		phone = Phone.start(Phone.FILE_STORE, new String[0]);
		phone.waitForState(12);
		assertFalse((Boolean)Phone.get(phone.canvas(), "soundEnabled"));
		assertTrue(phone.visible(phone.sprite(4)));
		choose(Phone.RIGHT);
		phone.waitFor(() -> !phone.visible(phone.sprite(4)));
		assertTrue((Boolean)Phone.get(phone.canvas(), "soundEnabled"));
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception
	{
		mainMenu();
		choose(Phone.DOWN, Phone.RIGHT);
		phone.waitForState(13);
		assertEquals(List.of("Yes", "No", "Exit the game?"), phone.texts());
		// No, on the right soft key, returns to the main menu; Yes ends the MIDlet, and isRunning
		// also reports that once the current Displayable is a List.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(12);
		choose(Phone.DOWN, Phone.RIGHT);
		phone.waitForState(13);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(() -> !phone.isRunning());
	}

	@Test
	public void playLeadsThroughModeAndTypeToTheModePageAndBackStepByStep() throws Exception
	{
		mainMenu();
		choose();
		phone.waitForState(1);
		phone.waitFor(() -> "Bouncer".equals(phone.label()));
		// RIGHT twice from Bouncer reaches Lights, DOWN drops to Cages, and UP then LEFT land on
		// Sniper.
		phone.press(Phone.RIGHT, Phone.RIGHT);
		phone.waitFor(() -> "Lights".equals(phone.label()));
		phone.press(Phone.DOWN);
		phone.waitFor(() -> "Cages".equals(phone.label()));
		phone.press(Phone.UP, Phone.LEFT);
		phone.waitFor(() -> "Sniper".equals(phone.label()));
		phone.press(Phone.FIRE);
		phone.waitForState(14);
		phone.waitFor(() -> "Timed".equals(phone.label()));
		phone.press(Phone.RIGHT);
		phone.waitFor(() -> "Survival".equals(phone.label()));
		phone.press(Phone.LEFT_SOFT);
		// A mode's page has state 6 + mode, the state Phone.play waits for, so Sniper's page is 8;
		// playType 1 reflects the Survival choice made just before.
		phone.waitForState(8);
		assertEquals("Sniper", phone.texts().get(0));
		assertTrue(rows().get(0).startsWith("Targets fall"));
		assertEquals(1, Phone.get(phone.screen(), "playType"));
		// lastObject and the sprite before it are the two soft key hints, and both are shown on a
		// mode page.
		Object right = Phone.get(Phone.get(phone.screen(), "currentScene"), "lastObject");
		assertTrue(phone.visible(right) && phone.visible(Phone.get(right, "prev")));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(14);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(1);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(12);
	}

	@Test
	public void highScoresShowTheTableOfTheChosenModeAndType() throws Exception
	{
		mainMenu("ms-highscoreUpload: 0");
		choose(Phone.LEFT);
		phone.waitForState(26);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitForState(25);
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForState(27);
		assertEquals("High scores", phone.texts().get(0));
		// The default table has five entries, so the sixth row is an empty text and the slot 8
		// page arrows stay hidden.
		assertEquals(List.of("5000 - Bouncer", "3000 - Sniper", "2500 - Lights", "2000 - Jumper", "1500 - Cages", ""),
			rows());
		assertFalse(phone.visible(phone.sprite(8)));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(25);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(26);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForState(12);
	}
}
