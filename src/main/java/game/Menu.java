/*
 * Runs the title sequence as a state machine in which update receives events: 0 is a timer tick
 * and other values are keys. changeState loads and frees resources and sets starting states.
 * update takes one step per event, and when the state changes it runs that state's entry actions
 * in its second switch. paint draws only the blinking prompt and the story text. The background
 * drops and bounces into place, a prompt blinks, then rick walks between two spots through
 * handleKey until a key chooses story (stage 0) or quit (stage 2), each reached through a
 * FadeTransition that reports back with KEY_FIRE.
 */
package game;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu extends Behavior {
  public static Menu instance;
  public static final int STATE_IDLE = 0;
  public static final int STATE_TEXT = 1;
  public static final int STATE_FLY = 2;
  public static final int STATE_LAND = 3;
  public static final int STATE_SKIP = 5;
  public static final int STATE_FADE_OUT = 6, STATE_FADE_IN = 7;
  public static final int STATE_STORY = 8, STATE_TITLE = 9, STATE_END = 10;
  public static final int STATE_BEGIN = 99, STATE_RESTART = 100;
  private static String[] STORY_LINES = new String[] {
    "Rick Ranger crash lands his", "helicopter over the Amazon while", "searching for the lost goolu tribe.",
    "But, by a terrible twist of", "fate he lands in the middle of", "a bunch of wild goolus.",
    "", "Can Rick escape these angry", "amazonian antagonists ?"};
  private Sound sound;
  private PixelImage background, hud, titleBanner;
  private Sprite2 rick;
  /**
   * Picks the animation pair handleKey drives: 0 uses animations 0 and 1, 2 uses 2 and 3. It only
   * ever holds 0 or 2.
   */
  private int stage = 0;
  private FrameSequence[] animations = new FrameSequence[4];
  /**
   * update has no case for STATE_SKIP, so nothing moves until changeState assigns a state.
   */
  public int state = STATE_SKIP;
  private int scrollStart = -46;
  /**
   * Records which fade was requested, so STATE_END can choose between story and quit once the
   * transition fires.
   */
  private int nextState;
  // scroll values are fixed point with 14 fractional bits
  private int scrollX, scrollY = 0, scrollSpeed, scrollStep = 1<<12;
  private boolean textVisible = false;
  private static long lastBlinkTime;
  
  public Menu() {
    instance = this;
  }
  
  /**
   * The argument names an action, not a stored state; only BEGIN, TEXT and RESTART assign
   * this.state. background must already be loaded by STATE_IDLE before BEGIN, RESTART or update
   * use it.
   */
  public Behavior changeState (int state) {
	  switch (state) {
	    case STATE_BEGIN:
	    	this.state = STATE_LAND;
	    	resetScene();
	    	// Runs one tick of handleKey at once, so the first animation step is not delayed.
	    	handleKey (0);
	    	break;
    	case STATE_IDLE:
        	this.background = ResourceArchive.loadSimple (23);
    		rick = ResourceArchive.loadComplex(42);
    		// Each sequence gets three rows of ten values over rick; handleKey steps
    		// animations[stage] and then animations[stage + 1].
    		animations[0] = new FrameSequence (rick, new short[][] {
    		    {0,0, 0, 0, 0, 0, 0, 0,0,0}, 
    		    {2,4,6, 4, 2,-2,-4,-6,-4,-2}, 
    		    {0,0, 0, 0, 0, 0, 0, 0,0,0}});
    		animations[1] = new FrameSequence (rick, new short[][] {
			    {0,0, 1, 1, 2, 2, 3, 3,4,4}, 
			    {4,4, 4, 4, 4, 4, 4, 4,4,4}, 
			    {1,2, 2, 2, 2, 2, 2, 2,2,1}});
    		animations[2] = new FrameSequence (rick, new short[][] {
			    {4,4, 4, 4, 4, 4, 4, 4,4,4}, 
			    {2,4, 6, 4, 2,-2,-4,-6,-4,-2}, 
			    {0,0, 0, 0, 0, 0, 0, 0,0,0}});
    		animations[3] = new FrameSequence (rick, new short[][] {
			    {4,4, 3, 3, 2, 2, 1, 1,0,0}, 
			    {-4,-4, -4, -4, -4, -4, -4, -4,-4,-4}, 
			    {-1,-2, -2, -2, -2, -2, -2, -2,-2,-1}});
    		
        	try {
		        // The null check reuses an existing Sound on repeated calls; if creation throws,
		        // sound stays null and later play and stop calls are skipped.
		        if (Game.instance.musicOn && sound == null) {
		        	sound = new Sound(ResourceArchive.getBytes(2), 1);
		    	}
    		} catch (Exception e) {}
		    break;
	    case STATE_TEXT:
	    	this.state = STATE_IDLE;
	    	break;
	    case STATE_FLY:
	    	textVisible = false;
	    	Game.instance.stage.removeChild(background);
	    	Game.instance.stage.removeChild(hud);
	    	Game.instance.stage.removeChild(rick);
	    	Game.instance.stage.removeChild(titleBanner);
	    	break;
	    case STATE_LAND:
	    	// Teardown: frees the cached entries, drops every sprite reference and clears
	    	// instance.
	    	ResourceArchive.unload(23);
	    	ResourceArchive.resetEntry (9);
	    	ResourceArchive.resetEntry (22);
	    	ResourceArchive.resetEntry (42);
	    	if (sound != null) {
	    	  sound.release();
	    	  sound = null;
	    	}
	    	background = null;
	    	rick = null;
	    	hud = null;
	    	titleBanner = null;
	    	instance = null;
	    	break;
		case STATE_RESTART:
			background.setVisible (false);
			rick.moveTo (40, 172);
			// Same reset as resetScene but always applied, with x 40 equal to targetPos, and
			// without the MenuScreen call.
			targetKey = 33022;
			targetPos = 40;
    		phase = FRAME_START;
    		stage = 0;
    		Game.instance.stage.addChild(rick);
	        hud = ResourceArchive.loadSimple (9);
	        hud.moveTo(2, 0);
	        Game.instance.stage.addChild (hud);
	        this.state = STATE_LAND;
	        break;
	  }
	  return this;
  }
  
  /**
   * changeState in another form: applies the state and returns the plain tick.
   */
  public long ticksFor (int state) {
    changeState (state);
    return 0;
  }
  
  public boolean isEngaged() {
    // Returns false only while state holds a fade value, which update replaces with STATE_END in
    // the same call.
    return state != STATE_FADE_OUT && state != STATE_FADE_IN;
  }
  
  public void paint (Graphics g) {
    if (!textVisible) return;
    switch (state) {
      case STATE_FLY:
	        g.setColor (0xffffff);
	        g.setFont (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    	  g.drawString ("-PUSH KEY-", 48, 166, Graphics.TOP | Graphics.LEFT);
    	  break;
      case STATE_STORY:
      case STATE_TITLE:
	        g.setFont (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    	  g.setColor (0xffffff);
    	  g.drawString ("South America 1965", 88, 4, Graphics.HCENTER | Graphics.TOP);
    	  int y = 88;
    	  for (int i = 0; i < STORY_LINES.length; i++) {
    		  g.drawString (STORY_LINES[i], 88, y, Graphics.HCENTER | Graphics.TOP);
    		  // Blank lines advance 8 pixels, others 13; the eight text lines and one blank end at
    		  // y = 88 + 8*13 + 8 = 200.
    		  y += STORY_LINES[i].length() == 0 ? 8 : 13;
    	  }
    	  break;
    }
  }
  
  public void update(long event) {
    // Compared at the end, so entry actions run only on the call where state changed.
    int prevState = state;
    switch (state) {
      case STATE_IDLE:
        if (event == 0) {
          Game.instance.stage.addChild(background);
          state = STATE_TEXT;
          // 753664 is 46 in the 14-bit format, so the drop starts one step above -46 pixels.
          scrollY = -scrollStep - 753664;
        }
      // IDLE falls through on purpose, so the first tick also moves the background.
      case STATE_TEXT:
        if (event == 0) {
          this.scrollSpeed += this.scrollStep;
          this.scrollY += this.scrollSpeed;
          // bounce back, doubling the step until it overflows
          if (this.scrollY > 1474560) {
            this.scrollY -= this.scrollSpeed;
            this.scrollSpeed = -this.scrollSpeed;
            this.scrollStep <<= 1;
            
            // Starting at 1<<12, the nineteenth doubling reaches 1<<31, which is negative and ends
            // the bounce.
            if (this.scrollStep < 0) {
              state = STATE_FLY;
            }
          }
          background.moveTo(28 + (scrollX>>14), scrollY>>14);
        }
        break;
      case STATE_FLY:
        // Toggles the prompt at most every 500 ms and only on ticks.
        if (event == 0 && System.currentTimeMillis() - lastBlinkTime > 500) {
          lastBlinkTime = System.currentTimeMillis();
          textVisible = !textVisible;
        }
        if (MenuScreen.instance.isKeyEvent (event)) {
          state = STATE_LAND;
          textVisible = false;
        }
        break;
      case STATE_LAND:
        if ((event == 0) || (event == 33023) || (event == 33022)) {
        	handleKey (event);
        } else if ((event == 33056) || (event == 33019)) {
          // Stage 0 leads to the story and stage 2 to quit; during other events nothing changes.
          if (stage == 0) {
            state = STATE_FADE_IN;
          }
          if (stage == 2) {
            state = STATE_FADE_OUT;
          }
        }
        break;
      case STATE_STORY:
        // Hides hud on every event while in the story.
        hud.setVisible(false);
        if (MenuScreen.instance.isKeyEvent (event)) {
          state = STATE_TITLE;
        }
        break;
      case STATE_TITLE:
        if (event == FadeTransition.KEY_FIRE) {
          SceneManager.handleAction (SceneManager.SCENE_MENU);
          Game.instance.startStage (SceneManager.SCENE_GAME);
        }
        break;
      case STATE_END:
        if (event == FadeTransition.KEY_FIRE) {
          if (Game.instance.musicOn && sound != null) {
            try {
              sound.stop();
            } catch (Exception e) {}
          }
          // FADE_IN came from stage 0; any other request swaps in an empty Container and quits.
          if (nextState == STATE_FADE_IN) {
            state = STATE_STORY;
          } else {
            Game.instance.stage = new Container();
            SceneManager.showScene (SceneManager.SCENE_QUIT);
          }
        }
        break;
    }
    
    if (prevState == state) return;
    
    switch (state) {
      // Falls through so that entering LAND also restarts the blink clock.
      case STATE_LAND:
        if (Game.instance.musicOn && sound != null) {
          try {
            sound.play (1);
          } catch (Exception e) {}
        }
        resetScene();
      case STATE_FLY:
        lastBlinkTime = System.currentTimeMillis();
        break;
      case STATE_FADE_IN:
      case STATE_FADE_OUT:
        // Inserted at index 0; state becomes END in the same call, and the transition later sends
        // KEY_FIRE back.
        Game.instance.stage.insertChild (new FadeTransition (this), 0);
        nextState = state;
        state = STATE_END;
        break;
      case STATE_STORY:
        Game.instance.stage.removeChild (hud);
        Game.instance.stage.removeChild (rick);
        textVisible = true;
        titleBanner = ResourceArchive.loadSimple (22);
        titleBanner.moveTo(56, 19);
        // Replaces the whole stage, leaving only the banner drawn under the paint text.
        Game.instance.stage = new Container();
        Game.instance.stage.addChild (titleBanner);
        break;
      case STATE_TITLE:
        Game.instance.stage.insertChild (new FadeTransition (this), 0);
        break;
    }
  }
  
  private void resetScene() {
    MenuScreen.instance.setStateAndRepaint (MenuScreen.STATE_PLAY_ALT);
    background.setVisible(false);
    // rick is repositioned and the cycle reset only while its y is 0. Otherwise position
    // and phase carry over.
    if (rick.getY() == 0) {
        rick.moveTo (42, 172);
    	targetKey = 33022;
    	targetPos = 40;
    	phase = FRAME_START;
    	stage = 0;
    }
    Game.instance.stage.addChild(rick);
    // Loads and adds hud on every call, whatever rick's y was.
    hud = ResourceArchive.loadSimple (9);
    hud.moveTo(2, 0);
    Game.instance.stage.addChild (hud);
  }
  
  private final int FRAME_START = 0, FRAME_ONE = 1, FRAME_TWO = 2, FRAME_THREE = 3;
  private final int FRAME_FOUR = 4;
  private int phase = FRAME_START;
  private int targetKey = 33022;
  private int targetPos = 40;
  
  /**
   * Each call can cascade through several phases: START steps animations[stage] until targetKey
   * arrives, ONE steps it until rick reaches targetPos, and TWO steps animations[stage + 1] until
   * advance returns true. Then stage, key and position swap between 0/33022/40 and 2/33023/80.
   */
  private void handleKey (long event) {
    if (phase == FRAME_START && event == 0) {
      animations[stage].advance();
    }
    
    if (phase == FRAME_START && event == targetKey)
      phase = FRAME_ONE;
    
    if (phase == FRAME_ONE && event == 0 && rick.getX() != targetPos)
      animations[stage].advance();
      
    // Accepting targetPos + 2 lets the x of 42 set by resetScene count as arriving at 40; on that
    // same tick the TWO check below runs at once.
    if (phase == FRAME_ONE && event == 0 && 
    		(rick.getX() == targetPos || rick.getX() == targetPos + 2))
      phase = FRAME_TWO;
    	
    if (phase == FRAME_TWO && event == 0 && animations[stage + 1].advance()) {
      phase = FRAME_START;
      if (stage == 0) {
        stage = 2;
        targetKey = 33023;
        targetPos = 80;
      } else {
        stage = 0;
        targetKey = 33022;
        targetPos = 40;
      }
    }
  }
}
