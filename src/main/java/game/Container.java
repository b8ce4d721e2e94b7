/*
 * Keeps an ordered list of sprites, becomes each one's owner and paints them. paint walks the list
 * from last to first, so index 0 is drawn last and ends up on top, and it stores the given x and
 * y, which sprites add to their own position when drawing. Invisible children are skipped.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

public class Container
{
  public int x = 0;

  public int y = 0;

  protected int width = 176;

  protected int height = 208;

  private Vector children = new Vector();

  public void addChild(Sprite child)
  {
    child.setOwner(this);
    children.addElement(child);
  }

  public void insertChild(Sprite child, int index)
  {
    child.setOwner(this);
    children.insertElementAt(child, index);
  }

  public void removeChild(Sprite child)
  {
    children.removeElement(child);
  }

  public int getChildCount()
  {
    return children.size();
  }

  public Sprite getChild(int index)
  {
    return (Sprite)children.elementAt(index);
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void paint(DirectGraphics graphics, int x, int y)
  {
    this.x = x;
    this.y = y;
    
    for (int i = children.size(); --i >= 0;) {
      Sprite child = (Sprite)children.elementAt(i);
      if (child.isVisible()) {
        child.draw(graphics);
      }
    }
  }

  public void clearChildren()
  {
    children.removeAllElements();
  }
}
