/*
 * Holds a position, size, visibility, layer and owning Container for drawable objects, with
 * axis-aligned box overlap tests. overlaps gives only a yes or no, while overlapRect also writes
 * how far the boxes overlap on each axis.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public abstract class Sprite {
  protected int x, y;
  protected int width, height;
  protected boolean visible = true;
  protected int layer;
  protected Container owner;
  
  public int getX() { return x; }
  public int getY() { return y; }
  public void setY (int y) { this.y = y; }
  public void setX (int x) { this.x = x; }
  public boolean isVisible() { return visible; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public void setWidth (int width) { this.width = width; }
  public void setHeight (int height) { this.height = height; }
  
  public abstract void draw (DirectGraphics g);
  
  /**
   * Adds deltas to the drawn position, whereas moveTo replaces it.
   */
  public void moveBy (int dx, int dy) {
    x += dx;
    y += dy;
  }
  
  public void moveTo (int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void setVisible (boolean v) {
    visible = v;
  }
  
  void setOwner (Container container) {
    owner = container;
  }

  /**
   * Tests this sprite's box against other's fields.
   */
  public boolean intersects (Sprite other) {
    return intersectsRect(other.x, other.y, other.width, other.height);
  }

  public boolean intersectsRect (int x, int y, int w, int h) {
    return overlaps(this.x, this.y, width, height, x, y, w, h);
  }
 
  /**
   * overlap needs at least two slots: [0] takes the x extent and [1] the y extent. Each slot is
   * written whenever its own axis overlaps, even when the result is false.
   */
  public static boolean overlapRect (int x1, int y1, int w1, int h1,
		                             int x2, int y2, int w2, int h2, int[] overlap) {
    boolean h = false;
    boolean v = false;
    int y1e = y1 + h1;
    int y2e = y2 + h2;
    if (y1 <= y2) {
      if (y1e >= y2) {
        overlap[1] = (y1e > y2e ? y2e : y1e) - y2;
        v = true;
      }
    } else {
      if (y2e >= y1) {
        overlap[1] = (y1e > y2e ? y2e : y1e) - y1;
        v = true;
      }
    }
    int x1e = x1 + w1;
    int x2e = x2 + w2;
    if (x1 <= x2) {
      if (x1e >= x2) {
        // Boxes that only touch count as overlapping with extent 0. For x1=0, w1=10, x2=5, w2=10:
        // min(10, 15) - 5 = 5.
        overlap[0] = (x1e > x2e ? x2e : x1e) - x2;
        h = true;
      }
    } else {
      if (x2e >= x1) {
        overlap[0] = (x1e > x2e ? x2e : x1e) - x1;
        h = true;
      }
    }
    return h && v;
  }
  
  /**
   * Same inclusive edge test as overlapRect but writes nothing.
   */
  public static boolean overlaps (int x1, int y1, int w1, int h1,
                                  int x2, int y2, int w2, int h2) {
    boolean h = false;
    boolean v = false;
    if (y1 <= y2) {
      if (y1 + h1 >= y2) {
        v = true;
      }
    } else {
      if (y2 + h2 >= y1) {
        v = true;
      }
    }
    if (x1 <= x2) {
      if (x1 + w1 >= x2) {
        h = true;
      }
    } else {
      if (x2 + w2 >= x1) {
        h = true;
      }
    }
    return h && v;
  }
}
