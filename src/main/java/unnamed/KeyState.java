/*
 * Tracks which game keys are held, how often each was pressed, the most recent direction still
 * held and the last raw key code, updated by paired press and release calls that take a game
 * action and a key code. Each key is kept in three ways: a boolean flag, a byte counter that only
 * press raises, and a bit in heldMask. lastDirection holds a code from 0 to 4 that picks a {dx,
 * dy} pair in DIRECTIONS. copyFrom takes a full snapshot of another instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// This class stores game key states.
public class KeyState {

	/**
	 * Pressing a direction clears the opposite flag, so after press alone LEFT and RIGHT are never
	 * both true, and neither are UP and DOWN.
	 */
	public boolean leftHeld, rightHeld, upHeld, downHeld, fireHeld;
	/**
	 * These are bytes, so a count wraps from 127 to -128 on the next press. Only resetCounts and
	 * reset set them back to 0.
	 */
	public byte leftCount, rightCount, upCount, downCount, fireCount;
	public boolean gameAHeld, gameBHeld, gameCHeld, gameDHeld;
	public byte gameACount, gameBCount, gameCCount, gameDCount;
	/**
	 * The pair for a code starts at index lastDirection * 2 in DIRECTIONS. For example, code 3
	 * reads -1, 0.
	 */
	public byte lastDirection;
	public int heldKeyCode;
	/**
	 * The bits are handled apart from the flags: pressing RIGHT after LEFT clears leftHeld but
	 * leaves bit 4 set until LEFT is released.
	 */
	public int heldMask; // Bitfield: LEFT=4, RIGHT=32, UP=2, DOWN=64, FIRE=256, A=512, B=1024, C=2048, D=4096

	// Direction lookup by lastDirection code (0-4):
	// 0=NONE, 1=UP, 2=DOWN, 3=LEFT, 4=RIGHT, packed as {dx, dy} pairs.
	public static final byte[] DIRECTIONS = {
		0, 0,
		0, -1,
		0, 1,
		-1, 0,
		1, 0
	};

	/**
	 * Every handled press and release passes a label here, but the body is empty, so the labels
	 * have no effect.
	 */
	public void logEvent(String label) {
	}

	/**
	 * Clears the flags, direction, mask and counts, but keeps heldKeyCode.
	 */
	public void reset() {
		leftHeld = rightHeld = upHeld = downHeld = fireHeld = false;
		gameAHeld = gameBHeld = gameCHeld = gameDHeld = false;
		lastDirection = 0;
		heldMask = 0;
		resetCounts();
	}

	public void resetCounts() {
		leftCount = rightCount = upCount = downCount = fireCount = 0;
		gameACount = gameBCount = gameCCount = gameDCount = 0;
	}

	/**
	 * Copies field by field, so any new field must be added here as well, or the copies will miss
	 * it.
	 */
	public void copyFrom(KeyState source) {
		leftHeld = source.leftHeld;
		rightHeld = source.rightHeld;
		upHeld = source.upHeld;
		downHeld = source.downHeld;
		fireHeld = source.fireHeld;
		leftCount = source.leftCount;
		rightCount = source.rightCount;
		upCount = source.upCount;
		downCount = source.downCount;
		fireCount = source.fireCount;
		gameAHeld = source.gameAHeld;
		gameBHeld = source.gameBHeld;
		gameCHeld = source.gameCHeld;
		gameDHeld = source.gameDHeld;
		gameACount = source.gameACount;
		gameBCount = source.gameBCount;
		gameCCount = source.gameCCount;
		gameDCount = source.gameDCount;
		lastDirection = source.lastDirection;
		heldKeyCode = source.heldKeyCode;
		heldMask = source.heldMask;
	}

	/**
	 * heldKeyCode changes only when keyCode > 0. Pressing a direction clears the held flag of
	 * the opposite direction and makes this one the last direction.
	 */
	public void press(int gameKey, int keyCode) {
		// A keyCode of 0 or less keeps the previous code. For example, press(Canvas.FIRE, 0)
		// counts a fire press but leaves heldKeyCode as it was.
		if (keyCode > 0) {
			heldKeyCode = keyCode;
		}
		// Any game action not listed falls to default, which changes nothing.
		switch (gameKey) {
		case Canvas.LEFT:
			logEvent("Pressed.LEFT");
			leftHeld = true;
			heldMask |= 4;
			rightHeld = false;
			leftCount++;
			lastDirection = 3;
			break;
		case Canvas.RIGHT:
			logEvent("Pressed.RIGHT");
			rightHeld = true;
			heldMask |= 32;
			leftHeld = false;
			rightCount++;
			lastDirection = 4;
			break;
		case Canvas.UP:
			logEvent("Pressed.UP");
			upHeld = true;
			heldMask |= 2;
			downHeld = false;
			upCount++;
			lastDirection = 1;
			break;
		case Canvas.DOWN:
			logEvent("Pressed.DOWN");
			downHeld = true;
			heldMask |= 64;
			upHeld = false;
			downCount++;
			lastDirection = 2;
			break;
		case Canvas.FIRE:
			logEvent("Pressed.FIRE");
			fireHeld = true;
			heldMask |= 256;
			fireCount++;
			break;
		case Canvas.GAME_A:
			logEvent("Pressed.GAME_A");
			gameAHeld = true;
			heldMask |= 512;
			gameACount++;
			break;
		case Canvas.GAME_B:
			logEvent("Pressed.GAME_B");
			gameBHeld = true;
			heldMask |= 1024;
			gameBCount++;
			break;
		case Canvas.GAME_C:
			logEvent("Pressed.GAME_C");
			gameCHeld = true;
			heldMask |= 2048;
			gameCCount++;
			break;
		case Canvas.GAME_D:
			logEvent("Pressed.GAME_D");
			gameDHeld = true;
			heldMask |= 4096;
			gameDCount++;
			break;
		default:
			break;
		}
	}

	public void release(int gameKey, int keyCode) {
		// Any positive keyCode clears heldKeyCode, even one that differs from the code being held.
		if (keyCode > 0) {
			heldKeyCode = 0;
		}
		switch (gameKey) {
		case Canvas.LEFT:
			logEvent("Released.LEFT");
			leftHeld = false;
			heldMask &= ~4;
			// lastDirection goes back to 0 only when the same direction is released. For example,
			// press LEFT, then UP (code 1), then release LEFT: the code stays 1.
			if (lastDirection == 3) {
				lastDirection = 0;
			}
			break;
		case Canvas.RIGHT:
			logEvent("Released.RIGHT");
			rightHeld = false;
			heldMask &= ~32;
			if (lastDirection == 4) {
				lastDirection = 0;
			}
			break;
		case Canvas.UP:
			logEvent("Released.UP");
			upHeld = false;
			heldMask &= ~2;
			if (lastDirection == 1) {
				lastDirection = 0;
			}
			break;
		case Canvas.DOWN:
			logEvent("Released.DOWN");
			downHeld = false;
			heldMask &= ~64;
			if (lastDirection == 2) {
				lastDirection = 0;
			}
			break;
		case Canvas.FIRE:
			logEvent("Released.FIRE");
			fireHeld = false;
			heldMask &= ~256;
			break;
		case Canvas.GAME_A:
			logEvent("Released.GAME_A");
			gameAHeld = false;
			heldMask &= ~512;
			break;
		case Canvas.GAME_B:
			logEvent("Released.GAME_B");
			gameBHeld = false;
			heldMask &= ~1024;
			break;
		case Canvas.GAME_C:
			logEvent("Released.GAME_C");
			gameCHeld = false;
			heldMask &= ~2048;
			break;
		case Canvas.GAME_D:
			logEvent("Released.GAME_D");
			gameDHeld = false;
			heldMask &= ~4096;
			break;
		default:
			break;
		}
	}
}
