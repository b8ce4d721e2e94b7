#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: the archive /met, /dat0.. in the
format ResourceArchive reads, and /icons.png. Plain single-colour art, dummy sound bytes and the
simplest room geometry that lets the player reach every room's exit. Run: python3 tools/make_archive.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
FORMAT = struct.pack(">i", 4444)
entries = {}  # index -> (byte part, short part)


def pixels(w, h, color, frames=1, box=None):
    """frames of w*h pixels; each frame is color[k] inside box (x0, y0, x1, y1), clear elsewhere."""
    colors = color if isinstance(color, list) else [color] * frames
    out = []
    for k, c in enumerate(colors):
        x0, y0, x1, y1 = (box[k] if isinstance(box, list) else box) or (0, 0, w, h)
        out += [c if x0 <= x < x1 and y0 <= y < y1 else 0 for y in range(h) for x in range(w)]
    return out


def image(index, w, h, color):
    entries[index] = (bytes([w, h]) + FORMAT, pixels(w, h, color))


# Sounds: 0 mission complete, 1 game over, 2 title music, 3..8 GameView.playSound ids 0..5.
for i in range(9):
    entries[i] = (bytes([i] * 16), [])

image(9, 172, 208, 0xF226)   # title picture
image(22, 64, 64, 0xF2A2)    # story banner
image(23, 120, 60, 0xFE80)   # intro image

# Sprites 31..47: (w, h, frame table, colors per pixel frame, painted box per frame), pixel entry.
SPRITES = {
    31: (20, 21, [0] * 4, 0xF888, None, 10),                  # boulder
    32: (22, 22, [0] * 4, 0xFA4A, None, 11),
    33: (20, 22, [0] * 33 + [1] * 23, [0xFC40, 0xFFF0], [(8, 12, 12, 22), None], 12),  # dynamite, blast
    34: (12, 12, [0, 1, 2], [0xFF44, 0xFFF4, 0xFF80], None, 13),  # pickups: life, bullets, dynamite
    35: (8, 8, [0] * 4, 0xFFFF, None, 14),                    # pickup sparkle
    36: (16, 16, [0] * 4, 0xF964, None, 15),                  # destructible block
    37: (6, 3, [0] * 4, 0xFFF8, None, 16),                    # bullet
    38: (22, 22, [0] * 10, 0xFD22, None, 17),                 # enemy
    39: (22, 22, [0] * 10, 0xFD2D, None, 18),                 # enemy
    40: (16, 8, [0] * 4, 0xFCCC, None, 19),                   # spikes
    41: (16, 16, [0] * 4, 0xF4CC, None, 20),
    42: (16, 16, [0] * 6, 0xFFD0, None, 21),                  # title pointer
    43: (22, 22, [0] * 4, 0xF8C4, None, 24),
    44: (20, 22, [0] * 10, 0xF2D2, None, 25),                 # player
    45: (22, 22, [0] * 8, 0xF2D2, (0, 10, 22, 22), 26),       # player crawling
    46: (16, 16, [0] * 4, 0xFA86, None, 27),                  # growing block
    47: (24, 3, [0] * 4, 0xFEEE, None, 28),                   # dart
}
for index, (w, h, table, color, box, pix) in SPRITES.items():
    frames = len(color) if isinstance(color, list) else 1
    entries[index] = (bytes([0, w, h, frames, pix, len(table)] + table), [])
    entries[pix] = (bytes([w, h]) + FORMAT, pixels(w, h, color, frames, box))

# Tiles of 8x8: 1 background, 2 floor and wall, 3 ladder, 4 ledge (room tiles, entry 30);
# HUD tiles (entry 29): 1 blank, 2 life, 3 dynamite, 4 bullet.
entries[30] = (bytes([8, 8]) + FORMAT, pixels(8, 8, [0xF112, 0xF963, 0xFCA4, 0xF6A6], 4))
entries[29] = (bytes([8, 8]) + FORMAT, pixels(8, 8, [0xF000, 0xFF44, 0xFF80, 0xFFF4], 4,
                                              [None, (1, 1, 7, 7), (3, 1, 5, 7), (2, 2, 6, 6)]))


def tile_map(index, cols, rows, tile_entry, rects, tiles):
    rect_bytes = b"".join(struct.pack(">5h", *r) for r in rects)
    entries[index] = (bytes([rows, cols, 8, 8, tile_entry]) + struct.pack(">h", len(rect_bytes))
                      + rect_bytes + bytes(tiles), [])


