/*
 * Plays modes 3, 4 and 5 through the emulator, reading the game screen's sprites and counters by
 * reflection to pick the right key at each moment. Mode 3 presses the lit cell's digit, then holds
 * dark cells' keys until the lives run out. Mode 4 turns the player toward the nearest car until
 * it scores a hit, then waits for a car to reach the player. Mode 5 solves the 3x3 switch puzzle
 * by trying every set of presses, then fails puzzles on purpose. The last test repeats mode 5 on
 * the 3650 device profile, where a cursor and FIRE replace the digit keys. The helpers store cells
 * 0-8 as bits, and cell i answers to key '1' + i.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 10, 11, 12 and 20: modes 3, 4 and 5, and mode 5 on the 3650. */
public class ModesTest extends PhoneTest
{
	@Test
	public void theLitCellsKeyScoresAndADarkCellsKeyCostsAHeart() throws Exception
	{
		phone = Phone.start();
		phone.play(3, true);
		// Cell i is answered by digit key '1' + i, so cell 4 is key '5', code 53.
		Object[] cells = (Object[])phone.sprite("cellSprites");
		phone.waitFor(() -> lit(cells) >= 0);
		int cell = lit(cells);
		phone.press('1' + cell);
		phone.waitFor(() -> phone.field("hits") == 1);
		// A first hit at combo level 0 scores 200, and afterwards the spawn interval must be below
		// 18432.
		assertEquals(200, phone.field("score"));
		assertTrue(phone.field("spawnInterval") < 18432);

		// Each lap holds a dark cell's key and ends when either a hit or a lost heart is seen; the
		// loop stops once lives drop below 0.
		while (phone.field("lives") >= 0)
		{
			int dark = dark(cells);
			phone.waitFor(() -> phone.phase() == 1 && !phone.visible(cells[dark]));
			int lives = phone.field("lives"), hits = phone.field("hits");
			phone.keyDown('1' + dark);
			phone.waitFor(() -> phone.visible(cells[dark]) || phone.field("lives") < lives);
			phone.keyUp('1' + dark);
			phone.waitFor(() -> phone.field("lives") < lives || phone.field("hits") > hits);
		}
		phone.gameOver(7);
		phone.press(Phone.FIRE);
		phone.waitForState(1);
	}

	@Test
	public void aimedShotsHitCarsAndACarReachingThePlayerCostsAHeart() throws Exception
	{
		phone = Phone.start();
		phone.play(4, true);
		Object player = phone.sprite("player");
		phone.press(Phone.LEFT);
		assertEquals(1, Phone.get(player, "currentAction"));

		// aim at the side the nearest car comes from until one is shot
		while (phone.field("hits") == 0)
		{
			Object nearest = null;
			for (Object car : ((Vector<?>)phone.sprite("activeSprites")).toArray())
				if (nearest == null || distance(car) < distance(nearest))
					nearest = car;
			// A car with a positive velX moves rightward, so it comes from the left and the player
			// faces left (action 1); with no car on screen the player also faces left.
			int aim = nearest == null || (Integer)Phone.get(nearest, "velX") > 0 ? 1 : 0;
			if (phone.phase() == 1 && !Phone.get(player, "currentAction").equals(aim))
				phone.press(aim == 1 ? Phone.LEFT : Phone.RIGHT);
			Thread.sleep(20);
		}
		assertTrue(phone.field("score") >= 200);
		assertTrue(phone.field("spawnInterval") < 40);
		phone.press(Phone.UP);
		assertEquals(2, Phone.get(player, "currentAction"));

		// a car from the right reaches the player: hurt, and every car is cleared
		int lives = phone.field("lives");
		phone.waitFor(() -> phone.field("subState") == 1, 60000);
		phone.waitFor(() -> Phone.get(player, "currentAction").equals(4));
		assertEquals(0, ((Vector<?>)phone.sprite("activeSprites")).size());
		assertEquals(lives - 1, phone.field("lives"));
		phone.waitFor(() -> phone.phase() == 5);
		assertEquals(3, Phone.get(player, "currentAction"));

		phone.gameOver(7);
		phone.press(Phone.FIRE);
	}

