/*
 * Steps a Sprite2 through a table whose row 0 holds frame numbers and rows 1 and 2 the x and y
 * offsets applied with each shown frame, so offsets add up. advance shows the current step and
 * moves on; when the index reaches the end it wraps to the start and returns true without showing,
 * so three steps give false, false, false, then true.
 */
package game;

public class FrameSequence {
	private short[][] frames;
	private int index;
	private int startIndex;
	private int endIndex;
	private Sprite2 target;
	
	public FrameSequence(Sprite2 target, short[][] frameData) {
		this.target = target;
		setFrameData(frameData);	
	}
	
	public void setTarget(Sprite2 target) {
		this.target = target;
	}
	
	public void setFrameData(short[][] frames) {
		this.frames = frames;
		startIndex = 0;
		endIndex = frames[0].length;
	}
	
	public int frameCount() {
		return frames[0].length;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void showFrame(int index) {
		this.index = index;
		target.moveBy(frames[1][this.index], frames[2][this.index]);
		target.setFrame(frames[0][this.index]);
	}
	
	public void playRange(int frame, int start, int end) {
		startIndex = start;
		endIndex = end;
		showFrame(frame);
	}
	
	public boolean advance() {
		boolean finished = false;
		if (index == endIndex) {
			index = startIndex;
			finished = true;
		} else {
			showFrame(index);
			index++;
		}
		return finished;
	}

	
	public void rewind() {
		if (index == startIndex) {
			index = endIndex - 1;
		} else {
			index--;
		}
		showFrame(index);
	}

}
