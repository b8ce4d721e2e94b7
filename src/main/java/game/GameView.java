package game;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

/**
 * Holds the room's actors and its pickups. Room actors are built from Room.getObjectData and
 * engage when the player enters their box; bullets and dynamite join through addActor.
 */
public class GameView extends Behavior {
	public static final int STATE_NEW_GAME = 0;
	public static final int STATE_ROOM = 12;
	public static final int STATE_RESTART = 13;
	public static GameView instance;

	// Row 0 holds frame numbers, rows 1 and 2 dx/dy per step (see FrameSequence).
	public static short[][] sprite32Frames = {{1, 2, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	public static short[][] sprite36Frames = {{1, 2, 3}, {0, 0, 0}, {0, 0, 0}};
	public static short[][] sprite36LeftFrames = {{1, 2, 3}, {-2, -2, -2}, {0, 0, 0}};
	public static short[][] sprite36RightFrames = {{1, 2, 3}, {2, 2, 2}, {0, 0, 0}};
	public static short[][] sprite43Frames = {{1, 2, 2, 1}, {0, 0, 0, 0}, {-4, -4, 4, 4}};
	public static short[][] sprite43AltFrames = {{1, 2, 2, 1}, {0, 0, 0, 0}, {4, 4, -4, -4}};
	public static short[][] hitFrames = {{2, 3, 4, 5, 6}, {0, 0, 0, 0, 0}, {-4, -2, 2, 4, 8}};
	public static short[][] dyingFrames = {{0, 1, 0, 1, 0, 1, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0}, {-4, -4, -2, 0, 2, 4, 4, 4}};

	public boolean finished = false;

	private Vector actors = new Vector();
	private Actor[] roomActors = new Actor[0];
	private EnemySpawner spawner;

	public GameView() {
		instance = this;
	}

	public boolean isRunning() {
		return !finished;
	}

	public Behavior changeState(int state) {
		switch (state) {
			case STATE_NEW_GAME:
				finished = false;
				break;
			case STATE_ROOM:
				startActors();
				spawner = null;
				if (Room.instance.isSpecial()) {
					spawner = (EnemySpawner)new EnemySpawner().changeState(Behavior.STATE_ATTACH);
				}
				break;
			case STATE_RESTART:
				detachActors();
				startActors();
				if (spawner != null) {
					spawner.changeState(EnemySpawner.STATE_SPAWN_D);
				}
				break;
			case STATE_DETACH:
				detachActors();
				if (spawner != null) {
					spawner.changeState(STATE_DETACH);
				}
				break;
			case STATE_RELEASE:
				for (int i = 0; i < roomActors.length; i++) {
					roomActors[i].changeState(STATE_RELEASE);
				}
				if (spawner != null) {
					spawner.changeState(STATE_RELEASE);
				}
				roomActors = new Actor[0];
				spawner = null;
				instance = null;
				break;
		}
		return this;
	}

	/**
	 * One actor per 8-int record: kind, x, y, direction, then the trigger box. Each is offered the
	 * player's start position, so a box of zero size engages at once.
	 */
	private void startActors() {
		int[] data = Room.instance.getObjectData();
		roomActors = new Actor[data.length / 8];
		for (int i = 0; i < roomActors.length; i++) {
			int r = i * 8;
			roomActors[i] = new Actor(data[r], data[r + 1], data[r + 2], data[r + 3],
				new int[] {data[r + 4], data[r + 5], data[r + 6], data[r + 7]});
			actors.addElement(roomActors[i]);
			roomActors[i].onCollision(Room.instance.getTypeX(), Room.instance.getTypeY());
		}
	}

	/**
	 * Detaching an actor removes it from the list, so the list is copied first.
	 */
	private void detachActors() {
		Actor[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			all[i].changeState(STATE_DETACH);
		}
		actors.removeAllElements();
	}

	private Actor[] snapshot() {
		Actor[] all = new Actor[actors.size()];
		actors.copyInto(all);
		return all;
	}

	public void update(long tick) {
		Actor[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isEngaged()) {
				all[i].update(tick);
			}
		}
		if (spawner != null && spawner.isEngaged()) {
			spawner.update(tick);
		}
	}

	public boolean isEngaged() {
		return true;
	}

	/**
	 * The player moved to x, y: room actors not yet engaged test their box, engaged ones note
	 * whether the player is still inside it.
	 */
	public void follow(int x, int y) {
		for (int i = 0; i < roomActors.length; i++) {
			if (!actors.contains(roomActors[i])) {
				continue;
			}
			if (roomActors[i].isEngaged()) {
				roomActors[i].updateHitState(x, y);
			} else {
				roomActors[i].onCollision(x, y);
			}
		}
	}

	public void addActor(Actor actor) {
		actors.addElement(actor);
		actor.changeState(STATE_ATTACH);
	}

	public void remove(Actor actor) {
		actors.removeElement(actor);
	}

	/**
	 * A harmful actor touching the player: engaged, shown, active and overlapping.
	 */
	public Actor getActorAt(Sprite2 player) {
		return find(player, null, true);
	}

	/**
	 * Another engaged actor that kills what it touches (dirty) overlapping the sprite.
	 */
	public Actor findColliding(Sprite2 sprite) {
		return find(sprite, null, false);
	}

	/**
	 * As findColliding, against box (x, y, width, height) placed at the sprite's position.
	 */
	public Actor findCollidingInBox(Sprite2 sprite, int[] box) {
		return find(sprite, box, false);
	}

	private Actor find(Sprite2 sprite, int[] box, boolean harmful) {
		Actor[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			Actor a = all[i];
			if (a.sprite == sprite || !a.isEngaged()
				|| (harmful ? !(a.active && a.sprite.isVisible()) : !a.dirty)) {
				continue;
			}
			if (box == null ? a.sprite.overlaps(sprite)
				: a.sprite.overlapsBox(sprite.getX() + box[0], sprite.getY() + box[1], box[2], box[3])) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Effects 0 to 5 (hit, rise, step, shot, explosion, pickup) are archive entries 3 to 8.
	 */
	public void playSound(int id) {
		try {
			new Sound(ResourceArchive.getBytes(ResourceArchive.KIND_3 + id), 1).play(1);
		} catch (Exception e) {
		}
	}
}
