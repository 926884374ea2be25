/*
 * Provides static runtime services for the game: 16.16 fixed-point arithmetic and table-driven
 * trigonometry, string and binary loading from packed ".v" files, assembly of images from
 * separately stored palette and image chunks, one shared sound player, record-store persistence,
 * key-code translation, and a frame-capped game clock with polled timers. init must run first,
 * because it creates the listener instance, the sound slot arrays and the free timer slots, and it
 * fixes the start time the clock uses. openChunkStream leaves each entry's byte length in a shared
 * field, and the loaders read that field right after each open. All sound calls share one Player
 * and the playing, playerSound and loopRem state, which playerUpdate also changes when playback
 * events arrive.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Callers use the static members; the instance created in init exists only so that players can
 * deliver events to playerUpdate.
 */
public final class Engine implements PlayerListener {
   private static Engine listener;
   /**
    * loadTables fills this with 4097 entries; until then both sin and cos return 0.
    */
   private static int[] sinTable = null;
   /**
    * The second table from loadTables, read by fixedArcSin; while it is null, fixedArcSin and
    * fixedArcCos return 0.
    */
   private static int[] asinTable = null;
   private static long startTime;
   public static String[] strings;
   /**
    * Number of length-prefixed entries that loadAllStrings reads from /str.pak.
    */
   public static int stringCount = 229;
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Indexed by the type stored in soundDataType, so the type passed to loadSound selects the
    * content type given to Manager.createPlayer.
    */
   private static final String[] MIME = new String[]{"audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", ""};
   private static boolean soundOn;
   private static byte[][] soundData;
   private static int[] soundDataType;
   private static Player player;
   /**
    * Set to 1 after a successful start and to 0 when playback is stopped, fails, or ends with no
    * loops left.
    */
   private static int playing;
   /**
    * The slot the current player was built from, or -1; playSound compares it with the request to
    * choose between rebuilding the player and rewinding it.
    */
   private static int playerSound;
   private static int waitSound;
   /**
    * loopRem counts the END_OF_MEDIA events to let pass before playback counts as finished;
    * loopCnt keeps the requested count so resumeSound can reuse it.
    */
   private static int loopRem;
   private static int loopCnt;
   /**
    * Plain images are keyed by resource id; paletted images are keyed by paletteRes << 16 |
    * imgRes.
    */
   private static Hashtable imgCache = new Hashtable();
   private static Hashtable frameDataCache = new Hashtable();
   /**
    * Every buildPng call reuses these scratch buffers, so two images must not be assembled at the
    * same time, and palette data is limited to 780 bytes.
    */
   private static byte[] headerBuffer = new byte[33];
   private static byte[] paletteBuffer = new byte[780];
   /**
    * Byte length of the entry most recently opened by openChunkStream; each open overwrites it.
    */
   private static int resourceSize;
   /**
    * Game clock in milliseconds; only updateFrameTimer advances it, and not while isPaused is set.
    */
   public static int gameTime;
   public static int frameTimeMs;
   /**
    * The elapsedMillis reading at the last forward step, used as the base for the next frame
    * delta.
    */
   public static int lastFrameTimeMs;
   public static boolean isPaused;
   /**
    * Start times in gameTime units, one per handle; -1 marks a free slot only after initTimers
    * runs, because the zero-filled initial array makes every slot look taken.
    */
   private static int[] timers = new int[128];

   /**
    * Must run before any sound or timer call: soundData stays null, and allocTimer finds no free
    * slot, until resetSoundState and initTimers have run.
    */
   public static void init() {
      listener = new Engine();
      Runtime.getRuntime();
      startTime = System.currentTimeMillis();
      resetSoundState();
      initTimers();
   }

   /**
    * Formats an amount in cents. For example, 1234567 gives ".67", then the group ",345", then the
    * leading "12", which produces "$12,345.67".
    */
   public static String formatMoney(int amount) {
      String result = Integer.toString(amount % 100);

      // Pads the cents to two digits, so 5 becomes "05".
      while (result.length() < 2) {
         result = new StringBuffer("0").append(result).toString();
      }

      result = new StringBuffer(".").append(result).toString();

      // Peels off three-digit groups while the remaining dollar amount is 1000 or more, and
      // zero-pads each group so that 100000 becomes "$1,000.00".
      for (amount /= 100; amount >= 1000; amount /= 1000) {
         String group = Integer.toString(amount % 1000);

         while (group.length() < 3) {
            group = new StringBuffer("0").append(group).toString();
         }

         result = new StringBuffer(",").append(group).append(result).toString();
      }

      // A zero dollar part is left out, so 5 cents formats as "$.05".
      if (amount != 0) {
         result = new StringBuffer(String.valueOf(amount)).append(result).toString();
      }

      result = new StringBuffer("$").append(result).toString();
      return result;
   }

