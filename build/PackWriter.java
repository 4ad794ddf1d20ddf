/*
 * PackWriter: makes the game's resources from the readable text under data/. Maven runs it in the
 * generate-resources phase as "java build/PackWriter.java data target/classes" (source-file mode,
 * JDK only); the files it writes are build output and are not committed.
 *
 *   data/<pack>.txt -> /<pack>     the entry pack that MainMIDlet.readResourceEntry reads
 *   data/images.txt -> /<name>     the single PNGs that MainMIDlet.loadImage reads
 *   (always)        -> /0.mid, /2.mid, /3.mid   silent songs
 *
 * Text format: a line starting with '#' is a comment, and so is the rest of a row after '#';
 * blank lines are skipped. "== <kind> <label>" starts an entry (the label is free text); each
 * following line is one row of it, values separated by spaces, and a row "." is an empty row.
 *   shorts  a table for MainMIDlet.decodeShortFrames, values -32768..32767
 *   bytes   a table for MainMIDlet.decodeByteFrames, values -128..255 (128..255 read back as
 *           -128..-1), at least one row
 *   image   rows "<width> <height> <colour>": flat-coloured PNG frames for MainMIDlet.loadFrames.
 *           Consecutive image entries make ONE pack entry, one frame per row in file order.
 * data/images.txt has no headers, only rows "<resource name> <width> <height> <colour>".
 * A colour is RRGGBB, or AARRGGBB for a see-through image (00 = fully transparent).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class PackWriter {

    /** Format 0, one track, 96 ticks a beat: tempo 120, then one silent bar and the track end. */
    static final byte[] SILENT_MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -1, 0x51, 3, 0x07, -95, 0x20, -125, 0, -1, 0x2F, 0};
    static final byte[] PNG_SIGNATURE = {-119, 'P', 'N', 'G', 13, 10, 26, 10};
    /** The chunk types loadFrames knows, at their index in MainMIDlet.pngChunks. */
    static final List<String> CHUNK_TYPES = Arrays.asList("", "IHDR", "PLTE", "tRNS", "IDAT");

    /** The line the data being converted comes from, for error messages. */
    static int line;

    /** One "== kind label" entry of a data file: each row as its words, with its line number. */
    static class Entry {
        String kind;
        int line;
        List<String[]> rows = new ArrayList<>();
        List<Integer> lines = new ArrayList<>();
    }

    /**
     * Without a data directory, listFiles gives null: no packs are made, yet the three songs are
     * still written.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        files = files == null ? new File[0] : files;
        // listFiles has no set order, so sorting makes the order of writes and the first error
        // reported the same on every run.
        Arrays.sort(files);
        for (File f : files) {
            // Drops the ".txt" suffix, 4 characters, so "data/a.txt" becomes the pack "/a".
            String name = f.getName().substring(0, f.getName().length() - 4);
            try {
                // images.txt is not a pack: each of its rows becomes its own PNG file.
                if (name.equals("images")) {
                    writeImages(f, out);
                } else {
                    write(new File(out, name), pack(f));
                }
            } catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so an unparsable number is
                // reported here too. The line is the last one read or set before the throw.
                System.err.println("PackWriter: " + f + ":" + line + ": " + e.getMessage());
                System.exit(1);
            }
        }
        for (String song : new String[] {"0", "2", "3"}) {
            write(new File(out, song + ".mid"), SILENT_MIDI);
        }
    }

    /**
     * Every input error goes through here, so main can print it with the file and the line.
     */
    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /** A data file's entries; the first, of no kind, holds the rows before any header. */
    static List<Entry> read(File f, boolean headers) throws IOException {
        // Entry 0 has a null kind. With headers on, the check below keeps it empty. With headers
        // off, every row lands in it.
        List<Entry> entries = new ArrayList<>(Arrays.asList(new Entry()));
        List<String> text = Files.readAllLines(f.toPath());
        for (line = 1; line <= text.size(); line++) {
            String s = text.get(line - 1).trim();
            // The header test comes before the '#' stripping. Only the first word after "=="
            // counts, and a bare "==" gives the kind "", which is rejected.
            if (headers && s.startsWith("==")) {
                Entry e = new Entry();
                e.kind = s.substring(2).trim().split("\\s+")[0];
                e.line = line;
                check(Arrays.asList("shorts", "bytes", "image").contains(e.kind),
                        "unknown kind '" + e.kind + "' (shorts, bytes, image)");
                entries.add(e);
                continue;
            }
            // A '#' anywhere ends the row, so no value can hold one.
            s = s.indexOf('#') < 0 ? s : s.substring(0, s.indexOf('#')).trim();
            if (s.isEmpty()) {
                continue;
            }
            check(!headers || entries.size() > 1, "row before the first '== <kind> <label>' line");
            Entry e = entries.get(entries.size() - 1);
            // "." becomes a zero-length row. A table keeps it, and in images.txt it fails the
            // four-word check.
            e.rows.add(s.equals(".") ? new String[0] : s.split("\\s+"));
            e.lines.add(line);
        }
        return entries;
    }

    /**
     * The pack readResourceEntry reads: a 3-byte little-endian count of offsets (entries + 1),
     * the offsets (3 bytes little-endian, from the end of this header; entry i runs from offset i
     * to offset i + 1), then the entries.
     */
    static byte[] pack(File f) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // A non-image entry resets this, so only image entries with nothing else between them
        // share frames.
        List<byte[]> frames = null; // the frames of the image entry being built
        List<Entry> all = read(f, true);
        // Skips entry 0, which read leaves empty for a file with headers.
        for (Entry e : all.subList(1, all.size())) {
            line = e.line;
            if (!e.kind.equals("image")) {
                entries.add(table(e));
                frames = null;
                continue;
            }
            if (frames == null) {
                frames = new ArrayList<>();
                // Reserves the pack slot. It is filled below, after every image entry in the run,
                // so the last rebuild holds all the frames.
                entries.add(null);
            }
            for (int i = 0; i < e.rows.size(); i++) {
                line = e.lines.get(i);
                frames.add(png(e.rows.get(i)));
            }
            entries.set(entries.size() - 1, frameEntry(frames));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offsets number entries + 1. Example: entries of 10 and 4 bytes give the count 3, then
        // offsets 0, 10 and 14. That is a 12-byte header. A file with no entries gives just the
        // count 1 and offset 0.
        put3(out, entries.size() + 1);
        int offset = 0;
        put3(out, offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            put3(out, offset);
        }
        // 1 << 23 is 8388608. The check runs before any entry bytes are written, and a throw
        // discards the whole buffer.
        check(offset < 1 << 23, "pack over 8 MiB: readIntBytes reads the 3-byte offsets signed");
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /**
     * Low byte first, and only the low 24 bits are kept.
     */
    static void put3(ByteArrayOutputStream out, int value) {
        out.write(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16)}, 0, 3);
    }

    /**
     * A table as decodeShorts reads it: a big-endian int header (rows << 16, then either the
     * column count, or 0x8000 | the number of values when rows differ in length, in which case the
     * row lengths come first), then every value in raw runs: -128, 0x1000 | run length (big-endian,
     * at most 4095), and that many big-endian shorts.
     */
    static byte[] table(Entry e) throws IOException {
        boolean bytes = e.kind.equals("bytes");
        // Checked before any row, so the error points at the header line.
        check(!bytes || !e.rows.isEmpty(), "a bytes table needs a row (decodeByteFrames reads row 0)");
        List<Integer> values = new ArrayList<>();
        // Variable when any row's length differs from row 0. An empty table is never variable.
        boolean variable = e.rows.stream().anyMatch(row -> row.length != e.rows.get(0).length);
        // In a variable table the row lengths go first, as ordinary values.
        for (int i = 0; variable && i < e.rows.size(); i++) {
            values.add(e.rows.get(i).length);
        }
        for (int i = 0; i < e.rows.size(); i++) {
            line = e.lines.get(i);
            for (String word : e.rows.get(i)) {
                // Values of a bytes table are also written as shorts; only their range is
                // narrower.
                int v = Integer.parseInt(word);
                check(v >= (bytes ? -128 : -32768) && v <= (bytes ? 255 : 32767),
                        v + " out of range for " + e.kind);
                values.add(v);
            }
        }
        line = e.line;
        int rows = e.rows.size();
        // Example: the rows "1 2" and "3" give the values [2, 1, 1, 2, 3]. The columns field is 5
        // - 2 = 3, the values without the row lengths.
        int columns = variable ? values.size() - rows : rows == 0 ? 0 : e.rows.get(0).length;
        // Columns must stay within 15 bits so they never reach the 0x8000 flag. Rows take the top
        // 16 bits; 65535 << 16 turns the int negative, but writeInt writes the same bits.
        check(rows <= 65535 && columns <= 32767,
                "table too big: at most 65535 rows and 32767 " + (variable ? "values" : "columns"));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(rows << 16 | (variable ? 0x8000 : 0) | columns);
        // The run length fits the low 12 bits of the short. 5000 values make runs of 4095 and 905,
        // and no values make no run at all.
        for (int i = 0; i < values.size(); i += 4095) {
            int run = Math.min(4095, values.size() - i);
            out.writeByte(-128);
            out.writeShort(0x1000 | run);
            for (int j = i; j < i + run; j++) {
                out.writeShort(values.get(j));
            }
        }
        return buffer.toByteArray();
    }

    /** A 1-bit indexed PNG of one colour from a row "<width> <height> <RRGGBB or AARRGGBB>". */
    static byte[] png(String[] row) throws IOException {
        check(row.length == 3 && row[2].matches("([0-9A-Fa-f]{2})?[0-9A-Fa-f]{6}"),
                "image row must be <width> <height> <RRGGBB or AARRGGBB>");
        int width = Integer.parseInt(row[0]);
        int height = Integer.parseInt(row[1]);
        check(width > 0 && height > 0, "image size must be at least 1x1");
        // A long, because AARRGGBB with alpha above 7F does not fit a positive int.
        long colour = Long.parseLong(row[2], 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PNG_SIGNATURE);
        ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height);
        chunk(out, "IHDR", header.put(new byte[] {1, 3, 0, 0, 0}).array()); // 1 bit, palette, no interlace
        // One palette entry from the low 24 bits; it is index 0, the only index the pixels use.
        chunk(out, "PLTE", new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
        if (row[2].length() == 8) {
            // One tRNS value, the alpha of palette index 0. Without it the image is opaque.
            chunk(out, "tRNS", new byte[] {(byte) (colour >> 24)});
        }
        // every pixel is palette index 0: each scanline is filter byte 0 and zero bits
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        // One bit per pixel plus the filter byte: a width of 9 gives 1 + 2 = 3 bytes.
        byte[] scanline = new byte[1 + (width + 7) / 8];
        for (int y = 0; y < height; y++) {
            deflate.write(scanline);
        }
        // close finishes the deflate stream; reading pixels before it would miss the final data.
        deflate.close();
        byte[] data = pixels.toByteArray();
        // loadFrames reads a chunk length as a signed 16-bit value
        for (int i = 0; i < data.length; i += 32767) {
            // PNG joins the data of consecutive IDAT chunks, so splitting leaves the image
            // unchanged.
            chunk(out, "IDAT", Arrays.copyOfRange(data, i, Math.min(data.length, i + 32767)));
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as PNG requires.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /**
     * An entry as loadFrames reads it: the frame count, then per frame its chunk count and each
     * chunk but the signature and IEND (which loadFrames adds back) as a big-endian 16-bit data
     * length, the type's index in MainMIDlet.pngChunks, the data and the chunk's CRC.
     */
    static byte[] frameEntry(List<byte[]> frames) throws IOException {
        // The count is written as one byte, through write(int).
        check(frames.size() <= 255, "more than 255 frames in one image entry");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frames.size());
        for (byte[] png : frames) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            int count = 0;
            // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next
            // one starts length + 12 bytes on.
            for (int at = PNG_SIGNATURE.length; at < png.length; ) {
                int length = ByteBuffer.wrap(png).getInt(at);
                // Index 0 is "", which no 4-character type matches. IEND and unknown types give -1
                // and are skipped.
                int type = CHUNK_TYPES.indexOf(new String(png, at + 4, 4, "US-ASCII"));
                if (type > 0) {
                    // 16 bits are enough: png keeps each IDAT at 32767 bytes or less, and the
                    // other chunks are 13, 3 or 1 bytes.
                    chunks.write(new byte[] {(byte) (length >> 8), (byte) length, (byte) type});
                    // length + 4 copies the data and its CRC together.
                    chunks.write(png, at + 8, length + 4);
                    count++;
                }
                at += length + 12;
            }
            check(count <= 127, "image has more than 127 chunks");
            out.write(count);
            chunks.writeTo(out);
        }
        return out.toByteArray();
    }

    /** data/images.txt: one PNG per row "<resource name> <width> <height> <colour>". */
    static void writeImages(File f, File out) throws IOException {
        // Without headers, a "==" line is an ordinary row, and every row falls into entry 0.
        Entry images = read(f, false).get(0);
        for (int i = 0; i < images.rows.size(); i++) {
            line = images.lines.get(i);
            String[] row = images.rows.get(i);
            check(row.length == 4, "row must be <resource name> <width> <height> <colour>");
            // row[0] is a path under the output directory; write creates any subdirectories it
            // names.
            write(new File(out, row[0]), png(Arrays.copyOfRange(row, 1, 4)));
        }
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
