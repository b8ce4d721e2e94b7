/*
 * Base for objects updated each tick, switched by changeState's numeric commands and queried
 * through isEngaged.
 */
package game;

public abstract class Behavior {
	
	static final int STATE_NONE = 0;
	static final int STATE_ATTACH = 1;
	static final int STATE_DETACH = 2;
	static final int STATE_RELEASE = 3;
	
	public abstract void update(long tick);
	
	public abstract Behavior changeState(int state);
	public abstract boolean isEngaged();
}