	@Test
	public void switchingEveryCellOffSolvesThePuzzleAndRunningOutOfMovesFails() throws Exception
	{
		phone = Phone.start();
		phone.play(5, true);
		Object[] cells = (Object[])phone.sprite("cellSprites");
		phone.waitFor(() -> phone.field("subState") == 0);

		// a wrong cell: it and its four neighbours switch (no wrap at the sides), no moves are left
		int before = onCells(cells);
		// Uses cell 2 unless the fewest-press answer is cell 2 alone (mask 4), and then cell 0, so
		// this single press can never solve the grid.
		int wrong = solve(before) == 1 << 2 ? 0 : 2;
		phone.keyDown('1' + wrong);
		phone.waitFor(() -> phone.field("subState") == 1);
		// Each cell in the neighbourhood flips, hence the XOR: pressing cell 0, for example, flips
		// cells 0, 1 and 3, mask 11.
		assertEquals(before ^ neighbourhood(wrong), onCells(cells));
		phone.keyUp('1' + wrong);
		phone.waitFor(() -> phone.visible(phone.sprite(23)) && phone.visible(phone.sprite(20)));
		phone.waitFor(() -> phone.field("lives") == 2);
		assertEquals(0, phone.field("score"));

		// eight solved puzzles, the eighth with "level up"
		for (int solved = 1; solved <= 8; solved++)
		{
			phone.waitFor(() -> !phone.visible(phone.sprite(13)) && phone.field("subState") == 0);
			int moves = phone.field("movesLeft");
			assertEquals(moves, phone.number(phone.sprite(26)));
			pressAll(cells, solve(onCells(cells)));
			int score = 200 * solved;
			phone.waitFor(() -> phone.field("score") == score);
			if (solved < 8)
				phone.waitFor(() -> phone.visible(phone.sprite(18)) && phone.visible(phone.sprite(19)));
		}
		phone.waitFor(() -> phone.visible(phone.sprite(21)) && phone.visible(phone.sprite(22)));
		assertEquals(2, phone.field("gridLevel"));

		// failing three more puzzles ends the game; hits and combo are hidden on its scene
		while (phone.field("lives") >= 0 && phone.phase() == 1)
		{
			phone.waitFor(() -> phone.phase() != 1 || !phone.visible(phone.sprite(13)) && phone.field("subState") == 0);
			int on = onCells(cells);
			// Pressing one cell twice restores the grid, so repeated presses of that cell solve it
			// only if the grid equals that cell's neighbourhood; cell 0 is used unless the grid is
			// exactly its mask 11, and then cell 1.
			int key = neighbourhood(0) == on ? 1 : 0;
			for (int moves = phone.field("movesLeft"); moves > 0 && phone.phase() == 1; moves--)
			{
				phone.press('1' + key);
				phone.waitFor(() -> phone.field("subState") == 0);
			}
		}
		phone.gameOver(7);
		Object scene = Phone.get(phone.screen(), "gameOverScene");
		Object hits = scene.getClass().getMethod("getObject", int.class).invoke(scene, 1);
		assertFalse(phone.visible(hits));
		assertFalse(phone.visible(Phone.get(hits, "prev")));
		phone.press(Phone.FIRE);
	}

