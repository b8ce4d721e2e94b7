/*
 * Drives one map object, picked by a numeric kind when constructed, through a small numbered mode
 * machine. The constructor loads its sprite from ResourceArchive and sets speed limit, vertical
 * step, hit box and a multi-use timer; after that the code branches on the sprite's type id. Each
 * update runs a per-type reaction (collisions found through GameView, growth, speed decay), then
 * the per-mode logic, then entry actions if the mode changed, and on tick 0 moves the sprite.
 * changeState(1) puts the object in play, changeState(2) takes it off GameView and the stage, and
 * changeState(3) releases the sprite and must come last.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public class Actor extends Behavior {
	
	/**
	 * Mode values; update's switches use the plain numbers 1 to 5, which equal these constants.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_CHASE = 1;
	public static final int STATE_ATTACK = 2;
	public static final int STATE_HIT = 3;
	public static final int STATE_WALK = 4;
	public static final int STATE_JUMP = 5;
	
	public Sprite2 sprite;
	
	public boolean dirty = false;
	public boolean active = true;
	public int startX;
	public int startY;
	public int typeId;
	
	/**
	 * True from changeState(1) until changeState(2); isEngaged reports it.
	 */
	private boolean engaged = false;
	/**
	 * Set by updateHitState when the 20 by 21 box is outside hitBox, cleared by onCollision; in
	 * mode 5 it decides whether a type 47 object leaves the stage or respawns.
	 */
	private boolean hitPending = false;
	private FrameSequence animation;
	
	private int mode = STATE_IDLE;
	private int speed = 0;
	/**
	 * Vertical step applied on each moving tick: defaultDelay while in mode 1, 0 in mode 2.
	 */
	private int moveStep = 0;
	private int defaultDelay = 0x4;
	private int maxSpeed = 0x4;
	/**
	 * Reused per kind: a variant marker of 2, a sign taken from direction, a stored target size, a
	 * call counter or a millisecond timestamp.
	 */
	private long timer = 0L;
	
	/**
	 * Holds x, y, width, height; the all-zero default has width plus height 0, which onCollision
	 * and updateHitState treat as matching any position.
	 */
	private int[] hitBox = new int[4];
	
	public Actor(int p, int startX, int startY, int direction, int[] box) {
		
	    switch (p) {
	    // Kind 133 sets the timer to 2 and falls through into kind 0; a timer of 2 is what the
	    // type 38/39 branches in update and changeState test to steer toward GameStateMachine's x
	    // and to skip re-inserting the sprite.
	    case 133: 
	      this.timer = 2L;
	    
	    case 0: 
	      sprite = ResourceArchive.loadComplex(38);
	      sprite.setAnimRange(2, 2, 7);
	      sprite.setPosition(2, 2, 20, 19);
	      // Only the fall-through kind inserts its sprite on the stage here.
	      if (p == 133) {
	        Game.instance.stage.insertChild(sprite, 1);
	        if (direction > 0) {
	          sprite.setTransform(DirectGraphics.FLIP_HORIZONTAL);
	        }
	      }
	      break;
	      
	    case 1: 
	      sprite = ResourceArchive.loadComplex(37);
	      dirty = true;
	      maxSpeed = 0x8;
	      defaultDelay = 0x0;
	      break;
	      
	    // Same fall-through pattern as 133 into 0.
	    case 134: 
	      timer = 2L;
	      
	    case 2: 
	      sprite = ResourceArchive.loadComplex(39);
	      sprite.setAnimRange(2, 2, 6);
	      sprite.setPosition(2, 2, 20, 19);
	      if (p == 134) {
	        Game.instance.stage.insertChild(sprite, 1);
	        if (direction > 0) {
	          sprite.setTransform(DirectGraphics.FLIP_HORIZONTAL);
	        }
	      }
	      break;
	      
	    case 3: 
	      sprite = ResourceArchive.loadComplex(40);
	      sprite.setFrame(direction);
	      maxSpeed = 0;
	      defaultDelay = 0;
	      dirty = true;
	      active = true;
	      break;
	      
	    case 6: 
	      sprite = ResourceArchive.loadComplex(32);
	      sprite.setPosition(4, 0, 17, 21);
	      maxSpeed = 0;
	      defaultDelay = 0;
	      animation = new FrameSequence(sprite, GameView.sprite32Frames);
	      dirty = true;
	      active = true;
	      break;
	      
	    case 8: 
	      sprite = ResourceArchive.loadComplex(41);
	      maxSpeed = 0;
	      defaultDelay = 0;
	      dirty = true;
	      active = true;
	      break;
	      
	    case 9: 
	      sprite = ResourceArchive.loadComplex(36);
	      maxSpeed = 0;
	      defaultDelay = 0;
	      if (direction == 0) {
	        animation = new FrameSequence(sprite, GameView.sprite36Frames);
	      }
	      if (direction < 0) {
	        animation = new FrameSequence(sprite, GameView.sprite36LeftFrames);
	      }
	      if (direction > 0) {
	        animation = new FrameSequence(sprite, GameView.sprite36RightFrames);
	      }
	      // Only the sign is used later: type 36 passes 1 to applyModifier when the timer is
	      // negative, otherwise 0.
	      timer = direction;
	      break;
	      
	    case 128: 
	      sprite = ResourceArchive.loadComplex(31);
	      sprite.setVisible(false);
	      dirty = true;
	      break;
	      
	    case 129: 
	      sprite = ResourceArchive.loadComplex(33);
	      maxSpeed = 0x8;
	      defaultDelay = 0x4;
	      // End index 0 is never reached by a climbing frame index, so nextFrame keeps counting
	      // past 30 until update sees frame 31 and switches the range.
	      sprite.setAnimRange(0, 30, 0);
	      sprite.setPosition(7, 8, 10, 13);
	      active = false;
	      dirty = false;
	      break;
	      
	    case 130: 
	      sprite = ResourceArchive.loadComplex(47);
	      sprite.setPosition(0, 1, 24, 1);
	      dirty = true;
	      active = true;
	      maxSpeed = 0x8;
	      defaultDelay = 0x0;
	      // Timestamp for the 2000 ms respawn delay in mode 5.
	      timer = System.currentTimeMillis();
	      break;
	      
	    case 131:
		   sprite = ResourceArchive.loadComplex(46);
		   // the full size is kept as the target, the sprite then grows from zero
		   if (direction == 0) {
		     timer = sprite.getWidth();
		     sprite.setFrame(0);
		     sprite.setWidth(0);
		   }
		   if (direction == -1) {
		     timer = sprite.getHeight();
		     sprite.setFrame(1);
		     sprite.setHeight(0);
		   }
		   maxSpeed = 0x0;
		   defaultDelay = 0x0;
		   dirty = true;
		   active = true;
	    	   break;
	      
	    case 132: 
	      sprite = ResourceArchive.loadComplex(43);
	      maxSpeed = 0x0;
	      defaultDelay = 0x0;
	      animation = new FrameSequence(sprite, 
	        direction == 0 ? GameView.sprite43Frames : GameView.sprite43AltFrames);
	      
	      dirty = true;
	      active = true;
	      sprite.setPosition(2, 0, 20, 21);
	      // Kinds that insert their sprite here rely on changeState(1) not inserting it a second
	      // time.
	      Game.instance.stage.insertChild(sprite, 1);
	    }
	    

	    typeId = sprite.getType();
	    this.startX = startX;
	    this.startY = startY;
	    
	    // A null box keeps the all-zero default.
	    if (box != null) {
	      hitBox = box;
	    }
	    sprite.moveTo(startX, startY);
	    // Direction above zero moves right at maxSpeed, zero or below moves left; e.g. maxSpeed 8
	    // and direction -1 give speed -8.
	    speed = (direction > 0 ? maxSpeed : -maxSpeed);
	}
	
	public void update(long tick) {
		// Saved so the entry actions after the mode logic run only on the update where the mode
		// changed.
		int prevMode = mode;
		
	    switch (typeId) {
	    case 32: {
	      // A touching type 37 object starts the animation in mode 1 and resets the hit box to 21
	      // by 15.
	      Actor target = GameView.instance.findColliding(sprite);
	      if ((target != null) && (target.typeId == 37) && 
	        (mode != 1)) {
	        sprite.setPosition(0, 5, 21, 15);
	        mode = 1;
	      }
	      break;
	    }
	      
	    case 33: 
	      // Counts calls; every second call moves speed one step toward zero, so speed 8 stops
	      // after 16 calls, and a count over 100 ends the object.
	      timer += 1L;
	      if ((timer % 2L == 0L) && (speed != 0)) {
	        if (speed > 0) {
	          speed -= 1;
	        } else {
	          speed += 1;
	        }
	      }
	      // Frame 31 starts the range 33 to 54 with active and dirty on; frames above 49 turn them
	      // off again and frames above 52 end the object through mode 5.
	      if (sprite.getFrame() == 31) {
	        sprite.setPosition(4, 2, 16, 19);
	        active = true;
	        dirty = true;
	        sprite.setAnimRange(33, 33, 55);
	        if (Game.instance.soundOn) {
	          GameView.instance.playSound(4);
	        }
	      }
	      if (sprite.getFrame() > 49) {
	        active = false;
	        dirty = false;
	      }
	      if ((timer > 100L) || (sprite.getFrame() > 52)) {
	        mode = 5;
	      }
	      break;
	      
	    case 36: 
	    case 41: {
	      // Only a type 33 object inside hitBox triggers this, and only once, since mode 3 blocks
	      // a repeat.
	      Actor target = GameView.instance.findCollidingInBox(sprite, hitBox);
	      if ((target != null) && (target.typeId == 33) && 
	        (mode != 3)) {
	        if (typeId == 36) {
	          Room.instance.applyModifier(timer < 0L ? 1 : 0, 4);
	        }
	        if (Room.instance.roomType != 6) {
	          dirty = true;
	          active = true;
	        }
	        mode = 3;
	      }
	      break;
	    }
	      
	    case 38: 
	    case 39: {
	      Actor target = GameView.instance.findColliding(sprite);
	      // Any colliding object starts the hit animation; a touching type 37 or 47 object is also
	      // taken out of play through changeState(2).
	      if ((target != null) && (mode != 3)) {
	        mode = 3;
	        animation = new FrameSequence(sprite, GameView.hitFrames);
	        if (Game.instance.soundOn) {
	          GameView.instance.playSound(0);
	        }
	        if ((target.typeId == 37) || (target.typeId == 47)) {
	          target.changeState(2);
	        }
	        
	      }
	      
	      break;
	    }
	      
	    case 46: 
	      // grows one pixel per tick until the stored size is reached
	      if (sprite.getFrame() == 0) {
	        if (sprite.getWidth() < timer) {
	          sprite.setWidth(sprite.getWidth() + 1);
	        }
	      } else if (sprite.getHeight() < timer) {
	        sprite.setHeight(sprite.getHeight() + 1);
	        // Moving up by the same pixel keeps the bottom edge in place while the height grows.
	        sprite.moveBy(0, -1);
	      } else if (sprite.getHeight() > timer) {
	        // A height above the stored size is cut back to it.
	        sprite.setHeight((int)timer);
	      }
	    }
	    

	    switch (mode) {
	    case 1: 
	      // Types 32 and 43 step their animation here and go to mode 4 when it finishes, stamping
	      // the time on each step; other types fall by moveStep and land in mode 2 once a tile
	      // entry is found at the next position.
	      if (tick == 0L) {
	        if ((typeId == 32) || (typeId == 43)) {
	          if (animation.advance()) {
	            mode = 4;
	          }
	          timer = System.currentTimeMillis();
	        } else {
	          // A hit at the current height stops types 38/39 only when slot 3 is also set, and
	          // turns type 33 around.
	          TileMap.TileEntry[] hits = Room.instance.currentPage.findEntriesIn(sprite, speed, 0);
	          if ((hits[0] != null) || (hits[1] != null)) {
	            if (((typeId == 38) || (typeId == 39)) && (hits[3] != null)) {
	              speed = 0;
	            }
	            if (typeId == 33) {
	              speed = (-speed);
	            }
	          }
	          TileMap.TileEntry[] moveHits1 = Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep);
	          if ((moveHits1[0] != null) || (moveHits1[1] != null) || 
	            (moveHits1[3] != null) || (moveHits1[4] != null)) {
	            mode = 2;
	          }
	        }
	      }
	      
	      break;
	      
	    case 2: 
	      if (tick == 0L) {
	        // Probes one pixel below: no entry in slots 0, 1, 3 or 4 means no ground, so the
	        // object falls in mode 1, except types 37 and 47 which keep going.
	        TileMap.TileEntry[] hits = Room.instance.currentPage.findEntriesIn(sprite, 0, 1);
	        boolean fall = (hits[0] == null) && (hits[1] == null) && (hits[3] == null) && (hits[4] == null);
	        
	        if (fall) {
	          if ((typeId != 47) && (typeId != 37)) {
	            mode = 1;
	          }
	        } else {
	          moveStep = 0;
	          // Out of bounds means left of 0 or right of the page width.
	          boolean outOfBounds = (sprite.getX() < 0) || 
	            (sprite.getX() > Room.instance.getPageWidth());
	          
	          boolean obstacle = false;
	          
	          switch (typeId) {
	          case 31: 
	            if (outOfBounds) {
	              mode = 5;
	            } else {
	              TileMap.TileEntry[] moveHits = Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep);
	              // Type 31 turns around at a collision only when slot 1 is empty.
	              if ((hasCollision(moveHits)) && (moveHits[1] == null)) {
	                speed = (-speed);
	              }
	            }
	            break;
	          case 33: {
	            TileMap.TileEntry[] moveHits = Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep);
	            if ((moveHits[0] != null) || (moveHits[1] != null) || (moveHits[3] != null)) {
	              speed = (-speed);
	            }
	            break;
	          }
	          case 37: 
	          case 47: {
	            TileMap.TileEntry[] moveHits = Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep);
	            // Types 37 and 47 end at the first wall or page edge instead of turning.
	            if (((moveHits[0] != null) || (moveHits[1] != null)) || 
	              (outOfBounds)) {
	              mode = 5;
	            }
	            break;
	          }
	          case 38: 
	          case 39: 
	            if (timer == 2L) {
	              // Tracking variant: heads toward GameStateMachine's x with a 2 pixel dead zone,
	              // e.g. dx 10 gives maxSpeed and dx -1 gives 0, and stops rather than turns at a
	              // wall.
	              int dx = GameStateMachine.instance.getPosX() - sprite.getX();
	              speed = (dx > 2 ? maxSpeed : dx < -2 ? -maxSpeed : 0);
	              if (hasCollision(Room.instance.currentPage.findEntriesIn(sprite, speed, 0))) {
	                speed = 0;
	              }
	              break;
	            }
	            if (hasCollision(Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep))) {
	              speed = (-speed);
	            }
	            break;
	          default: 
	            if (hasCollision(Room.instance.currentPage.findEntriesIn(sprite, speed, moveStep))) {
	              speed = (-speed);
	            }
	            break;
	          }
	          
	        }
	      }
	      
	      break;
	      
	    case 3: 
	      // Mode 3 lasts until the animation reports its end, or a single tick without an
	      // animation, then passes to mode 5.
	      if ((tick == 0L) && (animation == null)) {
	        mode = 5;
	      }
	      if ((tick == 0L) && (animation != null) && (animation.advance())) {
	        mode = 5;
	      }
	      break;
	      
	    case 4: 
	      // Type 43 waits 5000 ms after its last animation step before replaying it in mode 1.
	      if ((typeId == 43) && (System.currentTimeMillis() - timer > 5000L)) {
	        mode = 1;
	      }
	      if (typeId == 32) {
	        sprite.setPosition(4, 0, 17, 21);
	        sprite.setFrame(0);
	      }
	      break;
	      
	    case 5: 
	      // Mode 5 hides the sprite on each update; only type 47, once 2000 ms pass after its
	      // timestamp, either leaves the stage when hitPending is set or reappears at its start in
	      // mode 2 with a new timestamp.
	      boolean reset = (typeId == 47) && (System.currentTimeMillis() - timer > 2000L);
	      
	      sprite.setVisible(false);
	      if (reset) {
	        if (hitPending) {
	          animation = null;
	          engaged = false;
	          Game.instance.stage.removeChild(sprite);
	        } else {
	          timer = System.currentTimeMillis();
	          sprite.setVisible(true);
	          sprite.moveTo(startX, startY);
	          mode = 2;
	        }
	      }
	    }
	    

	    if (prevMode != mode) {
	      switch (mode) {
	      case 1: 
	        // Mode 1 entry: the vertical step becomes defaultDelay and horizontal motion stops,
	        // except for type 33, which keeps drifting.
	        moveStep = defaultDelay;
	        if (typeId != 33) {
	          speed = 0;
	        }
	        break;
	      case 2: 
	        moveStep = 0;
	        if (typeId == 38) {
	          sprite.setAnimRange(2, 2, 7);
	        }
	        if (typeId == 39) {
	          sprite.setAnimRange(2, 2, 6);
	        }
	        if ((typeId != 33) && (typeId != 47)) {
	          // Random walk direction: a byte above 50 picks left; types 33 and 47 keep their
	          // current speed.
	          speed = (Game.nextByte() > 50 ? -maxSpeed : maxSpeed);
	        }
	        break;
	      case 3: 
	        if (typeId != 36) {
	          // Entering mode 3 clears active for every type but 36.
	          active = false;
	        }
	        break;
	      case 5: 
	        // Entering mode 5 detaches every type but 47, which stays registered so it can
	        // respawn.
	        if (typeId != 47) {
	          changeState(2);
	        }
	        break;
	      }
	      
	    }
	    // Facing and frame are updated before the move, both only on tick 0.
	    if (tick == 0L) {
	      applyMovement();
	      sprite.moveBy(speed, moveStep);
	    }
	}
	
	/**
	 * Commands use Behavior's numbers: 2 detaches and ends the object, 1 puts it in play, 3
	 * releases the sprite resource.
	 */
	public Behavior changeState(int p) {
	    switch (p) {
	    case 2: 
	    	animation = null;
	    	engaged = false;
	    	
	    	// Removal from GameView happens even without a sprite; only the stage removal needs
	    	// one.
	    	GameView.instance.remove(this);
	    	if (sprite != null) {
	    		Game.instance.stage.removeChild(sprite);
	    	}
	    	mode = 5;
	    	break;
	      
	    case 1: 
	    	engaged = true;
	    	mode = 2;

	    	// Type 43 and the tracking 38/39 variant are neither moved back to the start nor
	    	// inserted here.
	    	if ((typeId != 43) && (((typeId != 38) && (typeId != 39)) || (timer != 2L))) {
	    		sprite.moveTo(startX, startY);
	    		Game.instance.stage.insertChild(sprite, 1);
	    	}
	    	// Type 43 begins by animating in mode 1, and type 32 waits in mode 4 until a type 37
	    	// object touches it.
	    	if (sprite.getType() == 43) {
	    		mode = 1;
	    	}
	    	if (sprite.getType() == 32) {
	    		mode = STATE_WALK;
	    	}
	    	break;
	    case 3: 
	    	// Afterwards the sprite is null, so update and the other commands must not run again.
	    	ResourceArchive.resetEntry(typeId);
	    	sprite = null;
	    }
	    return this;
	}
	
	/**
	 * Engages the object when the 20 by 21 box at px, py overlaps hitBox, or when hitBox has no
	 * size.
	 */
	public void onCollision(int px, int py) {
	    if (Sprite.overlaps(px, py, 20, 21, hitBox[0], hitBox[1], hitBox[2], hitBox[3]) || 
	      (hitBox[2] + hitBox[3] == 0)) {
	      hitPending = false;
	      sprite.setVisible(true);
	      changeState(1);
	    }
	}
	
	public void updateHitState(int px, int py) {
	    // Marks hitPending when the same 20 by 21 box is outside hitBox, or when hitBox has no
	    // size.
	    if ((!Sprite.overlaps(px, py, 20, 21, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) || 
	    		(hitBox[2] + hitBox[3] == 0)) {
	      hitPending = true;
	    }
	}
	
	
	@Override
	public boolean isEngaged() {
	    return engaged;
	}
	
	public boolean isSameTypeAs(Sprite2 s) {
	    return sprite.getType() == s.getType();
	}
	
	public FrameSequence getAnimation() {
	    return animation;
	}
	
	public void setFrames(short[][] frames) {
	    animation = new FrameSequence(sprite, frames);
	}
	
	/**
	 * FLIP_HORIZONTAL mirrors the sprite for leftward motion. Zero speed keeps the last facing, and
	 * type 33 animates even when standing.
	 */
	private void applyMovement() {
	    if (speed > 0) {
	      sprite.setTransform(0);
	    }
	    if (speed < 0) {
	      sprite.setTransform(DirectGraphics.FLIP_HORIZONTAL);
	    }
	    if ((speed != 0) || (typeId == 33)) {
	      sprite.nextFrame();
	    }
	}
	
	/**
	 * Slot 2 of the tile entry array is never tested here.
	 */
	private boolean hasCollision(TileMap.TileEntry[] hits) {
	    return (hits[0] != null) || (hits[1] != null) || 
	      (hits[3] != null) || (hits[4] != null);
	}
}
