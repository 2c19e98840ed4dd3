/*
 * Runs the game's full-screen canvas. It turns key events into two bit masks, pauses when the
 * canvas is hidden and resumes on a key press, and hands each update and paint to a GameScreen
 * once initialize has created it. It also holds services shared by the rest of the game:
 * conversion between pixels and fixed-point sizes, a one-degree sine table, a cached reader over
 * resource packs, and the local high-score table kept in one RecordStore record. Scores can be
 * sent to or fetched from an HTTP endpoint named in application properties; submitScore builds the
 * request and a thread it starts posts it and parses the reply. The constructor must run before
 * loadPack, which reads resources through the static instance, and initSineTable must run before
 * sin and cos.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements CommandListener, Runnable {
   /**
    * 1024 is one fixed-point unit here; fixedHalf is 1 << 9 = 512 because minus binds tighter than
    * shift, and fromFixed adds it as a rounding bias before shifting back.
    */
   private int fixedShift = 10;
   private int fixedHalf = 1 << fixedShift - 1;
   /**
    * The constructor replaces this with 1408, so the scaled sizes hold pixel counts times
    * 1024/1408, in 1024 units.
    */
   private int scale = 1 << fixedShift;
   public int scaledWidth;
   public int scaledHeight;
   private GameScreen scene;
   private GraphicsHelper buffer;
   private static MainCanvas instance;
   /**
    * Sequential reader over the current pack's bytes; resourcePos mirrors its read position so
    * getResource can skip forward or restart from byte zero.
    */
   public static DataInputStream resourceStream = null;
   public static int currentPack;
   public static int resourcePos;
   /**
    * Name to absolute byte offset and name to byte size, filled from the index of each pack
    * loadPack reads.
    */
   public static Hashtable resourceOffsets;
   public static Hashtable resourceSizes;
   /**
    * Raw bytes of each pack keyed by Integer pack number, read once and kept so later pack
    * switches read no files.
    */
   public static Hashtable packData;
   public static final Random random;
   /**
    * hideNotify and showNotify only set these flags; update applies them on the next frame, and
    * ignoreHide lets one expected hide pass without pausing.
    */
   private boolean pauseRequested;
   private boolean showRequested;
   private boolean ignoreHide;
   /**
    * While true, update skips the scene and paint shows the pause text; messageTimer then counts
    * frames after resuming before music restarts.
    */
   private boolean messageMode;
   private int messageTimer;
   /**
    * actionKeyMask holds game-action bits 1 to 128 and extraKeyMask per-key bits from 256 up; the
    * ranges don't overlap, so one mask argument can test both.
    */
   private int extraKeyMask;
   private int actionKeyMask;
   private static int leftSoftKey;
   private static int rightSoftKey;
   /**
    * Each entry is sine times 1024 for one whole degree; halfCircle and quarterCircle are set from
    * angleCount by initSineTable.
    */
   public static short[] sinTable;
   public static int angleCount;
   public static int halfCircle;
   public static int quarterCircle;
   private static boolean soundEnabled;
   /**
    * Indexed [slot][rank] with rank 0 the highest; slotUploaded[slot] false means that slot's top
    * score has not yet been sent.
    */
   private int[][] scores;
   private String[][] names;
   private boolean[] slotUploaded;
   public String lastPlayerName;
   private static RecordStore recordStore;
   private TextBox nameBox;
   private Command okCommand;
   public boolean nameEntered;
   public boolean highscoreUploadEnabled;
   public boolean swapKeys;
   private String uploadUrl;
   private String gameCode;
   private String portalCode;
   private String userId;
   private static String versionText;
   /**
    * uploading is true from submitScore until run returns and blocks a second request meanwhile;
    * uploadFailed reports the last attempt.
    */
   public boolean uploading;
   public boolean uploadFailed;
   /**
    * The request is built in memory; headerLength marks the prefix that sendScore leaves
    * unscrambled.
    */
   private ByteArrayOutputStream requestBuffer;
   private DataOutputStream requestStream;
   private int headerLength;
   public String onlineScoreText = "";
   /**
    * Slot to mark as uploaded after a successful reply, or -1 when the request only fetches
    * scores.
    */
   private int uploadSlot;
   /**
    * Turns true once the first connection's response stream has been opened.
    */
   private boolean sessionOpened;
   public boolean is3650;

   public final int pixelHeight() {
      return this.fromFixed(this.scaledHeight);
   }

   public final int pixelWidth() {
      return this.fromFixed(this.scaledWidth);
   }

   public final int identity(int val) {
      return val;
   }

   /**
    * Sets instance before anything reads resources, then stores the canvas size in fixed point; a
    * 176-pixel width gives (176 << 20) / 1408 = 131072.
    */
   public MainCanvas() {
      this.extraKeyMask = this.actionKeyMask = 0;
      this.buffer = new GraphicsHelper();
      instance = this;
      this.scale = 1408;
      this.scaledWidth = this.toFixed(super.getWidth());
      this.scaledHeight = this.toFixed(super.getHeight());

      try {
         // The player is discarded and any exception ignored.
         Manager.createPlayer(null, "audio/midi");
      } catch (Exception e) {
      }

   }

   public final void initialize() {
      // currentPack starts at -1, so this reads both packs and pack 0's index.
      loadPack(0);
      Sprite2.initSounds();
      this.initSineTable();
      this.loadScores();
      this.scene = new GameScreen(this);
      this.scene.init();
      this.loadSettings();

      try {
         // A platform string containing "3650" makes getGameAction defer to the platform mapping;
         // a null property is treated as empty.
         String phoneModel = System.getProperty("microedition.platform");
         if (phoneModel == null) {
            phoneModel = "";
         }

         if (phoneModel.indexOf("3650") != -1) {
            this.is3650 = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void update() {
      // The pause takes effect here on the game loop rather than inside hideNotify, stopping sound
      // 0 and switching to message mode.
      if (this.pauseRequested) {
         this.pauseRequested = false;
         this.messageMode = true;
         Sprite2.stopSound(0);
      }

      if (this.showRequested) {
         this.showRequested = false;
         this.ignoreHide = false;
      }

      // After a resume, resumeTrack runs once the 50 frames set below have counted down.
      if (this.messageTimer > 0) {
         --this.messageTimer;
         if (this.messageTimer == 0) {
            Sprite2.resumeTrack();
         }
      }

      if (!this.messageMode) {
         try {
            this.scene.update();
         } catch (Exception e) {
            e.printStackTrace();
         }

      } else {
         // Mask 0 means any key; clearing all keys keeps the resuming press from reaching the
         // scene.
         if (this.isKeyHeld(0)) {
            this.clearKeys(0);
            this.messageMode = false;
            this.messageTimer = 50;
         }

      }
   }

   /**
    * Sound stops on each hide; a hide the game caused itself by showing another screen is consumed
    * by ignoreHide instead of pausing.
    */
   public final void hideNotify() {
      Sprite2.stopSound(0);
      if (this.ignoreHide) {
         this.ignoreHide = false;
      } else {
         this.pauseRequested = true;
      }
   }

   /**
    * The next update also clears ignoreHide, so a skip that no hide used does not swallow a later
    * real hide.
    */
   public final void showNotify() {
      this.showRequested = true;
   }

   private final void skipNextHide() {
      this.ignoreHide = true;
   }

   public final void paint(Graphics g) {
      // The helper wraps whatever Graphics this paint call received; before initialize creates the
      // scene, drawCenteredMessage shows text 1 instead.
      this.buffer.graphics = g;
      this.buffer.setClip(0, 0, this.pixelWidth(), this.pixelHeight());
      if (this.messageMode) {
         this.buffer.setColor(-16777216);
         this.buffer.fillRect(0, 0, this.pixelWidth(), this.pixelHeight());
         this.buffer.setColor(-1);
         this.buffer.setFont(18);
         // Subtraction binds before the shift, so each coordinate is (screen size minus text size)
         // / 2; width 176 and text width 100 give x = 38.
         this.buffer.drawText(MainMidlet.getText(19), this.pixelWidth() - GraphicsHelper.measureWidth(MainMidlet.getText(19), 18) >> 1, this.pixelHeight() - GraphicsHelper.measureHeight(MainMidlet.getText(19), 18) >> 1);
      } else if (this.scene == null) {
         this.drawCenteredMessage(this.buffer);
      } else {
         this.scene.paint(this.buffer);
      }

   }

   public final void drawCenteredMessage(GraphicsHelper g) {
      String message = MainMidlet.getText(1);
      g.setColor(-16777216);
      g.fillRect(0, 0, this.pixelWidth(), this.pixelHeight());
      g.setColor(-1);
      g.setFont(18);
      g.drawText(message, this.pixelWidth() - GraphicsHelper.measureWidth(message, 18) >> 1, this.pixelHeight() - GraphicsHelper.measureHeight(message, 18) >> 1);
   }

   /**
    * (whole << 10) is shifted again in divFixed, so values above 2047 overflow 32 bits; 176 gives
    * 184549376 / 1408 = 131072.
    */
   public final int toFixed(int whole) {
      return this.divFixed(whole << this.fixedShift, this.scale);
   }

   public final int fromFixed(int fixed) {
      // Rounds to the nearest pixel: 131072 gives mulFixed 4096 * 44 = 180224, plus 512, shifted
      // right 10, which is 176.
      return mulFixed(fixed, this.scale) + this.fixedHalf >> this.fixedShift;
   }

   /**
    * Both masks are updated per event, so a key pressed alone sets its key bit and, if it maps to
    * a game action, that action's bit too.
    */
   public final void keyPressed(int keyCode) {
      this.actionKeyMask |= this.actionMask(keyCode);
      this.extraKeyMask |= this.keyMask(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.actionKeyMask &= ~this.actionMask(keyCode);
      this.extraKeyMask &= ~this.keyMask(keyCode);
   }

   /**
    * Except on the 3650, the keypad is mapped by hand: 2, 4, 6, 8 to directions, 5 to FIRE, and
    * the other digits, star and pound to no action, so they set only their key bit.
    */
   public final int getGameAction(int keyCode) {
      if (this.is3650) {
         return super.getGameAction(keyCode);
      } else {
         switch(keyCode) {
         case KEY_POUND:
         case KEY_STAR:
         case KEY_NUM0:
         case KEY_NUM1:
         case KEY_NUM3:
         case KEY_NUM7:
         case KEY_NUM9:
            return 0;
         case KEY_NUM2:
            return UP;
         case KEY_NUM4:
            return LEFT;
         case KEY_NUM5:
            return FIRE;
         case KEY_NUM6:
            return RIGHT;
         case KEY_NUM8:
            return DOWN;
         }

         return super.getGameAction(keyCode);
      }
   }

   /**
    * Game actions become bits 1 (up), 2 (down), 4 (left), 8 (right), 16 (fire) and 32 to 128 for
    * GAME_A to GAME_C; anything else adds no bit.
    */
   private final int actionMask(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case UP:
         return 1;
      case LEFT:
         return 4;
      case RIGHT:
         return 8;
      case DOWN:
         return 2;
      case FIRE:
         return 16;
      case GAME_A:
         return 32;
      case GAME_B:
         return 64;
      case GAME_C:
         return 128;
      default:
         return 0;
      }
   }

   /**
    * Digits 0 to 9 map to doubling bits 256 to 131072, star and pound to the next two, then the
    * left and right soft keys; other codes give 0.
    */
   private final int keyMask(int keyCode) {
      switch(keyCode) {
      case KEY_POUND:
         return 524288;
      case KEY_STAR:
         return 262144;
      case KEY_NUM0:
         return 256;
      case KEY_NUM1:
         return 512;
      case KEY_NUM2:
         return 1024;
      case KEY_NUM3:
         return 2048;
      case KEY_NUM4:
         return 4096;
      case KEY_NUM5:
         return 8192;
      case KEY_NUM6:
         return 16384;
      case KEY_NUM7:
         return 32768;
      case KEY_NUM8:
         return 65536;
      case KEY_NUM9:
         return 131072;
      default:
         if (keyCode == leftSoftKey) {
            return 1048576;
         } else {
            return keyCode == rightSoftKey ? 2097152 : 0;
         }
      }
   }

   /**
    * On a phone other than the 3650, holding 5 sets FIRE bit 16 and key bit 8192, so isKeyHeld(16)
    * and isKeyHeld(8192) are both true.
    */
   public final boolean isKeyHeld(int mask) {
      if (mask == 0) {
         return this.extraKeyMask != 0 || this.actionKeyMask != 0;
      } else {
         return (this.extraKeyMask & mask) != 0 || (this.actionKeyMask & mask) != 0;
      }
   }

   /**
    * Bits cleared here stay clear until the key is pressed again, so a held key counts only once
    * per press.
    */
   public final void clearKeys(int mask) {
      if (mask == 0) {
         this.extraKeyMask = this.actionKeyMask = 0;
      } else {
         this.extraKeyMask &= ~mask;
         this.actionKeyMask &= ~mask;
      }

   }

   /**
    * Drops the low 5 bits of each factor, then multiplies, giving about a * b / 1024 at the cost
    * of precision; 131072 and 1408 give 4096 * 44 = 180224.
    */
   public static final int mulFixed(int a, int b) {
      return (a >> 5) * (b >> 5);
   }

   /**
    * Shifting a up by 10 first keeps the quotient in 1024 units.
    */
   public final int divFixed(int a, int b) {
      return (a << this.fixedShift) / b;
   }

   public final void repaintNow() {
      // serviceRepaints blocks until the requested paint has run.
      this.repaint();
      this.serviceRepaints();
   }

   public static final void loadPack(int pack) {
      // A request for the pack already loaded does nothing; otherwise the current reader is closed
      // before a new one opens.
      if (pack != currentPack) {
         closeResources();

         try {
            if (packData == null) {
               packData = new Hashtable();

               // The first call reads both packs, whichever pack was asked for.
               for(int i = 0; i < 2; ++i) {
                  DataInputStream temp = new DataInputStream(instance.getClass().getResourceAsStream("/resource" + i + ".pak"));
                  packData.put(new Integer(i), readAll(temp));
               }
            }

            currentPack = pack;
            // Index layout: short data start, short entry count, then per entry a UTF name, an int
            // offset relative to the data start and a short size.
            resourceStream = new DataInputStream(new ByteArrayInputStream((byte[])packData.get(new Integer(pack))));
            int firstOffset = resourceStream.readShort();
            int count = resourceStream.readShort();

            for(int i = 0; i < count; ++i) {
               String name = resourceStream.readUTF();
               int offset = resourceStream.readInt() + firstOffset;
               short size = resourceStream.readShort();
               resourceOffsets.put(name, new Integer(offset));
               resourceSizes.put(name, new Integer(size));
            }

            // The reader is taken to sit at the data start once the index has been read.
            resourcePos = firstOffset;
         } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
         }

      }
   }

   public static final byte[] getResource(String name) {
      try {
         // An unknown name yields null, the unboxing throws, and the method returns null after
         // printing the trace.
         int offset = (Integer)resourceOffsets.get(name);
         int size = (Integer)resourceSizes.get(name);
         // Reads only move forward; with resourcePos 500, a request at offset 80 reopens the pack
         // at 0 and skips 80 bytes, while one at 600 just skips 100.
         if (offset < resourcePos || resourceStream == null) {
            if (resourceStream != null) {
               closeResources();
            }

            resourceStream = new DataInputStream(new ByteArrayInputStream((byte[])packData.get(new Integer(currentPack))));
            resourcePos = 0;
            System.gc();
         }

         resourceStream.skip(offset - resourcePos);
         byte[] data = new byte[size];
         resourceStream.readFully(data);
         // Keeping the position current lets the next call skip only the gap instead of reopening.
         resourcePos = offset + size;
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final void closeResources() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
            resourceStream = null;
         } catch (Exception e) {
            resourceStream = null;
         }

         System.gc();
      }

   }

   /**
    * Copies one byte at a time until end of stream; on an error it returns the bytes read so far
    * and the input is left open.
    */
   public static final byte[] readAll(InputStream in) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
         int b;
         while((b = in.read()) != -1) {
            baos.write(b);
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return baos.toByteArray();
   }

   public final int randomInt(int limit) {
      // nextInt() can be negative, so the result ranges from -(limit - 1) to limit - 1; a limit of
      // 0 throws ArithmeticException.
      return random.nextInt() % limit;
   }

   // Builds the sine table by stepping a fixed-point rotation one degree at a time.
   public final void initSineTable() {
      int radius = 1 << this.fixedShift;
      halfCircle = angleCount >> 1;
      quarterCircle = halfCircle >> 1;
      sinTable = new short[angleCount];
      // angleCount / (2 * 3.1415) with integer math: 3600000 / 2 / 31415 = 57, degrees per radian
      // rounded down.
      int step = angleCount * 10000 / 2 / 31415;
      int totalY = radius * step;
      int y1 = 0;

      // totalY carries cosine times 1024 times step; each pass stores y1 / step as the sine,
      // lowers the cosine by that sine and raises y1 by the cosine, turning one degree; the first
      // two entries are 0 and 17.
      for(int i = 0; i < angleCount; ++i) {
         int y = y1 / step;
         sinTable[i] = (short)y;
         totalY -= y;
         y1 += totalY / step;
      }

   }

   public final int sin(int deg) {
      // Negative angles use odd symmetry, so sin(-30) is -sinTable[30]; angles past 359 wrap
      // through % 360.
      return deg >= 0 ? sinTable[this.normalizeAngle(deg)] : -sinTable[this.normalizeAngle(deg)];
   }

   public final int normalizeAngle(int deg) {
      return Math.abs(deg % 360);
   }

   public final int cos(int deg) {
      // cos(x) is read as sin(x + 90), so cos(0) returns sinTable[90].
      return deg + quarterCircle >= 0 ? sinTable[this.normalizeAngle(deg + quarterCircle)] : -sinTable[this.normalizeAngle(deg + quarterCircle)];
   }

   public final void exit() {
      Sprite2.stopSound(0);
      MainMidlet.stop();
   }

   public static final void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
      if (enabled) {
         // Turning sound on passes -1 to selectTrack; turning it off stops the track.
         Sprite2.selectTrack(-1);
      } else {
         Sprite2.stopTrack();
      }

   }

   public static final boolean isSoundEnabled() {
      return soundEnabled;
   }

   private final void initScores() {
      this.lastPlayerName = "";
      // Every slot starts marked as uploaded, so default entries are never offered for upload.
      this.slotUploaded = new boolean[10];

      int i;
      for(i = 0; i < this.slotUploaded.length; ++i) {
         this.slotUploaded[i] = true;
      }

      this.scores = new int[10][5];
      this.names = new String[10][5];

      for(i = 0; i < this.scores.length; ++i) {
         // Each slot starts with 5000, 3000, 2500, 2000 and 1500 under texts 20 to 24.
         this.scores[i][0] = 5000;
         this.scores[i][1] = 3000;
         this.scores[i][2] = 2500;
         this.scores[i][3] = 2000;
         this.scores[i][4] = 1500;
         this.names[i][0] = MainMidlet.getText(20);
         this.names[i][1] = MainMidlet.getText(21);
         this.names[i][2] = MainMidlet.getText(22);
         this.names[i][3] = MainMidlet.getText(23);
         this.names[i][4] = MainMidlet.getText(24);
      }

   }

   private final boolean isQualifying(int slot, int score) {
      // Only a score strictly above the fifth entry enters; a tie with it does not.
      if (score > this.scores[slot][4]) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean qualifies(int variant, int mode, int score) {
      return this.isQualifying(this.slotIndex(variant, mode), score);
   }

   public final void addScore(int variant, int mode, int score, String name) {
      int slot = this.slotIndex(variant, mode);
      this.insertScore(slot, score, name);
   }

   private final int slotIndex(int variant, int mode) {
      // Variants from 1 with modes 0 and 1 give slots 0 to 9; variant 3 with mode 1 is slot 6 - 2
      // + 1 = 5.
      return (variant << 1) - 2 + mode;
   }

   private final void insertScore(int slot, int score, String name) {
      if (!this.isQualifying(slot, score)) {
         return;
      }

      this.lastPlayerName = name;

      int pos;
      // Walks up from the last rank while the entry above is lower; equal scores keep the older
      // entry above the new one.
      for(pos = this.scores[slot].length - 1; pos > 0 && this.scores[slot][pos - 1] < score; --pos) {
      }

      // With 5000, 3000, 2500, 2000, 1500 and a new 2600, pos stops at 2, ranks 2 and 3 move down,
      // 1500 drops off and 2600 takes rank 2.
      for(int j = this.scores[slot].length - 1; j > pos; --j) {
         this.scores[slot][j] = this.scores[slot][j - 1];
         this.names[slot][j] = this.names[slot][j - 1];
      }

      this.scores[slot][pos] = score;
      this.names[slot][pos] = name;
      // A new best in a slot makes it eligible for upload again.
      if (pos == 0) {
         this.slotUploaded[slot] = false;
      }

      // Each accepted score is written to the record store at once.
      this.saveScores();
   }

   private final String formatScores(int slot) {
      // One line per rank, formatted as score, " - ", name; sendScore builds online lists the same
      // way.
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < this.scores[slot].length; ++i) {
         sb.append(this.scores[slot][i]);
         sb.append(" - ");
         sb.append(this.names[slot][i]);
         sb.append("\n");
      }

      return sb.toString();
   }

   public final String getScoreTable(int variant, int mode) {
      return this.formatScores(this.slotIndex(variant, mode));
   }

   public final void loadScores() {
      try {
         openStore();
         byte[] data;
         // An empty store gets defaults that are serialized and then parsed below, so one parse
         // path serves both; this method itself writes nothing to the store.
         if (isStoreEmpty()) {
            this.initScores();
            data = this.serialize();
         } else {
            this.scores = new int[10][5];
            this.names = new String[10][5];
            data = readRecord();
         }

         closeStore();
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);
         // Fields are read in the order serialize writes them: sound flag, last name, 50 score and
         // name pairs by slot, then 10 upload flags.
         soundEnabled = dis.readBoolean();
         this.lastPlayerName = dis.readUTF();

         int i;
         int j;
         for(i = 0; i < this.scores.length; ++i) {
            for(j = 0; j < this.scores[i].length; ++j) {
               this.scores[i][j] = dis.readInt();
               this.names[i][j] = dis.readUTF();
            }
         }

         this.slotUploaded = new boolean[10];

         for(i = 0; i < this.slotUploaded.length; ++i) {
            this.slotUploaded[i] = dis.readBoolean();
         }

         dis.close();
      } catch (Exception e) {
         // Any failure leaves whatever was read so far in the arrays.
         e.printStackTrace();
      }

   }

   public final void saveScores() {
      try {
         byte[] data = this.serialize();
         openStore();
         writeRecord(data, 0, data.length);
         closeStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private final byte[] serialize() {
      // The record layout must match loadScores field by field.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         dos.writeBoolean(soundEnabled);
         dos.writeUTF(this.lastPlayerName);

         int i;
         int j;
         for(i = 0; i < this.scores.length; ++i) {
            for(j = 0; j < this.scores[i].length; ++j) {
               dos.writeInt(this.scores[i][j]);
               dos.writeUTF(this.names[i][j]);
            }
         }

         for(i = 0; i < this.slotUploaded.length; ++i) {
            dos.writeBoolean(this.slotUploaded[i]);
         }

         dos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return baos.toByteArray();
   }

   private static final void openStore() throws Exception {
      if (recordStore == null) {
         // Opens or creates the store named "rs"; closeStore sets the field back to null so the
         // next openStore reopens it.
         recordStore = RecordStore.openRecordStore("rs", true);
      }

   }

   private static final void closeStore() throws Exception {
      recordStore.closeRecordStore();
      recordStore = null;
   }

   private static final void writeRecord(byte[] data, int off, int len) throws Exception {
      // A new store gets the record from addRecord, which RecordStore numbers 1, so later writes
      // and reads use id 1.
      if (isStoreEmpty()) {
         recordStore.addRecord(data, off, len);
      } else {
         recordStore.setRecord(1, data, off, len);
      }

   }

   private static final byte[] readRecord() throws Exception {
      return recordStore.getRecord(1);
   }

   private static final boolean isStoreEmpty() throws Exception {
      return recordStore.getNumRecords() == 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Only sets a flag; the game polls nameEntered and then reads getEnteredName.
      if (command == this.okCommand) {
         this.nameEntered = true;
      }

   }

   public final void showNameInput() {
      // At most 12 characters, prefilled with the last name used.
      this.nameBox = new TextBox(MainMidlet.getText(28), this.lastPlayerName, 12, TextField.ANY);
      this.nameBox.setCommandListener(this);
      this.okCommand = new Command(MainMidlet.getText(32), Command.OK, 1);
      this.nameBox.addCommand(this.okCommand);
      // Showing the TextBox hides this canvas, so that one hide must not pause the game.
      this.skipNextHide();
      MainMidlet.show(this.nameBox);
      this.nameEntered = false;
   }

   public final String getEnteredName() {
      return this.nameBox.getString();
   }

   public final void hideNameInput() {
      // Drops the box and resumes music.
      this.nameBox = null;
      Sprite2.resumeTrack();
   }

   public final void loadSettings() {
      String value = MainMidlet.getProperty("ms-highscoreUpload");
      // Upload turns on only when the property trims to "1"; otherwise the upload URL, codes and
      // user id are not read.
      if (value == null) {
         this.highscoreUploadEnabled = false;
      } else if (value.trim().equals("1")) {
         this.highscoreUploadEnabled = true;
      } else {
         this.highscoreUploadEnabled = false;
      }

      if (this.highscoreUploadEnabled) {
         value = MainMidlet.getProperty("ProvisionX-Highscore-Url");
         if (value != null) {
            this.uploadUrl = value.trim();
         }

         value = MainMidlet.getProperty("ProvisionX-Highscore-gameCode");
         if (value != null) {
            this.gameCode = value.trim();
         }

         value = MainMidlet.getProperty("ProvisionX-Highscore-portalCode");
         if (value != null) {
            this.portalCode = value.trim();
         }

         // "ms-uid" names the property that holds the user id
         value = MainMidlet.getProperty("ms-uid");
         if (value != null) {
            this.userId = MainMidlet.getProperty(value.trim());
            if (this.userId != null) {
               this.userId = this.userId.trim();
            }
         }
      }

      value = MainMidlet.getProperty("ms-skPos");
      if (value == null) {
         this.swapKeys = false;
      } else if (value.trim().equals("1")) {
         this.swapKeys = true;
      } else {
         this.swapKeys = false;
      }

      // ms-skPos set to "1" exchanges the soft key codes keyMask matches, which changes the key
      // bits they report.
      if (this.swapKeys) {
         int tmp = leftSoftKey;
         leftSoftKey = rightSoftKey;
         rightSoftKey = tmp;
      }

      value = MainMidlet.getProperty("MIDlet-Version");
      String version;
      if (value != null) {
         version = value.trim();
      } else {
         version = "?";
      }

      // Text 53 is formatted with the MIDlet version, or "?" when the property is absent.
      versionText = MainMidlet.getFormattedText(53, new String[]{version});
   }

   public final String getVersionText() {
      return versionText;
   }

   private final String buildScoreGroup(int mode, int level) {
      StringBuffer sb = new StringBuffer();
      // Mode 0 with level 3 gives "timetrial-3"; any other mode gives "survival-3".
      if (mode == 0) {
         sb.append("timetrial-");
      } else {
         sb.append("survival-");
      }

      sb.append(level);
      return sb.toString();
   }

   private final String getPlayerName(int mode, int level) {
      // The level is passed as slotIndex's variant, so these read the top entry of the same slot
      // that addScore fills.
      return this.names[this.slotIndex(level, mode)][0];
   }

   private final int getScore(int mode, int level) {
      return this.scores[this.slotIndex(level, mode)][0];
   }

   public final boolean isUploadable(int mode, int level) {
      // A top score of 5000 or less, which includes the default, is never uploadable.
      if (this.getScore(mode, level) <= 5000) {
         return false;
      } else {
         return !this.slotUploaded[this.slotIndex(level, mode)];
      }
   }

   public final void submitScore(int action, int mode, int level) {
      if (!this.uploading) {
         this.uploading = true;
         this.uploadFailed = false;
         // Action 1 submits the slot's top score and records which slot to mark; other actions
         // only fetch the online list.
         this.uploadSlot = action == 1 ? this.slotIndex(level, mode) : -1;

         try {
            this.requestBuffer = new ByteArrayOutputStream();
            this.requestStream = new DataOutputStream(this.requestBuffer);
            this.requestStream.writeInt(action);
            // writeUTF throws on a null code, which lands in the catch and reports a failed
            // upload.
            this.requestStream.writeUTF(this.portalCode);
            this.requestStream.writeUTF(this.gameCode);
            // The action and both codes stay readable; only bytes after this point are scrambled
            // in sendScore.
            this.headerLength = this.requestBuffer.size();
            // After the header, the body is a run of UTF key and value pairs.
            this.requestStream.writeUTF("scoreGroup");
            this.requestStream.writeUTF(this.buildScoreGroup(mode, level));
            this.requestStream.writeUTF("ap-returnScoreGroup");
            this.requestStream.writeUTF(this.buildScoreGroup(mode, level));
            this.requestStream.writeUTF("ap-numReturnedScores");
            this.requestStream.writeUTF("10");
            if (action == 1) {
               this.requestStream.writeUTF("playerName");
               this.requestStream.writeUTF(this.getPlayerName(mode, level));
               this.requestStream.writeUTF("score");
               this.requestStream.writeUTF(Integer.toString(this.getScore(mode, level)));
               if (this.userId != null) {
                  this.requestStream.writeUTF("ms-uid");
                  this.requestStream.writeUTF(this.userId);
               }
            }

            this.requestStream.writeUTF("requestId");
            this.requestStream.writeUTF("bestgame");
            // Network work runs on its own thread; run clears uploading when it ends, so callers
            // poll uploading and uploadFailed.
            Thread thread = new Thread(this);
            thread.start();
         } catch (Exception e) {
            this.uploadFailed = true;
            this.uploading = false;
            e.printStackTrace();
         }

      }
   }

   private final void sendScore() {
      try {
         byte[] data = this.requestBuffer.toByteArray();
         String secret = "XOR_KEY_PLACEHOLDER";
         if (secret.length() > 0) {
            byte[] keyBytes = secret.getBytes();

            // everything after the header is XOR-scrambled with the key
            for(int k = this.headerLength; k < data.length; ++k) {
               data[k] ^= keyBytes[k % keyBytes.length];
            }
         }

         this.requestBuffer.close();
         this.requestStream.close();
         // Before the first connection has opened its response stream, a hide that arrives while
         // connecting is not treated as a pause.
         if (!this.sessionOpened) {
            this.skipNextHide();
         }

         HttpConnection conn = (HttpConnection)Connector.open(this.uploadUrl);
         conn.setRequestMethod("POST");
         // Content-Length is the full scrambled body, header included.
         conn.setRequestProperty("Content-Length", Integer.toString(data.length));
         conn.setRequestProperty("Connection", "close");
         OutputStream out = conn.openOutputStream();
         out.write(data);
         out.flush();
         out.close();
         DataInputStream in = conn.openDataInputStream();
         this.sessionOpened = true;
         if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int b;
            while((b = in.read()) != -1) {
               baos.write(b);
            }

            byte[] response = baos.toByteArray();
            baos.close();
            in.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            DataInputStream dis = new DataInputStream(bais);
            // Reply layout: a long and a type int; type 1 adds an int, a UTF string and a count,
            // followed by name and score UTF pairs.
            dis.readLong();
            int responseType = dis.readInt();
            if (responseType == 1) {
               dis.readInt();
               dis.readUTF();
               int count = dis.readInt();
               StringBuffer sb = new StringBuffer();
               int i = 0;

               // At most 10 pairs are read even when the reply lists more.
               for(int limit = Math.min(count, 10); i < limit; ++i) {
                  String name = dis.readUTF();
                  sb.append(dis.readUTF());
                  sb.append(" - ");
                  sb.append(name);
                  sb.append("\n");
               }

               this.onlineScoreText = sb.toString();
            }

            // Any HTTP 200 reply marks the slot uploaded, whatever the reply type.
            if (this.uploadSlot >= 0) {
               this.slotUploaded[this.uploadSlot] = true;
            }
         } else {
            // A non-200 status only sets uploadFailed; onlineScoreText keeps its previous text.
            this.uploadFailed = true;
         }

         if (conn != null) {
            conn.close();
         }
      } catch (Exception e) {
         this.uploadFailed = true;
         e.printStackTrace();
      }
   }

   public final void run() {
      try {
         // uploading is cleared after sendScore returns or throws, so a new request can start.
         this.sendScore();
      } catch (Exception e) {
         this.uploadFailed = true;
      }

      this.uploading = false;
   }

   static {
      resourceOffsets = new Hashtable();
      resourceSizes = new Hashtable();
      // -1 matches no pack, so the first loadPack call always reads the packs.
      currentPack = -1;
      random = new Random();
      // Default soft key codes; loadSettings may swap them.
      leftSoftKey = -6;
      rightSoftKey = -7;
      sinTable = null;
      angleCount = 360;
      halfCircle = 0;
      quarterCircle = 0;
      soundEnabled = true;
   }
}
