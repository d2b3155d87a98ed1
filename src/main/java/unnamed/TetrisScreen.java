/*
 * Runs a two-player falling-block match. Well 0 is played locally from key input and moves one
 * tick per nextFrame call, while well 1 copies the opponent from network messages that arrive
 * through onMessage. An STS message with subtype 1 seeds both wells and calls resetRound, so start
 * must already have built the wells and board images. drawBoard bakes locked blocks into one
 * off-screen 70×140 image per side, and paint draws the falling piece, blinking flagged cells,
 * item slots and flying effects on top. Items pass between the sides as MGT messages, and
 * applyAttack carries them out on either well.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TetrisScreen extends SpriteCanvas implements GameListener {

	private int boardY;
	/**
	 * Left pixel edge of each side's board; set to 3 and 88 in start. Cells are 7 px wide, so
	 * column c is drawn at boardX + c*7.
	 */
	private int[] boardX = new int[2];
	private BlockGame[] wells;
	/**
	 * Replaced by whatever getPreviewGrid returns; buildPreview reads it as 4×4, so the returned
	 * grid must be at least that size.
	 */
	private int[][][] previewGrids = new int[2][4][2];
	private int speedLevel;
	/**
	 * Per side, 1 draws the well normally and 2 draws it upside down (y = 140 - row*7). Item 9
	 * sets 2 and nextFrame sets it back after 80 ticks.
	 */
	private int[] boardState = new int[2];
	private int dropInterval;
	/**
	 * Added to dropInterval to give the gravity period. Item 7 makes it negative and nextFrame
	 * zeroes it after 60 ticks.
	 */
	private int delayBonus;
	private boolean gameOver;
	/**
	 * Auto-repeat counter: 1 after the first step of a held key, 2 or more once the held move
	 * repeats on every frame.
	 */
	private int moveCount;
	private int moveDir;
	private int nextMove;
	private int lastMove;
	/**
	 * tickCounts[0] is the local frame counter. Gravity fires when it is a multiple of
	 * dropInterval + delayBonus.
	 */
	public int[] tickCounts = new int[2];
	private boolean rotateRequested;
	private boolean dropRequested;
	private Image[] boardImages;
	private Graphics[] boardGraphics;
	private Vector effects = new Vector();
	/**
	 * Each entry is a byte[]{row, col} of a cell whose board value is 10 or more. paint drops
	 * entries whose cell has fallen below 10.
	 */
	public Vector[] flaggedCells = new Vector[2];
	public Vector pendingCells;
	private int frameCount;
	private boolean[] boardDirty = new boolean[2];
	public boolean[] sideFlags = new boolean[2];
	public byte[] reverseUses = new byte[2];
	private boolean[] reversed = new boolean[2];
	public boolean[] flipUsed = new boolean[2];
	public byte[] autoRotateUses = new byte[2];
	public boolean autoRotate;
	public boolean[] clearUsed = new boolean[2];
	public byte[] blankUses = new byte[2];
	private boolean[] blanked = new boolean[2];
	private int[] blankTicks = new int[2];
	/**
	 * Counts the rows of pattern added by items 4–6. Its parity alternates the pattern's odd and
	 * even columns from row to row, and items 1–3 reduce it, never below 0.
	 */
	public int[] pendingLines = new int[2];
	private int reversedTicks;
	private int delayTicks;
	private int[] flipTicks = new int[2];
	private String[] messageTags = new String[] { "STS", "HTY", "MGT" };
	private int seed;
	private boolean menuOpen;
	/**
	 * Up to four held item types, with 0 meaning empty. A slot is drawn from strip (type-1)*10 of
	 * image 24 and used with keys '1'–'4' while the menu is open.
	 */
	public byte[] itemSlots = new byte[4];
	private int opponentLevel;
	public boolean resultSent;
	public Image[] itemImages;
	public Graphics[] itemGraphics;

	/**
	 * Builds both wells and their off-screen images once. resetRound and drawBoard draw into
	 * boardGraphics and wells, so this must run before the first STS 1 message.
	 */
	public void start() {
		loadStage(gameCode);
		boardX[0] = 3;
		boardY = 1;
		boardX[1] = 88;
		gameOver = false;
		boardImages = new Image[2];
		boardGraphics = new Graphics[2];
		itemImages = new Image[2];
		itemGraphics = new Graphics[2];
		flaggedCells[0] = new Vector();
		flaggedCells[1] = new Vector();
		pendingCells = new Vector();
		wells = new BlockGame[2];
		wells[0] = new BlockGame(this, true);
		wells[1] = new BlockGame(this, false);
		// 70×140 is exactly 10 columns by 20 rows of 7-pixel cells.
		boardImages[0] = Image.createImage(70, 140);
		boardImages[1] = Image.createImage(70, 140);
		boardGraphics[0] = boardImages[0].getGraphics();
		boardGraphics[1] = boardImages[1].getGraphics();
		itemImages[0] = Image.createImage(28, 21);
		itemImages[1] = Image.createImage(28, 21);
		itemGraphics[0] = itemImages[0].getGraphics();
		itemGraphics[1] = itemImages[1].getGraphics();
	}

	/**
	 * Starts a round. It clears item, control and timer state for both sides, reseeds both wells
	 * with the same seed and repaints each board image with only the background beneath it.
	 */
	private void resetRound() {
		rotateRequested = false;
		moveCount = 0;
		moveDir = 0;
		nextMove = 0;
		resultSent = false;
		menuOpen = false;
		for (int i = 0; i < 2; i++) {
			boardState[i] = 1;
			dropInterval = 10;
			dropRequested = false;
			tickCounts[i] = 0;
			boardDirty[i] = false;
			wells[i].seedRandom(seed);
			wells[i].reset();
			// The background is drawn offset by -(boardX+7), -(boardY+7), so the board image holds
			// exactly the part of the backdrop it will cover on screen. This wipes the previous
			// round's blocks.
			boardGraphics[i].drawImage(getImages()[26], -boardX[i] - 7, -boardY - 7, 20);
			boardGraphics[i].drawImage(getImages()[28], -boardX[i] - 7, -boardY - 7 + getImages()[26].getHeight(), 20);
			drawFlippedImage(boardGraphics[i], getImages()[26].getWidth() - boardX[i] - 7, -boardY - 7, getImages()[26], 0, 0, getImages()[26]
					.getWidth(), getImages()[26].getHeight());
			drawFlippedImage(boardGraphics[i], getImages()[28].getWidth() - boardX[i] - 7, getImages()[26].getHeight() - boardY - 7,
					getImages()[28], 0, 0, getImages()[28].getWidth(), getImages()[28].getHeight());
			gameOver = false;
			flaggedCells[i].removeAllElements();
			effects.removeAllElements();
			pendingCells.removeAllElements();
			pendingLines[i] = 0;
			delayBonus = 0;
			delayTicks = 0;
			// Worked from wells[0] after its reset. The gravity period is 10 - level with a floor
			// of 1: 45 lines gives level 3 and period 7, and 180 lines gives level 10 and period
			// 1.
			speedLevel = wells[0].getLinesCleared() / 20 + 1;
			if (speedLevel < 10) {
				dropInterval = 10 - speedLevel;
			} else {
				dropInterval = 1;
			}
			reversed[i] = false;
			reverseUses[i] = 0;
			flipUsed[i] = false;
			flipTicks[i] = 0;
			autoRotateUses[i] = 0;
			autoRotate = false;
			clearUsed[i] = false;
			blanked[i] = false;
			blankUses[i] = 0;
			blankTicks[i] = 0;
		}

		for (int i = 0; i < 4; i++) {
			itemSlots[i] = 0;
		}

	}

	/**
	 * Draws the region (sx, sy, w, h) of img mirrored left to right at (x, y). Clipping to the
	 * destination rectangle keeps the rest of the mirrored image from showing.
	 */
	public void drawFlippedImage(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h) {
		try {
			g.setClip(x, y, w, h);
			// drawn horizontally flipped, so the source offset is mirrored; through g, which may be
			// a board image (the screen's directGraphics drew those onto the screen, from other threads)
			com.nokia.mid.ui.DirectUtils.getDirectGraphics(g).drawImage(img, x - (img.getWidth() - sx - w), y - sy, 0, com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
			// Sets the clip to the full screen for later drawing. Any exception is only printed,
			// so a failed flip leaves that area undrawn.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GameCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Draws one frame: the background, then each side's board image, falling piece and flagged
	 * cells, then item slots, level icons, the menu frame and effects. Each call also advances
	 * frameCount, which sets the blink phase.
	 */
	public void paint(Graphics g) {
		drawBackground(g);
		g.drawImage(getImages()[27], 0, GameCanvas.screenHeight - 60, 20);
		drawFlippedImage(g, getImages()[27].getWidth(), GameCanvas.screenHeight - 60, getImages()[27], 0, 0, getImages()[27].getWidth(),
				getImages()[27].getHeight());

		for (int i = 0; i < 2; i++) {
			// Each side's preview image goes at boardX + 42 - side*25, which is x 45 for side 0
			// and x 105 for side 1.
			g.drawImage(itemImages[i], boardX[i] + 42 - i * 25, GameCanvas.screenHeight - 40, 20);

			if (blanked[i]) {
				g.setColor(0xffffff);
				// A blanked side (item 12) is covered in white for the effect's 80 ticks, and its
				// piece and flags are skipped.
				g.fillRect(boardX[i] + 7, boardY + 7, 70, 140);
				continue;
			}

			g.drawImage(boardImages[i], boardX[i] + 7, boardY + 7, 20);

			for (int j = 0; j < 4; j++) {
				int k = wells[i].pieceCells[j][0] + wells[i].posX;
				int l = wells[i].pieceCells[j][1] + wells[i].posY;

				if (boardState[i] == 1) {
					GameCanvas.drawClippedImage(g, boardX[i] + k * 7, boardY + l * 7, getImages()[25], wells[i].pieceColor * 7 - 7, 0, 7, 7);
				} else {
					// Upside-down row mapping, boardY + 147 - row*7: row 1 lands at boardY+140 and
					// row 20 at boardY+7. This matches the 140 - row*7 that drawBoard uses inside
					// the image.
					GameCanvas.drawClippedImage(g, boardX[i] + k * 7, boardY + 140 - l * 7 + 7, getImages()[25], wells[i].pieceColor * 7 - 7, 0, 7, 7);
				}
			}

			wells[i].dirty = false;

			// Goes backwards so removeElementAt does not skip the next entry.
			for (int i1 = flaggedCells[i].size() - 1; i1 >= 0; i1--) {
				byte cell[] = (byte[]) flaggedCells[i].elementAt(i1);

				if (wells[i].board[cell[0]][cell[1]] < 10) {
					flaggedCells[i].removeElementAt(i1);

				} else {
					// Blinks every 5 frames. Frames 0–4 show strip 7, frames 5–9 show the cell's
					// own colour (value % 10, less 1), and so on. A cell of value 74 shows strip 3
					// in its colour phase.
					int j1 = (frameCount / 5) % 2 == 0 ? 7 : wells[i].board[cell[0]][cell[1]] % 10 - 1;

					if (boardState[i] == 1) {
						GameCanvas.drawClippedImage(g, boardX[i] + cell[1] * 7, boardY + cell[0] * 7, getImages()[25], j1 * 7, 0, 7, 7);
					} else {
						GameCanvas.drawClippedImage(g, boardX[i] + cell[1] * 7, boardY + 147 - cell[0] * 7, getImages()[25], j1 * 7, 0, 7, 7);
					}
				}
			}

		}

		frameCount++;

		for (int k = 0; k < 4; k++) {
			if (itemSlots[k] > 0) {
				GameCanvas.drawClippedImage(g, 7 + k * 12, GameCanvas.screenHeight - 12, getImages()[24], (itemSlots[k] - 1) * 10, 0, 10, 10);
			}
		}

		// Level icons are 16-pixel strips of image 55. opponentLevel is capped at 10 in
		// handleStatus, so its strip index stays within 0–9.
		GameCanvas.drawClippedImage(g, 14, GameCanvas.screenHeight - 43, canvas.getImages()[55], (canvas.level - 1) * 16, 0, 16, 16);
		GameCanvas.drawClippedImage(g, 142, GameCanvas.screenHeight - 43, canvas.getImages()[55], (opponentLevel - 1) * 16, 0, 16, 16);
		wells[0].spawned = false;
		wells[1].spawned = false;

		// Frames the four item slots at x 8, which span 7 + k*12 with width 10.
		if (menuOpen) {
			canvas.setColors(-196860, -16369503);
			canvas.cursorX = 8;
			canvas.cursorY = GameCanvas.screenHeight - 11;
			canvas.frameWidth = 45;
			canvas.frameHeight = 10;
			canvas.drawSelectionFrame(g);
		}

		if (effects.size() > 0) {
			// An effect whose step returns false is drawn one last time and then removed. Going
			// backwards keeps the indices valid.
			for (int l1 = effects.size() - 1; l1 >= 0; l1--) {
				MovingSprite effect = (MovingSprite) effects.elementAt(l1);
				if (effect.step()) {
					effect.drawSmall(g);
				} else {
					effect.drawSmall(g);
					effects.removeElementAt(l1);
				}
			}
		}
	}

	/**
	 * Rebuilds a side's next-piece image. It repaints the backdrop crop into the 28×21 item image
	 * and then draws every non-zero cell of the 4×4 preview grid: the first index is x, the second
	 * is y, and the value picks the colour strip.
	 */
	public void buildPreview(int side) {
		previewGrids[side] = wells[side].getPreviewGrid();

		itemGraphics[side].drawImage(getImages()[27], -50, -14, 20);
		drawFlippedImage(itemGraphics[side], getImages()[27].getWidth() - 50, GameCanvas.screenHeight - 60 - 14, getImages()[27], 0, 0,
				getImages()[27].getWidth(), getImages()[27].getHeight());

		for (int j = 0; j < 4; j++) {
			for (int k = 0; k < 4; k++) {
				if (previewGrids[side][j][k] > 0) {
					GameCanvas.drawClippedImage(itemGraphics[side], j * 7, k * 7, getImages()[25], previewGrids[side][j][k] * 7 - 7, 0, 7, 7);
				}
			}

		}

	}

	/**
	 * Stops auto-repeat when the key that started it is released. While controls are reversed, dir
	 * 1 and dir 6 swap roles, so the release test swaps with them.
	 */
	public void keyReleased(int fd, int dir) {
		if (fd == -7) {
			if (menuOpen) {
				menuOpen = false;
			} else {
				// Opens a confirmation dialog and sets GameCanvas.nextScreen to 7.
				canvas.setDialog(
						1,
						"敬告",
						"现在退出将强行扣分,您确定要退出游戏吗？",
						"确 定", null, "取 消", 1);
				GameCanvas.nextScreen = 7;
			}
		}

		if (gameOver || menuOpen) {
			return;
		}

		switch (dir) {
		case 2:
		case 5:
			lastMove = 0;
			moveDir = 0;
			moveCount = 0;
			break;

		case 6:
			if (!reversed[0]) {
				lastMove = 0;
				moveDir = 0;
				moveCount = 0;
			}
			break;

		case 1:
			if (reversed[0]) {
				lastMove = 0;
				moveDir = 0;
				moveCount = 0;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * fd -6 toggles the item menu and nothing else. While the menu is open, keys '1'–'4' use the
	 * matching slot and any other key closes the menu. Otherwise, dir 2 and 5 step sideways, 6
	 * starts a soft drop, 1 asks for a rotation and 8 asks for a hard drop, with the pairs 2/5 and
	 * 1/6 swapped while controls are reversed.
	 */
	public void keyPressed(int fd, int dir) {
		if (fd == -6) {
			if (menuOpen) {
				menuOpen = false;
			} else {
				menuOpen = true;
			}
			return;
		}

		if (menuOpen) {
			switch (fd) {
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
				int k = fd - 49;

				// Items 1–3 act on your own well, so they are applied at once and announced with
				// MGT 4. Types 4 and up go to the opponent with MGT 2, and the receiving side
				// applies them to itself.
				if (itemSlots[k] > 0) {
					if (itemSlots[k] < 4) {
						applyAttack(itemSlots[k], 0);
						// handleMgtMessage reads the item from msg[2] and the effect's start
						// column and row from msg[3] and msg[4], so k+6 and 23 place the effect
						// above the slot that was used.
						forwardMessage(new String[] { "MGT 4", Integer.toString(itemSlots[k]), Integer.toString(k + 6), "23" });
					} else {
						forwardMessage(new String[] { "MGT 2", Integer.toString(itemSlots[k]), Integer.toString(k + 6), "23" });
					}

					spawnEffect(6, 23, itemSlots[k], 0);
					itemSlots[k] = 0;
				}
				break;

			default:
				menuOpen = false;
				break;
			}

			return;
		}

		if (gameOver || menuOpen) {
			return;
		}

		switch (dir) {
		case 8:
			if (!gameOver) {
				dropRequested = true;
			}
			break;

		default:
			break;

		// Sets both nextMove, which gives one immediate step on the next frame, and moveDir, which
		// nextFrame repeats while the key is held. lastMove is cleared so auto-repeat starts over.
		case 2:
			if (reversed[0]) {
				moveDir = 1;
				nextMove = 1;
				moveCount = 0;
				lastMove = 0;
			} else if (!gameOver) {
				moveDir = -1;
				nextMove = -1;
				moveCount = 0;
				lastMove = 0;
			}
			break;

		case 5:
			if (reversed[0]) {
				moveDir = -1;
				nextMove = -1;
				moveCount = 0;
				lastMove = 0;
			} else if (!gameOver) {
				moveDir = 1;
				nextMove = 1;
				moveCount = 0;
				lastMove = 0;
			}
			break;

		case 6:
			if (reversed[0]) {
				if (!rotateRequested) {
					rotateRequested = true;
				}
			} else if (!gameOver) {
				moveDir = 2;
				nextMove = 2;
				moveCount = 0;
				lastMove = 0;
			}
			break;

		case 1:
			if (!reversed[0]) {
				if (!rotateRequested) {
					rotateRequested = true;
				}
			} else {
				moveDir = 2;
				nextMove = 2;
				moveCount = 0;
				lastMove = 0;
			}

			break;
		}
	}

	/**
	 * Moves the local well forward one tick in this order: pending rotation, timers for speed,
	 * reverse, flip and blank, hard drop, one pending or repeated move, then gravity. Any lock
	 * calls drawBoard, which also spawns the next piece.
	 */
	public void nextFrame() {
		if (gameOver) {
			// Sends STS 2 on every frame until resultSent becomes true.
			if (!resultSent) {
				forwardMessage(new String[] { "STS 2", "" });
			}

			return;
		}

		try {
			boolean moved = false;
			tickCounts[0]++;

			if (nextMove != 0) {
				lastMove = nextMove;
			}

			if (rotateRequested && wells[0].canRotate()) {
				wells[0].rotatePiece();
			}

			rotateRequested = false;

			if (delayBonus != 0) {
				delayTicks++;

				if (delayTicks > 60) {
					delayBonus = 0;
					delayTicks = 0;
				}
			}

			if (reversed[0]) {
				reversedTicks++;

				if (reversedTicks > 80) {
					reversed[0] = false;
					reversedTicks = 0;
				}
			}

			// With auto-rotate on, the piece turns on every third local tick whenever it can.
			if (autoRotate && (tickCounts[0] % 3) == 0 && wells[0].canRotate()) {
				wells[0].rotatePiece();
			}

			for (int i = 0; i < 2; i++) {
				if (boardState[i] == 2) {
					flipTicks[i]++;

					if (flipTicks[i] > 80) {
						boardState[i] = 1;
						wells[i].phase = 1;
						boardDirty[i] = true;
						drawBoard(boardGraphics[i], i);
						flipTicks[i] = 0;
					}
				}

				if (blanked[i]) {
					blankTicks[i]++;

					if (blankTicks[i] > 80) {
						blanked[i] = false;
						blankTicks[i] = 0;
					}
				}

				// Hard drop. It looks for the first k1 in 1..19 where the piece can no longer
				// move: if it can fall 3 rows, canMove(0, 4) fails, k1 is 4 and the piece moves 3.
				// If every test passes, it moves 19.
				if (dropRequested && wells[0].canMove(0, 1)) {
					int k1;

					for (k1 = 1; k1 < 20; k1++) {
						if (!wells[0].canMove(0, k1)) {
							break;
						}
					}

					wells[0].movePiece(0, k1 - 1);

					// A false result from placePiece means the piece fit. It is locked and its
					// cells are drawn by drawBoard. A true result ends the game.
					if (!wells[0].placePiece()) {
						wells[0].lockPiece();

						if (wells[0].phase > 0) {
							drawBoard(boardGraphics[0], 0);
						}

						speedLevel = wells[0].getLinesCleared() / 20 + 1;

						if (speedLevel < 10) {
							dropInterval = 10 - speedLevel;
						} else {
							dropInterval = 1;
						}

						dropRequested = false;
						// Skips the dropRequested reset below, so the next pass of the side loop
						// can see a new piece and drop it again.
						continue;
					} else {
						gameOver = true;
						moveDir = 0;
						moveCount = 0;
						tickCounts[0] = 0;
					}
				}

				dropRequested = false;
			}

			if (nextMove == -1) {
				if (wells[0].canMove(-1, 0)) {
					wells[0].movePiece(-1, 0);
				}

				nextMove = 0;
				moveCount = 1;
			} else if (nextMove == 1) {
				if (wells[0].canMove(1, 0)) {
					wells[0].movePiece(1, 0);
				}

				nextMove = 0;
				moveCount = 1;
			} else if (nextMove == 2) {
				// The soft-drop step is skipped on a gravity tick so the piece does not fall two
				// rows at once. nextMove then stays 2 and the step is tried on the next frame.
				if (tickCounts[0] % (dropInterval + delayBonus) != 0) {
					if (wells[0].canMove(0, 1)) {
						wells[0].movePiece(0, 1);
					} else if (!wells[0].placePiece()) {
						wells[0].lockPiece();

						if (wells[0].phase > 0) {
							drawBoard(boardGraphics[0], 0);
						}

						speedLevel = wells[0].getLinesCleared() / 20 + 1;

						if (speedLevel < 10) {
							dropInterval = 10 - speedLevel;
						} else {
							dropInterval = 1;
						}
					} else {
						gameOver = true;
						moveDir = 0;
						moveCount = 0;
						tickCounts[0] = 0;
					}

					nextMove = 0;
					moveCount = 1;
				}
			} else if (nextMove == 0) {
				if (moveCount > 1 && lastMove == moveDir) {
					if (moveDir == 1 || moveDir == -1) {
						int i2;

						// Breaks after the first successful move, so even with a large moveCount
						// the piece moves at most one cell per frame.
						for (i2 = moveCount; i2 > 0; i2--) {
							if (wells[0].canMove(moveDir, 0)) {
								wells[0].movePiece(moveDir, 0);
								break;
							}
						}

						moveCount++;
					} else if (moveDir == 2) {
						int j2;

						for (j2 = moveCount; j2 > 0; j2--) {
							if (wells[0].canMove(0, 1)) {
								wells[0].movePiece(0, 1);
								moved = true;
								break;
							}
						}

						// A held soft drop that cannot go lower locks the piece at once, without
						// waiting for gravity.
						if (!moved) {
							if (!wells[0].placePiece()) {
								wells[0].lockPiece();

								if (wells[0].phase > 0) {
									drawBoard(boardGraphics[0], 0);
								}

								speedLevel = wells[0].getLinesCleared() / 20 + 1;

								if (speedLevel < 10) {
									dropInterval = 10 - speedLevel;
								} else {
									dropInterval = 1;
								}
							} else {
								gameOver = true;
								moveDir = 0;
								moveCount = 0;
								tickCounts[0] = 0;
							}
						}

						if (!gameOver) {
							moveCount++;
						}
					}
				} else if (moveDir == lastMove) {
					moveCount++;
				}
			}

			// Gravity. On a period tick the piece falls one row, or it locks if it is blocked.
			// With dropInterval 7 and delayBonus -3 this happens every 4 ticks.
			if (tickCounts[0] % (dropInterval + delayBonus) == 0) {
				if (wells[0].canMove(0, 1)) {
					wells[0].movePiece(0, 1);

					if (boardState[0] == 2) {
						;
					}
				} else if (!wells[0].placePiece()) {
					wells[0].lockPiece();

					if (wells[0].phase > 0) {
						drawBoard(boardGraphics[0], 0);
					}

					speedLevel = wells[0].getLinesCleared() / 20 + 1;

					if (speedLevel < 10) {
						dropInterval = 10 - speedLevel;
					} else {
						dropInterval = 1;
					}
				} else {
					gameOver = true;
					moveDir = 0;
					moveCount = 0;
					tickCounts[0] = 0;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Passes the string array to the connection queue as it stands.
	 */
	public void forwardMessage(String msg[]) {
		canvas.connection.enqueue(msg);
	}

	/**
	 * Adds a flying item sprite that starts at cell (col, row) of the given side. Items 1–3 fly
	 * straight up their own column to y 52, and the others fly to x = boardX + 35 of the other
	 * side, its horizontal centre.
	 */
	public void spawnEffect(int col, int row, int item, int side) {
		MovingSprite effect;

		if (item < 4) {
			effect = new MovingSprite(col * 7 + boardX[side], row * 7 + boardY, col * 7 + boardX[side], 52, item, getImages()[24]);
		} else {
			effect = new MovingSprite(col * 7 + boardX[side], row * 7 + boardY, boardX[(side + 1) % 2] + 35, 52, item, getImages()[24]);
		}

		effects.addElement(effect);
	}

	/**
	 * Applies an item to well i: 0 is the local well and 1 is the copy of the opponent. Boards are
	 * addressed as board[row][col] with rows 1–20 and columns 1–10. Every change that alters the
	 * board sets phase 1 and boardDirty before drawBoard, so the image is fully redrawn and no new
	 * piece is spawned.
	 */
	public void applyAttack(byte type, int i) {
		switch (type) {
		case 1:
		case 2:
		case 3:
			for (int k = 20; k > 20 - type; k--) {
				for (int k1 = 1; k1 < 11; k1++) {
					wells[i].board[k][k1] = 0;
				}

			}

			if (pendingLines[i] - type > 0) {
				pendingLines[i] -= type;
			} else {
				pendingLines[i] = 0;
			}

			// Moves each row down by type. With type 2, row 20 takes row 18 and so on down to row
			// 3 taking row 1, which overwrites the bottom rows cleared above and drops them.
			for (int l = 20; l > type; l--) {
				for (int l1 = 1; l1 < 11; l1++) {
					wells[i].board[l][l1] = wells[i].board[l - type][l1];
				}

			}

			wells[i].phase = 1;
			boardDirty[i] = true;
			drawBoard(boardGraphics[i], i);
			break;

		case 4:
		case 5:
		case 6:
			if (i == 0) {
				// Raises the local piece by type-3 rows to match the board. If that would put it
				// at row 1 or above, it is set to row 2 instead.
				if ((wells[0].posY - type) + 3 > 1) {
					wells[0].posY = wells[0].posY - (type - 3);
				} else {
					wells[0].posY = 2;
				}

				for (int j = 1; j < 11; j++) {
					// Checks only row type-3 (row 1 for item 4, row 3 for item 6), and a filled
					// cell there ends the game.
					if (wells[0].board[type - 3][j] > 0) {
						gameOver = true;
						break;
					}
				}

			}

			// Moves the board up by type-3 rows. With item 5, rows 1–18 take rows 3–20, and rows
			// 19–20 are then filled with the alternating pattern.
			for (int i1 = 1; i1 <= (20 - type) + 3; i1++) {
				for (int i2 = 1; i2 < 11; i2++) {
					wells[i].board[i1][i2] = wells[i].board[(i1 + type) - 3][i2];
				}

			}

			for (int j1 = (20 - type) + 4; j1 <= 20; j1++) {
				for (int j2 = 1; j2 < 11; j2++) {
					wells[i].board[j1][j2] = 0;

					if (j2 % 2 == pendingLines[i] % 2) {
						wells[i].board[j1][j2] = 1;
					}
				}

				pendingLines[i]++;
			}

			wells[i].phase = 1;
			boardDirty[i] = true;
			drawBoard(boardGraphics[i], i);

			for (int k2 = flaggedCells[i].size() - 1; k2 >= 0; k2--) {
				byte cell[] = (byte[]) flaggedCells[i].elementAt(k2);

				// Flags follow their cells up. Rows 1–3 are left as they are, so they stay within
				// the board.
				if (cell[0] > 3) {
					cell[0] -= type - 3;
				}
			}

			break;

		case 7:
			// Only the local well has a speed; the echo (i 1) of an item sent away changes nothing.
			if (i != 0) {
				break;
			}

			if (dropInterval > 3) {
				delayBonus = -3;
				break;
			}

			// The gravity period becomes exactly 1. With dropInterval 2, the bonus is -1.
			delayBonus = 1 - dropInterval;
			break;

		case 8:
			// Allows two uses per round, for values 0 and 1 before the increment.
			if (reverseUses[i] <= 1) {
				reversed[i] = true;
				reverseUses[i]++;
			}
			break;

		case 9:
			if (!flipUsed[i]) {
				boardState[i] = 2;
				wells[i].phase = 1;
				boardDirty[i] = true;
				drawBoard(boardGraphics[i], i);
				flipUsed[i] = true;
			}
			break;

		case 10:
			if (autoRotateUses[i] < 3) {

				if (i == 0) {
					autoRotate = true;
				}

				autoRotateUses[i]++;
			}
			break;

		case 11:
			if (!clearUsed[i]) {
				clearUsed[i] = true;

				// Turns each non-empty row from 20 up to 15 left in a cycle by 20 - row cells: row
				// 20 is unchanged, row 19 moves by 1 and row 15 by 5. It stops at the first empty
				// row.
				for (int l2 = 20; l2 > 14; l2--) {
					int l3 = 0;
					byte row[] = new byte[11];

					for (int l4 = 1; l4 < 11; l4++) {
						row[l4] = wells[i].board[l2][l4];

						if (row[l4] > 0) {
							l3++;
						}
					}

					if (l3 != 0) {
						for (int i5 = 1; i5 < 11; i5++) {
							int j5 = (i5 + 20) - l2;

							if (j5 > 10) {
								j5 -= 10;
							}

							wells[i].board[l2][i5] = row[j5];
						}

					} else {
						break;
					}
				}

				// Cells have moved, so the flag list is built again from every board value that is
				// 10 or more.
				flaggedCells[i].removeAllElements();

				for (int i3 = 1; i3 <= 20; i3++) {
					for (int i4 = 1; i4 <= 10; i4++) {
						if (wells[i].board[i3][i4] / 10 > 0) {
							byte cell[] = new byte[2];
							cell[0] = (byte) i3;
							cell[1] = (byte) i4;
							flaggedCells[i].addElement(cell);
						}
					}
				}

				wells[i].phase = 1;
				boardDirty[i] = true;
				drawBoard(boardGraphics[i], i);
			}
			break;

		case 12:
			if (blankUses[i] < 3) {
				blanked[i] = true;
				blankUses[i]++;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * STS subtype 1 starts a round: msg[2] is the shared seed and msg[4] the opponent's level.
	 * Subtype 2 ends the game.
	 */
	private void handleStatus(String msg[]) {
		int subtype = Integer.parseInt(msg[1]);

		if (subtype == 1) {
			seed = Integer.parseInt(msg[2]);
			opponentLevel = Integer.parseInt(msg[4]);

			if (opponentLevel > 10) {
				opponentLevel = 10;
			}

			resetRound();
		} else if (subtype == 2) {
			gameOver = true;
		}
	}

	/**
	 * Loads the opponent's well from fields 4, 5, 2 and 3 in that argument order. When the load
	 * sets a phase, drawBoard redraws that side, which also spawns its next piece.
	 */
	private void handleHtyMessage(String msg[]) {
		if (Integer.parseInt(msg[1]) == 1) {
			wells[1].loadState(Integer.parseInt(msg[4]), Integer.parseInt(msg[5]), Integer.parseInt(msg[2]), Integer.parseInt(msg[3]));

			if (wells[1].phase > 0) {
				drawBoard(boardGraphics[1], 1);
			}
		}
	}

	private void handleMgtMessage(String msg[]) {
		int subtype = Integer.parseInt(msg[1]);

		if (subtype == 1) {
			// The cell arrives packed as row*100 + col, so 1503 means row 15, column 3. Anything
			// outside the board array is ignored.
			int position = Integer.parseInt(msg[3]);
			int row = position / 100;
			int col = position % 100;

			if (row < 0 || row >= wells[1].board.length || col < 0 || col >= wells[1].board[row].length) {
				return;
			}

			byte cell[] = new byte[2];
			cell[0] = (byte) row;
			cell[1] = (byte) col;

			// Only an occupied, not yet flagged cell (value 1–9) is flagged, by adding item*10.
			// Colour 4 with item 7 becomes 74, which keeps the colour in the last digit.
			if (wells[1].board[cell[0]][cell[1]] < 10 && wells[1].board[cell[0]][cell[1]] > 0) {
				wells[1].board[cell[0]][cell[1]] += Integer.parseInt(msg[2]) * 10;
				flaggedCells[1].addElement(cell);
			}
		} else if (subtype == 2) {
			// Subtype 2 is an item the opponent sent at this player. It is applied to the local
			// well, its effect flies from the opponent's board, and MGT 3 echoes it so the sender
			// can apply it to its copy.
			applyAttack(Byte.parseByte(msg[2]), 0);
			spawnEffect(Integer.parseInt(msg[3]), Integer.parseInt(msg[4]), Integer.parseInt(msg[2]), 1);
			forwardMessage(new String[] { "MGT 3", msg[2] });
		} else if (subtype == 3) {
			applyAttack(Byte.parseByte(msg[2]), 1);
		} else if (subtype == 4) {
			applyAttack(Byte.parseByte(msg[2]), 1);
			spawnEffect(18, 23, Integer.parseInt(msg[2]), 0);
		}
	}

	public void drawBackground(Graphics g) {
		g.drawImage(getImages()[26], 0, 0, 20);
		g.drawImage(getImages()[28], 0, getImages()[26].getHeight(), 20);
		drawFlippedImage(g, getImages()[26].getWidth(), 0, getImages()[26], 0, 0, getImages()[26].getWidth(), getImages()[26]
				.getHeight());
		drawFlippedImage(g, getImages()[28].getWidth(), getImages()[26].getHeight(), getImages()[28], 0, 0, getImages()[28]
				.getWidth(), getImages()[28].getHeight());
	}

	/**
	 * Redraws a side's board image. Phase 1 repaints the backdrop and every block, and any other
	 * phase only draws the four cells of the piece that just locked, using their board colours. It
	 * always sets phase back to 0.
	 */
	public void drawBoard(Graphics g, int side) {
		if (wells[side].phase == 1) {
			g.drawImage(getImages()[26], -boardX[side] - 7, -boardY - 7, 20);
			g.drawImage(getImages()[28], -boardX[side] - 7, getImages()[26].getHeight() - boardY - 7, 20);
			drawFlippedImage(g, getImages()[26].getWidth() - boardX[side] - 7, -boardY - 7, getImages()[26], 0, 0, getImages()[26].getWidth(),
					getImages()[26].getHeight());
			drawFlippedImage(g, getImages()[28].getWidth() - boardX[side] - 7, getImages()[26].getHeight() - boardY - 7, getImages()[28], 0, 0,
					getImages()[28].getWidth(), getImages()[28].getHeight());

			drawBlocks(g, side);
		} else {
			for (int i = 0; i < 4; i++) {
				int j = wells[side].pieceCells[i][0] + wells[side].posX;
				int k = wells[side].pieceCells[i][1] + wells[side].posY;

				if (boardState[side] == 1) {
					GameCanvas.drawClippedImage(g, j * 7 - 7, k * 7 - 7, getImages()[25], (wells[side].board[k][j] % 10) * 7 - 7, 0, 7, 7);
				} else {
					GameCanvas.drawClippedImage(g, j * 7 - 7, 140 - k * 7, getImages()[25], (wells[side].board[k][j] % 10) * 7 - 7, 0, 7, 7);
				}
			}

		}

		wells[side].phase = 0;

		// Spawns the next piece only after a lock. applyAttack and the flip timer set boardDirty,
		// which stops a spawn after their redraw and is cleared here.
		if (!boardDirty[side]) {
			wells[side].spawnPiece();
		} else {
			boardDirty[side] = false;
		}
	}

	/**
	 * Draws every occupied cell at (col*7 - 7, row*7 - 7) inside the board image, or mirrored
	 * vertically when the side is flipped. value % 10 picks the colour, so flagged cells draw in
	 * their own colour.
	 */
	public void drawBlocks(Graphics g, int i) {
		for (int j = 1; j <= 10; j++) {
			for (int k = 1; k <= 20; k++) {
				if (wells[i].board[k][j] > 0) {
					if (boardState[i] == 1) {
						GameCanvas.drawClippedImage(g, j * 7 - 7, k * 7 - 7, getImages()[25], (wells[i].board[k][j] % 10) * 7 - 7, 0, 7, 7);
					} else {
						GameCanvas.drawClippedImage(g, j * 7 - 7, 140 - k * 7, getImages()[25], (wells[i].board[k][j] % 10) * 7 - 7, 0, 7, 7);
					}
				}
			}

		}

	}

	/**
	 * Routes messages by their first field. HTY and MGT are handled here only while
	 * GameCanvas.screenId is 3, and every other message goes to canvas.handleCommand.
	 */
	public void onMessage(String msg[]) {
		if (msg[0].equals(messageTags[0])) {
			handleStatus(msg);
		} else {
			if (msg[0].equals(messageTags[1]) && GameCanvas.screenId == 3) {
				handleHtyMessage(msg);
				return;
			}

			if (msg[0].equals(messageTags[2]) && GameCanvas.screenId == 3) {
				handleMgtMessage(msg);
			} else {
				canvas.handleCommand(msg);
			}
		}
	}
}
