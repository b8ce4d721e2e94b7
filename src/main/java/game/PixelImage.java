/*
 * Renders a 16-bit pixel array once into a mutable Image of w by h, then draws that image on each
 * frame at its position plus its owner's. Collision tests compare its own x, y and size with
 * another sprite's, or with a given rectangle.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage extends Sprite {
    private Image image;
    private int spare;
    private int tileId;

    public int getTileId() {
        return this.tileId;
    }

    public PixelImage(int id, int format, short[] colors, int type, int w, int h) {
        this.tileId = id;
        this.width = w;
        this.height = h;
        this.image = Image.createImage(w, h);
        // Pixels are written starting at index 0 with a scan length of w, in the DirectGraphics
        // 4444 format (4 bits each of alpha, red, green and blue).
        DirectUtils.getDirectGraphics(this.image.getGraphics()).drawPixels(colors, false, 0, w, 0, 0, w, h, 0, 4444);
    }

    @Override // game.Sprite
    public void draw(DirectGraphics g) {
        // The g parameter is not used. x and y are the top-left corner.
        MenuScreen.instance.g.drawImage(this.image, this.x + this.owner.x, this.y + this.owner.y, Graphics.TOP | Graphics.LEFT);
    }

    @Override // game.Sprite
    public boolean intersects(Sprite other) {
        return Sprite.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height);
    }

    @Override // game.Sprite
    public boolean intersectsRect(int x, int y, int w, int h) {
        return Sprite.overlaps(this.x, this.y, this.width, this.height, x, y, w, h);
    }
}
