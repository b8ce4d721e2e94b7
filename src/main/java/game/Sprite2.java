/*
 * A sprite whose frames are stored back to back in one pixel array, each frameArea pixels long;
 * dataOffset selects the frame drawn, optionally through frameTable, which maps frame indices to
 * stored frames and bounds the animation range. The hit box is kept apart from the drawn
 * rectangle: moveTo and moveBy carry it along, setPosition redefines it and the overlap tests use
 * it. draw passes the owner's offset, the transform and the format to drawPixels.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public class Sprite2
  extends Sprite
{
  private short[] pixels = null;

  private boolean shown = true;

  private int frameIndex;

  private int startFrame;

  private int endFrame;

  private int frameTotal;

  private int[] frameTable = null;

  private int transform;

  public int hitX;

  public int hitY;

  public int hitWidth;
  
  public int hitHeight;

  private int frameArea;
  
  private int type;

  private int dataOffset;

  private int rowStride;

  private int format;
  
  public Sprite2(int type, int format, short[] pixels, boolean shown, int dataOffset, int hitWidth, int hitHeight, int frameCount)
  {
    this.type = type;
    this.pixels = pixels;
    this.shown = shown;
    this.hitWidth = hitWidth;
    this.width = hitWidth;
    this.hitHeight = hitHeight;
    this.height = hitHeight;
    this.frameTotal = frameCount;
    this.dataOffset = dataOffset;
    // The row stride stays the constructed width, so a later narrower drawn width crops columns
    // rather than shifting rows.
    this.rowStride = hitWidth;
    this.format = format;
    
    // e.g. a 20 by 21 sprite has 420 pixels per frame.
    frameArea = (hitWidth * hitHeight);
    
    this.startFrame = 0;
    this.endFrame = frameCount;
  }

  public void setVisible(boolean flag)
  {
    shown = flag;
  }

  public boolean isVisible()
  {
    return shown;
  }

  public int getType()
  {
    return type;
  }
  
  public void setDataOffset(int offset)
  {
    dataOffset = offset;
  }
  
  public int getDataOffset()
  {
    return dataOffset;
  }
  
  public void setTransform(int transform)
  {
    this.transform = transform;
  }
  
  public int getTransform()
  {
    return transform;
  }

  public void setFrameTable(int[] frameTable)
  {
    this.frameTable = frameTable;
    startFrame = 0;
    endFrame = frameTable.length;
  }
  
  public int getFrameCount()
  {
    return frameTable.length;
  }
  
  public int getFrameTotal()
  {
    return frameTotal;
  }
  
  public int getFrame()
  {
    return frameIndex;
  }
  
  public void setFrame(int index)
  {
    frameIndex = index;
    if (frameTable != null) {
      dataOffset = (frameArea * frameTable[index]);
    } else {
      dataOffset = (frameArea * index);
    }
    // One past the last stored frame wraps to the first; e.g. 3 frames of 420 pixels and index 3
    // give 1260, which equals the array length and becomes 0.
    if (dataOffset == pixels.length) {
      dataOffset = 0;
    }
  }

  public void setAnimRange(int index, int start, int end)
  {
    this.startFrame = start; this.endFrame = end;
    // Requires a frame table.
    dataOffset = (frameArea * frameTable[index]);
    frameIndex = index;
  }
  
  public void nextFrame()
  {
    // The offset shows the current index and then the index moves, so the index runs one step
    // ahead of the drawn frame; without a table nothing changes.
    if (frameTable != null) {
      dataOffset = (frameArea * frameTable[frameIndex]);
      frameIndex += 1;
      if (frameIndex == endFrame) {
        frameIndex = startFrame;
      }
    }
  }
  
  public void previousFrame()
  {
    // The offset is taken before stepping back; from startFrame the index jumps to endFrame
    // itself.
    dataOffset = (frameArea * frameTable[frameIndex]);
    if (frameIndex == startFrame) {
      frameIndex = endFrame;
    } else {
      frameIndex -= 1;
    }
  }
  
  public void moveTo(int x, int y)
  {
    // Keeps the hit box's offset from the drawn position: x 10 and hitX 14, moved to 50, give hitX
    // 54.
    this.hitX = (x + (this.hitX - this.x));
    this.hitY = (y + (this.hitY - this.y));
    super.moveTo(x, y);
  }
  
  public void moveBy(int dx, int dy)
  {
    hitX += dx;
    hitY += dy;
    super.moveBy(dx, dy);
  }
  
  /**
   * Offsets are relative to the drawn position. Only the hit box changes; the drawn size stays the same.
   */
  public void setPosition(int x, int y, int hitWidth, int hitHeight)
  {
    this.hitX = (this.x + x);
    this.hitY = (this.y + y);
    this.hitWidth = hitWidth;
    this.hitHeight = hitHeight;
  }
  
  public boolean overlaps(Sprite2 other)
  {
    return Sprite.overlaps(hitX, hitY, hitWidth, hitHeight, other.hitX, other.hitY, other.hitWidth, other.hitHeight);
  }
  
  public boolean overlapsBox(int anotherX, int anotherY, int anotherHitWidth, int anotherHitHeight)
  {
    return Sprite.overlaps(hitX, hitY, hitWidth, hitHeight, anotherX, anotherY, anotherHitWidth, anotherHitHeight);
  }
  
  public void draw(DirectGraphics graphics)
  {
    // shown also serves as drawPixels' transparency flag; Container draws only visible children,
    // so those draws use transparency.
    graphics.drawPixels(pixels, shown, dataOffset, rowStride, x + owner.x, y + owner.y, width, height, transform, format);
  }
}
