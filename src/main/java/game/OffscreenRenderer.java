/*
 * Renders a tile map once into an off-screen image and afterwards only copies that image. The
 * first paint creates the image, draws every tile into it from the shared pixel array and drops
 * the pixel and tile data; later paints blit the cached image at the owner's position. draw
 * ignores its argument and paints through MenuScreen's graphics. dispose takes it off the stage
 * and clears the static instance.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenRenderer
  extends TileMap
{
  private int[] tileOffsets = new int[tileCount];

  public static OffscreenRenderer instance;
  public Image image;
  public DirectGraphics directGraphics;
  
  public OffscreenRenderer(int cols, int rows, byte[] data, int entryLength, short[] pixels, int format, int tileWidth, int tileHeight)
  {
    super(cols, rows, data, entryLength, pixels, format, tileWidth, tileHeight);
    
    for (int i = 1; i < tileOffsets.length; i++) {
      // The + binds tighter than <<, so tile i starts i times 2 to the power colShift + rowShift
      // into the pixels; with shifts of 4 and 4, tile 3 starts at 768. Slot 0 stays 0.
      tileOffsets[i] = (i << colShift + rowShift);
    }
    instance = this;
  }
  
  public void dispose()
  {
    Game.instance.stage.removeChild(this);
    image = null;
    directGraphics = null;
    tileOffsets = null;
    pixels = null;
    tiles = null;
    instance = null;
  }
  
  public void paint(Graphics graphics) {
    if (image == null) {
      // Garbage is collected before allocating the full-size image.
      System.gc();
      image = Image.createImage(getWidth(), getHeight());
      directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
      drawTiles(directGraphics);
    }
    graphics.drawImage(image, owner.x, owner.y, Graphics.TOP | Graphics.LEFT);
  }
  
  public void draw(DirectGraphics graphics) {
    paint(MenuScreen.instance.g);
  }
  
  private void drawTiles(DirectGraphics graphics)
  {
    if (pixels == null) {
      return;
    }
    int py = 0;
    for (int row = 0; row < rows; row++) {
      int px = 0;
      for (int col = 0; col < cols; col++) {
        // Tile numbers are 1-based, so tile n reads offset slot n - 1.
        graphics.drawPixels(pixels, false, tileOffsets[(tiles[col][row] - 1)], tileWidth, px, py, tileWidth, tileHeight, 0, format);
        px += tileWidth;
      }
      py += tileHeight;
    }
    
    // Data is dropped after the first pass, so a later redraw returns at the null check.
    pixels = null;
    tiles = null;
    directGraphics = null;
  }
  
  public void redraw() {
    drawTiles(directGraphics);
  }
}
