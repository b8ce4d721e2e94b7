/*
 * Loads game resource entries on demand from packed classpath files and caches them in static
 * arrays indexed by entry. An index resource gives, for each entry, where its data sits in a
 * numbered data file and how long its byte header and its short pixel part are. ensureLoaded reads
 * both parts lazily, and the load methods decode the header into an image, sprite or tile map.
 * Sprites and tile maps take their pixels and format from a second entry named in their header.
 * reset, unload and clearAll drop cached arrays so later loads read the files again, and read
 * errors are swallowed, leaving arrays zeroed where reading stopped.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceArchive {
    /**
     * Three ints per entry as built by readIndex; null until the first load, and clearAll leaves
     * it in place.
     */
    public static int[] indexTable;
    /**
     * Slot n caches entry n's pixel shorts here and its header bytes in byteChunks; a null slot
     * means not yet read or dropped.
     */
    public static short[][] shortChunks = new short[93][];
    public static byte[][] byteChunks = new byte[93][];
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    public static final int KIND_14 = 14;
    public static final int KIND_15 = 15;
    public static final int KIND_16 = 16;
    public static final int KIND_17 = 17;
    public static final int KIND_18 = 18;
    public static final int KIND_19 = 19;
    public static final int KIND_20 = 20;
    public static final int KIND_21 = 21;
    public static final int KIND_22 = 22;
    public static final int KIND_23 = 23;
    public static final int KIND_24 = 24;
    public static final int KIND_25 = 25;
    public static final int KIND_26 = 26;
    public static final int KIND_27 = 27;
    public static final int KIND_28 = 28;
    public static final int KIND_29 = 29;
    public static final int KIND_30 = 30;
    public static final int KIND_31 = 31;
    public static final int KIND_32 = 32;
    public static final int KIND_33 = 33;
    public static final int KIND_34 = 34;
    public static final int KIND_35 = 35;
    public static final int KIND_36 = 36;
    public static final int KIND_37 = 37;
    public static final int KIND_38 = 38;
    public static final int KIND_39 = 39;
    public static final int KIND_40 = 40;
    public static final int KIND_41 = 41;
    public static final int KIND_42 = 42;
    public static final int KIND_43 = 43;
    public static final int KIND_44 = 44;
    public static final int KIND_45 = 45;
    public static final int KIND_46 = 46;
    public static final int KIND_47 = 47;
    public static final int KIND_48 = 48;
    public static final int KIND_49 = 49;
    public static final int KIND_50 = 50;
    public static final int KIND_51 = 51;
    public static final int KIND_52 = 52;
    public static final int KIND_53 = 53;
    public static final int KIND_54 = 54;
    public static final int KIND_55 = 55;
    public static final int KIND_56 = 56;
    public static final int KIND_57 = 57;
    public static final int KIND_58 = 58;
    public static final int KIND_59 = 59;
    public static final int KIND_60 = 60;
    public static final int KIND_61 = 61;
    /**
     * A byte count, not an entry count: readIndex turns 558 bytes into 186 three-byte values,
     * which is 62 entries of three values.
     */
    private static final int TABLE_ENTRY_COUNT = 558;
    private static String METADATA_PATH = "/met";
    private static String DATA_PATH = "/dat";

    /**
     * Reads only the byte part, so a later load of the same entry still fetches its shorts through
     * ensureLoaded.
     */
    public static byte[] getBytes(int index) {
        if (indexTable == null) {
            indexTable = readIndex(METADATA_PATH, TABLE_ENTRY_COUNT, 0);
        }

        int offset = index * 3;
        if (byteChunks[index] == null) {
            byteChunks[index] = readBytes(DATA_PATH, indexTable[offset], indexTable[offset + 2]);
        }

        return byteChunks[index];
    }

    public static PixelImage loadSimple(int index) {
        ensureLoaded(index);
        // Byte 0 is the width and byte 1 the height, both 0 to 255. Bytes 2 to 5 hold a big-endian
        // pixel format.
        int width = byteChunks[index][0] & 255;
        int height = byteChunks[index][1] & 255;
        int format = readInt(byteChunks[index], 2);
        // The shorts come from this entry itself, unlike sprites and tile maps.
        return new PixelImage(index, format, shortChunks[index], 0, width, height);
    }

    public static Sprite2 loadComplex(int index) {
        ensureLoaded(index);
        // A first byte of zero makes the sprite shown. Byte 4 names the entry that supplies the
        // shorts and format. Byte 5 counts the frame indices that follow from byte 6.
        boolean shown = (byteChunks[index][0] & 255) == 0;
        int width = byteChunks[index][1] & 255;
        int height = byteChunks[index][2] & 255;
        int frameCount = byteChunks[index][3] & 255;
        int pixelEntry = byteChunks[index][4] & 255;
        // Byte 5 is a single unsigned byte, so at most 255 indices; a value of 3 reads bytes 6, 7
        // and 8.
        int[] indices = new int[byteChunks[index][5] & 255];

        for (int i = 0; i < indices.length; ++i) {
            indices[i] = byteChunks[index][6 + i] & 255;
        }

        if (byteChunks[pixelEntry] == null || shortChunks[pixelEntry] == null) {
            ensureLoaded(pixelEntry);
        }

        // Read from the pixel entry at bytes 2 to 5, the same place loadSimple reads its own
        // format.
        int format = readInt(byteChunks[pixelEntry], 2);
        Sprite2 sprite = new Sprite2(index, format, shortChunks[pixelEntry], shown, 0, width, height, frameCount);
        if (indices.length != 0) {
            sprite.setFrameTable(indices);
        }

        return sprite;
    }

    public static TileMap loadEntry(int index, boolean offscreen) {
        ensureLoaded(index);
        int rows = byteChunks[index][0] & 255;
        int cols = byteChunks[index][1] & 255;
        int tileWidth = byteChunks[index][2] & 255;
        int tileHeight = byteChunks[index][3] & 255;
        int pixelEntry = byteChunks[index][4] & 255;
        // Bytes 5 and 6 form the length big-endian: 0x01 and 0x2C give 256 + 44 = 300; byte 5 is
        // not masked, so values from 0x80 up make the sum negative.
        int entryLength = (byteChunks[index][5] << 8) + (byteChunks[index][6] & 255);

        // Entry pixelEntry supplies the shorts and the format at bytes 2 to 5, not this entry.
        if (byteChunks[pixelEntry] == null || shortChunks[pixelEntry] == null) {
            ensureLoaded(pixelEntry);
        }

        int format = readInt(byteChunks[pixelEntry], 2);
        // Both constructors take cols before rows, the reverse of the header order, and receive
        // the whole header array with its length.
        return offscreen ? new OffscreenRenderer(cols, rows, byteChunks[index], entryLength, shortChunks[pixelEntry], format, tileWidth, tileHeight) : new TileMap(cols, rows, byteChunks[index], entryLength, shortChunks[pixelEntry], format, tileWidth, tileHeight);
    }

    /**
     * Drops the entry's cached chunks so the next load reads them again. With flag set, the pixel
     * entry named by byte 4 is dropped too.
     */
    public static void reset(int index, boolean flag) {
        // The length check keeps byte 4 in range, and the recursive call passes false so the drop
        // goes one level deep only.
        if (flag && byteChunks[index] != null && byteChunks[index].length > 4) {
            reset(byteChunks[index][4] & 255, false);
        }
        byteChunks[index] = null;
        shortChunks[index] = null;
    }

    /**
     * Unlike reset, always drops the pixel entry named by byte 4 along with the entry. For an
     * entry never read the byte slot is null, and the caught NullPointerException makes the call
     * do nothing.
     */
    public static void unload(int index) {
        try {
            if (byteChunks[index].length > 3) {
                resetEntry(byteChunks[index][4] & 255);
            }
            byteChunks[index] = null;
            shortChunks[index] = null;
        } catch (Exception e) {
        }

    }

    /**
     * Replaces both caches with empty 93-slot arrays; the index table stays, so the next load does
     * not read the index resource again.
     */
    public static void clearAll() {
        shortChunks = new short[93][];
        byteChunks = new byte[93][];
    }

    /**
     * Drops only the entry itself, never its pixel entry.
     */
    public static void resetEntry(int i) {
        reset(i, false);
    }

    // Each index entry has three values: packed file number and offset, total length, byte part length.
    private static void ensureLoaded(int index) {
        if (indexTable == null) {
            indexTable = readIndex(METADATA_PATH, TABLE_ENTRY_COUNT, 0);
        }

        // Entry n's values start at 3n, so entry 5 uses indexTable[15], [16] and [17].
        int offset = index * 3;
        if (byteChunks[index] == null) {
            byteChunks[index] = readBytes(DATA_PATH, indexTable[offset], indexTable[offset + 2]);
        }

        // Shorts are read only when the total length is positive, starting just past the byte
        // part: total 100 with byte part 10 gives 90 bytes, 45 shorts, read at position + 10.
        if (indexTable[offset + 1] > 0 && shortChunks[index] == null) {
            shortChunks[index] = readShorts(DATA_PATH, indexTable[offset] + indexTable[offset + 2], indexTable[offset + 1] - indexTable[offset + 2]);
        }

    }

    private static byte[] readBytes(String path, int position, int length) {
        System.gc();
        byte[] bytes = new byte[length];

        try {
            // Bits 16 to 23 of the position pick the file suffix and the low 16 bits the skip:
            // 0x020100 opens /dat2 and skips 256 bytes.
            InputStream stream = Object.class.getResourceAsStream(path + (position >> 16 & 255));
            stream.skip(position & 0xFFFF);
            // readFully fills the whole array or throws; the exception is caught, so a short file
            // yields the array zeroed past what was read.
            new DataInputStream(stream).readFully(bytes);
            stream.close();
        } catch (Exception e) {
        }

        return bytes;
    }

    private static short[] readShorts(String path, int position, int length) {
        System.gc();
        int count = length >> 1;
        short[] shorts = new short[count];

        try {
            InputStream stream = Object.class.getResourceAsStream(path + (position >> 16 & 255));
            stream.skip(position & 0xFFFF);

            for (int i = 0; i < count; ++i) {
                // Each short is two bytes big-endian; an odd length loses its last byte because
                // count halves it, and a read past the end returns -1, masked to 255, giving
                // 0xFFFF.
                shorts[i] = (short)(((stream.read() & 255) << 8) + (stream.read() & 255));
            }

            stream.close();
        } catch (Exception e) {
        }

        return shorts;
    }

    private static int[] readIndex(String path, int length, int offset) {
        // Slots never reached stay zero; more values than slots throw out of the loop, and the
        // values read so far are returned.
        int[] indices = new int[length / 3];
        byte[] buffer = new byte[3];

        try {
            InputStream stream = Object.class.getResourceAsStream(path);
            stream.skip(offset);
            int index = 0;
            DataInputStream data = new DataInputStream(stream);

            // The first byte tells the end of the stream; the other two are read in full.
            while(data.read(buffer, 0, 1) != -1) {
                data.readFully(buffer, 1, 2);
                // Bytes 0x02, 0x01, 0x00 give 0x020100, which is 131328.
                indices[index++] = ((buffer[0] & 255) << 16) + ((buffer[1] & 255) << 8) + (buffer[2] & 255);
            }

            stream.close();
        } catch (Exception e) {
        }

        return indices;
    }

    private static int readInt(byte[] bytes, int offset) {
        // Big-endian: bytes 0, 0, 1, 2 give 258, and a first byte of 0x80 or more makes the result
        // negative.
        return ((bytes[offset] & 255) << 24) + ((bytes[offset + 1] & 255) << 16) + ((bytes[offset + 2] & 255) << 8) + (bytes[offset + 3] & 255);
    }
}