   /**
    * Collects garbage before and after the read so the whole resource can be held in one array.
    */
   public static byte[] readResource(String path) throws IOException {
      System.gc();
      System.gc();
      InputStream is = null;
      byte[] buffer = null;

      try {
         is = path.getClass().getResourceAsStream(path);
         // The buffer is sized from available() and filled by a single read call.
         buffer = new byte[is.available()];
         is.read(buffer);
      } finally {
         closeQuietly(is);
      }

      System.gc();
      return buffer;
   }

   /**
    * An interruption only ends the sleep early; the method returns normally.
    */
   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException unused) {
      }
   }

   /**
    * Ignores a null stream and any failure during close, so it can be called from finally blocks
    * whose stream may never have opened.
    */
   public static final void closeQuietly(InputStream is) {
      try {
         if (is == null) {
            return;
         }

         is.close();
      } catch (Exception unused) {
      }
   }

   public static final void closeQuietly(OutputStream os) {
      try {
         if (os == null) {
            return;
         }

         os.close();
      } catch (Exception unused) {
      }
   }

   /**
    * Exchanges the two bytes, so 0x1234 becomes 0x3412; the & 255 mask drops the sign bits that v
    * >> 8 copies in.
    */
   public static final short swapBytes(short v) {
      return (short)((v & 255) << 8 | v >> 8 & 255);
   }

   // Fixed-point values are 16.16
   public static final float fixedToFloat(int fixed) {
      // The constant is 1/65536, so 98304 gives 1.5.
      return 1.5258789E-5F * (float)fixed;
   }

   public static int floatToFixed(float value) {
      // The cast truncates toward zero; 1.5F gives 98304.
      return (int)(value * 65536.0F);
   }

   /**
    * Uses a 64-bit product so the intermediate cannot overflow. For example, 2.0 × 3.0 is 131072 ×
    * 196608 = 25769803776, and shifting right by 16 gives 393216, which is 6.0.
    */
   public static final int fixedMul(int a, int b) {
      long product = (long)a * (long)b;
      return (int)(product >> 16);
   }

   public static final int fixedDiv(int numerator, int denominator) {
      // Scales the numerator up by 16 bits in a long before dividing, so 65536 / 131072 gives
      // 32768 (0.5); a zero denominator throws ArithmeticException.
      long value = (long)numerator << 16;
      return (int)(value / (long)denominator);
   }

   /**
    * Newton iteration for a square root, with a fixed count of eight refinements.
    */
   public static final int fixedSqrt(int x) {
      // + binds tighter than >>, so the first guess is (x + 1.0) / 2. For x = 4.0 (262144) it is
      // 163840 (2.5), and the next step gives (163840 + 104857) >> 1 = 134348, moving toward
      // 131072.
      int g = x + 65536 >> 1;

      for (int i = 0; i < 8; i++) {
         g = g + fixedDiv(x, g) >> 1;
      }

      return g;
   }

   /**
    * Reads 4097 ints from each of the two pack entries; the first fills sinTable and the second
    * fills asinTable.
    */
   public static final void loadTables(int sinRes, int cosRes) throws IOException {
      DataInputStream dis = null;

      try {
         dis = openChunkStream(sinRes);
         sinTable = new int[4097];

         // table entries are stored little-endian
         for (int i = 0; i < 4097; i++) {
            int raw = dis.readInt();
            // Reverses the byte order of the big-endian readInt result, so the stored bytes 01 00
            // 00 00 become 1.
            sinTable[i] = ((raw & 255) << 24) + ((raw >> 8 & 255) << 16) + ((raw >> 16 & 255) << 8) + (raw >> 24 & 255);
         }
      } finally {
         closeQuietly(dis);
      }

      try {
         // dis was closed by the first finally block and is reassigned here, so each table has its
         // own stream.
         dis = openChunkStream(cosRes);
         asinTable = new int[4097];

         for (int i = 0; i < 4097; i++) {
            int raw = dis.readInt();
            asinTable[i] = ((raw & 255) << 24) + ((raw >> 8 & 255) << 16) + ((raw >> 16 & 255) << 8) + (raw >> 24 & 255);
         }
      } finally {
         closeQuietly(dis);
      }
   }

   /**
    * Looks up a 16.16 angle in one quarter-cycle table of 4096 steps, using mirroring and sign to
    * cover the remaining three quarters.
    */
   public static final int sin(int angle) {
      if (sinTable == null) {
         return 0;
      }

      // Brings negative angles up to zero or above by adding whole periods of 411775.
      while (angle < 0) {
         angle += 411775;
      }

      // Scales the angle to a step index. For example, 102944 × 10430 = 1073705920, and shifting
      // right by 16 gives 16383, then by 2 gives 4095, which selects sinTable[4095].
      int idx = angle * 10430 >> 16 >> 2;
      int temp = 0;
      // Bit 4096 marks a mirrored quarter, which the code reads backwards from the table's end.
      if ((idx & 4096) != 0) {
         temp = sinTable[4095 - (idx & 4095)];
      } else {
         temp = sinTable[idx & 4095];
      }

      // Multiplying by 65536 (1.0) leaves temp unchanged.
      temp = fixedMul(temp, 65536);
      // Bit 8192 marks the second half of the cycle, where the value is negated.
      if ((idx & 8192) != 0) {
         return -temp;
      }

      return temp;
   }

   public static final int cos(int angle) {
      if (sinTable == null) {
         return 0;
      }

      while (angle < 0) {
         angle += 411775;
      }

      // Adding 16384 before the >> 2 shifts the index by 4096 steps, a quarter of the cycle, so
      // cos reuses sin's table and quadrant logic.
      int idx = (angle * 10430 >> 16) + 16384 >> 2;
      int temp = 0;
      if ((idx & 4096) != 0) {
         temp = sinTable[4095 - (idx & 4095)];
      } else {
         temp = sinTable[idx & 4095];
      }

      temp = fixedMul(temp, 65536);
      if ((idx & 8192) != 0) {
         return -temp;
      }

      return temp;
   }

   public static final int fixedArcCos(int v) {
      // Subtracts the fixedArcSin result from the constant 102944.
      return asinTable == null ? 0 : 102944 - fixedArcSin(v);
   }

   private static int fixedArcSin(int v) {
      if (asinTable == null) {
         return 0;
      } else if (v <= 65536 && v >= -65536) {
         int idx = v;
         if (v < 0) {
            idx = -v;
         }

         // Shifting |v| right by 4 maps 0..65536 onto indices 0..4096, matching the table's 4097
         // entries; v = 32768 reads asinTable[2048], and the sign is restored afterwards.
         idx >>= 4;
         if (idx > 4096 || idx < 0) {
            return 0;
         }

         int value = asinTable[idx];
         if (v < 0) {
            value = -value;
         }

         return value;
      } else {
         return 0;
      }
   }

   /**
    * Uses Horner's method with 16.16 coefficients on an odd polynomial in v, evaluated in t = v².
    */
   private static int fixedArcTan(int v) {
      int t = fixedMul(v, v);
      // When |v| is below 256, v² shifted right by 16 is 0 (255² = 65025), and the function
      // returns 0.
      if (t == 0 && v != 0) {
         return 0;
      }

      int lv;
      // For |v| of 1.0 or more, it evaluates the polynomial in 1/t, divides by -v, and then adds
      // 102944 (or subtracts it for v ≤ -1.0).
      if (v >= 65536) {
         int inv = fixedDiv(65536, t);
         lv = fixedMul(5041, inv) - 5958;
         lv = fixedMul(lv, inv) + 7282;
         lv = fixedMul(lv, inv) - 9362;
         lv = fixedMul(lv, inv) + 13107;
         lv = fixedMul(lv, inv) - 21845;
         lv = fixedMul(lv, inv) + 65536;
         return fixedDiv(lv, -v) + 102944;
      } else if (v <= -65536) {
         int inv = fixedDiv(65536, t);
         lv = fixedMul(5041, inv) - 5958;
         lv = fixedMul(lv, inv) + 7282;
         lv = fixedMul(lv, inv) - 9362;
         lv = fixedMul(lv, inv) + 13107;
         lv = fixedMul(lv, inv) - 21845;
         lv = fixedMul(lv, inv) + 65536;
         return fixedDiv(lv, -v) - 102944;
      } else {
         // For |v| below 1.0, it evaluates the polynomial in t directly and multiplies it by v.
         lv = fixedMul(5041, t) - 5958;
         lv = fixedMul(lv, t) + 7282;
         lv = fixedMul(lv, t) - 9362;
         lv = fixedMul(lv, t) + 13107;
         lv = fixedMul(lv, t) - 21845;
         lv = fixedMul(lv, t) + 65536;
         return fixedMul(lv, v);
      }
   }

   public static final int atan2Fixed(int y, int x) {
      if (x != 0) {
         int a = fixedArcTan(fixedDiv(y, x));
         // For negative x, 205887 is added to the arctangent of y/x.
         return x < 0 ? 205887 + a : a;
      } else {
         int result = 0;
         if (y != 0) {
            // When x is zero, the result depends only on the sign of y, and (0, 0) gives 0.
            result = y >= 0 ? 102944 : -102944;
         }

         return result;
      }
   }

   /**
    * Milliseconds since init; the int cast wraps after about 24.8 days.
    */
   public static int elapsedMillis() {
      return (int)(System.currentTimeMillis() - startTime);
   }

   private static DataInputStream openStream(String path) {
      return new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
   }

   /**
    * /str.pak is a run of entries, each a signed short length followed by that many UTF-8 bytes.
    * Reaching entry n skips the n entries before it, so entry 2 skips entries 0 and 1.
    */
   private static void loadString(int index) {
      String value = "";

      try {
         DataInputStream dis = openStream("/str.pak");

         for (int i = 0; i < index + 1; i++) {
            int length = dis.readShort();
            if (i == index) {
               byte[] data = new byte[length];
               dis.read(data);
               value = new String(data, "UTF-8");
               break;
            }

            dis.skip(length);
         }
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // If any step throws, the slot is set to the empty string instead of null.
      strings[index] = value;
   }

   /**
    * Reopens and rescans the pack for every index, and must run before getString, which indexes
    * the array this creates.
    */
   public static void loadAllStrings() {
      strings = new String[stringCount];

      for (int i = 0; i < stringCount; i++) {
         loadString(i);
      }

      // These two entries are replaced with fixed literals whatever the pack holds.
      strings[18] = "更多游戏";
      strings[63] = "|疯狂出租车|||版本 1.0.0|©ACME||示范游戏|工作室授权|样本运营网络|集团在中国|大陆从事本|游戏的商业|运营。||样本运营网络|集团同时负|责处理本游|戏运营的相|关客户服务|及技术支持。||开发商：|ACME||客服电话:|000-|00000000|-000||客服邮箱:|service|@mail.example||感谢您的支持！||本软件使用|DynaFont .|DynaFont是|DynaComware|Taiwan Inc.|的注册商标.";
   }

   public static final String getString(int id) {
      return strings[id];
   }

   /**
    * Negative draws are negated before the modulo, and a range of zero or less returns 0.
    */
   public static int randomInt(int range) {
      if (range <= 0) {
         return 0;
      } else {
         int value = random.nextInt();
         if (value < 0) {
            return -value % range;
         } else {
            return value % range;
         }
      }
   }

   /**
    * Creates 32 empty sound slots and clears all player state; loaded sound data is discarded.
    */
   private static void resetSoundState() {
      soundData = new byte[32][];
      soundDataType = new int[32];
      playing = 0;
      playerSound = -1;
      waitSound = -1;
      loopRem = 0;
      loopCnt = 0;
   }

   /**
    * Counts down loopRem on each end of media, and only clears playing once loopRem is 0. With
    * loopRem at 2, the first two ends decrement it and the third ends playback.
    */
   public final void playerUpdate(Player p, String event, Object info) {
      if (event == END_OF_MEDIA) {
         if (loopRem == 0) {
            playing = 0;
            return;
         }

         if (loopRem > 0) {
            loopRem--;
            return;
         }
      } else if (event == DEVICE_UNAVAILABLE && p == player) {
         playing = 0;
      }
   }

   public static boolean isPlaying(int snd) {
      return playing == 1 && snd == playerSound;
   }

   /**
    * Loads only into an empty slot from 0 to 31 and returns false if the slot is taken or out of
    * range; a read failure also returns false instead of throwing.
    */
   public static boolean loadSound(int resource, int slot, int type) throws IOException {
      if (slot >= 0 && slot < 32 && soundData[slot] == null) {
         try {
            soundData[slot] = readChunkBytes(resource);
            soundDataType[slot] = type;
            return true;
         } catch (IOException e) {
            return false;
         }
      }
      return false;
   }

   /**
    * Rebuilds only when a different slot is requested and nothing is playing; playSound clears
    * both conditions beforehand, so its calls always reach the rebuild.
    */
   private static void createPlayer(int snd) {
      if (playerSound != snd && playing == 0) {
         try {
            if (player != null) {
               player.close();
               player = null;
            }
         } catch (Exception ignored) {
         }

         ByteArrayInputStream in = null;

         try {
            in = new ByteArrayInputStream(soundData[snd]);
            player = Manager.createPlayer(in, MIME[soundDataType[snd]]);
            player.addPlayerListener(listener);
            // Realizing here means start can follow without a separate realize step.
            player.realize();
            playerSound = snd;
         } catch (Exception e) {
            // After a failure, player is null and playerSound is -1, so the next request rebuilds.
            playerSound = -1;
            playing = 0;
            if (player != null) {
               player.close();
               player = null;
            }
         } finally {
            closeQuietly(in);
         }
      }
   }

   /**
    * Does nothing while sound is off, for -1, or for an empty slot.
    */
   public static void playSound(int snd, int loopCount) {
      if (soundOn && snd != -1 && soundData[snd] != null) {
         // A request for the slot already loaded stops and rewinds the existing player instead of
         // recreating it.
         if (playerSound != snd) {
            playerSound = -1;
            playing = 0;
            createPlayer(snd);
         } else {
            try {
               player.stop();
            } catch (Exception ignored) {
            }

            try {
               // If seeking to 0 fails, the code tries 1 microsecond, and failures are ignored.
               player.setMediaTime(0L);
            } catch (Exception e) {
               try {
                  player.setMediaTime(1L);
               } catch (Exception ignored) {
               }
            }
         }

         try {
            // The count means repeats after the first play. setLoopCount takes the total number of
            // plays, so 2 becomes 3, while -1 is passed on unchanged for indefinite looping.
            loopRem = loopCnt = loopCount;
            if (loopCount != -1) {
               loopCount++;
            }

            player.setLoopCount(loopCount);
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            vc.setLevel(TaxiGame.soundLevel);
            player.start();
            playing = 1;
         } catch (Exception e) {
            playerSound = -1;
            playing = 0;
            if (player != null) {
               player.close();
               player = null;
            }
         }
      }
   }

   /**
    * Remembers the slot only if it was audibly playing, then stops it.
    */
   public static void pauseSound() {
      if (playing == 1) {
         waitSound = playerSound;
      } else {
         waitSound = -1;
      }

      stopSound();
   }

   /**
    * stopSound set playerSound to -1, so playSound rebuilds the player and restarts the sound from
    * the beginning with the last loop count.
    */
   public static void resumeSound() {
      if (waitSound != -1) {
         playSound(waitSound, loopCnt);
      }
   }

   /**
    * Stops playback but keeps the player open, so replaying the same slot can rewind it.
    */
   public static void stopSound() {
      try {
         if (player == null) {
            return;
         }

         player.stop();
         playerSound = -1;
         playing = 0;
      } catch (Exception ignored) {
      }
   }

   private static void stopIfCurrent(int snd) {
      if (playerSound == snd) {
         closePlayer();
      }
   }

   /**
    * The finally block clears the state even when close throws.
    */
   private static void closePlayer() {
      try {
         if (player == null) {
            return;
         }

         player.close();
      } catch (Exception ignored) {
         return;
      } finally {
         playerSound = -1;
         playing = 0;
         player = null;
      }
   }

   /**
    * Closes the player and empties all 32 slots.
    */
   public static void releaseAllSounds() {
      closePlayer();

      for (int i = 0; i < 32; i++) {
         soundData[i] = null;
      }
   }

   /**
    * The argument is a slot index as used by loadSound; the player is closed first if it was built
    * from that slot.
    */
   public static void releaseSound(int resource) {
      if (soundData[resource] != null) {
         stopIfCurrent(resource);
         soundData[resource] = null;
      }
   }

   /**
    * Turning sound back on does not restart anything.
    */
   public static void setSoundEnabled(boolean on) {
      if (!on) {
         stopSound();
      }

      soundOn = on;
   }

   // Opens entry (id & 0xff) of the pack file "/" + (id >> 8) + ".v", positioned at its data
   private static DataInputStream openChunkStream(int id) throws IOException {
      // Entry 0x0305, for example, opens "/3.v" and reads its entry 5.
      String path = new StringBuffer("/").append(id >> 8).append(".v").toString();
      InputStream is = path.getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);
      // Layout: an int entry count, an int total file size, then one absolute start offset per
      // entry, followed by the data.
      int count = dis.readInt();
      int key = id & 255;
      int fileSize = dis.readInt();
      int recordStart = 0;
      int recordEnd = 0;

      for (int i = 0; i < count; i++) {
         int offset = dis.readInt();
         if (i == key) {
            recordStart = offset;
         } else if (i == key + 1) {
            recordEnd = offset;
         }
      }

      // The last entry, which has no following offset, ends at the file size.
      if (recordEnd == 0) {
         recordEnd = fileSize;
      }

      resourceSize = recordEnd - recordStart;
      // For example, with count 3, offsets 20, 50 and 90, size 120 and key 1, the entry spans 50
      // to 90 (40 bytes), the header is 20 bytes, and 30 bytes are skipped.
      int headerSize = 8 + 4 * count;
      int skip = recordStart - headerSize;
      if (skip > 0) {
         dis.skipBytes(skip);
      }

      return dis;
   }

   private static byte[] readChunkBytes(int id) throws IOException {
      DataInputStream dis = null;
      byte[] buffer = null;

      try {
         dis = openChunkStream(id);
         // Reads the size that the openChunkStream call just before it stored.
         buffer = new byte[getResourceSize()];
         dis.read(buffer);
      } finally {
         closeQuietly(dis);
      }

      return buffer;
   }

   private static int getResourceSize() {
      return resourceSize;
   }

   /**
    * A paletteRes of -1 selects an unpaletted image, and a frameRes of -1 gives an animator
    * without frame data.
    */
   public static SpriteAnimator loadSprite(int imgRes, int paletteRes, int frameRes, boolean cache) throws IOException {
      Image image = null;
      if (paletteRes != -1) {
         image = loadPalettedImage(imgRes, paletteRes, cache);
      } else {
         image = loadImage(imgRes, cache);
      }

      if (image != null) {
         if (frameRes == -1) {
            return new SpriteAnimator(image, null);
         }

         TileData frameData = loadFrameData(frameRes, cache);
         if (frameData != null) {
            return new SpriteAnimator(image, frameData);
         }
      }

      return null;
   }

   /**
    * The frame entry is parsed by TextRenderer.load from the stream, which is then closed.
    */
   public static TextRenderer loadFont(int imgRes, int paletteRes, int frameRes, boolean cache) throws IOException {
      Image image = null;
      if (paletteRes != -1) {
         image = loadPalettedImage(imgRes, paletteRes, cache);
      } else {
         image = loadImage(imgRes, cache);
      }

      if (image != null) {
         TextRenderer anim = new TextRenderer(image);
         DataInputStream dis = null;

         try {
            dis = openChunkStream(frameRes);
            anim.load(dis);
         } finally {
            closeQuietly(dis);
         }

         return anim;
      } else {
         return null;
      }
   }

   /**
    * When caching, the parsed frame data is stored under frameRes and reused on later calls.
    */
   private static TileData loadFrameData(int frameRes, boolean cache) throws IOException {
      Integer key = null;
      TileData frameData = null;
      if (cache) {
         key = new Integer(frameRes);
         frameData = (TileData)frameDataCache.get(key);
      }

      if (frameData == null) {
         DataInputStream dis = null;

         try {
            dis = openChunkStream(frameRes);
            frameData = new TileData(dis);
         } finally {
            closeQuietly(dis);
         }

         if (cache) {
            frameDataCache.put(key, frameData);
         }
      }

      return frameData;
   }

   /**
    * Without caching, every call reads and decodes the entry again.
    */
   public static Image loadImage(int resource, boolean cache) throws IOException {
      System.gc();
      System.gc();
      Integer key = null;
      Image image = null;
      if (cache) {
         key = new Integer(resource);
         image = (Image)imgCache.get(key);
      }

      if (image == null) {
         byte[] data = readChunkBytes(resource);
         image = Image.createImage(data, 0, data.length);
         if (image != null && cache) {
            imgCache.put(key, image);
         }
      }

      return image;
   }

   private static Image loadPalettedImage(int imgRes, int paletteRes, boolean cache) throws IOException {
      System.gc();
      System.gc();
      Integer key = null;
      Image image = null;
      if (cache) {
         // The palette id goes in the upper 16 bits, so one image drawn with different palettes
         // gives separate cache entries.
         key = new Integer(paletteRes << 16 | imgRes);
         image = (Image)imgCache.get(key);
      }

      if (image == null) {
         DataInputStream imgStream = null;
         DataInputStream paletteStream = null;

         try {
            // The palette entry is opened first so its size is captured before opening the image
            // entry overwrites resourceSize.
            paletteStream = openChunkStream(paletteRes);
            int paletteSize = getResourceSize();
            imgStream = openChunkStream(imgRes);
            image = combineImage(imgStream, paletteStream, paletteSize);
         } finally {
            closeQuietly(imgStream);
            closeQuietly(paletteStream);
         }

         if (image != null && cache) {
            imgCache.put(key, image);
         }
      }

      return image;
   }

   private static Image combineImage(DataInputStream imgStream, DataInputStream paletteStream, int paletteSize) throws IOException {
      return buildPng(imgStream, paletteStream, null, paletteSize);
   }

   /**
    * Builds one byte stream from the image entry's first 33 bytes, then the palette bytes, then
    * the image entry's remaining chunks, and decodes the result with Image.createImage.
    */
   private static final Image buildPng(DataInputStream imgStream, DataInputStream paletteStream, byte[] override, int size) throws IOException {
      ByteArrayOutputStream output = null;
      ByteArrayOutputStream chunkData = null;
      DataOutputStream dos = null;

      byte[] data;
      try {
         output = new ByteArrayOutputStream();
         imgStream.read(headerBuffer);
         output.write(headerBuffer);
         if (override != null) {
            // Palette bytes come from the override array, from a single read of up to 780 bytes
            // when size is -1, or from exactly size bytes of the palette stream.
            output.write(override, 0, size);
         } else if (size == -1) {
            int n = paletteStream.read(paletteBuffer);
            output.write(paletteBuffer, 0, n);
         } else {
            paletteStream.read(paletteBuffer, 0, size);
            output.write(paletteBuffer, 0, size);
         }

         int type;
         do {
            // Each chunk is an int length, an int type, length data bytes and one trailing int,
            // and each is rebuilt in the same order.
            int length = imgStream.readInt();
            type = imgStream.readInt();
            chunkData = new ByteArrayOutputStream(length + 12);
            dos = new DataOutputStream(chunkData);
            dos.writeInt(length);
            dos.writeInt(type);
            if (length > 0) {
               byte[] buf = new byte[length];
               imgStream.read(buf);
               chunkData.write(buf);
            }

            dos.writeInt(imgStream.readInt());
            // PLTE chunks of the image stream are dropped
            if (type != 1347179589) {
               output.write(chunkData.toByteArray());
            }
         } while(type != 1229278788);

         data = output.toByteArray();
      } finally {
         closeQuietly(dos);
         closeQuietly(chunkData);
         closeQuietly(output);
      }

      return Image.createImage(data, 0, data.length);
   }

   /**
    * Opens without creating the store and returns null if the store or record is missing.
    */
   public static byte[] readRecord(String store, int recordId) {
      byte[] data = null;
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore(store, false);
         data = rs.getRecord(recordId);
      } catch (RecordStoreException ignored) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (RecordStoreException ignored) {
         }
      }

      return data;
   }

   /**
    * A recordId of -1 appends a new record. Otherwise the record is overwritten, or appended if
    * that id does not exist. Returns the id actually used, which can differ from the one
    * requested, or -1 on failure.
    */
   public static int writeRecord(String store, int recordId, byte[] data) {
      int id = -1;
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore(store, true);
         if (recordId == -1) {
            id = rs.addRecord(data, 0, data.length);
         } else {
            try {
               rs.setRecord(recordId, data, 0, data.length);
               id = recordId;
            } catch (InvalidRecordIDException e) {
               id = rs.addRecord(data, 0, data.length);
            }
         }
      } catch (RecordStoreException ignored) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (RecordStoreException ignored) {
         }
      }

      return id;
   }

   /**
    * Checks existence by opening the store without creating it.
    */
   public static boolean recordStoreExists(String name) {
      boolean res = false;
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore(name, false);
         res = true;
      } catch (RecordStoreException ignored) {
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (RecordStoreException ignored) {
         }
      }

      return res;
   }

   /**
    * A missing store and any other store error are ignored.
    */
   public static void deleteRecordStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException ignored) {
      }
   }

   // Returns the two key codes packed as (keyA << 16 | keyB)
   public static final int mapKeyCode(int keyCode) {
      int keyA = 0;
      int keyB = 0;

      try {
         // First maps directional and fire game actions; key codes that getGameAction rejects
         // leave both values at 0.
         switch (GameScreen.instance.getGameAction(keyCode)) {
            case Canvas.UP:
               keyA = 15;
               keyB = 2;
               break;
            case Canvas.LEFT:
               keyA = 13;
               keyB = 4;
               break;
            case Canvas.RIGHT:
               keyA = 14;
               keyB = 5;
               break;
            case Canvas.DOWN:
               keyA = 16;
               keyB = 3;
               break;
            case Canvas.FIRE:
               keyA = 30;
               keyB = 1;
         }
      } catch (IllegalArgumentException ignored) {
      }

      // When selection is unlocked, the raw key-code table runs afterwards and overrides the
      // game-action result for any code it lists.
      if (!TaxiGame.selectionLocked) {
         switch (keyCode) {
            case -8:
               keyA = 21;
               keyB = 13;
               break;
            case -7:
               keyA = 18;
               keyB = 18;
               break;
            case -6:
               keyA = 17;
               keyB = 17;
               break;
            case -5:
               keyA = 20;
               keyB = 14;
               break;
            case 98:
               keyA = 9;
               keyB = 3;
               break;
            case 102:
               keyA = 5;
               keyB = 4;
               break;
            case 103:
               keyA = 6;
               keyB = 1;
               break;
            case 104:
               keyA = 7;
               keyB = 5;
               break;
            case 106:
               keyA = 12;
               keyB = 11;
               break;
            case 109:
               keyA = 1;
               keyB = 12;
               break;
            case 110:
               keyA = 10;
               keyB = 9;
               break;
            case 114:
               keyA = 2;
               keyB = 6;
               break;
            case 116:
               keyA = 3;
               keyB = 2;
               break;
            case 117:
               keyA = 11;
               keyB = 10;
               break;
            case 118:
               keyA = 8;
               keyB = 8;
               break;
            case 121:
               keyA = 4;
               keyB = 7;
         }
      } else {
         // When selection is locked, codes 97 to 122 and 8 are passed through in the upper half
         // with 19 in the lower half; -6 and -5 keep their fixed pairs.
         if ((keyCode >= 97 && keyCode <= 122) || keyCode == 8) {
            keyA = keyCode;
            keyB = 19;
         }

         switch (keyCode) {
            case -6:
               keyA = 17;
               keyB = 17;
               break;
            case -5:
               keyA = 20;
               keyB = 14;
         }
      }

      // For example, FIRE gives 30 << 16 | 1 = 1966081, and an unmapped key gives 0.
      return keyA << 16 | keyB;
   }

   public static int getGameTime() {
      return gameTime;
   }

   // Advances gameTime by the elapsed frame time, capped at 200 ms
   public static void updateFrameTimer() {
      int now = elapsedMillis();
      int diff = now - lastFrameTimeMs;
      int delta = 0;
      // A clock that has not moved forward gives a delta of 0 and leaves the reference time
      // unchanged.
      if (diff > 0) {
         lastFrameTimeMs = now;
         delta = diff;
      }

      // The reference time advances even while paused, so resuming does not add the paused span; a
      // 350 ms gap while running adds only 200.
      if (isPaused) {
         frameTimeMs = 0;
      } else {
         if (delta > 200) {
            delta = 200;
         }

         frameTimeMs = delta;
         gameTime += delta;
      }
   }

   /**
    * Replaces the array and marks all 128 slots free.
    */
   private static void initTimers() {
      timers = new int[128];

      for (int i = 0; i < 128; i++) {
         timers[i] = -1;
      }
   }

   public static int allocTimer() {
      return allocTimerAt(0);
   }

   /**
    * Stores the start time offset ms in the past, so the timer reads offset immediately; returns
    * the first free handle, or -1 when all 128 are taken.
    */
   private static int allocTimerAt(int offset) {
      for (int i = 0; i < 128; i++) {
         if (timers[i] == -1) {
            timers[i] = gameTime - offset;
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns -1 for a free slot; otherwise returns the game time since start, frozen while the
    * game is paused.
    */
   public static int getTimerElapsed(int handle) {
      return timers[handle] == -1 ? -1 : gameTime - timers[handle];
   }

   /**
    * Restarts an allocated timer from the current gameTime and leaves free slots free.
    */
   public static void resetTimer(int handle) {
      if (timers[handle] != -1) {
         timers[handle] = gameTime;
      }
   }
}
