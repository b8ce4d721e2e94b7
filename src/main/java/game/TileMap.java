/*
 * Holds a grid of tile numbers drawn from one shared pixel array, plus rectangular TileEntry
 * records parsed from the same byte data. The constructor fills tiles and entries from the data.
 * draw blits each nonzero tile. findEntriesIn tests a sprite's hit box, shifted by a step, against
 * each entry offset by the map position, and returns the hits grouped by each entry's slot. The
 * player logic branches on which slots come back filled.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public class TileMap extends Sprite {
    protected int format;
    protected int cols;
    protected boolean transparent = true;
    protected int colShift;
    protected int rows;
    protected int rowShift;
    protected int tileCount;
    protected short[] pixels;
    protected int tileHeight;
    protected int tileWidth;
    protected byte[][] tiles;
    protected byte[] extraBytesA = new byte[0];
    protected byte[] extraBytesB = new byte[0];
    protected TileEntry[] entries;

    /**
     * data layout: 7 header bytes, then entryLength bytes of 10-byte entries, then cols * rows tile
     * bytes row by row. tiles is indexed [column][row].
     */
    public TileMap(int cols, int rows, byte[] data, int entryLength, short[] pixels, int format, int tileWidth, int tileHeight) {
        this.pixels = pixels;
        this.format = format;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cols = cols;
        this.rows = rows;
        this.width = cols * tileWidth;
        this.height = rows * tileHeight;
        this.tiles = new byte[cols][rows];
        // Tiles start after the header and the entries. Each byte is a tile number, with 0 meaning
        // empty.
        int offset = 7 + entryLength;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                this.tiles[c][r] = data[offset];
                offset++;
            }
        }
        if (entryLength != 0) {
            // entryLength should be a multiple of 10. For example, 30 gives 3 entries read at offsets
            // 7, 17 and 27.
            this.entries = new TileEntry[entryLength / 10];
            int idx = 0;
            int i = 7;
            while (i < entryLength) {
                this.entries[idx] = new TileEntry(idx, data, i);
                i += 10;
                idx++;
            }
        }
        // bit counts of the tile size, used to turn a tile number into a pixel offset
        int bits = 0;
        while (tileWidth >> bits != 0) {
            bits++;
        }
        // colShift is floor(log2(tileWidth)): 16 needs 5 bits, which gives 4. For power-of-two
        // sizes, the draw offset (n-1) << (colShift+rowShift) equals (n-1) * w * h.
        this.colShift = bits - 1;
        bits = 0;
        while (tileHeight >> bits != 0) {
            bits++;
        }
        this.rowShift = bits - 1;
        this.tileCount = pixels.length / (tileWidth * tileHeight);
    }

    public void setEntries(TileEntry[] entries) {
        this.entries = entries;
    }

    public TileEntry[] getEntries() {
        return this.entries;
    }

    public TileEntry getEntry(int i) {
        return this.entries[i];
    }

    public void setEntry(int i, TileEntry entry) {
        this.entries[i] = entry;
    }

    public void setEntryIndex(int i, int index) {
        // An index past the end is ignored. The slot value must stay within 0 to 4 for
        // findEntriesAt.
        if (i < this.entries.length) {
            this.entries[i].slot = index;
        }
    }

    public void setTransparent(boolean b) {
        this.transparent = b;
    }

    public int getColumns() {
        // The counts come from the array itself. getRows reads column 0, so it needs at least one
        // column.
        return this.tiles.length;
    }

    public int getRows() {
        return this.tiles[0].length;
    }

    /**
     * Places the map at x, y, the position that entry probes add to each entry.
     */
    public void fillTiles(int x, int y) {
        moveTo(x, y);
    }

    public void fillTiles(int startX, int startY, int w, int h, int value) {
        // The range is clipped at cols and rows, so startX and startY must be 0 or more.
        int maxX = startX + w < this.cols ? startX + w : this.cols;
        int maxY = startY + h < this.rows ? startY + h : this.rows;
        for (int i = startX; i < maxX; i++) {
            for (int j = startY; j < maxY; j++) {
                this.tiles[i][j] = (byte) value;
            }
        }
    }

    public TileEntry[] findEntries(Sprite2 checkSprite) {
        return findEntriesIn(checkSprite, 0, 0);
    }

    public TileEntry[] findEntriesIn(Sprite2 checkSprite, int dx, int dy) {
        return findEntriesAt(checkSprite.hitX, checkSprite.hitY, checkSprite.hitWidth, checkSprite.hitHeight, dx, dy);
    }

    private TileEntry[] findEntriesAt(int x, int y, int width, int height, int dx, int dy) {
        // Returns null when the map has no entries, and otherwise a 5-slot array. Each entry lands
        // at its slot, so a later overlapping entry with the same slot replaces an earlier one. A
        // slot outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        TileEntry[] result = null;
        if (this.entries != null) {
            result = new TileEntry[5];
            for (int i = 0; i < this.entries.length; i++) {
                // Entry rectangles are map-local, so the map's x and y are added to them. The
                // probe is the hit box moved by dx and dy.
                if (Sprite.overlaps(x + dx, y + dy, width, height, this.x + this.entries[i].offsetX, this.y + this.entries[i].offsetY, this.entries[i].width, this.entries[i].height)) {
                    result[this.entries[i].slot] = this.entries[i];
                }
            }
            return result;
        }
        return result;
    }

    @Override // game.Sprite
    public void draw(DirectGraphics g) {
        int offY = 0;
        for (int row = 0; row < this.rows; row++) {
            int offX = 0;
            for (int col = 0; col < this.cols; col++) {
                int tile = this.tiles[col][row];
                if (tile != 0) {
                    // Example: with 16x16 tiles the shift is 8, so tile 3 starts at pixel (3-1) <<
                    // 8 = 512.
                    int offset = (tile - 1) << (this.colShift + this.rowShift);
                    // Each tile's pixels are stored contiguously with a scan length of tileWidth.
                    // Positions start at 0, 0 without the map's x and y.
                    g.drawPixels(this.pixels, this.transparent, offset, this.tileWidth, offX, offY, this.tileWidth, this.tileHeight, 0, this.format);
                }
                offX += this.tileWidth;
            }
            offY += this.tileHeight;
        }
    }

    public class TileEntry {
        public int height;
        public int index;
        public int offsetX;
        public int offsetY;
        public int slot;
        public int width;

        /**
         * Each entry is five big-endian signed shorts: slot, x, y, width and height.
         */
        public TileEntry(int index, byte[] data, int offset) {
            this.index = index;
            this.slot = readShort(data, offset);
            this.offsetX = readShort(data, offset + 2);
            this.offsetY = readShort(data, offset + 4);
            this.width = readShort(data, offset + 6);
            this.height = readShort(data, offset + 8);
        }

        public void setOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        private short readShort(byte[] data, int offset) {
            // The high byte keeps its sign and the low byte is masked. Bytes 0x01 0x2C give 300,
            // and bytes 0xFF 0xFE give -2.
            return (short) ((data[offset] << 8) + (255 & data[offset + 1]));
        }
    }
}
