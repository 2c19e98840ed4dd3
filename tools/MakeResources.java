/*
 * Builds every resource file in one run: main fills three tables (texts, image sheets, worlds),
 * then writes lang.dat as a count and UTF strings, renders each sheet to PNG bytes, stores images
 * and worlds in two packs, and writes five copies of one MIDI file. World records go through a
 * shared static stream: begin opens a buffer for a world, the rect, text and frames helpers append
 * records to it, and end stores the bytes under that world's name. Sheets must exist before
 * worlds, since frame and hit-box sizes are read back from SHEETS.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the resources the MIDlet reads: /lang.dat (the texts), /resource0.pak (placeholder
 * images), /resource1.pak (the 25 worlds) and /cknd_001.mid../cknd_005.mid (silent music).
 * Usage: java tools/MakeResources.java OUTPUT_DIRECTORY. The build runs it before packaging.
 *
 * Art is placeholder: each image is a strip of flat-coloured blocks, one block a frame (the
 * blocks of digits.png show their digits). The worlds are the game's own level data, laid out
 * for the 176x220 screen.
 */
public class MakeResources
{
	/**
	 * Screen size in pixels; full-width and full-height records, and centred ones such as the
	 * banner at W / 2, H / 2, use it.
	 */
	static final int W = 176, H = 220;

	// Flags, anchors and alignments of a sprite record
	static final int HIDDEN = 0, SHOWN = 1;
	static final int TOP_LEFT = 18, CENTRE = 36, BOTTOM_LEFT = 24, BOTTOM_RIGHT = 72, TOP_RIGHT = 66;
	static final int FROM_RIGHT = 64 | 2, FROM_BOTTOM = 16 | 8, FROM_BOTTOM_RIGHT = 64 | 8, FROM_CENTRE = 32 | 4;

	// Fonts: size bits 1/2/4, bold 16
	static final int SMALL = 1, MEDIUM_BOLD = 18, LARGE_BOLD = 20;

	// One pixel in the canvas's fixed-point units, for speeds and per-frame moves
	static final int PX = (1 << 20) / 1408;

	/**
	 * Indexed by the text numbers that text records and the message, page and splash arguments
	 * carry; main writes an empty string for any entry left null.
	 */
	static final String[] TEXTS = new String[55];
	/**
	 * Sheet name to {block width, block height, colours...}; insertion order is kept, so images
	 * enter resource0.pak in the order sheets() declares them.
	 */
	static final Map<String, int[]> SHEETS = new LinkedHashMap<>();
	/**
	 * World name to record bytes, ordered by begin calls; begin's null placeholder fixes each
	 * world's place before its bytes exist.
	 */
	static final Map<String, byte[]> WORLDS = new LinkedHashMap<>();

	/**
	 * Shared by every record helper; begin replaces both, so records always land in the world most
	 * recently begun.
	 */
	static DataOutputStream out;
	static ByteArrayOutputStream buffer;

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		texts();
		// sheets must run before worlds: blocks, allBlocks and anim read block sizes from SHEETS
		// and would get a null spec otherwise.
		sheets();
		worlds();

		try (DataOutputStream lang = new DataOutputStream(new FileOutputStream(new File(dir, "lang.dat"))))
		{
			// lang.dat layout: an int count, then one UTF string per index in order.
			lang.writeInt(TEXTS.length);
			for (String text : TEXTS)
				lang.writeUTF(text == null ? "" : text);
		}

		Map<String, byte[]> images = new LinkedHashMap<>();
		for (Map.Entry<String, int[]> sheet : SHEETS.entrySet())
			images.put(sheet.getKey(), png(sheet.getKey(), sheet.getValue()));
		// Each pack takes its entry order from its map, and its data follows the header in that
		// same order.
		pack(new File(dir, "resource0.pak"), images);
		pack(new File(dir, "resource1.pak"), WORLDS);

