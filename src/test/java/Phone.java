import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The packed MIDlet (target/game.jad) started in MicroEmulator's headless mode, with the Nokia
 * stand-ins on its app class path: keys go in through the emulator's display, and what the
 * program shows or keeps is read back from its own objects and the record store.
 */
final class Phone
{
	/**
	 * Negative codes for arrows, fire and soft keys. Digits go in as their characters, '0' to '9'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** Starts the MIDlet with the JAD's settings changed by "Name: value" lines. */
	static Phone start(String... settings) throws Exception
	{
		return start(new String[0], settings);
	}

	static Phone start(String[] emulatorArgs, String... settings) throws Exception
	{
		// Keeps the JAD's line order. A setting replaces the line of the same name in place, or is
		// added at the end.
		Map<String, String> jad = new LinkedHashMap<>();
		// Lines without a colon are dropped.
		for (String line : Files.readAllLines(new File("target/game.jad").toPath(), StandardCharsets.UTF_8))
			if (line.contains(":"))
				jad.put(line.substring(0, line.indexOf(':')), line);
		for (String line : settings)
			jad.put(line.substring(0, line.indexOf(':')), line);
		File file = new File("target/test.jad");
		Files.write(file.toPath(), jad.values(), StandardCharsets.UTF_8);

		// The last test's MIDlet may still be current, so only a different MainMidlet counts as
		// started.
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		List<String> args = new ArrayList<>(Arrays.asList(emulatorArgs));
		args.addAll(Arrays.asList("-appclasspath", "target/game-stubs.jar", file.getPath()));
		Headless.main(args.toArray(new String[0]));
		// Polls up to 100 times at 100 ms, about 10 s.
		for (int i = 0; i < 100; i++)
		{
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != previous && midlet.getClass().getName().equals("MainMidlet"))
			{
				Phone phone = new Phone(midlet);
				// Every reader here dereferences canvas and scene, so both must exist before
				// returning.
				phone.waitFor(() -> phone.canvas() != null && get(phone.canvas(), "scene") != null);
				return phone;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	static final String[] FILE_STORE = {"--rms", "file"};

	/**
	 * Starts with MicroEmulator's file record store holding the game's record, written in its
	 * layout by an earlier run, with one table's top score replaced and not yet sent.
	 */
	static Phone startWithTopScore(int slot, int score, String name, String... settings) throws Exception
	{
		clearFileStore();
		Phone phone = start(FILE_STORE, new String[0]);
		phone.waitForState(12);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// The layout is the sound flag, a UTF string, then ten tables of five score and name
		// pairs, then one sent flag per table.
		out.writeBoolean(true);
		out.writeUTF("");
		int[] scores = {5000, 3000, 2500, 2000, 1500};
		String[] names = {"Bouncer", "Sniper", "Lights", "Jumper", "Cages"};
		for (int table = 0; table < 10; table++)
			for (int i = 0; i < 5; i++)
			{
				out.writeInt(table == slot && i == 0 ? score : scores[i]);
				out.writeUTF(table == slot && i == 0 ? name : names[i]);
			}
		for (int table = 0; table < 10; table++)
			out.writeBoolean(table != slot);
		RecordStore store = RecordStore.openRecordStore("rs", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		// Stopped and started again, so the game reads the new record at start-up.
		phone.stop();
		return start(FILE_STORE, settings);
	}

	/** Empties MicroEmulator's file record store (under the tests' user.home). */
	static void clearFileStore()
	{
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void deleteTree(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteTree(f);
		// A directory can be deleted only once its children are gone, so they go first.
		file.delete();
	}

	/** Ends the MIDlet the way its exit does, and waits for the platform to take it down. */
	void stop() throws Exception
	{
		if (isRunning())
		{
			// stop is a static method of the MIDlet class.
			midlet.getClass().getMethod("stop").invoke(null);
			waitFor(() -> !isRunning());
		}
	}

	boolean isRunning()
	{
		// A List current on the display counts as stopped, even while the MIDlet is still
		// registered.
		return MIDletBridge.getCurrentMIDlet() == midlet
			&& !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof javax.microedition.lcdui.List);
	}

	Object canvas()
	{
		return get(midlet.getClass(), "canvas");
	}

	Object screen()
	{
		return get(canvas(), "scene");
	}

	int state()
	{
		return (Integer)get(screen(), "state");
	}

	int phase()
	{
		return (Integer)get(screen(), "phase");
	}

	Displayable current()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Waits until the screen is in the state and has run a frame there. */
	void waitForState(int state) throws Exception
	{
		waitFor(() -> state() == state && phase() == 1);
		// The extra 150 ms lets at least one frame run in the state.
		Thread.sleep(150);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	void waitFor(Condition condition) throws Exception
	{
		waitFor(condition, 20000);
	}

	void waitFor(Condition condition, long millis) throws Exception
	{
		if (!within(condition, millis))
			throw new AssertionError("timed out in state " + state() + ", phase " + phase());
	}

	/** Whether the condition comes to hold within the time. */
	boolean within(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Checks at least once, even when millis is 0.
		while (System.currentTimeMillis() <= end)
		{
			try
			{
				if (condition.holds())
					return true;
			}
			catch (RuntimeException e)
			{
				// read while the game loop changes the scene: look again
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Presses and releases a key, holding it long enough for a frame to see it. */
	void press(int key) throws Exception
	{
		// Held 150 ms, then 100 ms free, so two presses are seen as two.
		hold(key, 150);
		Thread.sleep(100);
	}

	void press(int... keys) throws Exception
	{
		for (int key : keys)
			press(key);
	}

	void hold(int key, long millis) throws Exception
	{
		keyDown(key);
		Thread.sleep(millis);
		keyUp(key);
	}

	void keyDown(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	void keyUp(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** From the main menu: play a mode (1-5), timed or survival, started from its page. */
	void play(int mode, boolean survival) throws Exception
	{
		waitForState(12);
		press(FIRE);
		waitForState(1);
		chooseMode(mode);
		waitForState(14);
		chooseType(survival);
		// The mode's page is state 6 + mode; its play state is 1 + mode.
		waitForState(6 + mode);
		press(LEFT_SOFT);
		// past "get ready"
		waitFor(() -> state() == 1 + mode && phase() == 1 && field("readyTimer") <= 0);
	}

	/** In a mode menu, whichever item it remembers: chooses mode 1-5 (three over two). */
	void chooseMode(int mode) throws Exception
	{
		// UP then two LEFTs reach the top-left item from any item of the three-over-two grid.
		press(UP, LEFT, LEFT);
		int[][] keys = {{}, {RIGHT}, {RIGHT, RIGHT}, {DOWN}, {RIGHT, DOWN}};
		press(keys[mode - 1]);
		press(FIRE);
	}

	/** In a timed-or-survival menu, whichever item it remembers: chooses one. */
	void chooseType(boolean survival) throws Exception
	{
		// LEFT always gives timed and RIGHT survival, whatever the menu remembered.
		press(survival ? RIGHT : LEFT);
		press(FIRE);
	}

	/**
	 * Plays on without a key until the end text (phase 7 out of lives, 8 time up) and checks that
	 * the game-over scene shows score, hits and best combo (mode 5: score only).
	 */
	void gameOver(int endPhase) throws Exception
	{
		// Up to 120 s, since the end comes without any key.
		waitFor(() -> phase() == endPhase, 120000);
		waitFor(() -> phase() == 6);
		Object scene = get(screen(), "gameOverScene");
		Method slot = scene.getClass().getMethod("getObject", int.class);
		org.junit.Assert.assertEquals(field("score"), number(slot.invoke(scene, 0)));
		// Mode 5's scene shows the score only.
		if (field("selectedMode") != 5)
		{
			org.junit.Assert.assertEquals(field("hits"), number(slot.invoke(scene, 1)));
			org.junit.Assert.assertEquals(field("maxCombo"), number(slot.invoke(scene, 2)));
		}
	}

	int field(String name)
	{
		// Only for int fields; any other type throws ClassCastException.
		return (Integer)get(screen(), name);
	}

	/** Types digits with the keypad. */
	void type(String digits) throws Exception
	{
		for (char c : digits.toCharArray())
			press(c);
	}

	/** The sprite in a slot of the scene on screen. */
	Object sprite(int slot) throws Exception
	{
		Object level = get(screen(), "currentScene");
		Method getObject = level.getClass().getMethod("getObject", int.class);
		return getObject.invoke(level, slot);
	}

	/** The sprite that a field of the game screen holds. */
	Object sprite(String field)
	{
		return get(screen(), field);
	}

	/** The texts of the visible text sprites of a scene (the one on screen, or a field's). */
	List<String> texts() throws Exception
	{
		return texts(get(screen(), "currentScene"));
	}

	List<String> texts(Object level)
	{
		List<String> texts = new ArrayList<>();
		for (Object s = get(level, "firstObject"); s != null; s = get(s, "next"))
			if ((Integer)get(s, "type") == 1 && (Boolean)get(s, "visible"))
				texts.add((String)get(s, "text"));
		return texts;
	}

	String label()
	{
		return (String)get(get(screen(), "labelSprite"), "text");
	}

	int number(Object sprite)
	{
		return (Integer)get(sprite, "number");
	}

	boolean visible(Object sprite)
	{
		return (Boolean)get(sprite, "visible");
	}

	/** The one record of the game's record store. */
	static byte[] record() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("rs", false);
		try
		{
			// The game keeps a single record, id 1.
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	static Object get(Object object, String name)
	{
		try
		{
			// A Class means a static field. getDeclaredField finds only the class's own fields,
			// not those of its superclasses.
			Class<?> type = object instanceof Class ? (Class<?>)object : object.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object instanceof Class ? null : object);
		}
		catch (ReflectiveOperationException e)
		{
			// Rethrown unchecked so Condition lambdas can call it and within() retries.
			throw new IllegalStateException(e);
		}
	}
}
