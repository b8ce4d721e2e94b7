/*
 * Holds the current room as a Behavior: its tile page, a HUD page, scroll offsets and three
 * counters clamped to 0..6 that are drawn on the HUD. changeState drives loading. PREPARE loads
 * HUD entry 48 and refills the counters unless state was restored. START unloads the previous
 * room, advances roomType, loads the room page, puts both pages on the stage and scrolls toward
 * the entry point. RESUME restores the counters saved at START. Per-room tables keyed by roomType
 * 0..12 give entry coordinates, layouts, object records, exit tests and resource ids. readState
 * and writeState persist roomType and the counters.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Room extends Behavior {
	public static final int STATE_INIT = 100;
	public static final int STATE_UNLOAD = 101;
	public static final int STATE_PREPARE = 102;
	public static final int STATE_START = 103;
	public static final int STATE_RESUME = 104;
	public static Room instance;

	/**
	 * Set by readState. While true, PREPARE keeps the counters and START keeps roomType. START
	 * clears it.
	 */
	private boolean loaded = false;

	public int phase = -1;
	public TileMap currentPage = null;
	public TileMap hudPage = null;

	public int roomType = -1;

	private int offsetX = 0;
	private int offsetY = 0;
	private int padX = 4;
	private int padY = 4;

	/**
	 * Set to page width minus 100 and page height minus 134. Dragging scrolls only while the
	 * pointer lies between 80/82 and these limits.
	 */
	private int limitX;
	private int limitY;

	public static final int COUNTER_A = 0;
	public static final int COUNTER_B = 1;
	public static final int COUNTER_C = 2;

	private int counterA;
	private int counterB;
	private int counterC;

	/**
	 * Snapshot taken at START and restored by RESUME. Counter C is not saved.
	 */
	private int savedCounterA;
	private int savedCounterB;

	public Room() {
		instance = this;
	}

	public Behavior changeState(final int id) {
		switch (id) {
			case STATE_INIT:
				phase = 0;
				break;
			case STATE_UNLOAD:
				phase = 0;

				if (OffscreenRenderer.instance != null) {
					OffscreenRenderer.instance.dispose();
				}
				// roomType must still name the room being left, because getRoomId picks what to
				// unload.
				ResourceArchive.resetEntry(48);

				ResourceArchive.unload(getRoomId());

				// Erase background
				currentPage = null;
				hudPage = null;
				break;
			case STATE_PREPARE:
				phase = -1;
				hudPage = ResourceArchive.loadEntry(48, false);
				hudPage.fillTiles(0, 0);

				// On a fresh game, roomType becomes -1 so the increment in START lands on room 0,
				// and every counter starts full at 6.
				if (loaded == false) {
					roomType = -1;
					counterC = 6;
					counterB = 6;
					counterA = 6;
				}

				redrawHud();
				break;
			case STATE_START:
				phase = -1;

				// roomType -1 means no room is loaded yet; getRoomId would return -1.
				if (roomType != -1) {
					ResourceArchive.unload(getRoomId());
				}

				if (loaded == false) {
					roomType += 1;
				}

				currentPage = ResourceArchive.loadEntry(getRoomId(), true);
				limitX = currentPage.getWidth() - 100;
				limitY = currentPage.getHeight() - 134;

				Game.instance.stage.addChild(hudPage);
				Game.instance.stage.addChild(currentPage);
				offsetX = offsetY = 0;
				currentPage.fillTiles(offsetX, offsetY);

				// Scrolls so the entry point sits near x 80 and y 82. Room 4 has getTypeX 136, so
				// offsetX = 80 - 136 = -56. Room 0 has getTypeX 8, so offsetX stays 0.
				offsetX = getTypeX() > 80 ? 80 - getTypeX() : 0;
				offsetY = getTypeY() > 82 ? 82 - getTypeY() : 0;

				// If the page would end before the limit, it is pinned so its far edge lands at
				// 176 (208 vertically). With width 300, limitX is 200; an offsetX of -136 gives
				// 164 < 200, so offsetX becomes -124.
				if ((offsetX + currentPage.getWidth()) < limitX) {
					offsetX = -(currentPage.getWidth() - 176);
				}
				if ((offsetY + currentPage.getHeight()) < limitY) {
					offsetY = -(currentPage.getHeight() - 208);
				}

				// Cleared so the next START advances to the following room.
				loaded = false;
				savedCounterA = counterA;
				savedCounterB = counterB;
				break;
			case STATE_RESUME:
				offsetX = offsetY = 0;
				counterA = savedCounterA;
				counterB = savedCounterB;
				redrawHud();

				currentPage.fillTiles(offsetX, offsetY);

				offsetX = getTypeX() > 80 ? 80 - getTypeX() : 0;
				offsetY = getTypeY() > 82 ? 82 - getTypeY() : 0;

				if ((offsetX + currentPage.getWidth()) < limitX) {
					offsetX = -(currentPage.getWidth() - 176);
				}
				if ((offsetY + currentPage.getHeight()) < limitY) {
					offsetY = -(currentPage.getHeight() - 208);
				}

				((OffscreenRenderer)currentPage).redraw();
				break;
		}

		return this;
	}

	public void paint(DirectGraphics g) {
		Game.instance.stage.paint(g, offsetX, offsetY);
	}

	public boolean isEngaged() {
		return true;
	}

	public void update(long dt) {
	}

	public void onPointerDrag(int x, int y, int dx, int dy) {
		// Scrolls opposite to dx only while x is strictly between 80 and limitX. At an exact edge
		// it scrolls only when moving inward. The vertical test below does the same with 82 and
		// limitY.
		if ((x > 80 || (x >= 80 & dx > 0)) && (x < limitX || x <= limitX && dx < 0)) {
			offsetX -= dx;
		}

		if ((y > 82 || (y >= 82 & dy > 0)) && (y < limitY || y <= limitY && dy < 0)) {
			offsetY -= dy;
		}
	}

	public int getPageWidth() {
		return currentPage.getWidth();
	}

	/**
	 * Entry x for each room type; any other type gives 0.
	 */
	public int getTypeX() {
		switch (roomType) {
			case 0:
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
				return 8;
			case 2:
				return 56 * 2;
			case 4:
				return 68 * 2;
			case 8:
				return 40;
			case 10:
				return 96 * 2;
			case 12:
				return 100 * 2;
		}
		return 0;
	}

	public int getTypeY() {
		switch (roomType) {
			case 0:
			case 1:
			case 5:
			case 6:
			case 11:
				return 74;
			case 2:
			case 4:
				return -2;
			case 3:
				return 130;
			case 7:
				return 586;
			case 8:
				return 330;
			case 9:
				return 362;
			case 10:
				return 522;
			case 12:
				return -2;
		}
		return 0;
	}

	/**
	 * Covers the same room types for which getLayout returns an array.
	 */
	public boolean isSpecial() {
		switch (roomType) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
			case 10:
			case 12:
				return true;
		}

		return false;
	}

	/**
	 * Returns a new three-value array on each call, or null for other room types.
	 */
	public int[] getLayout() {
		switch (roomType) {
			case 1:
				return new int[]{0, 200, 106};
			case 3:
				return new int[]{1, 408, 74};
			case 4:
				return new int[]{0, 46, 587};
			case 5:
				return new int[]{2, 168, 114};
			case 8:
				return new int[]{1, 168, 171};
			case 9:
				return new int[]{0, 48, 171};
			case 10:
				return new int[]{1, 200, 235};
			case 12:
				return new int[]{2, 40, 299};
		}
		return null;
	}

	// Eight values per object
	public int[] getObjectData() {
		switch (roomType) {
			case 0:
			return new int[]{
					0, 30, 354, 1,
					0, 0, 0, 0,
					128, 8, 74, 1,
					76, 0, 96, 96,
				};
			case 1:
				return new int[]{
					130, 152, 108, 1,
					144, 88, 224, 136,
					130, 36, 334, 1,
					16, 320, 216, 352,
					2, 148, 170, 1,
					0, 0, 0, 0,
					0, 152, 230, 0,
					0, 0, 0, 0,
					2, 96, 270, 1,
					0, 0, 0, 0,
				};
			case 2:
				return new int[]{
					3, 136, 23, 0,
					0, 0, 0, 0,
					3, 74, 151, 0,
					0, 0, 0, 0,
					3, 151, 240, 1,
					0, 0, 0, 0,
					131, 192, 200, 0,
					184, 192, 224, 224,
					0, 140, 354, 0,
					0, 0, 0, 0,
					130, 32, 324, 1,
					16, 312, 160, 352,
				};
			case 3:
				return new int[]{
					2, 80, 70, 0,
					0, 0, 0, 0,
					2, 144, 70, 1,
					0, 0, 0, 0,
					0, 192, 70, 1,
					0, 0, 0, 0,
					2, 360, 70, 1,
					0, 0, 0, 0,
					3, 471, 234, 1,
					0, 0, 0, 0,
					3, 464, 311, 0,
					0, 0, 0, 0,
				};
			case 4:
				return new int[]{
					131, 32, 12, 0,
					0, 0, 56, 32,
					132, 112, 48, 0,
					105, 64, 32, 32,
					132, 137, 48, 0,
					128, 64, 32, 32,

					6, 104, 104, 0,
					0, 0, 0, 0,

					130, 18, 176, 1,
					0, 160, 88, 32,

					3, 120, 224, 1,
					0, 0, 0, 0,

					3, 104, 344, 0,
					0, 0, 0, 0,

					3, 216, 216, 1,
					0, 0, 0, 0,
					3, 216, 248, 1,
					0, 0, 0, 0,
					3, 216, 280, 1,
					0, 0, 0, 0,

					9, 128, 400, 0,
					0, 0, 48, 48,

					8, 120, 498, 0,
					-12, 0, 32, 16,
					8, 144, 498, 0,
					-12, 0, 32, 16,

					2, 112, 586, 1,
					0, 0, 0, 0,
					0, 112, 586, 0,
					0, 0, 0, 0,
				};
			case 5:
				return new int[]{
					3, 204, 184, 0,
					0, 0, 0, 0,
					3, 72, 248, 0,
					0, 0, 0, 0,
					3, 48, 312, 0,
					0, 0, 0, 0,

					130, 8, 304, 1,
					8, 296, 1444, 32,
					132, 128, 320, 1,
					128, 320, 56, 64,

					0, 136, 426, 1,
					0, 0, 0, 0,

					2, 136, 490, 0,
					0, 0, 0, 0,
					2, 136, 490, 1,
					0, 0, 0, 0,

					8, 200, 562, 0,
					-12, 0, 32, 16
				};
			case 6:
				return new int[]{
					3, 168, 184, 0,
					0, 0, 0, 0,
					3, 204, 184, 0,
					0, 0, 0, 0,
					3, 216, 104, 1,
					0, 0, 0, 0,
					3, 108, 88, 0,
					0, 0, 0, 0,
					3, 168, 88, 0,
					0, 0, 0, 0,
				};
			case 7:
				return new int[]{
					0, 80, 618, 0,
					0, 0, 0, 0,
					0, 152, 554, 0,
					0, 0, 0, 0,

					130, 32, 492, 1,
					88, 480, 160, 32,

					3, 136, 440, 0,
					0, 0, 0, 0,

					2, 176, 426, 0,
					0, 0, 0, 0,

					134, 128, 266, 1,
					64, 266, 72, 64,

					133, 80, 202, 1,
					16, 202, 72, 64,

					130, 24, 204, 1,
					24, 204, 80, 16,
					134, 100, 106, 0,
					64, 106, 72, 64,

					130, 200, 44, 0,
					24, 48, 192, 16,
				};
			case 8:
				return new int[]{
					0, 168, 330, 1,
					0, 0, 0, 0,

					3, 200, 184, 0,
					0, 0, 0, 0,

					9, 64, 240, 1,
					0, 0, 48, 16,
				};
			case 9:
				return new int[]{
					3, 168, 376, 0,
					0, 0, 0, 0,

					2, 80, 330, 0,
					0, 0, 0, 0,

					130, 32, 268, 1,
					32, 264, 96, 20,

					2, 96, 170, 0,
					0, 0, 0, 0,

					130, 32, 140, 1,
					176, 132, 48, 32,

					130, 190, 108, 0,
					140, 108, 88, 32,
				};
			case 10:
				return new int[]{
					3, 136, 560, 0,
					0, 0, 0, 0,

					130, 32, 524, 1,
					72, 528, 56, 16,

					131, 32, 424, 0,
					32, 424, 32, 32,

					0, 192, 394, 1,
					0, 0, 0, 0,

					2, 80, 330, 0,
					0, 0, 0, 0,

					130, 192, 204, 0,
					32, 208, 184, 16,
					130, 32, 108, 1,
					32, 100, 40, 16,

					9, 224, 80, 0,
					-16, 0, 48, 16

				};
			case 11:
				return new int[]{
					131, 32, 104, 1,
					32, 104, 32, 32,
					131, 96, 96, -1,
					96, 88, 32, 32,
					131, 128, 104, 1,
					128, 104, 32, 32,
					3, 72, 184, 0,
					0, 0, 0, 0,
					3, 104, 184, 0,
					0, 0, 0, 0,
					130, 34, 272, 1,
					32, 272, 184, 16,
					130, 192, 272, 0,
					32, 272, 184, 16,
					2, 88, 362, 0,
					0, 0, 0, 0,
					3, 216, 400, 1,
					0, 0, 0, 0,
				};
			case 12:
				return new int[]{
					3, 104, 120, 0,
					0, 0, 0, 0,

					131, 128, 136, 0,
					120, 136, 32, 32,

					0, 176, 170, 0,
					0, 0, 0, 0,

					131, 100, 288, -1,
					100, 272, 32, 16,

					130, 192, 396, 0,
					64, 392, 100, 24,

					9, 128, 480, -1,
					0, -16, 48, 16,

					9, 224, 464, 0,
					-24, 0, 48, 16
				};
		}

		return new int[]{};
	}

	/**
	 * Room-specific exit test. Types 0, 2, 4, 5, 6, 8, 10 and 12 exit when x > 247. Types 1 and 11
	 * exit when y > 440, type 3 when y > 368, and types 7 and 9 when y < 8. Any other type never
	 * exits.
	 */
	public boolean isOutOfBounds(int x, int y) {
		switch (roomType) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 10:
			case 12:
				return (x > 240 + 7);
			case 1:
			case 11:
				return (y > 432 + 8);
			case 3:
				return (y > 360 + 8);
			case 7:
			case 9:
				return (y < 0 + 8);
		}
		return false;
	}

	/**
	 * Room type n from 0 to 12 maps to archive entry 49 + n; entry 48 is used for the HUD.
	 */
	public int getRoomId() {
		switch (roomType) {
			case 0:
				return 49;
			case 1:
				return 50;
			case 2:
				return 51;
			case 3:
				return 52;
			case 4:
				return 53;
			case 5:
				return 54;
			case 6:
				return 55;
			case 7:
				return 56;
			case 8:
				return 57;
			case 9:
				return 58;
			case 10:
				return 59;
			case 11:
				return 60;
			case 12:
				return 61;
		}
		return -1;
	}

	public boolean isExtended() {
		return (roomType > 11);
	}

	/**
	 * Writes data into one fixed entry index of the room page. For example, type 6 with id 0
	 * writes index 14. Other room types ignore the call.
	 */
	public void applyModifier(int id, int data) {
		switch (roomType) {
			case 4:
				currentPage.setEntryIndex(30, data);

				break;
			case 6:
				if (id == 0) {
					currentPage.setEntryIndex(15 - 1, data);
				}
				if (id == 1) {
					currentPage.setEntryIndex(16 - 1, data);
				}
				break;
			case 8:
				currentPage.setEntryIndex(29 - 1, data);
				break;
			case 10:
				currentPage.setEntryIndex(45 - 1, data);
				break;
			case 12:
				if (id == 1) {
					currentPage.setEntryIndex(35 - 1, data);
				}
				if (id == 0) {
					currentPage.setEntryIndex(36 - 1, data);
				}

				break;
		}
	}

	public void decreaseCounter(int id, int amount) {
		adjustCounter(id, -amount);
	}

	/**
	 * Subtracts amount, then clamps to 0..6 and returns false if clamping was needed. For example,
	 * counterA 2 with amount 5 gives -3, clamped to 0, and returns false. An unknown id changes
	 * nothing but still redraws and returns true.
	 */
	public boolean adjustCounter(int id, int amount) {
		boolean ok = true;

		switch (id) {
			case COUNTER_A:
				counterA -= amount;

				if (counterA < 0) {
					ok = false;
					counterA = 0;
				}
				if (counterA > 6) {
					ok = false;
					counterA = 6;
				}

				break;
			case COUNTER_B:
				counterB -= amount;

				if (counterB < 0) {
					ok = false;
					counterB = 0;
				}
				if (counterB > 6) {
					ok = false;
					counterB = 6;
				}
				break;
			case COUNTER_C:
				counterC -= amount;

				if (counterC < 0) {
					ok = false;
					counterC = 0;
				}
				if (counterC > 6) {
					ok = false;
					counterC = 6;
				}
				break;
		}

		redrawHud();
		return ok;
	}

	public int getCounter(int id) {
		switch (id) {
			case COUNTER_A:
				return counterA;
			case COUNTER_B:
				return counterB;
			case COUNTER_C:
				return counterC;
		}
		return 0;
	}

	/**
	 * First redraws the whole strip with tile 1 and a third argument of 6*3+4 = 22, so no stale
	 * tiles remain after a counter drops. It then passes each counter as that argument from x
	 * positions 0, 8 and 16.
	 */
	private void redrawHud() {
		hudPage.fillTiles(0, 0, 6 * 3 + 4, 1, 1);
		hudPage.fillTiles(0, 0, counterA, 1, 4);
		hudPage.fillTiles(6 + 1 + 1, 0, counterB, 1, 3);
		hudPage.fillTiles(12 + 2 + 2, 0, counterC, 1, 2);
	}

	/**
	 * The read order must match writeState: roomType, A, B, C, one signed byte each. Setting
	 * loaded makes the next PREPARE and START keep these values.
	 */
	public void readState(DataInputStream reader) throws Exception {
		roomType = reader.readByte();
		counterA = reader.readByte();
		counterB = reader.readByte();
		counterC = reader.readByte();

		loaded = true;
	}

	public void writeState(DataOutputStream writer) throws Exception {
		writer.writeByte(roomType);
		writer.writeByte(counterA);
		writer.writeByte(counterB);
		writer.writeByte(counterC);
	}
}