	@Test
	public void onThe3650Mode5IsPlayedWithACursorAndFire() throws Exception
	{
		phone = Phone.start(new String[] {"--device", "org/microemu/device/default/nokia3650.xml"}, new String[0]);
		phone.waitForState(12);
		phone.press(Phone.FIRE);
		phone.waitForState(1);
		phone.chooseMode(5);
		phone.waitForState(14);
		phone.chooseType(false);
		phone.waitForState(11);
		String page = String.join(" ", (String[])Phone.get(phone.screen(), "pageLabels"));
		assertTrue(page, page.startsWith("Switch every cell off. Move the cursor"));
		phone.press(Phone.LEFT_SOFT);
		// State 6 is 1 + mode, the in-game state that Phone.play waits for.
		phone.waitFor(() -> phone.state() == 6 && phone.phase() == 1);

		Object[] cells = (Object[])phone.sprite("cellSprites");
		assertTrue(phone.visible(phone.sprite("cursor")));
		phone.waitFor(() -> phone.field("subState") == 0);
		// Takes the lowest set bit of the answer: mask 20, cells 2 and 4, gives cell 2.
		int target = Integer.numberOfTrailingZeros(solve(onCells(cells)));
		// The cursor is taken to start on the centre cell 4, and the column is matched before the
		// row; for target 0 that is LEFT once to 3, then UP once to 0. The at++ >= 0 style tests
		// always hold and only step at along with each press.
		int at = 4;
		while (at % 3 < target % 3 && at++ >= 0)
			phone.press(Phone.RIGHT);
		while (at % 3 > target % 3 && at-- >= 0)
			phone.press(Phone.LEFT);
		while (at < target && (at += 3) >= 0)
			phone.press(Phone.DOWN);
		while (at > target && (at -= 3) >= 0)
			phone.press(Phone.UP);
		assertEquals(cells[target], phone.sprite("currentChoice"));
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.field("score") == 200);
	}

	private static int distance(Object car)
	{
		// (1 << 20) / 1408 is 744 in integer division, and times 88 that gives 65472, so this
		// returns |posX - 65472|.
		return Math.abs((Integer)Phone.get(car, "posX") - (1 << 20) / 1408 * 88);
	}

	/** The lit cell of mode 3: the one followed by a light (slot 0), or -1. */
	private static int lit(Object[] cells)
	{
		for (int i = 0; i < cells.length; i++)
		{
			Object next = Phone.get(cells[i], "next");
			if (next != null && (Byte)Phone.get(next, "slot") == 0 && (Integer)Phone.get(next, "currentAction") == 1)
				return i;
		}
		return -1;
	}

	/** A cell of mode 3 with no light after it. */
	private static int dark(Object[] cells)
	{
		// There is no bound on i: at least one cell must have a light slot other than 0, or the
		// index runs past the array and throws.
		for (int i = 0; ; i++)
			if ((Byte)Phone.get(Phone.get(cells[i], "next"), "slot") != 0)
				return i;
	}

	/** The cells of mode 5 that are on or turning on, one bit each. */
	private static int onCells(Object[] cells)
	{
		// Actions 1 and 2 both count as on; with cells 0 and 4 on, the result is 1 | 16 = 17.
		int on = 0;
		for (int i = 0; i < cells.length; i++)
		{
			int action = (Integer)Phone.get(Phone.get(Phone.get(cells[i], "next"), "next"), "currentAction");
			if (action == 1 || action == 2)
				on |= 1 << i;
		}
		return on;
	}

	/** A cell and its neighbours above, below, left and right on the 3x3 keypad. */
	private static int neighbourhood(int cell)
	{
		// There is no wrap at the sides: cell 3 is in the left column, so cell 2 is not its
		// neighbour. Cell 4 gives 2 | 8 | 16 | 32 | 128 = 186.
		int bits = 1 << cell;
		if (cell % 3 > 0)
			bits |= 1 << (cell - 1);
		if (cell % 3 < 2)
			bits |= 1 << (cell + 1);
		if (cell > 2)
			bits |= 1 << (cell - 3);
		if (cell < 6)
			bits |= 1 << (cell + 3);
		return bits;
	}

	/** The fewest cells to press that switch exactly the given cells. */
	private static int solve(int on)
	{
		// Tries all 511 non-empty press sets, XORing their neighbourhoods because order does not
		// matter and two presses cancel out. The strict < keeps the lowest mask among equal
		// counts, and -1 means no set matches.
		int best = -1;
		for (int presses = 1; presses < 512; presses++)
		{
			int result = 0;
			for (int cell = 0; cell < 9; cell++)
				if ((presses & 1 << cell) != 0)
					result ^= neighbourhood(cell);
			if (result == on && (best < 0 || Integer.bitCount(presses) < Integer.bitCount(best)))
				best = presses;
		}
		return best;
	}

	private void pressAll(Object[] cells, int presses) throws Exception
	{
		for (int cell = 0; cell < 9; cell++)
			if ((presses & 1 << cell) != 0)
			{
				// Waits for subState 0 before each key, as the test does before every other mode 5
				// press.
				phone.waitFor(() -> phone.field("subState") == 0);
				phone.press('1' + cell);
			}
	}
}
