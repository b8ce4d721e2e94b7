// Stand-in for the Nokia UI API, which no registry serves: written from its callers here.
// Draws 16-bit pixel arrays onto a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Pixels in the 4444 format (4 bits each of alpha, red, green, blue), row by row from offset
     * with scanlength between rows. Without transparency every pixel is drawn opaque; with it,
     * pixels of alpha 0 are left out. Only the part inside the clip is drawn.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        for (int row = top - y; row < bottom - y; row++) {
            for (int col = left - x; col < right - x; col++) {
                int source = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + row * scanlength + source];
                int alpha = transparency ? (p >> 12) & 15 : 15;
                argb[(row + y - top) * w + col + x - left] = alpha * 0x11000000
                        | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        // The emulator's drawRGB stores alpha instead of blending, so clear pixels are skipped.
        for (int row = 0; row < bottom - top; row++) {
            for (int col = 0; col < w;) {
                int start = col;
                while (col < w && argb[row * w + col] >>> 24 != 0) {
                    col++;
                }
                if (col > start) {
                    graphics.drawRGB(argb, row * w + start, w, left + start, top + row, col - start, 1, false);
                }
                col++;
            }
        }
    }
}