		// Five files, cknd_001.mid to cknd_005.mid, all with the same bytes.
		for (int i = 1; i <= 5; i++)
			try (FileOutputStream midi = new FileOutputStream(new File(dir, "cknd_00" + i + ".mid")))
			{
				midi.write(silentMidi());
			}
	}

	// ---------------------------------------------------------------- texts

	static void texts()
	{
		String[] t = TEXTS;
		// Index 0 is empty; menu labels and page rows are written with it as their text.
		t[0] = "";
		t[1] = "Loading...";
		t[2] = "Pocket Arcade";
		t[3] = "presents";
		t[4] = "Five Mini Games";
		t[5] = "Get ready!";
		t[6] = "Score";
		t[7] = "Hits";
		t[8] = "Best combo";
		t[9] = "Yes";
		t[10] = "No";
		t[11] = "Exit the game?";
		t[12] = "Quit this game?";
		t[13] = "New high score!";
		t[14] = "Please wait...";
		t[15] = "Solved!";
		t[16] = "Failed!";
		t[17] = "Level up!";
		t[18] = "Next puzzle";
		t[19] = "Paused - press a key";
		t[20] = "Bouncer";
		t[21] = "Sniper";
		t[22] = "Lights";
		t[23] = "Jumper";
		t[24] = "Cages";
		t[25] = "Play";
		t[26] = "Out of lives!";
		t[27] = "Time up!";
		t[28] = "Your name";
		t[29] = "High scores";
		t[30] = "Sound";
		t[31] = "Help";
		t[32] = "OK";
		t[33] = "About";
		t[34] = "Exit";
		t[35] = "Out of moves";
		t[36] = "Timed";
		t[37] = "Survival";
		t[38] = "Quit";
		t[39] = "Harder puzzles";
		t[40] = "Upload score";
		t[41] = "Online scores";
		t[42] = "Local scores";
		t[43] = "Moves";
		t[44] = "Error";
		t[45] = "The score server could not be reached. Please try again later.";
		t[46] = "There is no new top score above 5000 to upload for this game.";
		t[47] = "Move left and right to keep the ball in play. The ball knocks out the targets that "
			+ "come down; each hit in a row doubles the points. A target that reaches the bottom, "
			+ "or a ball you miss, costs a heart.";
		t[48] = "Targets fall with numbers on them. Type a target's number with the keys 0-9 to "
			+ "shoot it. Hits in a row raise the points. A target that reaches the bottom costs a "
			+ "heart.";
		t[49] = "A cell lights up for a moment. Press its key, 1 to 9, before it goes out. The "
			+ "lights come faster and faster. Pressing the key of a dark cell costs a heart.";
		t[50] = "Cars jump at you from both sides. Aim left, right or up with the arrow keys: a car "
			+ "in the zone you aim at is shot. A car that reaches you costs a heart.";
		t[51] = "Switch every cell off. Keys 1 to 9 switch a cell and its four neighbours. Solve "
			+ "the puzzle before your moves run out; every eighth puzzle brings a harder level.";
		t[52] = "Switch every cell off. Move the cursor with the arrows and press fire to switch a "
			+ "cell and its four neighbours. Solve the puzzle before your moves run out; every "
			+ "eighth puzzle brings a harder level.";
		t[53] = "Five Mini Games\nVersion %U\nPlaceholder art.";
		t[54] = "Five small games in one. Choose Play, pick a game, then timed or survival play. "
			+ "Timed play lasts until the time bar runs out; survival play lasts until your three "
			+ "hearts are gone.\nLeft soft key: pause menu.\nHits in a row make a combo and bring "
			+ "more points. Beat the fifth score of a table to enter your name in it.";
	}

	// ---------------------------------------------------------------- images

	/** A sheet: blocks of w x h pixels side by side, one colour each. */
	static void sheet(String name, int w, int h, int... colours)
	{
		// Spec layout: width and height first, then colours from index 2, one per block;
		// tooltips.png gives {24, 8} followed by two colours.
		int[] spec = new int[colours.length + 2];
		spec[0] = w;
		spec[1] = h;
		System.arraycopy(colours, 0, spec, 2, colours.length);
		SHEETS.put(name, spec);
	}

	static void sheets()
	{
		// A sheet's block count is its number of colours, so adding a colour adds a frame to
		// allBlocks.
		sheet("tooltips.png", 24, 8, 0x30c030, 0xd03030);
		sheet("popup.png", 24, 8, 0xe0e040);
		sheet("arrows.png", 8, 24, 0xffffff, 0x40e0e0, 0xe040e0);
		sheet("digits.png", 6, 9, 0xffffff, 0xffe0e0, 0xffc0c0, 0xffa0a0, 0xff8080, 0xe0e0ff,
			0xc0c0ff, 0xa0a0ff, 0x8080ff, 0x6060ff);
		sheet("heart.png", 12, 12, 0xe02020, 0x505050, 0xffffff);
		sheet("banner.png", 140, 24, 0xe08020);
		sheet("target.png", 16, 16, 0x2060e0, 0xffffff, 0x102870);
		sheet("shadow.png", 16, 6, 0x303030, 0x808080);
		sheet("effect.png", 12, 12, 0xffff40, 0xff9020, 0xffffff);
		sheet("player.png", 32, 8, 0x20c020, 0xa0ffa0);
		sheet("flash.png", W, 8, 0xff2020);
		sheet("light.png", 40, 40, 0xffe020, 0xfff0a0);
		sheet("miss.png", 40, 40, 0xff2020);
		sheet("car.png", 20, 12, 0xd02020, 0xff8080);
		sheet("carshadow.png", 20, 4, 0x202020);
		sheet("hero.png", 24, 24, 0x2080ff, 0x20ff80, 0xffff20, 0x808080, 0xff2020);
		sheet("cell.png", 36, 6, 0x806040, 0x907050, 0xa08060, 0x705030);
		sheet("switch.png", 16, 16, 0x202020, 0xffe040, 0xa09030, 0x605020);
	}

	/** Blocks of flat colour; each block of digits.png also shows its digit in black, so numbers read. */
	static byte[] png(String name, int[] spec) throws IOException
	{
		int w = spec[0], h = spec[1], n = spec.length - 2;
		// The strip is n blocks wide: digits.png becomes 60 by 9 pixels for its ten 6-pixel
		// blocks; TYPE_INT_RGB has no alpha, so every block is opaque.
		BufferedImage image = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h));
		FontMetrics metrics = g.getFontMetrics();
		for (int i = 0; i < n; i++)
		{
			g.setColor(new Color(spec[i + 2]));
			g.fillRect(i * w, 0, w, h);
			if (name.equals("digits.png"))
			{
				g.setColor(Color.BLACK);
				// Centres the glyph: x adds half the spare width, and the baseline (h + ascent -
				// descent) / 2 puts the glyph's middle at h / 2.
				g.drawString(String.valueOf(i), i * w + (w - metrics.charWidth('0')) / 2,
					(h + metrics.getAscent() - metrics.getDescent()) / 2);
			}
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** Frame i of a sheet is block i; a frame of {@code {x, y, w, h}} is that region. */
	static int[][] blocks(String sheet, int... indices)
	{
		int[] spec = SHEETS.get(sheet);
		int[][] frames = new int[indices.length][];
		for (int i = 0; i < indices.length; i++)
			frames[i] = new int[] {indices[i] * spec[0], 0, spec[0], spec[1]};
		return frames;
	}

	static int[][] allBlocks(String sheet)
	{
		// One index per colour, 0 to n - 1, so every block of the sheet becomes a frame.
		int[] indices = new int[SHEETS.get(sheet).length - 2];
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
		return blocks(sheet, indices);
	}

	// ---------------------------------------------------------------- packs and music

	/** Header: short header length, short count, per entry UTF name, int offset, short size. */
	static void pack(File file, Map<String, byte[]> entries) throws IOException
	{
		// The index is built first because its length must be known before the header is written;
		// offsets count from the end of the header.
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream in = new DataOutputStream(index);
		int offset = 0;
		for (Map.Entry<String, byte[]> entry : entries.entrySet())
		{
			// Sizes are written as shorts; writeShort keeps 16 bits, so 32768 or more would read
			// back negative as a signed short.
			if (entry.getValue().length >= 32768)
				throw new IOException(entry.getKey() + " is too large for a pack entry");
			in.writeUTF(entry.getKey());
			in.writeInt(offset);
			in.writeShort(entry.getValue().length);
			// Entries lie back to back: sizes 100 and 50 give offsets 0 and 100.
			offset += entry.getValue().length;
		}
		try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(file)))
		{
			// The 4 covers the two shorts before the index, so this value is the byte offset where
			// entry data starts.
			pak.writeShort(index.size() + 4);
			pak.writeShort(entries.size());
			index.writeTo(pak);
			// values() iterates in the same order entrySet() did, so each entry's data sits at its
			// recorded offset.
			for (byte[] data : entries.values())
				pak.write(data);
		}
	}

	/** A valid MIDI file with one empty track. */
	static byte[] silentMidi()
	{
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xff, 0x2f, 0};
	}

	// ---------------------------------------------------------------- world records

	static void begin(String name, int tableSize)
	{
		// A fresh stream per world; the previous world's bytes were already copied out by end.
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
		// Re-putting the key in end keeps this position, since a LinkedHashMap orders by first
		// insertion; a world begun but never ended stays null, and pack would fail on it.
		WORLDS.put(name, null);
		// The first byte of every world is its table size; menus pass cursor + 1, one past their
		// highest slot.
		write(() -> out.writeByte(tableSize));
	}

	static void end(String name)
	{
		WORLDS.put(name, buffer.toByteArray());
	}

	interface Write
	{
		void run() throws IOException;
	}

	/**
	 * Turns the checked IOException into an unchecked one, so record helpers can write from
	 * lambdas without declaring it.
	 */
	static void write(Write w)
	{
		try
		{
			w.run();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A tag byte tells the reader how to take the int that follows: 0 for pixels here, 1 in fixed
	 * for fixed-point units.
	 */
	static void pixels(int value) throws IOException
	{
		out.writeByte(0);
		out.writeInt(value);
	}

	static void fixed(int value) throws IOException
	{
		out.writeByte(1);
		out.writeInt(value);
	}

	static void head(int flags, int align, int type, int colour, int vx, int vy, int anchor, int x, int y,
		int w, int h) throws IOException
	{
		// Header order shared by every record type: flags byte, align int, type byte, colour int,
		// vx and vy fixed, anchor byte, then x, y, w and h in pixels.
		out.writeByte(flags);
		out.writeInt(align);
		out.writeByte(type);
		out.writeInt(colour);
		fixed(vx);
		fixed(vy);
		out.writeByte(anchor);
		pixels(x);
		pixels(y);
		pixels(w);
		pixels(h);
	}

	/** A filled rectangle whose hit box is the whole rectangle. */
	static void rect(int slot, int flags, int align, int colour, int x, int y, int w, int h)
	{
		// Delegates with zero speed; both forms end with the slot byte after the hit box.
		rect(slot, flags, align, colour, 0, 0, x, y, w, h);
	}

	static void rect(int slot, int flags, int align, int colour, int vx, int vy, int x, int y, int w, int h)
	{
		write(() -> {
			head(flags, align, 0, colour, vx, vy, TOP_LEFT, x, y, w, h);
			hitBox(0, 0, w, h);
			out.writeByte(slot);
		});
	}

	static void hitBox(int x, int y, int w, int h) throws IOException
	{
		// A leading 0 byte, then the box's x, y, w and h, each tagged as pixels.
		out.writeByte(0);
		pixels(x);
		pixels(y);
		pixels(w);
		pixels(h);
	}

	static void text(int slot, int flags, int align, int anchor, int colour, int x, int y, int font, int text)
	{
		write(() -> {
			// Type 1 with zero size in the header; the font and the text index follow it.
			head(flags, align, 1, colour, 0, 0, anchor, x, y, 0, 0);
			out.writeInt(font);
			out.writeInt(text);
			out.writeByte(slot);
		});
	}

	/** An action: flags (1 loop, 2 wait for the end, 4 unlink at the end), repeat count, frames. */
	static int[][] act(int flags, int repeat, int... frames)
	{
		// Element 0 holds {flags, repeat}, element 1 the frames, elements 2 and 3 a per-frame move
		// in x and y, zero until move fills them.
		return new int[][] {{flags, repeat}, frames, new int[frames.length], new int[frames.length]};
	}

	/** The same action with a move of dx, dy fixed-point units on every frame. */
	static int[][] move(int[][] action, int dx, int dy)
	{
		// Fills the given arrays in place and returns the same action, so the argument itself
		// changes.
		java.util.Arrays.fill(action[2], dx);
		java.util.Arrays.fill(action[3], dy);
		return action;
	}

	static int[][] idle()
	{
		// Loop flag, repeat -1 and the single frame 0.
		return act(1, -1, 0);
	}

	static int[][] once(int... frames)
	{
		// Flags 5 combine loop and unlink at the end, with a repeat of 1.
		return act(5, 1, frames);
	}

	/** Frames (type 3) or a number (type 4) cut from a sheet; hit is null for a number. */
	static void frames(int slot, int flags, int type, int align, int anchor, int x, int y, int vx, int vy,
		String sheet, int[][] frames, int[][][] actions, int defaultAction, int[] hit)
	{
		write(() -> {
			// Width and height in the header are zero; the frame rectangles follow, each as four
			// ints and a 0 byte.
			head(flags, align, type, 0, vx, vy, anchor, x, y, 0, 0);
			out.writeUTF(sheet);
			out.writeByte(frames.length);
			for (int[] f : frames)
			{
				for (int v : f)
					out.writeInt(v);
				out.writeByte(0);
			}
			// Per action: flags byte, repeat int, frame count int, one byte per frame, then all x
			// moves and all y moves as fixed values.
			out.writeByte(actions.length);
			for (int[][] a : actions)
			{
				out.writeByte(a[0][0]);
				out.writeInt(a[0][1]);
				out.writeInt(a[1].length);
				for (int f : a[1])
					out.writeByte(f);
				for (int d : a[2])
					fixed(d);
				for (int d : a[3])
					fixed(d);
			}
			out.writeByte(defaultAction);
			// Only type 3 writes a hit box, so a number's null hit is never read.
			if (type == 3)
				hitBox(hit[0], hit[1], hit[2], hit[3]);
			out.writeByte(slot);
		});
	}

	static void anim(int slot, int flags, int align, int x, int y, int vx, int vy, String sheet, int[][] frames,
		int defaultAction, int[][]... actions)
	{
		// The hit box is one block of the sheet: hero.png gives {0, 0, 24, 24}.
		int[] size = SHEETS.get(sheet);
		frames(slot, flags, 3, align, TOP_LEFT, x, y, vx, vy, sheet, frames, actions, defaultAction,
			new int[] {0, 0, size[0], size[1]});
	}

	static void number(int slot, int flags, int align, int anchor, int x, int y, int vy, int[][]... actions)
	{
		// All ten digit blocks, and one idle action when none is given; default action 0 picks the
		// first.
		frames(slot, flags, 4, align, anchor, x, y, 0, vy, "digits.png", allBlocks("digits.png"),
			actions.length == 0 ? new int[][][] {idle()} : actions, 0, null);
	}

	// ---------------------------------------------------------------- shared parts

	static void backdrop(int colour)
	{
		// Slot -1 goes out as the byte 0xFF.
		rect(-1, SHOWN, TOP_LEFT, colour, 0, 0, W, H);
	}

	/** Slot 0: the rectangle that the code hides and replaces by a moving grid of its colour. */
	static void grid(int colour)
	{
		rect(0, SHOWN, TOP_LEFT, colour, 0, 0, W, H);
	}

	/** The left then the right soft-key hint of a page: the last two records. */
	static void softKeyHints(boolean left, boolean right)
	{
		// Both hints have zero-size hit boxes; a false flag writes the record hidden instead of
		// leaving it out, so these two stay the last records of a page.
		frames(-1, left ? SHOWN : HIDDEN, 3, BOTTOM_LEFT, FROM_BOTTOM, 2, 2, 0, 0, "tooltips.png",
			blocks("tooltips.png", 0), new int[][][] {idle()}, 0, new int[] {0, 0, 0, 0});
		frames(-1, right ? SHOWN : HIDDEN, 3, BOTTOM_RIGHT, FROM_BOTTOM_RIGHT, 2, 2, 0, 0, "tooltips.png",
			blocks("tooltips.png", 1), new int[][][] {idle()}, 0, new int[] {0, 0, 0, 0});
	}

	static void hud(int heart1, int timeBar, int score)
	{
		rect(timeBar, SHOWN, TOP_LEFT, 0xe0e040, 48, 6, 80, 6);
		// Hearts sit 14 pixels apart at x 4, 18 and 32 in slots heart1 to heart1 + 2; each starts
		// on action 1, and action 2 plays frames 2, 0, 2, 0, 2, 1 with a repeat of 1.
		for (int i = 0; i < 3; i++)
			anim(heart1 + i, SHOWN, TOP_LEFT, 4 + 14 * i, 3, 0, 0, "heart.png", allBlocks("heart.png"), 1,
				idle(), act(1, -1, 1), act(1, 1, 2, 0, 2, 0, 2, 1));
		number(score, SHOWN, TOP_RIGHT, FROM_RIGHT, 4, 4, 0);
	}

	/** The score pop-up template: a number that drifts up and goes. */
	static void popupTemplate(int slot)
	{
		// Twelve frames each moving -PX in y: a copy rises 12 pixels, 8928 units with PX at 744,
		// then unlinks.
		number(slot, HIDDEN, CENTRE, TOP_LEFT, 0, 0, 0, idle(), move(once(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0, -PX));
	}

	/** A template whose copies play action 0 (and 2) once and go; its own default action loops. */
	static void effectTemplate(int slot, int a, int b)
	{
		// Default action 1 is idle; actions 0 and 2 alternate frames a and b in opposite orders.
		anim(slot, HIDDEN, CENTRE, 0, 0, 0, 0, "effect.png", allBlocks("effect.png"), 1,
			once(a, b, a, b), idle(), once(b, a, b, a));
	}

	/** The soft-key hint of a game world, always its last record; Level places it at a side. */
	static void popupHint()
	{
		frames(-1, SHOWN, 3, BOTTOM_LEFT, FROM_BOTTOM, 4, 2, 0, 0, "popup.png", blocks("popup.png", 0),
			new int[][][] {idle()}, 0, new int[] {0, 0, 0, 0});
	}

	// ---------------------------------------------------------------- the worlds

	static void worlds()
	{
		// The order of these calls is the order of the worlds in resource1.pak.
		splash("splash.world", 0x102040, 4);
		// five modes, three over two
		menu("menu.world", 7, 0x306030, 0x2060e0, 44, 80, 0xe06020, 88, 80, 0xffe020, 132, 80,
			0xd02020, 66, 140, 0xa08060, 110, 140);
		// high scores, play, sound (shown while sound is off), help, about, exit
		menu("mainmenu.world", 8, 0x303070, 0xe0c020, 44, 80, 0x20c020, 88, 80, 0xc02020, 132, 80,
			0x2080e0, 44, 140, 0x8040c0, 88, 140, 0x808080, 132, 140);
		road();
		field();
		treehouse();
		tree();
		cages();
		// Pages help1 to help5 take titles 20 to 24, the five game names.
		for (int i = 0; i < 5; i++)
			page("help" + (i + 1) + ".world", 20 + i, true);
		// The exit and end-game prompts carry Yes and No as soft-key words.
		message("exit.world", 11, 9, 10);
		// timed, survival (slot 4 free)
		menu("gametypemenu.world", 5, 0x603030, 0xe0e040, 58, 110, 0xe02020, 118, 110);
		// help, sound (shown while sound is off), quit
		menu("pausemenu.world", 5, 0x202040, 0x2080e0, 44, 110, 0xc02020, 88, 110, 0x808080, 132, 110);
		message("endgame.world", 12, 9, 10);
		page("paragraph.world", 0, false);
		// upload, local scores, online scores
		menu("highscores.world", 5, 0x204020, 0x2080e0, 44, 110, 0xc02020, 88, 110, 0x808080, 132, 110);
		// OK on the left only; the network message has no soft-key words.
		message("newhighscore.world", 13, 32, -1);
		message("network.world", 14, -1, -1);
		splash("glu_splash.world", 0x000000, 3);
		splash("cn_splash.world", 0x000000, 2);
		getReady();
		gameOver();
	}

	static void splash(String name, int colour, int title)
	{
		begin(name, 0);
		backdrop(colour);
		text(-1, SHOWN, CENTRE, FROM_CENTRE, 0xffffff, 0, 0, LARGE_BOLD, title);
		end(name);
	}

	/**
	 * A menu: backdrop, grid (slot 0), the cursor (its slot given) on the first button, the buttons
	 * from slot 2 on (colour, x, y each) and the label (slot 1) that names the selected one.
	 */
	static void menu(String name, int cursor, int gridColour, int... buttons)
	{
		begin(name, cursor + 1);
		backdrop(0x000000);
		grid(gridColour);
		// The cursor is 40 pixels square, 8 more than a button, centred on the first button's x
		// and y.
		rect(cursor, SHOWN, CENTRE, 0xffffff, buttons[1], buttons[2], 40, 40);
		// Every third value starts a button, and slots count from 2: the main menu's six buttons
		// take slots 2 to 7 below its cursor at 8.
		for (int i = 0; i < buttons.length; i += 3)
			rect(2 + i / 3, SHOWN, CENTRE, buttons[i], buttons[i + 1], buttons[i + 2], 32, 32);
		// The label starts on text 0, the empty string, at a y offset of -70 from the centre.
		text(1, SHOWN, CENTRE, FROM_CENTRE, 0xffffff, 0, -70, MEDIUM_BOLD, 0);
		end(name);
	}

	/** A message with soft-key words (text indices, -1 for none). */
	static void message(String name, int text, int left, int right)
	{
		// Only the grid takes a slot, slot 0, hence table size 1.
		begin(name, 1);
		backdrop(0x000000);
		grid(0x404040);
		if (left >= 0)
			text(-1, SHOWN, BOTTOM_LEFT, FROM_BOTTOM, 0xffffff, 4, 4, MEDIUM_BOLD, left);
		if (right >= 0)
			text(-1, SHOWN, BOTTOM_RIGHT, FROM_BOTTOM_RIGHT, 0xffffff, 4, 4, MEDIUM_BOLD, right);
		text(-1, SHOWN, CENTRE, FROM_CENTRE, 0xffffff, 0, 0, MEDIUM_BOLD, text);
		end(name);
	}

	static void page(String name, int title, boolean bothHints)
	{
		begin(name, 9);
		backdrop(0x000020);
		grid(0x202050);
		text(1, SHOWN, CENTRE, 32 | 2, 0xffffff, 0, 14, MEDIUM_BOLD, title);
		// Six rows 22 pixels apart, at y 34 to 144, in slots 2 to 7, each starting on text 0.
		for (int row = 0; row < 6; row++)
			text(2 + row, SHOWN, TOP_LEFT, TOP_LEFT, 0xffffff, 4, 34 + 22 * row, SMALL, 0);
		// The arrow sits 10 pixels from the right edge, in slot 8, the last of nine.
		anim(8, SHOWN, TOP_LEFT, W - 10, 90, 0, 0, "arrows.png", allBlocks("arrows.png"), 0,
			act(1, -1, 0), act(1, -1, 1), act(1, -1, 2));
		softKeyHints(bothHints, true);
		end(name);
	}

	static void getReady()
	{
		begin("getready.world", 1);
		// The banner is slot 0, centred on the screen at 88, 110.
		anim(0, SHOWN, CENTRE, W / 2, H / 2, 0, 0, "banner.png", allBlocks("banner.png"), 0, idle());
		text(-1, SHOWN, CENTRE, FROM_CENTRE, 0x000000, 0, 0, MEDIUM_BOLD, 5);
		end("getready.world");
	}

	static void gameOver()
	{
		begin("gameoveralert.world", 3);
		rect(-1, SHOWN, TOP_LEFT, 0x000000, 20, 50, 136, 110);
		text(-1, SHOWN, TOP_LEFT, TOP_LEFT, 0xffffff, 28, 60, MEDIUM_BOLD, 6);
		// Numbers in slots 0 to 2 sit beside the Score, Hits and Best combo labels, each 4 pixels
		// lower than its label.
		number(0, SHOWN, TOP_LEFT, TOP_LEFT, 110, 64, 0);
		text(-1, SHOWN, TOP_LEFT, TOP_LEFT, 0xffffff, 28, 95, MEDIUM_BOLD, 7);
		number(1, SHOWN, TOP_LEFT, TOP_LEFT, 110, 99, 0);
		text(-1, SHOWN, TOP_LEFT, TOP_LEFT, 0xffffff, 28, 130, MEDIUM_BOLD, 8);
		number(2, SHOWN, TOP_LEFT, TOP_LEFT, 110, 134, 0);
		end("gameoveralert.world");
	}

	// Mode 1: a ball, falling targets and the player's paddle
	static void road()
	{
		// With PX at 744 (1048576 / 1408 in integer division), fall is 372 units a frame.
		int fall = PX / 2;
		begin("road.world", 19);
		backdrop(0x104010);
		rect(0, SHOWN, TOP_LEFT, 0x606060, 0, 0, 10, H);
		rect(1, SHOWN, TOP_LEFT, 0x606060, W - 10, 0, 10, H);
		rect(2, SHOWN, TOP_LEFT, 0x606060, 0, 0, W, 22);
		rect(5, SHOWN, TOP_LEFT, 0x185818, 14, 26, 132, 150);
		rect(6, SHOWN, TOP_LEFT, 0x402010, 14, 204, W - 28, 16);
		// marker template: must follow the barrier
		anim(8, HIDDEN, TOP_LEFT, 40, 53, 0, fall, "shadow.png", allBlocks("shadow.png"), 0,
			idle(), once(1, 1, 1), move(idle(), 0, -fall), once(1, 0, 1, 0));
		anim(7, HIDDEN, TOP_LEFT, 40, 40, 0, fall, "target.png", allBlocks("target.png"), 0,
			idle(), once(1, 1, 1), move(act(1, -1, 2), 0, -fall));
		rect(4, SHOWN, CENTRE, 0x082008, 88, 40, 8, 4);
		rect(3, SHOWN, CENTRE, 0xffffff, 88, 40, 8, 8);
		effectTemplate(9, 0, 2);
		effectTemplate(10, 1, 2);
		anim(11, SHOWN, CENTRE, 88, 190, 0, 0, "player.png", allBlocks("player.png"), 0,
			idle(), act(1, 1, 1, 1, 1));
		rect(12, HIDDEN, TOP_LEFT, 0, 0, 0, 1, 1);
		// Time bar 13, hearts 14 to 16, score 17; the pop-up template takes 18, the last of 19
		// slots.
		hud(14, 13, 17);
		popupTemplate(18);
		popupHint();
		end("road.world");
	}

	// Mode 2: type the number of a falling target
	static void field()
	{
		// PX * 3 / 5 is 2232 / 5, or 446 units.
		int fall = PX * 3 / 5;
		begin("field.world", 19);
		backdrop(0x202030);
		rect(0, SHOWN, TOP_LEFT, 0x303048, 10, 24, 140, 148);
		rect(1, SHOWN, TOP_LEFT, 0x602020, 0, 172, W, 8);
		anim(2, HIDDEN, TOP_LEFT, 40, 40, 0, fall, "target.png", allBlocks("target.png"), 0, idle(), once(1, 1, 1));
		anim(3, HIDDEN, TOP_LEFT, 40, 53, 0, fall, "shadow.png", allBlocks("shadow.png"), 0, idle(), once(1, 1, 1));
		// The number uses the same vy as the target and shadow templates above it.
		number(18, HIDDEN, TOP_LEFT, TOP_LEFT, 40, 40, fall);
		effectTemplate(4, 0, 2);
		effectTemplate(5, 1, 2);
		// Frame 0 is empty and frame 1 the full-width strip; action 1 switches between them with a
		// repeat of 1.
		frames(6, SHOWN, 3, TOP_LEFT, TOP_LEFT, 0, 172, 0, 0, "flash.png",
			new int[][] {{0, 0, 0, 0}, {0, 0, W, 8}}, new int[][][] {idle(), act(1, 1, 1, 0, 1, 0, 1)}, 0,
			new int[] {0, 0, 0, 0});
		frames(10, SHOWN, 3, CENTRE, TOP_LEFT, W / 2, 190, 0, 0, "player.png", blocks("player.png", 0),
			new int[][][] {idle()}, 0, new int[] {14, 0, 4, 4});
		number(11, SHOWN, CENTRE, TOP_LEFT, W / 2, 204, 0);
		hud(13, 12, 16);
		popupTemplate(17);
		popupHint();
		end("field.world");
	}

	/**
	 * Cells are 40 pixels with 6-pixel gaps: 22, 68 and 114 step by 46, and the rows do the same.
	 */
	static final int[] COLUMNS = {22, 68, 114};
	static final int[] ROWS = {40, 86, 132};

	// Mode 3: press the key of the lit cell
	static void tree()
	{
		begin("tree.world", 19);
		backdrop(0x103010);
		for (int i = 0; i < 9; i++)
			rect(-1, SHOWN, TOP_LEFT, 0x306030, COLUMNS[i % 3], ROWS[i / 3], 40, 40);
		anim(0, HIDDEN, TOP_LEFT, 0, 0, 0, 0, "light.png", allBlocks("light.png"), 0,
			idle(), idle(), once(1, 1, 1));
		for (int i = 0; i < 9; i++)
			rect(1 + i, HIDDEN, TOP_LEFT, 0xc0c0c0, COLUMNS[i % 3], ROWS[i / 3], 40, 40);
		effectTemplate(10, 0, 2);
		effectTemplate(11, 1, 2);
		anim(18, HIDDEN, TOP_LEFT, 0, 0, 0, 0, "miss.png", allBlocks("miss.png"), 0, idle(), once(0, 0, 0, 0));
		hud(13, 12, 16);
		popupTemplate(17);
		popupHint();
		end("tree.world");
	}

	// Mode 4: shoot the cars that jump at the player
	static void treehouse()
	{
		// With PX at 744, speed is 1860 and jump is -1488 units a frame.
		int speed = PX * 5 / 2, jump = -PX * 2;
		begin("treehouse.world", 21);
		backdrop(0x4080c0);
		rect(0, HIDDEN, TOP_LEFT, 0, 0, 60, W, 100);
		rect(1, HIDDEN, TOP_LEFT, 0, 40, 120, 37, 56);
		rect(2, HIDDEN, TOP_LEFT, 0, 70, 70, 36, 49);
		rect(3, HIDDEN, TOP_LEFT, 0, 99, 120, 37, 56);
		rect(4, HIDDEN, TOP_LEFT, 0, 78, 140, 20, 36);
		rect(5, SHOWN, TOP_LEFT, 0x404040, 0, 176, W, 12);
		// Five shadow frames narrow from 20 to 4 pixels in steps of 4.
		anim(8, HIDDEN, TOP_LEFT, 0, 178, 0, 0, "carshadow.png",
			new int[][] {{0, 0, 20, 4}, {0, 0, 16, 4}, {0, 0, 12, 4}, {0, 0, 8, 4}, {0, 0, 4, 4}}, 0,
			act(1, -1, 0, 1, 2, 3, 4), once(0));
		// The two cars share the jump speed but move in opposite x directions.
		anim(6, HIDDEN, TOP_LEFT, 0, 0, speed, jump, "car.png", allBlocks("car.png"), 0, idle(), act(1, 1, 1, 1));
		anim(7, HIDDEN, TOP_LEFT, 0, 0, -speed, jump, "car.png", allBlocks("car.png"), 0, idle(), act(1, 1, 1, 1));
		effectTemplate(9, 0, 2);
		effectTemplate(11, 1, 2);
		anim(10, HIDDEN, CENTRE, 0, 0, 0, 0, "effect.png", allBlocks("effect.png"), 0,
			idle(), once(1, 1, 1, 1, 1, 1, 1, 1), once(2, 2, 2, 2, 2, 2, 2, 2));
		effectTemplate(20, 2, 0);
		anim(12, SHOWN, CENTRE, W / 2, 164, 0, 0, "hero.png", allBlocks("hero.png"), 3,
			act(1, -1, 0), act(1, -1, 1), act(1, -1, 2), act(1, -1, 3), act(1, -1, 4));
		hud(14, 13, 17);
		popupTemplate(18);
		popupHint();
		end("treehouse.world");
	}

	// Mode 5: switch every cell off
	static void cages()
	{
		begin("cages.world", 27);
		backdrop(0x202020);
		// Cell i's rectangle takes slots[i]; slots 1 and 2 go to the two extras written right
		// after cell 0.
		int[] slots = {0, 3, 4, 5, 6, 7, 8, 9, 10};
		for (int i = 0; i < 9; i++)
		{
			rect(slots[i], SHOWN, TOP_LEFT, 0x505050, COLUMNS[i % 3], ROWS[i / 3], 40, 40);
			if (i == 0)
			{
				anim(1, SHOWN, TOP_LEFT, COLUMNS[0] + 2, ROWS[0] + 32, 0, 0, "cell.png", allBlocks("cell.png"), 0,
					act(1, -1, 0, 1, 2, 3));
				anim(2, SHOWN, TOP_LEFT, COLUMNS[0] + 12, ROWS[0] + 10, 0, 0, "switch.png", allBlocks("switch.png"),
					0, idle(), act(1, -1, 1), act(1, -1, 2, 2, 1), act(1, -1, 3, 3, 0));
			}
		}
		rect(11, HIDDEN, TOP_LEFT, 0, 0, 0, 1, 1);
		// the 3650's cursor: a marker on the chosen cell's corner
		rect(12, SHOWN, TOP_LEFT, 0xffffff, COLUMNS[1], ROWS[1], 8, 8);
		rect(13, HIDDEN, TOP_LEFT, 0x000000, 18, 70, 140, 60);
		// Three hidden pairs: Solved! and Next puzzle in 18 and 19, Failed! in 23 with Out of
		// moves in 20, Level up! and Harder puzzles in 21 and 22.
		text(18, HIDDEN, CENTRE, FROM_CENTRE, 0xffff40, 0, -10, MEDIUM_BOLD, 15);
		text(19, HIDDEN, CENTRE, FROM_CENTRE, 0xffffff, 0, 10, SMALL, 18);
		text(23, HIDDEN, CENTRE, FROM_CENTRE, 0xff4040, 0, -10, MEDIUM_BOLD, 16);
		text(20, HIDDEN, CENTRE, FROM_CENTRE, 0xffffff, 0, 10, SMALL, 35);
		text(21, HIDDEN, CENTRE, FROM_CENTRE, 0x40ff40, 0, -10, MEDIUM_BOLD, 17);
		text(22, HIDDEN, CENTRE, FROM_CENTRE, 0xffffff, 0, 10, SMALL, 39);
		text(-1, SHOWN, TOP_LEFT, FROM_BOTTOM, 0xffffff, 60, 34, SMALL, 43);
		// Slot 26 is the highest in this world, so the table size is 27.
		number(26, SHOWN, TOP_LEFT, FROM_BOTTOM, 100, 30, 0);
		// Time bar 14, hearts 15 to 17, score 24; this world has no pop-up template.
		hud(15, 14, 24);
		popupHint();
		end("cages.world");
	}
}
