/*
 * Shows a full-screen splash image for about two seconds, then hands control to the game MIDlet.
 * The image resource is stored encrypted. readDecrypted builds a 16-byte key from two decoded
 * strings, and verifyAndDecrypt derives an RC4 key from a SHA-1 hash of the salt and key. It then
 * decrypts the body and compares a SHA-1 check value before returning the payload. The run loop,
 * started by startThread, repaints each tick while the canvas is shown, then calls prepareGame and
 * startGame on the owning MIDlet. The RC4 and SHA-1 routines keep their working state in instance
 * fields, so one hash must finish before the next begins.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    public static MIDlet midlet;
    /**
     * Milliseconds counted only on ticks when the canvas is shown, so hidden time does not shorten
     * the splash.
     */
    private long elapsed;
    private long duration;
    private int frameDelay;
    private Image splashImage;
    /**
     * The RC4 permutation. Together with rc4I and rc4J it carries the keystream position from one
     * rc4Transform call to the next.
     */
    private final byte[] rc4State;
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values. With byteCount, bufferLength and block they form the running hash,
     * which sha1Reset restarts.
     */
    private int hashA, hashB, hashC, hashD, hashE;
    /**
     * Counts bits, not bytes: each processed block adds 512, and sha1Finish adds eight per
     * buffered byte.
     */
    private long byteCount;
    private int bufferLength;
    private byte[] block;
    private int[] words;
    /**
     * Version byte that data[0] must match in verifyAndDecrypt.
     */
    private byte magic = 2;
    private static String[] strings = new String[]{unmask(""), unmask(""), unmask("")};
    public static int[] table = new int[20];
    /**
     * Next table entry that decodeTableEntry rewrites. It grows by one per tick, and entries past
     * the end are left untouched.
     */
    private int tableIndex = 0;

    static {
        table[0] = 71126036;
        table[1] = 401734707;
        table[2] = -924146374;
        table[3] = 338285323;
        table[4] = -1516358046;
        table[5] = 1767940003;
        table[6] = -1549026880;
        table[7] = -1879569407;
        table[8] = 2033437227;
        table[9] = -1879569407;
        table[10] = -804384499;
        table[11] = -1516358046;
        table[12] = -358270428;
        table[13] = 1654106212;
        table[14] = 1276389843;
        table[15] = -1967592425;
        table[16] = -333975044;
        table[17] = 1955971366;
        table[18] = 975473336;
        table[19] = -1557294471;
    }

    // XORs each character with a repeating five-value key.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        String result = new String(chars);
        System.out.println("good");
        return result;
    }

    /**
     * Standard RC4 key schedule: starts from the identity permutation and swaps entries, with j
     * driven by key bytes. The key repeats, so a 20-byte digest is reused at i = 20, 40 and so on.
     * The & 255 applies to the whole sum, which keeps j in 0..255 despite signed bytes.
     */
    private final void rc4KeySetup(byte[] key) {
        int j;
        for (j = 0; j < 256; ++j) {
            this.rc4State[j] = (byte) j;
        }

        j = 0;

        for (int i = 0; i < 256; ++i) {
            j = j + this.rc4State[i] + key[i % key.length] & 255;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = tmp;
        }

        // Zeroing the indices makes the next transform start the keystream from its beginning.
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private final void rc4Process(byte[] data, int offset, int length) {
        this.rc4Transform(data, offset, data, offset, length);
    }

    /**
     * XORs each input byte with the next keystream byte; input and output may be the same array,
     * as in rc4Process. Because the state persists, two calls produce the same bytes as one call
     * over the joined range.
     */
    private final void rc4Transform(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;

        for (int n = 0; n < length; ++n) {
            i = i + 1 & 255;
            j = j + this.rc4State[i] & 255;
            byte si = this.rc4State[i];
            byte sj = this.rc4State[j];
            this.rc4State[i] = sj;
            this.rc4State[j] = si;
            // Signed bytes are summed and then masked. For example, -56 + 100 = 44, the same as
            // (200 + 100) & 255.
            output[outOffset + n] = (byte) (input[inOffset + n] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the standard SHA-1 initial values and allocates a fresh 64-byte block and 80-word
     * schedule. It is needed before every hash because sha1Finish drops both buffers.
     */
    private final void sha1Reset() {
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.hashE = -1009589776;

        this.byteCount = 0;
        this.bufferLength = 0;
        this.block = new byte[64];
        this.words = new int[80];
    }

    /**
     * Completes any partial block first, then hashes whole 64-byte blocks straight from data and
     * buffers the rest. For example, with 60 bytes buffered and 10 new bytes, 4 bytes complete the
     * block and 6 stay buffered.
     */
    private final void sha1Update(byte[] data, int offset, int length) {
        if (this.bufferLength > 0) {
            int space = 64 - this.bufferLength;

            if (length >= space) {
                System.arraycopy(data, offset, this.block, this.bufferLength, space);
                this.sha1ProcessBlock(this.block, 0);
                this.bufferLength = 0;
                offset += space;
                length -= space;
            }
        }

        while (length >= 64) {
            this.sha1ProcessBlock(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, this.block, this.bufferLength, length);
        this.bufferLength += length;
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Pads with one 0x80 byte (the -128 below), zeros up to byte 56, then the 64-bit big-endian
     * bit count. With 60 bytes buffered, the 0x80 lands at 60, so that block is zero-filled and
     * hashed, and a second block carries the zeros and the length. Nulling the buffers means a
     * repeated call only writes out the hash again.
     */
    private final void sha1Finish(byte[] out, int i) {
        byte[] buffer;

        if ((buffer = this.block) != null) {
            int pos = this.bufferLength;
            long bitLength = this.byteCount + ((long) pos << 3);
            buffer[pos++] = -128;

            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }

                this.sha1ProcessBlock(buffer, 0);
                pos = 0;
            }

            while (pos < 56) {
                buffer[pos++] = 0;
            }

            writeInt(buffer, 56, (int) (bitLength >> 32));
            writeInt(buffer, 60, (int) bitLength);
            this.sha1ProcessBlock(buffer, 0);
            this.block = null;
            this.words = null;
        }

        writeInt(out, i, this.hashA);
        writeInt(out, i + 4, this.hashB);
        writeInt(out, i + 8, this.hashC);
        writeInt(out, i + 12, this.hashD);
        writeInt(out, i + 16, this.hashE);
    }

    /**
     * Reads 16 big-endian words and expands them to 80 with a one-bit left rotate. It then runs
     * four groups of 20 steps, each group with its own mixing function and standard constant, and
     * adds the results into the chaining values.
     */
    private final void sha1ProcessBlock(byte[] data, int offset) {
        int[] w;
        int n;
        for (n = 0, w = this.words; n < 16; offset += 4) {
            // The top byte needs no mask, because shifting left by 24 drops its sign-extension
            // bits.
            w[n] = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            ++n;
        }

        int a;

        for (n = 16; n < 80; ++n) {
            a = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            w[n] = a << 1 | a >>> 31;
        }

        a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;

        int round;
        for (round = 0; round < 20; ++round) {
            int temp = a << 5 | a >>> 27;
            temp += b & c | ~b & d;
            temp += e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        while (round < 40) {
            int temp = a << 5 | a >>> 27;
            temp += b ^ c ^ d;
            temp += e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        while (round < 60) {
            int temp = a << 5 | a >>> 27;
            temp += b & c | b & d | c & d;
            temp += e + w[round] + -1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        while (round < 80) {
            int temp = a << 5 | a >>> 27;
            temp += b ^ c ^ d;
            temp += e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        this.byteCount += 512L;
    }

    /**
     * Writes big-endian, so 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    /**
     * Allocates only rc4State and leaves the timing fields, the image and midlet unset.
     */
    public SplashCanvas() {
        this.rc4State = new byte[256];
    }

    /**
     * midlet is stored before loading because a load failure calls notifyDestroyed on it. The
     * canvas then makes itself the current screen.
     */
    public SplashCanvas(MIDlet owner) {
        this.rc4State = new byte[256];
        this.frameDelay = 50;
        this.duration = 2000L;
        this.elapsed = 0L;
        midlet = owner;
        this.loadSplashImage();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current displayable, or null when nothing is current or the current one is a
     * SplashCanvas.
     */
    public static Displayable getOtherDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null : Display.getDisplay(midlet).getCurrent());
    }

    public final void startThread() {
        (new Thread(this)).start();
    }

    /**
     * A tick that draws in 20 ms sleeps 30 ms and adds 30, so drawing time is not counted. A tick
     * taking 50 ms or more adds the full 50. The loop ends once elapsed exceeds duration.
     */
    public final void run() {
        while (this.elapsed <= this.duration) {
            if (this.isShown()) {
                long start = System.currentTimeMillis();
                this.decodeTableEntry();
                this.repaint();
                this.serviceRepaints();
                long spent;
                if ((spent = System.currentTimeMillis() - start) < (long) this.frameDelay) {
                    try {
                        Thread.sleep((long) this.frameDelay - spent);
                    } catch (Exception ignored) {
                    }

                    this.elapsed += (long) this.frameDelay - spent;
                } else {
                    this.elapsed += (long) this.frameDelay;
                }
            }
        }

        this.onFinish();

        try {
            this.startMainMidlet();
        } catch (Exception ignored) {
        }

    }

    private final void onFinish() {
    }

    private final void loadSplashImage() {
        try {
            // decodeString always returns a String, so the resource is looked up through the
            // String class. A null from readDecrypted makes data.length throw, which lands in this
            // catch and ends the MIDlet.
            Class resourceClass = decodeString("").getClass();
            byte[] data = this.readDecrypted(resourceClass.getResourceAsStream(decodeString(strings[0])));
            this.splashImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }

    }

    /**
     * Reads 1024-byte chunks until read returns 0 or -1. The key takes 8 bytes from each decoded
     * string, in their platform-default encoding; fewer than 8 bytes makes arraycopy throw. Any
     * exception returns null.
     */
    public final byte[] readDecrypted(InputStream in) {
        byte[] chunk = new byte[1024];

        try {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();

            int read;
            while ((read = in.read(chunk)) > 0) {
                collected.write(chunk, 0, read);
            }

            byte[] encrypted = collected.toByteArray();
            byte[] key = new byte[16];
            System.arraycopy(decodeString(strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(strings[1]).getBytes(), 0, key, 8, 8);
            return this.verifyAndDecrypt(key, encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rewrites the entry with the first char decoded from a one-char string holding the entry's
     * low 16 bits. It runs once per tick, and after the last entry only the index keeps growing.
     */
    private final void decodeTableEntry() {
        if (tableIndex < table.length) {
            table[tableIndex] = ((String) (decodeString(("" + (char) table[tableIndex])))).charAt(0);
        }
        tableIndex++;
    }

    public final void startMainMidlet() throws Exception {
        ((MainMIDlet) midlet).prepareGame();
        ((MainMIDlet) midlet).startGame();
    }

    /**
     * Fills the screen black, then draws the image in white context centred; anchor 3 is HCENTER
     * combined with VCENTER.
     */
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(16777215);
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

    // Input: version byte, 7 salt bytes, then an RC4 body holding the declared length,
    // a -1 marker, the payload and a trailing SHA-1 check value.
    private final byte[] verifyAndDecrypt(byte[] key, byte[] data) {
        // 36 bytes is the smallest valid input: an 8-byte header, 8 bytes for length and marker,
        // and a 20-byte check. A 100-byte input gives a 92-byte body, with the check in
        // body[72..91] and 64 payload bytes at body[8..71].
        int length = data.length;
        if(length<36)
            throw new IllegalArgumentException();
        if (data[0] != this.magic) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of the seven salt bytes followed by the 16-byte key; the
        // version byte is left out.
        this.sha1Reset();
        this.sha1Update(data, 1, 7);
        this.sha1Update(key, 0, key.length);
        byte[] digest = this.sha1Digest();
        this.rc4KeySetup(digest);
        byte[] body = new byte[length - 8];
        this.rc4Transform(data, 8, body, 0, length - 8);
        // The check hash covers the full 8-byte header and the decrypted body up to the check
        // value. A mismatched byte throws.
        this.sha1Reset();
        this.sha1Update(data, 0, 8);
        this.sha1Update(body, 0, length - 28);
        digest = this.sha1Digest();

        for (int i = 0; i < 20; ++i) {
            if (digest[i] != body[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int declaredLength = readInt(body, 0);
        int marker = readInt(body, 4);
        // The array is sized by the declared length, but length - 36 bytes are copied. When the
        // declared length is larger, the tail stays zero.
        byte[] result = new byte[declaredLength];
        if (marker == -1) {
            System.arraycopy(body, 8, result, 0, length - 36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private static int readInt(byte[] src, int offset) {
        return (src[offset] & 255) << 24 | (src[offset + 1] & 255) << 16 | (src[offset + 2] & 255) << 8 | src[offset + 3] & 255;
    }

    /**
     * Subtracts 1 from each char, then XORs it with its position. For example, char 100 at
     * position 2 gives 99 ^ 2 = 97.
     */
    public static String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        char mask = 0;

        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] - 1 ^ mask++);
        }

        return new String(chars);
    }

}