tile_map(48, 22, 1, 29, [], [1] * 22)  # HUD

# Rooms 0..12 (entries 49..61): width, height, start point (Room.getTypeX/Y), how it is left,
# the start floor's x range, extra floors (x0, x1, top), destructible blocks {entry: (x, y)}.
ROOMS = [
    (256, 384, 8, 74, "right", (0, 256), [], {}),
    (256, 576, 8, 74, "drop", (0, 232), [], {}),
    (256, 384, 112, -2, "right", (0, 256), [], {}),
    (496, 504, 8, 130, "drop", (0, 40), [], {}),
    (256, 616, 136, -2, "right", (0, 256), [], {30: (128, 400)}),
    (256, 592, 8, 74, "right", (0, 140), [(140, 256, 136)], {}),
    (256, 216, 8, 74, "right", (0, 256), [], {}),
    (256, 648, 8, 586, "climb", (0, 40), [], {}),
    (256, 360, 40, 330, "right", (0, 256), [], {28: (64, 240)}),
    (256, 392, 8, 362, "climb", (0, 256), [], {}),
    (256, 584, 192, 522, "right", (160, 256), [], {44: (224, 80)}),
    (256, 576, 8, 74, "drop", (0, 232), [], {}),
    (256, 512, 200, -2, "right", (0, 256), [], {34: (128, 480), 35: (224, 464)}),
]
TILE_OF_SLOT = {0: 2, 1: 2, 2: 3, 3: 4, 4: 4}
for room, (w, h, sx, sy, leave, (x0, x1), floors, blocks) in enumerate(ROOMS):
    top = sy + 22  # the player stands 22 px above the floor's top
    rects = [(0, 0, h - 8, w, 8), (1, 0, 0, 8, h), (0, x0, top, x1 - x0, 8)]
    rects += [(0, a, t, b - a, 8) for a, b, t in floors]
    # The right wall stands outside the page, past the exit line of x 247 (Room.isOutOfBounds),
    # so walkers turn on the page and the player still leaves it.
    rects.append((1, w + 12, 0, 8, h))
    if leave == "climb":
        rects.append((2, sx, -16, 16, top + 16))
    while blocks and len(rects) <= max(blocks):
        rects.append((0, -1000, -1000, 0, 0))  # padding: an entry nothing touches
    for i, (bx, by) in blocks.items():
        rects[i] = (1, bx, by, 16, 16)
    cols, rows = w // 8, h // 8
    grid = [[1] * cols for _ in range(rows)]
    for slot, x, y, rw, rh in rects:
        for r in range(max(0, y // 8), min(rows, (y + rh + 7) // 8)):
            for c in range(max(0, x // 8), min(cols, (x + rw + 7) // 8)):
                grid[r][c] = TILE_OF_SLOT[slot]
    tile_map(49 + room, cols, rows, 30, rects, [t for row in grid for t in row])

# Pack the entries into /dat0, /dat1.. (an entry's byte part must end below 64 KiB in its file).
os.makedirs(OUT, exist_ok=True)
files, index_table = [bytearray()], bytearray()
for i in range(62):
    data, shorts = entries.get(i, (b"", []))
    blob = data + b"".join(struct.pack(">H", s & 0xFFFF) for s in shorts)
    if files[-1] and len(files[-1]) + len(blob) > 0xFFFF:
        files.append(bytearray())
    position = (len(files) - 1) << 16 | len(files[-1])
    files[-1] += blob
    index_table += b"".join(v.to_bytes(3, "big") for v in (position, len(blob), len(data)))
with open(os.path.join(OUT, "met"), "wb") as f:
    f.write(index_table)
for n, blob in enumerate(files):
    with open(os.path.join(OUT, "dat%d" % n), "wb") as f:
        f.write(blob)

# /icons.png: six 16x16 icons side by side.
ICONS = [(80, 160, 255), (80, 220, 80), (240, 200, 60), (200, 90, 220), (90, 200, 220), (230, 70, 70)]
raw = (b"\0" + b"".join(bytes(ICONS[x // 16]) for x in range(96))) * 16


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


with open(os.path.join(OUT, "icons.png"), "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 96, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
