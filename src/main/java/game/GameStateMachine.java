/*
 * Runs the player character as a state machine over two sprites, a normal body and a shadow body,
 * and treats the shadow as the active body while flipped. changeState ids 0 to 3 load, spawn,
 * remove and release those sprites, in that order across a life. In update, nonzero input is a key
 * event, and probing, moving and animating happen only on calls with zero input. Each such call
 * probes the room's TileMap entries by slot, picks the next state, runs entry actions if the state
 * changed, then moves the sprites and the camera. Leaving the room or dying inserts a
 * FadeTransition, and its KEY_FIRE callback finishes states 5 and 6.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

public class GameStateMachine extends Behavior {
    /**
     * STEP_SIZE * STEP_COUNT gives the 16 px shift used in state 3 to probe again for slot-2
     * entries.
     */
    private final int STEP_COUNT = 4;
    private final int STEP_SIZE = 4;
    public static GameStateMachine instance = null;
    /**
     * Set to 1 by a shot, then counted up by animateMove, which returns it to 0 once it passes 3.
     */
    private int shotStep;
    /**
     * True while the shadow sprite is the active body. Position queries, collisions and the actor
     * check then use the shadow instead of sprite.
     */
    private boolean flipped;
    private FrameSequence dyingSequence;
    /**
     * Holds a STATE_ value. changeState(1) starts it at 3, and changeState(2) leaves it at 11.
     */
    public int state;
    private Sprite2 shadowSprite, sprite;
    public static final int STATE_DEAD = 9;
    public static final int STATE_CLEAR = 10;
    public static final int STATE_EXIT = 11;
    /**
     * Movement per tick in pixels on each axis: 4, -4 or 0.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * Counts the ticks spent rising in state 1, and sets the cap that ends the rise.
     */
    private int idleCount = 0;
    private int idleLimit = 0;
    /**
     * Counts the ticks spent in state 2. More than 24 turns the next landing into a short bounce,
     * and cuts the rise after a jump.
     */
    private int fallCount = 0;
    private int hitCount = 0;
    /**
     * Track whether up (turning) and down (sideHeld) are held. Both are set and cleared in
     * handleInput.
     */
    private boolean turning = false;
    private boolean sideHeld = false;
    public static final int STATE_INTRO = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_PREPARE = 3;
    public static final int STATE_JUMP = 4;
    public static final int STATE_FALL = 5;
    public static final int STATE_LAND = 6;
    public static final int STATE_HURT = 7;

    /**
     * True only when a player exists and its state is 5, 6, 7 or 9.
     */
    public static boolean isInGame() {
        if (instance != null) {
            return instance.state == STATE_FALL || instance.state == STATE_LAND || instance.state == STATE_HURT || instance.state == 9;
        }
        return false;
    }

    public GameStateMachine() {
        instance = this;
    }

    /**
     * Returns this so calls can chain, as in changeState(2).changeState(1). Id 0 must come before
     * 1, because 1 positions the sprites that 0 loads.
     */
    @Override // game.Behavior
    public Behavior changeState(int id) {
        switch (id) {
            case 0:
                this.sprite = ResourceArchive.loadComplex(44);
                this.shadowSprite = ResourceArchive.loadComplex(45);
                break;
            case 1:
                this.dx = 0;
                this.dy = 0;
                this.idleCount = 0;
                this.sprite.moveTo(Room.instance.getTypeX(), Room.instance.getTypeY());
                this.sprite.setPosition(2, 2, 16, 19);
                // Transform 0 is the rightward facing (see animateMove: dx < 0 mirrors it), so the
                // sprite faces right when it spawns left of x 108.
                this.sprite.setTransform(this.sprite.getX() < 108 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                this.sprite.setAnimRange(0, 0, 6);
                this.sprite.setVisible(false);
                Game.instance.stage.insertChild(this.sprite, 1);
                this.shadowSprite.setVisible(false);
                this.shadowSprite.setPosition(2, 10, 20, 11);
                this.shadowSprite.setAnimRange(2, 2, 6);
                this.shadowSprite.setTransform(0);
                this.shadowSprite.moveTo(this.sprite.getX(), this.sprite.getY());
                Game.instance.stage.insertChild(this.shadowSprite, 1);
                // The state is set directly, so update's entry actions for state 3 do not run
                // here. The shadow set-up above takes their place.
                this.state = 3;
                break;
            case 2:
                // Detaches both sprites and parks the machine in state 11.
                Game.instance.stage.removeChild(this.sprite);
                Game.instance.stage.removeChild(this.shadowSprite);
                this.state = 11;
                break;
            case 3:
                // Releases the archived sprites and clears the static instance. Code that reaches
                // GameStateMachine.instance must wait until a new machine is built.
                ResourceArchive.reset(44, true);
                ResourceArchive.reset(45, true);
                this.shadowSprite = null;
                this.sprite = null;
                instance = null;
                break;
        }
        return this;
    }

    @Override // game.Behavior
    public boolean isEngaged() {
        // False only in state 6, which is entered through cleanup after death.
        return this.state != 6;
    }

    @Override // game.Behavior
    public void update(long input) {
        // dragged and left carry what state 3 finds about slot-2 entries through to animateMove at
        // the end.
        boolean dragged = false;
        int left = -1;
        int previous = this.state;
        // Every call is ignored while in state 7.
        if (this.state == 7) {
            return;
        }
        // Fire and bomb act only in state 3. Any other key, including fire or bomb in other
        // states, goes to handleInput.
        if (input != 0 && this.state < 9) {
            if (MenuScreen.isFireKey(input) && this.state == 3) {
                // adjustCounter(0, 1) gates the shot, and no actor is spawned when it returns
                // false. The shot starts at the sprite's right edge when facing right (transform
                // 0), or 4 px left of it otherwise. It starts 8 px down, with direction 1 or -1.
                if (Room.instance.adjustCounter(0, 1)) {
                    this.shotStep = 1;
                    int transform = this.sprite.getTransform();
                    if (Game.instance.soundOn) {
                        GameView.instance.playSound(3);
                    }
                    GameView.instance.addActor(new Actor(1, this.sprite.getX() + (transform == 0 ? this.sprite.getWidth() : -4), this.sprite.getY() + 8, transform == 0 ? 1 : -1, null));
                }
            } else if (MenuScreen.isBombKey(input) && this.state == 3) {
                if (Room.instance.adjustCounter(1, 1)) {
                    // The bomb actor starts 4 px in and takes 8 or -8 from the facing.
                    GameView.instance.addActor(new Actor(129, this.sprite.getX() + 4, this.sprite.getY(), this.sprite.getTransform() == 0 ? 8 : -8, null));
                }
            } else {
                handleInput(input);
            }
        } else if (GameView.instance.getActorAt(this.flipped ? this.shadowSprite : this.sprite) != null && this.state != 4 && this.state != 6) {
            this.state = 4;
        }
        switch (this.state) {
            // Rising: a slot 0 or 1 entry in the sideways step cancels dx. A slot 0 or 1 entry in
            // the full step ends the rise in state 2, and so does idleCount passing idleLimit.
            case 1:
                if (input == 0) {
                    TileMap.TileEntry[] intersection = Room.instance.currentPage.findEntriesIn(this.sprite, this.dx, 0);
                    if (intersection[0] != null || intersection[1] != null) {
                        this.dx = 0;
                    }
                    TileMap.TileEntry[] intersection2 = Room.instance.currentPage.findEntriesIn(this.sprite, this.dx, this.dy);
                    if (intersection2[0] != null || intersection2[1] != null) {
                        this.state = 2;
                        break;
                    } else {
                        this.idleCount++;
                        if (this.idleCount > this.idleLimit) {
                            this.state = STATE_PLAY;
                            break;
                        }
                    }
                }
                break;
            case STATE_PLAY /* 2 */:
                // Falling: slots 0, 1 or 3 in the sideways step cancel dx. Landing on slot 0 or 1
                // returns to state 3, or bounces into state 1 after more than 24 falling ticks. A
                // slot-2 entry within 12 px stops the fall only while up or down is held or slot 4
                // is hit. A slot-3 entry stops it only when the sprite's y sits exactly 22 above
                // the entry's.
                if (input == 0) {
                    this.shadowSprite.setVisible(false);
                    TileMap.TileEntry[] intersection3 = Room.instance.currentPage.findEntriesIn(this.sprite, this.dx, 0);
                    if (intersection3[0] != null || intersection3[1] != null || intersection3[3] != null) {
                        this.dx = 0;
                    }
                    TileMap.TileEntry[] intersection4 = Room.instance.currentPage.findEntriesIn(this.sprite, this.dx, this.dy);
                    boolean wall = false;
                    if (intersection4[2] != null) {
                        wall = Game.abs(this.sprite.getX() - intersection4[2].offsetX) < 12;
                    }
                    if (intersection4[0] != null || intersection4[1] != null) {
                        this.state = this.fallCount > 24 ? 1 : STATE_PREPARE;
                    } else if (wall && (this.turning || this.sideHeld || intersection4[4] != null)) {
                        this.state = this.fallCount > 24 ? 1 : 3;
                    } else if (intersection4[3] != null && this.sprite.getY() - intersection4[3].offsetY == -22) {
                        this.state = 3;
                    }
                    this.fallCount++;
                    break;
                }
                break;
            case STATE_PREPARE /* 3 */:
                // Standing or climbing. Both probes use the active body: one shifted dx sideways,
                // one 1 px down. A slot-2 entry counts when its x is within 12 px, or when a probe
                // shifted by Game.applySign(dis, 16) still finds one. In that case dragged is
                // true, and dragged lets dy stay nonzero.
                if (input == 0) {
                    this.sprite.setVisible(!this.flipped);
                    this.shadowSprite.setVisible(this.flipped);
                    if (this.flipped) {
                        this.shadowSprite.moveTo(this.sprite.getX(), this.sprite.getY());
                    }
                    TileMap.TileEntry[] ceiling = this.flipped ? Room.instance.currentPage.findEntriesIn(this.shadowSprite, 0, 1) : Room.instance.currentPage.findEntriesIn(this.sprite, 0, 1);
                    TileMap.TileEntry[] wall2 = this.flipped ? Room.instance.currentPage.findEntriesIn(this.shadowSprite, this.dx, 0) : Room.instance.currentPage.findEntriesIn(this.sprite, this.dx, 0);
                    boolean near = wall2[2] != null;
                    boolean above = ceiling[2] != null;
                    if (near) {
                        int dis = this.sprite.getX() - wall2[2].offsetX;
                        near = Game.abs(dis) < 12;
                        if (!near) {
                            near = Room.instance.currentPage.findEntriesIn(this.sprite, Game.applySign(dis, STEP_SIZE * STEP_COUNT), 0)[2] != null;
                        }
                    }
                    if (above) {
                        int dis2 = this.sprite.getX() - ceiling[2].offsetX;
                        above = Game.abs(this.sprite.getX() - ceiling[2].offsetX) < 12;
                        if (!above) {
                            above = Room.instance.currentPage.findEntriesIn(this.sprite, Game.applySign(dis2, STEP_SIZE * STEP_COUNT), 0)[2] != null;
                        }
                    }
                    dragged = near || above;
                    // Unless up is held, what lies underfoot decides instead. Slot 0 clears
                    // dragged, and so does a slot-3 entry exactly 22 below the sprite's y. A
                    // slot-3 entry at any other height sets dragged.
                    if ((ceiling[3] != null || ceiling[0] != null) && !this.turning) {
                        if (ceiling[3] != null) {
                            dragged = this.sprite.getY() - ceiling[3].offsetY != -22;
                        } else {
                            dragged = false;
                        }
                    }
                    if (above) {
                        // left is the sprite's y relative to the slot-2 entry, plus 21, and -1
                        // means no entry. animateMove shows the climbing frame only when dragged
                        // is true and left is above -1.
                        left = this.sprite.getY() - ceiling[2].offsetY + 21;
                    } else {
                        left = -1;
                    }
                    // Up held (dy < 0) without usable slot-2 support starts a jump. The next check
                    // runs later and wins, so it turns this into state 2 when nothing is underfoot
                    // and dragged is false.
                    if ((!dragged || (dragged && left == -1)) && this.dy < 0) {
                        this.state = 1;
                    }
                    if (ceiling[0] == null && ceiling[1] == null && !dragged && ceiling[3] == null) {
                        this.state = STATE_PLAY;
                    } else {
                        // With support, dy is cleared unless climbing is allowed. While climbing
                        // is allowed, a slot 0 or 1 entry in the dy direction stops the vertical
                        // move.
                        if (!dragged) {
                            this.dy = 0;
                        }
                        if (dragged) {
                            TileMap.TileEntry[] intersection5 = Room.instance.currentPage.findEntriesIn(this.sprite, 0, this.dy);
                            if (intersection5[0] != null || intersection5[1] != null) {
                                this.dy = 0;
                            }
                        }
                        if (wall2[0] != null || wall2[1] != null || wall2[3] != null) {
                            this.dx = 0;
                        }
                    }
                    if (this.dx != 0 && this.hitCount > 4) {
                        GameView.instance.playSound(2);
                        this.hitCount = 0;
                        break;
                    }
                }
                break;
            case STATE_JUMP /* 4 */:
                // Waits until dyingSequence.advance() returns true, then hides the shadow and
                // enters state 6, whose entry action runs cleanup.
                if (input == 0 && this.dyingSequence != null && this.dyingSequence.advance()) {
                    this.shadowSprite.setVisible(false);
                    this.state = 6;
                    break;
                }
                break;
            case STATE_FALL /* 5 */:
                // KEY_FIRE arrives from the FadeTransition inserted when the player left the room.
                if (input == FadeTransition.KEY_FIRE) {
                    if (!Room.instance.isExtended()) {
                        Game.instance.startStage(SceneManager.SCENE_NEXT_ROOM);
                        break;
                    } else {
                        // When Room.isExtended() is true, leaving is a win. State 9 is then
                        // handled by case 9 on a later update.
                        GameView.instance.finished = true;
                        this.state = 9;
                        MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_VICTORY);
                        break;
                    }
                }
                break;
            case STATE_LAND /* 6 */:
                if (input == FadeTransition.KEY_FIRE) {
                    // Counter 2 at zero ends the game, and otherwise the room restarts through
                    // SceneManager. Only the game-over branch falls through into case 9 right
                    // away.
                    if (Room.instance.getCounter(2) == 0) {
                        GameView.instance.finished = true;
                        this.state = 9;
                        MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_GAME_OVER);
                    } else {
                        SceneManager.showScene(SceneManager.SCENE_RESTART);
                    }
                }
                if (this.state != 9) {
                    break;
                }
            case 9:
                // Tears down this machine and the view through handleAction(SCENE_GAME), which
                // clears instance, then starts the game-over scene.
                this.state = STATE_EXIT;
                SceneManager.handleAction(SceneManager.SCENE_GAME);
                Game.instance.startStage(SceneManager.SCENE_OVER);
                break;
        }
        // Entry actions run only when this call changed the state. They run after the switch, so
        // each one sees the dx, dy and counts the switch left.
        if (previous != this.state) {
            switch (this.state) {
                case 1:
                    this.sprite.setVisible(true);
                    // The shadow leaves the stage while rising and falling. Entering state 3 or 4
                    // inserts it again.
                    Game.instance.stage.removeChild(this.shadowSprite);
                    // fallCount is read before it is reset. Example: a normal jump rises on the
                    // entering tick plus 8 ticks while idleCount reaches 8, which is 9 moves of 4
                    // px, or 36 px. After a fall of more than 24 ticks, the limit of 2 gives 3
                    // moves, or 12 px, unless something blocks it sooner.
                    this.idleLimit = this.fallCount > 24 ? 2 : 8;
                    this.dy = -4;
                    this.fallCount = 0;
                    this.idleCount = 0;
                    if (Game.instance.soundOn) {
                        GameView.instance.playSound(1);
                        break;
                    }
                    break;
                case 2:
                    this.sprite.setVisible(true);
                    Game.instance.stage.removeChild(this.shadowSprite);
                    this.dy = 4;
                    break;
                case 3:
                    this.shadowSprite.setAnimRange(2, 2, 6);
                    this.shadowSprite.moveTo(this.sprite.getX(), this.sprite.getY());
                    Game.instance.stage.insertChild(this.shadowSprite, 1);
                    this.sprite.setAnimRange(0, 0, 6);
                    this.fallCount = 0;
                    this.dy = 0;
                    this.idleCount = 0;
                    break;
                case STATE_JUMP /* 4 */:
                    // Death swaps to the shadow body for the dying frames. Case 4 steps through
                    // the sequence on later ticks.
                    this.shadowSprite.setVisible(true);
                    this.sprite.setVisible(false);
                    Game.instance.stage.insertChild(this.shadowSprite, 1);
                    this.shadowSprite.moveTo(this.sprite.getX(), this.sprite.getY());
                    this.shadowSprite.setAnimRange(0, 0, 2);
                    this.dyingSequence = new FrameSequence(this.shadowSprite, GameView.dyingFrames);
                    if (Game.instance.soundOn) {
                        GameView.instance.playSound(0);
                        break;
                    }
                    break;
                case STATE_LAND /* 6 */:
                    cleanup();
                    break;
            }
        }
        // Movement runs on zero-input calls in every state below 9 except 4, including 5 and 6.
        // Room.onPointerDrag receives the position and step before the move is applied.
        if (input == 0 && this.state != 4 && this.state < 9) {
            animateMove(dragged && left > -1);
            Room.instance.onPointerDrag(this.sprite.getX(), this.sprite.getY(), this.dx, this.dy);
            this.sprite.moveBy(this.dx, this.dy);
            int x = this.sprite.getX();
            int y = this.sprite.getY();
            if (this.flipped) {
                this.shadowSprite.moveTo(x, y);
            }
            if (this.dx != 0 || this.dy != 0) {
                GameView.instance.follow(x, y);
            }
            // Once in STATE_FALL the player walks on out of the room under the one fade.
            if (this.state != 5 && Room.instance.isOutOfBounds(x, y)) {
                Game.instance.stage.insertChild(new FadeTransition(this), 0);
                this.state = 5;
            }
        }
    }

    /**
     * Runs on entering state 6. It detaches both sprites, adjusts Room counter 2 (the one case 6
     * tests for zero), and inserts a FadeTransition whose KEY_FIRE drives case 6.
     */
    private void cleanup() {
        this.dyingSequence = null;
        Game.instance.stage.removeChild(this.sprite);
        Game.instance.stage.removeChild(this.shadowSprite);
        Room.instance.adjustCounter(2, 1);
        Game.instance.stage.insertChild(new FadeTransition(this), 0);
    }

    /**
     * Checks run in order, so a later key in the same input overrides dx and flipped set by an
     * earlier one. The creep keys move like left and right but switch to the shadow.
     */
    private void handleInput(long input) {
        // Releasing any sideways key stops horizontal movement before the presses below can set it
        // again.
        if (MenuScreen.isLeftKeyReleased(input) || MenuScreen.isRightKeyReleased(input) || MenuScreen.isLeftCreepKeyReleased(input) || MenuScreen.isRightCreepKeyReleased(input)) {
            this.dx = 0;
        }
        boolean previousFlip = this.flipped;
        if (MenuScreen.isLeftKey(input)) {
            this.dx = -4;
            this.flipped = false;
        }
        if (MenuScreen.isRightKey(input)) {
            this.dx = 4;
            this.flipped = false;
        }
        if (MenuScreen.isLeftCreepKey(input)) {
            this.dx = -4;
            this.flipped = true;
        }
        if (MenuScreen.isRightCreepKey(input)) {
            this.dx = 4;
            this.flipped = true;
        }
        // In states 1 and 2 the jump and the fall own dy, so down and up only set their flags
        // there.
        if (MenuScreen.isDownKey(input)) {
            if (this.state != 2 && this.state != 1) {
                this.dy = 4;
            }
            this.sideHeld = true;
            this.flipped = false;
        }
        if (MenuScreen.isDownKeyReleased(input)) {
            if (this.state != 2 && this.state != 1) {
                this.dy = 0;
            }
            this.sideHeld = false;
        }
        if (MenuScreen.isUpKey(input)) {
            if (this.state != 2 && this.state != 1) {
                this.dy = -4;
            }
            this.turning = true;
            this.flipped = false;
        }
        if (MenuScreen.isUpKeyReleased(input)) {
            // Releasing up clears dy only in state 3, so a jump's rise keeps going.
            if (this.state == 3) {
                this.dy = 0;
            }
            this.turning = false;
        }
        // If the body was flipped and now overlaps a slot 0 or 1 entry, the shadow stays active
        // and vertical movement is cancelled. A key that would switch back is undone while the
        // overlap lasts.
        if (previousFlip) {
            TileMap.TileEntry[] positionCheck = Room.instance.currentPage.findEntriesIn(this.sprite, 0, 0);
            if (positionCheck[0] != null || positionCheck[1] != null) {
                this.flipped = true;
                this.turning = false;
                this.dy = 0;
            }
        }
    }

    private void animateMove(boolean climbing) {
        // Climbing shows frame 7 and mirrors the sprite on each moving tick. It returns before the
        // facing update below.
        int transform = this.sprite.getTransform();
        if (climbing) {
            this.sprite.setFrame(7);
            if (this.dy != 0 || this.dx != 0) {
                this.sprite.setTransform(transform == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
                return;
            }
            return;
        }
        // Vertical movement shows frame 6. Otherwise the sprite shows frame 0 at rest, then the
        // active body's walking frames advance.
        if (this.dy != 0) {
            this.sprite.setFrame(6);
        } else {
            if (this.dx == 0) {
                this.sprite.setFrame(0);
            }
            // shotStep is set to 1 by the fire-key action. Frame 9 is shown for the following
            // ticks, and the normal animation is restored once it passes 3.
            if (this.shotStep > 0 && this.shotStep < 4) {
                this.sprite.setFrame(9);
                this.shotStep++;
            }
            if (this.shotStep > 3) {
                this.sprite.setAnimRange(0, 0, 7);
                this.shotStep = 0;
            } else if (this.flipped) {
                if (this.dx != 0) {
                    this.shadowSprite.nextFrame();
                }
            } else {
                if (this.sprite.getFrame() == 7) {
                    this.sprite.setAnimRange(0, 0, 7);
                }
                this.sprite.nextFrame();
            }
        }
        // Facing follows dx: negative mirrors both bodies, and positive resets them to transform
        // 0. At dx 0 the old facing stays.
        int transform2 = this.dx < 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
        if (this.dx != 0) {
            if (this.flipped) {
                this.shadowSprite.nextFrame();
            }
            this.shadowSprite.setTransform(transform2);
            this.sprite.setTransform(transform2);
        }
    }

    public int getPosX() {
        // Position and collisions use whichever body is active.
        return this.flipped ? this.shadowSprite.getX() : this.sprite.getX();
    }

    public int getPosY() {
        return this.flipped ? this.shadowSprite.getY() : this.sprite.getY();
    }

    public boolean checkCollision(Sprite2 actor) {
        return this.flipped ? actor.overlaps(this.shadowSprite) : actor.overlaps(this.sprite);
    }
}
