/*
 * Places a set of sprites from Room's layout and reacts when GameStateMachine reports touching
 * one. changeState(STATE_ATTACH) must run first: it reads the layout as triples of frame, x and y
 * and puts one sprite plus one hidden shadow per triple on the stage. update, in phase B, hides
 * each touched sprite, lowers a Room counter chosen by its frame and starts its shadow; phase A
 * then lifts the shadow for nine calls before returning to phase B. DETACH takes everything off
 * the stage and RELEASE frees the resources and the static instance.
 */
package game;

public class EnemySpawner extends Behavior {
	public static final int STATE_SPAWN_A = 10;
	public static final int STATE_SPAWN_B = 11;
	public static final int STATE_SPAWN_C = 12;
	public static final int STATE_SPAWN_D = 13;
	public static EnemySpawner instance;
	
	private int phase = STATE_SPAWN_C;
	private int counter;
	private Sprite2[] sprites;
	private Sprite2[] shadows;
	private int currentIndex = -1;
	
	public EnemySpawner() {
		instance = this;
	}
	
	public void update(long tick) {
		// Every hit in one pass applies. The last hit owns the shadow animation, and an earlier
		// hit's shadow is hidden again.
		if (phase == STATE_SPAWN_B) {
			for (int i = 0; i < sprites.length; i++) {
				if ((sprites[i].isVisible()) && 
					(GameStateMachine.instance.checkCollision(sprites[i]))) {
					if (Game.instance.soundOn) {
						GameView.instance.playSound(5);
					}
					if (phase == STATE_SPAWN_A) {
						shadows[currentIndex].setVisible(false);
					}
					
					phase = STATE_SPAWN_A;
					if (sprites[i].getFrame() == 0) {
						// The frame picks the counter: 0 lowers counter 2 by 1, 1 lowers counter 0
						// by 6, 2 lowers counter 1 by 6.
						Room.instance.decreaseCounter(2, 1);
					}
					if (sprites[i].getFrame() == 1) {
						Room.instance.decreaseCounter(0, 6);
					}
					if (sprites[i].getFrame() == 2) {
						Room.instance.decreaseCounter(1, 6);
					}
					sprites[i].setVisible(false);
					// The shadow starts again where STATE_ATTACH placed it, from its first frame.
					shadows[i].moveTo(sprites[i].getX() + 4, sprites[i].getY() + 2);
					shadows[i].setFrame(0);
					shadows[i].setVisible(true);
					counter = 0;
					currentIndex = i;
				}
			}
		}
		if (phase == STATE_SPAWN_A) {
			// Nine steps of 2 pixels lift the shadow 18 pixels before it is hidden.
			if (counter == 9) {
				shadows[currentIndex].setVisible(false);
				phase = STATE_SPAWN_B;
			} else {
				shadows[currentIndex].nextFrame();
				shadows[currentIndex].moveBy(0, -2);
				counter++;
			}
		}
	}
	
	public Behavior changeState(int p) {
		switch (p) {
		case STATE_SPAWN_D: 
			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++) {
					// Only hidden entries with a frame above 0 come back; frame 0 entries stay
					// hidden.
					if ((sprites[i] != null) && (!sprites[i].isVisible()) && (sprites[i].getFrame() > 0)) {
						sprites[i].setVisible(true);
					}
				}
			}
			break;
		case STATE_ATTACH: 
			phase = STATE_SPAWN_B;
			int[] layout = Room.instance.getLayout();
			// One entry per triple, e.g. 9 layout values give 3 sprites and 3 shadows.
			sprites = new Sprite2[layout.length / 3];
			shadows = new Sprite2[layout.length / 3];

			int count = 0;
			for (int pos = 0; pos < layout.length; pos += 3) {
				sprites[count] = ResourceArchive.loadComplex(34);
				sprites[count].moveTo(layout[(pos + 1)], layout[(pos + 2)]);
				sprites[count].setVisible(true);
				sprites[count].setFrame(layout[pos]);
				Game.instance.stage.insertChild(sprites[count], 3);

				shadows[count] = ResourceArchive.loadComplex(35);
				shadows[count].moveTo(layout[(pos + 1)] + 4, layout[(pos + 2)] + 2);
				shadows[count].setVisible(false);
				// Inserting the shadow at index 3 after its sprite pushes the sprite to 4, so the
				// shadow is painted after it and shows above it.
				Game.instance.stage.insertChild(shadows[count], 3);
				count++;
			}
			break;
		case STATE_DETACH: 
			for (int i = 0; i < sprites.length; i++) {
				Game.instance.stage.removeChild(sprites[i]);
				Game.instance.stage.removeChild(shadows[i]);
			}
			break;
		case STATE_RELEASE: 
			// Needs at least one entry and uses the first entry's types for the whole set.
			ResourceArchive.reset(sprites[0].getType(), true);
			ResourceArchive.reset(shadows[0].getType(), true);
			shadows = null;
			sprites = null;
			instance = null;
		}
		return this;
	}
	
	@Override
	public boolean isEngaged() {
		// STATE_SPAWN_C is only the initial phase; STATE_ATTACH leaves it.
		return phase != STATE_SPAWN_C;
	}
}
