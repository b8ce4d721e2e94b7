/*
 * Runs the game as a MIDlet. It keeps one static instance, a registry of Behavior entities and a
 * stage container. startStage flags the old registry as stopped and queues a setup task on the
 * display's serial queue. That task builds a fresh registry and stage, shows the scene, then
 * flushes the registry: the entities that registered are snapshotted and the menu screen is
 * scheduled. Static helpers provide small integer math and a linear congruential random source
 * with a precomputed byte buffer.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	public static Game instance;
	public EntityRegistry registry;
	public Container stage;
	
	public boolean musicOn = true;
	public boolean soundOn = true;

	/**
	 * Entities are added to a pending vector while a scene is built, but update walks only the
	 * array made by the last flush. Anything added after a flush is not updated until the next
	 * flush.
	 */
	public class EntityRegistry {
		public boolean stopped = false;

		private Vector items = new Vector();
		private Behavior[] snapshot = new Behavior[0];

		public void add(Object entity) {
			items.addElement(entity);
		}

		public void flush() {
			// The snapshot must be taken before the vector is emptied. Emptying it drops the
			// vector's references so System.gc can reclaim entities that are no longer used.
			takeSnapshot(items);
			items.setSize(0);
			System.gc();

			Display d = Display.getDisplay(Game.instance);

			d.callSerially(MenuScreen.instance);
		}

		private void takeSnapshot(Vector vector) {
			snapshot = new Behavior[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				// add accepts any Object, so an entry that is not a Behavior throws
				// ClassCastException here, during flush.
				snapshot[i] = (Behavior)vector.elementAt(i);
			}
		}

		/**
		 * Walks the snapshot from last to first and skips entities whose isEngaged is false. An
		 * exception ends the pass for the remaining lower-index entities in that call.
		 */
		public void update(final long dt) {
			int i = snapshot.length;

			try {
				while(--i >= 0) {
					if(snapshot[i].isEngaged()) {
						snapshot[i].update(dt);
					}
				}
			} catch (Exception ex) {
			}
		}

		public void stop() {
			stopped = true;
		}

		/**
		 * The new registry's pending list holds the same snapshot objects. restartGame flushes it
		 * to rerun that entity set without rebuilding the scene.
		 */
		public EntityRegistry copy() {
			EntityRegistry registry = new EntityRegistry();
			for (int i = 0; i < snapshot.length; i++) {
				registry.add(snapshot[i]);
			}
			return registry;
		}
	}

	public Game() {
		instance = this;
	}
	
	public void restartGame() {
		registry = registry.copy();
		registry.flush();
	}

	public void startStage(final int id) {
		final Runnable setUp = new Runnable() {
			public void run() {
				try {
					registry = new EntityRegistry();
					
					// Destruction du stage existant (free memoire)
					if(stage != null)
						stage.clearChildren();
					
					// Recreation du stage
					stage = new Container();
	
					// Initialiser la scene
					SceneManager.showScene(id);
	
					// L'initialisation est terminée
					registry.flush();
				} catch(Exception e) {
				}
			}
		};
		
		// The loading state is shown unless the menu already shows game over or victory.
		if(MenuScreen.instance.getState() != MenuScreen.STATE_GAME_OVER && MenuScreen.instance.getState() != MenuScreen.STATE_VICTORY ) {
			MenuScreen.instance.setStateAndRepaint(MenuScreen.STATE_LOADING);
		}
		
		if(registry != null) {
			registry.stop();
		}
		
		// Setup runs on the display's serial queue, after pending events and repaints, not inside
		// this call.
		Display.getDisplay(instance).callSerially(setUp);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(new MenuScreen());

		startStage(SceneManager.SCENE_MENU);
	}

	public void pauseApp() {
		registry.stopped = true;
	}

	public void destroyApp(boolean unconditional) {
		registry.stopped = true;
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static int abs(int i) {
		return (i < 0) ? -i : i;
	}

	public static int applySign(int i, int direction) {
		// Returns direction with the sign of i. For example, applySign(-3, 5) is -5 and
		// applySign(0, 5) is 5.
		return (i < 0) ? -direction : direction;
	}
	
	// Linear congruential generator state
	static long seed = System.currentTimeMillis();
	static long multiplier = 0x5DEECE66DL;
	static long increment = 0xBL;
	static long mask = (1L << 48) - 1;

	static int bufferSize = 1024;
	static int bufferIndex = 0;
	static byte randomBuffer[] = new byte[bufferSize];
	static {
		int i = bufferSize;
		while (--i >= 0) {
			// nextBounded(255) yields 0..254. The byte cast wraps 128..254 to negative values.
			randomBuffer[i] = (byte)nextBounded(255);
		}
	}

	public static int nextBounded(int bound) {
		// For a power-of-two bound, the high bits are scaled down. With bound 8, nextBits(31)*8 >>
		// 31 keeps the top 3 bits, giving 0..7.
		if ((bound & -bound) == bound) { // i.e., bound is a power of 2
			return (int)((bound * (long)nextBits(31)) >> 31);
		}

		int bits, val;
		do {
			bits = nextBits(31);
			val = bits % bound;
		} while ((bits - val + (bound - 1)) < 0);
		return val;
	}

	public static int nextByte() {
		if(bufferIndex < bufferSize - 1) {
			bufferIndex++;
		} else {
			bufferIndex = 0;
		}
		// The index advances before the read, so the first call reads slot 1 and slot 0 is reached
		// after wrapping. Math.abs of a byte gives 0..128.
		return Math.abs(randomBuffer[bufferIndex]);
	}

	protected static int nextBits(int bits) {
		seed = (seed * multiplier + increment) & mask;
		// Returns the top bits of the 48-bit state. With bits = 31 the shift is 17, so the int is
		// never negative.
		return (int)(seed >>> (48 - bits));
	}
}
