/*
 * Lets the user rebind the nine game keys one at a time. Each key press stores the key code plus a
 * fixed offset into the MenuScreen field for the current step and moves to the next prompt, which
 * paint shows. Once all nine are set, paint hands a new Back command to MenuScreen, which also
 * handles the Default, Back and Redefine commands. reset starts again from the first key.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KeyConfigCanvas
  extends Canvas
{
  private int stepIndex = 0;
  
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  public KeyConfigCanvas()
  {
    setCommandListener(MenuScreen.instance);
    addCommand(new Command("Default", Command.OK, 1));
    addCommand(new Command("Back", Command.BACK, 1));
    addCommand(new Command("Redefine", Command.ITEM, 1));
  }
  
  public void reset()
  {
    stepIndex = 0;
    repaint();
  }
  
  protected void keyPressed(int keyCode)
  {
    // The same offset is added to every stored key code.
    int code = 33024 + keyCode;
    
    if (stepIndex == 0) {
      MenuScreen.leftKeyCode = code;
    }
    if (stepIndex == 1) {
      MenuScreen.rightKeyCode = code;
    }
    if (stepIndex == 2) {
      MenuScreen.upKeyCode = code;
    }
    if (stepIndex == 3) {
      MenuScreen.downKeyCode = code;
    }
    if (stepIndex == 4) {
      MenuScreen.fireKeyCode = code;
    }
    if (stepIndex == 5) {
      MenuScreen.bombKeyCode = code;
    }
    if (stepIndex == 6) {
      MenuScreen.leftCreepKeyCode = code;
    }
    if (stepIndex == 7) {
      MenuScreen.rightCreepKeyCode = code;
    }
    if (stepIndex == 8) {
      MenuScreen.menuKeyCode = code;
    }
    // Presses after the ninth only advance the counter; nothing more is stored.
    stepIndex += 1;
    repaint();
  }
  
  protected void paint(Graphics graphics)
  {
    graphics.setColor(-1);
    // Colour -1 has all RGB bits set, so the 176 by 144 area is cleared to white.
    graphics.fillRect(0, 0, 176, 144);
    graphics.setColor(0);
    graphics.setFont(font);
    // x 88 is half of the 176 px width.
    graphics.drawString("- DEFINE KEY -", 88, 16, Graphics.HCENTER | Graphics.TOP);
    switch (stepIndex) {
    case 0: 
      graphics.drawString("LEFT ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 1: 
      graphics.drawString("RIGHT ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 2: 
      graphics.drawString("UP ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 3: 
      graphics.drawString("DOWN ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 4: 
      graphics.drawString("FIRE ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 5: 
      graphics.drawString("BOMB ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 6: 
      graphics.drawString("LEFT CREEP ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 7: 
      graphics.drawString("RIGHT CREEP ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    case 8: 
      graphics.drawString("MENU ?", 88, 78, Graphics.HCENTER | Graphics.TOP);
      break;
    default: 
      // Past the last step the canvas leaves itself from inside paint, acting as if Back had been
      // chosen.
      MenuScreen.instance.commandAction(new Command("Back", Command.BACK, 1), this);
    }
  }
}
