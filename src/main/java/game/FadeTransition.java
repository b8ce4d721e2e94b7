/*
 * Draws a shutter-style fade over the screen. Each draw grows 13 black bands by one pixel. When
 * the step passes 17, the object removes itself from the stage and sends KEY_FIRE to its target
 * once.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class FadeTransition extends Sprite {
    public static final int KEY_FIRE = 563;
    private int fadeStep;
    private Behavior target;

    public FadeTransition(Behavior target) {
        this.target = target;
        this.fadeStep = 0;
    }

    @Override // game.Sprite
    public void draw(DirectGraphics g) {
        Graphics canvas = MenuScreen.instance.g;
        canvas.setColor(0);
        for (int i = 0; i < 13; i++) {
            // The bottom edge of band i stays at (i+1)*16. At step 16 the bands cover rows 0 to
            // 208 with no gaps.
            canvas.fillRect(0, ((i + 1) << 4) - this.fadeStep, 176, this.fadeStep);
        }
        this.fadeStep++;
        if (this.fadeStep > 17) {
            this.fadeStep = 17;
            Game.instance.stage.removeChild(this);
            this.target.update(KEY_FIRE);
            this.target = null;
        }
    }
}
