/*
 * Runs one player's side of a networked tile-matching game on an 8x8 board: two cells with the
 * same value can be cleared when an orthogonal path with at most two bends links them through
 * empty cells, and that path may run one step past the board edge. Server messages arrive through
 * onMessage; startGame seeds the random sources, sizes the per-seat arrays and calls reset. After
 * that, nextFrame advances timers and reports progress, keyPressed moves the cursor and calls
 * connectCells, and paint draws everything from the same fields. connectCells tells its callers
 * about a match only through pathFound and the path and bend fields, so each caller reads them
 * right after the call. The board is rewritten by matches, item effects and spawns, and
 * shuffleBoard and placePieces hold boardLock while they do it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plugs into the canvas as a SpriteCanvas for drawing and images, and as a GameListener so parsed
 * server commands reach onMessage.
 */
public class LinkGame extends SpriteCanvas implements GameListener {
	private final int colorHeader = 0xffffa201;
	private final int colorFrame = 0xffffde00;
	private final int colorAccent = 0xfffff17a;
	private final int colorDanger = 0xfffcf4b2;
	private final int colorNone = 0xffffffff;
	/**
	 * Used as the text colour of the waiting message drawn in phase 3.
	 */
	private final int colorBackground = 0xffb21707;
	/**
	 * shuffleBoard and placePieces hold this lock while they rewrite board cells.
	 */
	private Object boardLock = new Object();

	public LinkGame () {
		rng = new Random();
		// 22 slots count cell values 0..21: tile values 0..15 plus item tiles 16..21, which stand
		// for items 1..6.
		cellCounts = new int[22];
		// Indices 0..3 are used as the status, fill, add and gone command tags in onMessage and in
		// every enqueued message.
		commandTags = new String[]{"STS", "HTY", "MGT", "PLY"};
		pendingItems = new Vector();
		flyingItems = new Vector ();
	}
	public void start () {
		loadStage (gameCode);
		createSprites ();
	}
	public void createSprites () {
		startMarker = new SpriteAnimation (this.getImages()[29], 0, 2, 2, 1, 1);
		endMarker = new SpriteAnimation (this.getImages()[29], 0, 2, 2, 1, 1);
		cursorSprite = new SpriteAnimation (this.getImages()[46], 0, 2, 2, 0, 1);
	}
	/**
	 * Needs serverRng and the per-seat arrays from startGame, because placeInitialPairs draws from
	 * serverRng and the seat loop writes fillPercents.
	 */
	public void reset () {
		this.timeLeft = 600;
		this.bestStreak = 0;
		this.streak = 0;
		this.animTicks = 0;
		for (int x = 0 ; x < 8; x++)
			for (int y = 0 ; y < 8; y++)
				this.board[x][y] = -1;
		// Each call places the values 0..15 once, so four calls put 4 copies of 16 values, 64
		// tiles, into the 64 cells and the board starts full.
		for (int i = 0 ; i < 4; i++)
			this.placeInitialPairs ();
		for (int i = 0 ; i < this.canvas.board.seatCount; i++)
			this.fillPercents[i] = 0;
		this.lastCheckTime = 0;
		this.menuOpen = false;
		this.hintShown = false;
		this.flashing = false;
		this.won = false;
		this.boardChanged = false;
		this.flyingItems.removeAllElements();
		this.pendingItems.removeAllElements();
		// Each player starts with items 1 and 2 queued; the queue holds at most 4 items.
		this.pendingItems.addElement(new Integer (1)); 
		this.pendingItems.addElement(new Integer (2)); 
		this.cursorX = 4;
		this.cursorY = 3;
		this.selecting = false;
		this.phase = 1;
		this.state = 0;
	}
	/**
	 * Called once per game tick. It advances flying item animations first, then either counts down
	 * pauseTicks or, in phase 1, updates fill, timed drops and the time budget.
	 */
	public void nextFrame () {
		for (int i = 0; i < this.flyingItems.size(); i++) {
			if (!((MovingSprite)this.flyingItems.elementAt(i)).step ())
				this.flyingItems.removeElementAt(i--);
		}
		// pauseTicks keeps a matched pair on screen while paint draws its path; the pair is
		// removed only on the tick where the count reaches zero.
		if (this.pauseTicks > 0) {
			this.pauseTicks -= 1;
			if (this.pauseTicks == 0)
			switch (this.phase) {
				case 1:
					if (this.state == 1) {
						this.state = 2;
						// A player match clears (fromX,fromY) and (selectedX,selectedY). The
						// markers sit 1 px left and 3 px above the cell origin (20 + x*17, 40 +
						// y*18), so cell (2,1) gets a marker at (53,55).
						if (this.moving == false) {
							this.board[this.selectedX][this.selectedY] = this.board[this.fromX][this.fromY] = -1;
							this.startMarker.setPosition(20 + this.fromX * 17 - 1, 40 + this.fromY * 18 - 3);
							this.endMarker.setPosition(20 + this.selectedX * 17 - 1, 40 + this.selectedY * 18 - 3);
						} else {
							// Power-up 1 records its pair in the moveFrom/moveTo fields. Clearing
							// moving here lets autoConnectFirst search again on its next use.
							this.board[this.moveToX][this.moveToY] = this.board[this.moveFromX][this.moveFromY] = -1;
							this.startMarker.setPosition(20 + this.moveFromX * 17 - 1, 40 + this.moveFromY * 18 - 3);
							this.endMarker.setPosition(20 + this.moveToX * 17 - 1, 40 + this.moveToY * 18 - 3);
							this.moving = false;
						}
						this.boardChanged = true;
					}
					break;

			}
		} else {
			if (this.phase == 1) {
				if (this.boardChanged) {
					// Counts empty cells only when a change was flagged, so the report below is
					// sent once per change and not every tick.
					int emptyCount = 0;
					for (int j = 0; j < 8; j++)
						for (int m = 0; m < 8; m++) {
							if (this.board[j][m] < 0) {
								emptyCount++;
							}
						}
					// Integer percent of empty cells: 48 empty gives 4800/64 = 75, and only a
					// fully cleared board gives 100.
					fillPercents[0] = (100 * emptyCount) / 64;

					if (!won) {
						// A cleared board sends the status tag with 2 and bestStreak, then moves
						// to phase 3. Setting won stops any further reports, drops and time loss.
						if (fillPercents[0] == 100) {
							canvas.connection.enqueue(new String[] { commandTags[0] + " " + 2, "" + bestStreak, "0"});
							phase = 3;
							won = true;
						} else {
							// Otherwise broadcasts this player's own id and fill percent, which
							// other clients apply through setFillPercent.
							canvas.connection.enqueue(new String[] { commandTags[1] + " " + "1", "" + playerIds[0], "" + fillPercents[0]});
						}
					}
					boardChanged = false;
				}
				// after a minute, drop extra pieces onto a board that still has free cells
				if (!won && canvas.mapType == 1) {
					long now = System.currentTimeMillis();
					if (lastCheckTime == 0) {
						lastCheckTime = now;
					}
					boolean boardFull = true;
					// The first tick only records the time. After more than 60000 ms the window is
					// checked and then restarted, whether or not pieces were dropped.
					if (now - lastCheckTime > 60000) {
						scan: for (int j = 0; j < 8; j++)
							for (int m = 0; m < 8; m++) {
								if (this.board[j][m] < 0) {
									boardFull = false;
									break scan;
								}
							}
						if (!boardFull && !hintShown) {
							// (nextInt() >>> 1) is never negative, so the value is 18..21, which
							// is the item tiles for items 3..6. Two copies go onto the board.
							// hintShown blocks another drop until the player collects an item
							// tile.
							placePieces(18 + (hintRng.nextInt() >>> 1) % 4, 2);
							hintShown = true;
							boardChanged = true;
						}
						lastCheckTime = now;
					}
				}
				if (!won) {
					// One tick per nextFrame() call. The 600-tick budget is refilled on every match and
					// by item 4.
					timeLeft--;
				}
				// Sends a loss status and switches to phase 2. Because the enclosing block runs
				// only in phase 1, the message goes out once.
				if (timeLeft < 0) {
					canvas.connection.enqueue(new String[] { commandTags[0] + " " + 2, "0", "1"});
					this.phase = 2;
				}
			}
		}
	}
	/**
	 * When screenId is 3, fill, add and gone commands are handled here and anything else goes to
	 * the canvas. On any other screen, only the status tag starts a game. Parse failures from the
	 * helpers propagate to the caller.
	 */
	public void onMessage (String[] args) {
		if (GameCanvas.screenId == 3) {
			if (args[0].equals(commandTags[1])) { // fill
				this.setFillPercent (args);
			} else if (args[0].equals(commandTags[2])) { // add
				if (!this.won)
					this.addPiece (args);
			} else if (args[0].equals(commandTags[3])) { // gone
				this.removePiece (args);
				this.canvas.handleCommand(args);
			} else {
				this.canvas.handleCommand(args);
			}
		} else { // status ...
			if (args[0].equals(commandTags[0])) {
				startGame(args);
			} else {
				this.canvas.handleCommand(args);
			}
		}
	}
	/**
	 * Expects args as [tag, type, server seed, hint seed, then one id and one level per other
	 * player]. Only type 1 acts.
	 */
	private void startGame(String[] args)
		throws NumberFormatException, ArrayIndexOutOfBoundsException
	{
		int type = Integer.parseInt(args[1]);
		// With 8 args there are (8-4)/2 = 2 other players: seat 1 reads args[4] and args[5], and
		// seat 2 reads args[6] and args[7].
		int otherPlayers = (args.length - 4) / 2;
		if (type == 1) {
			this.fillPercents = new int[this.canvas.board.seatCount];
			this.levels = new int[this.canvas.board.seatCount];
			this.playerIds = new int[this.canvas.board.seatCount];
			// Both generators are seeded from the message, so the board layout and the drops
			// follow from those seeds rather than from local randomness.
			this.serverRng = new Random(Integer.parseInt(args[2]));
			this.hintRng = new Random(Integer.parseInt(args[3]));
			this.playerIds[0] = this.canvas.currentSlot;
			this.levels[0] = this.canvas.level;

			for (int slot = 1; slot < this.canvas.board.seatCount; slot++) {
				if (slot < otherPlayers + 1) {
					this.playerIds[slot] = Integer.parseInt(args[2 + 2 * slot]);
					this.levels[slot] = Integer.parseInt(args[3 + 2 * slot]);
					if (this.levels[slot] > 10) {
						this.levels[slot] = 10;
					}
				} else {
					// Seats with id -1 are skipped by paint and never match an incoming player id.
					this.playerIds[slot] = -1;
				}
			}
			// reset must run after the arrays and serverRng exist. The status-3 message is sent
			// only once the local board is built.
			this.reset  ();
			this.canvas.connection.enqueue(new String [] {commandTags[0] + " " + 3});
		}

	}

	/**
	 * For a fill message of subtype 1, stores args[3] as the percent of the first seat whose id
	 * equals args[2]; an unknown id changes nothing.
	 */
	private void setFillPercent (String[] args)
	throws NumberFormatException, ArrayIndexOutOfBoundsException
	{
		if (Integer.parseInt(args[1]) == 1) {
			int playerId = Integer.parseInt(args[2]);

			for (int i = 0; i < this.canvas.board.seatCount; i++) {
				if (this.playerIds[i] == playerId) {
					this.fillPercents[i] = Integer.parseInt(args[3]);

					break;
				}
			}

		}
	}

	/**
	 * Handles an item sent from one player to another: args[2] is the sender, args[3] the
	 * receiver, args[4] the item and args[5] where the sender took it from.
	 */
	private void addPiece (String[] args)
	  throws NumberFormatException, ArrayIndexOutOfBoundsException
	{
		if (Integer.parseInt(args[1]) == 2) {
			int senderId = Integer.parseInt(args[2]);
			int receiverId = Integer.parseInt(args[3]);
			int item = Integer.parseInt(args[4]);
			int origin = Integer.parseInt(args[5]);

			// On the receiving side, items 3, 5 and 6 take effect here, and a sprite flies from
			// the sender's header slot (41 px per seat) to the board point (84,110). An unknown
			// sender falls back to seat 0.
			if (receiverId == this.canvas.currentSlot) {
				switch (item) {
					case 3:
						applyPowerUp(3);
						break;
					case 5:
						applyPowerUp(5);
						break;
					case 6:
						applyPowerUp(6);
						break;
				}
				int slot = 0;

				for (int i = 0; i < this.canvas.board.seatCount; i++) {
					if (this.playerIds[i] == senderId) {
						slot = i;
						break;
					}
				}
				MovingSprite sprite = new MovingSprite (21 + 41 * slot, -2, 3 * 28, 110, item, this.getImages()[26]);
				this.flyingItems.addElement(sprite);
			} else if (senderId == this.canvas.currentSlot) {
				int slot = 0;
				for (int i = 0; i < this.canvas.board.seatCount; i++) {
					if (this.playerIds[i] == receiverId) {
						slot = i;
						break;
					}
				}
				// Origin 0 means the item came straight off the board in keyPressed, so the sprite
				// starts at board point (84,110). Otherwise origin is the 1-based queue position
				// from useItem, so origin 2 starts at x = 32 + 9.
				if (origin == 0) {
					MovingSprite sprite = new MovingSprite (3 * 28, 110, 21 + 41 * slot, -2, item, this.getImages()[26]);
					this.flyingItems.addElement(sprite);
				} else {
					MovingSprite sprite = new MovingSprite (32 + (origin - 1) * 9, GameCanvas.screenHeight - 21, 21 + 41 * slot, -2, item, this.getImages()[26]);
					this.flyingItems.addElement(sprite);
				}
			}
		}
	}

	/**
	 * Only subtype 3 with args[2] equal to 1 is handled. The seat whose id equals args[7] is set
	 * to -1, which hides it in paint.
	 */
	private void removePiece (String[] args)
	  throws NumberFormatException, ArrayIndexOutOfBoundsException
	{
		if ((Integer.parseInt(args[1]) == 3) && (Integer.parseInt(args[2]) == 1)) {
			int playerId = Integer.parseInt(args[7]);

			for (int i = 0; i < this.canvas.board.seatCount; i++) {
				if (this.playerIds[i] == playerId) {
					this.playerIds[i] = -1;
					break;
				}
			}

		}
	}
	/**
	 * The image is a strip of 11 equal cells with digits 0..9 in the first ten. Leading zeros are
	 * dropped: 75 draws "7" and "5", 100 draws three digits, and 5 draws a single digit. Each
	 * digit is 1 px apart.
	 */
	private  void drawPercent(Graphics g, Image img, int total, int x, int y) {
		int w = img.getWidth() / 11;
		int h = img.getHeight();
		int hn = total / 100;
		int dn = (total - hn * 100) / 10;
		int un = total - hn * 100 - dn * 10;
		if (hn > 0) {
			GameCanvas.drawClippedImage(g, x, y, img, hn * w, 0, w, h);
			GameCanvas.drawClippedImage(g, x + w + 1, y, img, dn * w, 0, w, h);
			GameCanvas.drawClippedImage(g, x + 2 * (w + 1), y, img, un * w, 0, w, h);
		} else if (dn > 0) {
			GameCanvas.drawClippedImage(g, x, y, img, dn * w, 0, w, h);
			GameCanvas.drawClippedImage(g, x + w + 1, y, img, un * w, 0, w, h);
		} else {
			GameCanvas.drawClippedImage(g, x, y, img, un * w, 0, w, h);
		}
	}
	/**
	 * Draws the background, one header per active seat, then the board, item bar, time bar, path
	 * and cursors for phase 1, or the end screens for phases 2 and 3. In phase 1 it also moves
	 * state from 2 to 0 and updates the streak fields, so it takes part in game logic as well as
	 * drawing.
	 */
	public void paint (Graphics g) {
		g.drawImage (this.getImages()[24], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage (this.getImages()[25], 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		for (int slot = 0; slot < canvas.board.seatCount; slot++) {
			if (this.playerIds[slot] >= 0) {
				GameCanvas.drawClippedImage(g,16 + 41 * slot, 12, this.canvas.getImages()[55], (this.levels[slot] - 1) * 16, 0, 16, 16);
				// At 100 the number has three digits, so it starts 7 px further left (3 instead of
				// 10) to keep the same right edge.
				if (this.fillPercents[slot] == 100) {
					this.drawPercent (g, this.getImages()[13],this.fillPercents[slot], 3 + 41 * slot, 32);
				} else {
					this.drawPercent (g, this.getImages()[13],this.fillPercents[slot], 10 + 41 * slot, 32);
				}

				GameCanvas.drawClippedImage(g,30 + 41 * slot, 34, this.getImages()[13], 100, 0, 10, 10);
			}
		}

		switch (this.phase) {
			case 1:
				for (int k = 0; k < 8; k++) {
					for (int m = 0; m < 8; m++) {
						// Values 0..15 draw whole tile images 30..45. Item tiles 16..21 draw a
						// 10x10 icon from strip 26, inset by 3 px, at offset 10*(value-16), which
						// is the same icon the item bar uses for item value-15.
						if ((this.board[k][m] >= 0) && (this.board[k][m] < 16)) {
							g.drawImage (this.getImages()[30 + this.board[k][m]], 20 + k * 17, 40 + m * 18, Graphics.TOP | Graphics.LEFT);
						}
						else if (this.board[k][m] > 15) {
							GameCanvas.drawClippedImage(g,20 + k * 17 + 3, 40 + m * 18 + 3, this.getImages()[26], 10 * (this.board[k][m] - 16), 0, 10, 10);
						}
					}
				}
				for (int i = 0; i < this.pendingItems.size(); i++) {
					int item = ((Integer)this.pendingItems.elementAt(i)).intValue();
					GameCanvas.drawClippedImage(g,37 + i * 10, GameCanvas.screenHeight - 13, this.getImages()[26], 10 * (item - 1), 0, 10, 10);
				}
				g.drawImage (this.getImages()[28], 85, GameCanvas.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
				// Bar width scales with timeLeft: 600 gives the full 62 px and 300 gives 31 px.
				GameCanvas.drawClippedImage(g,85, GameCanvas.screenHeight - 11, this.getImages()[27], 0, 0, 62 * this.timeLeft / 600, 9);
				// State 1 draws the path found by connectCells as start -> bendA -> bendB -> end.
				// Each segment is drawn three times, yellow, red and yellow, offset by 1 px across
				// the line, to make a 3 px wide stroke.
				if (this.state == 1) {
					// bendAX is 8 only for a detour column one step past the last column. Those
					// segments end 4 px left of that column's centre.
					if (this.bendAX == 8) {
						g.setColor(246, 255, 0);

						g.drawLine(20 + this.pathStartX * 17 + 8, 41 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8 - 4, 41 + this.bendAY * 18 + 9);
						g.setColor(255, 3, 3);

						g.drawLine(20 + this.pathStartX * 17 + 8, 40 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8 - 4, 40 + this.bendAY * 18 + 9);
						g.setColor(246, 255, 0);

						g.drawLine(20 + this.pathStartX * 17 + 8, 39 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8 - 4, 39 + this.bendAY * 18 + 9);

						g.setColor(246, 255, 0);

						g.drawLine(21 + this.bendAX * 17 + 8 - 4, 40 + this.bendAY * 18 + 9, 21 + this.bendBX * 17 + 8 - 4, 40 + this.bendBY * 18 + 9);
						g.setColor(255, 3, 3);

						g.drawLine(20 + this.bendAX * 17 + 8 - 4, 40 + this.bendAY * 18 + 9, 20 + this.bendBX * 17 + 8 - 4, 40 + this.bendBY * 18 + 9);
						g.setColor(246, 255, 0);

						g.drawLine(19 + this.bendAX * 17 + 8 - 4, 40 + this.bendAY * 18 + 9, 19 + this.bendBX * 17 + 8 - 4, 40 + this.bendBY * 18 + 9);

						g.setColor(246, 255, 0);

						g.drawLine(20 + this.bendBX * 17 + 8 - 4, 41 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 41 + this.pathEndY * 18 + 9);
						g.setColor(255, 3, 3);

						g.drawLine(20 + this.bendBX * 17 + 8 - 4, 40 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 40 + this.pathEndY * 18 + 9);
						g.setColor(246, 255, 0);

						g.drawLine(20 + this.bendBX * 17 + 8 - 4, 39 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 39 + this.pathEndY * 18 + 9);
					} else {
						// A segment is drawn only if its two ends share a column or a row.
						// Vertical runs are thickened in x and horizontal runs in y. When a bend
						// equals an endpoint, the segment is zero length.
						if (this.pathStartX == this.bendAX) {
							g.setColor(246, 255, 0);
							g.drawLine(21 + this.pathStartX * 17 + 8, 40 + this.pathStartY * 18 + 9, 21 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.pathStartX * 17 + 8, 40 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9);
							g.setColor(246, 255, 0);
							g.drawLine(19 + this.pathStartX * 17 + 8, 40 + this.pathStartY * 18 + 9, 19 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9);
						} else if (this.pathStartY == this.bendAY) {
							g.setColor(246, 255, 0);
							g.drawLine(20 + this.pathStartX * 17 + 8, 41 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8, 41 + this.bendAY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.pathStartX * 17 + 8, 40 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9);
							g.setColor(246, 255, 0);
							g.drawLine(20 + this.pathStartX * 17 + 8, 39 + this.pathStartY * 18 + 9, 20 + this.bendAX * 17 + 8, 39 + this.bendAY * 18 + 9);
						}
						if (this.bendAX == this.bendBX) {
							g.setColor(246, 255, 0);
							g.drawLine(21 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9, 21 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9, 20 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9);
							g.setColor(246, 255, 0);
							g.drawLine(19 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9, 19 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9);
						} else if (this.bendAY == this.bendBY) {
							g.setColor(246, 255, 0);
							g.drawLine(20 + this.bendAX * 17 + 8, 41 + this.bendAY * 18 + 9, 20 + this.bendBX * 17 + 8, 41 + this.bendBY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.bendAX * 17 + 8, 40 + this.bendAY * 18 + 9, 20 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9);
							g.setColor(246, 255, 0);
							g.drawLine(20 + this.bendAX * 17 + 8, 39 + this.bendAY * 18 + 9, 20 + this.bendBX * 17 + 8, 39 + this.bendBY * 18 + 9);
						}
						if (this.bendBX == this.pathEndX) {
							g.setColor(246, 255, 0);
							g.drawLine(21 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9, 21 + this.pathEndX * 17 + 8, 40 + this.pathEndY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 40 + this.pathEndY * 18 + 9);
							g.setColor(246, 255, 0);
							g.drawLine(19 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9, 19 + this.pathEndX * 17 + 8, 40 + this.pathEndY * 18 + 9);
						} else if (this.bendBY == this.pathEndY) {
							g.setColor(246, 255, 0);
							g.drawLine(20 + this.bendBX * 17 + 8, 41 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 41 + this.pathEndY * 18 + 9);
							g.setColor(255, 3, 3);
							g.drawLine(20 + this.bendBX * 17 + 8, 40 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 40 + this.pathEndY * 18 + 9);

							g.setColor(246, 255, 0);
							g.drawLine(20 + this.bendBX * 17 + 8, 39 + this.bendBY * 18 + 9, 20 + this.pathEndX * 17 + 8, 39 + this.pathEndY * 18 + 9);
						}
					}
				} else if (this.state == 2) {
					// State 2 plays the two markers where the pair was. Once
					// startMarker.consumeFinished() returns true, play resumes and autoConnectAll
					// shuffles the board if no pair is left.
					this.startMarker.draw(g);
					this.endMarker.draw(g);
					if (this.startMarker.consumeFinished()) {
						this.state = 0;
						this.autoConnectAll();
					}
				}
				// With the menu open, the selection frame surrounds the item bar at the bottom of
				// the screen.
				if (this.menuOpen) {
					this.canvas.frameHeight = 11;
					this.canvas.frameWidth = 48;
					this.canvas.cursorX = 35;
					this.canvas.cursorY = GameCanvas.screenHeight - 11- 2;
					this.canvas.setColors(0xfffcff04, 0xff0638a1);
					this.canvas.drawSelectionFrame(g);
				}
				// While picking the second cell, the frame stays on cursorX/cursorY (the first
				// pick) and the sprite follows selectedX/selectedY, which the arrow keys move.
				if (!this.selecting) {
					this.cursorSprite.setPosition(19 + this.cursorX * 17, 39 + this.cursorY * 18);
					this.cursorSprite.draw (g);
				} else {
					this.canvas.frameWidth = 14;
					this.canvas.frameHeight = 15;
					this.canvas.cursorX = 20 + this.cursorX * 17;
					this.canvas.cursorY = 40 + this.cursorY * 18;
					this.canvas.setColors(0xfffcff04, 0xff0638a1);
					this.canvas.drawSelectionFrame(g);
					this.cursorSprite.setPosition(19 + this.selectedX * 17, 39 + this.selectedY * 18);
					this.cursorSprite.draw(g);
				}
				// Counts paint calls in which the streak does not change. After more than 8 such
				// calls, bonusBlocked is set; keyPressed clears it on the next quick match.
				if ((this.streak > 0) && (!this.bonusBlocked)) {
					if (this.lastStreak == 0) {
						this.lastStreak = this.streak;
					}
					if (this.lastStreak == this.streak) {
						this.streakTicks += 1;
						if (this.streakTicks > 8) {
							this.bonusBlocked = true;
							this.streakTicks = 0;
						}
					} else {
						this.streakTicks = 0;
						this.lastStreak = this.streak;
					}
				}
				if (this.flashing) {

					this.animTicks += 1;
					// The flash lasts while animTicks stays at 80 or below; reset() and each item
					// 3 set animTicks back to zero.
					if (this.animTicks > 80) {
						this.flashing = false;
					} else {
						this.drawFlash(g);
					}
				}
				for (int i = 0; i < this.flyingItems.size(); i++) {
					 ((MovingSprite)this.flyingItems.elementAt(i)).drawSmall(g);
				}
				// connectCells only ever sets pathFound to true, so it is cleared once per phase-1
				// frame. keyPressed and the auto-connect searches read it right after their own
				// calls.
				if (this.pathFound) {
					this.pathFound = false;
				}
				break;
			case 2:
				// Phase 2 (out of time) draws image 47 centred horizontally and 15 px below the
				// vertical centre.
				g.drawImage (this.getImages()[47], (GameCanvas.screenWidth - this.getImages()[47].getWidth()) / 2, (GameCanvas.screenHeight - this.getImages()[47].getHeight()) / 2 + 15, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				// Phase 3 draws stacked black bands around the message line, then shows a waiting
				// message while the result is pending.
				g.setColor(0);
				g.fillRect(0, 40, GameCanvas.screenWidth, 2);

				g.fillRect(0, 120 - 28, GameCanvas.screenWidth, 3);

				g.setColor(0);
				g.fillRect(0, 40 + 2, GameCanvas.screenWidth, 3);

				g.fillRect(0, 120 - 31, GameCanvas.screenWidth, 3);

				g.setColor(0);
				g.fillRect(0, 40 + 5, GameCanvas.screenWidth, 3);

				g.fillRect(0, 120 - 33, GameCanvas.screenWidth, 2);

				g.setColor(0);
				g.fillRect(0, 40 + 8, GameCanvas.screenWidth, 4);

				g.fillRect(0, 120 - 36, GameCanvas.screenWidth, 3);

				g.setColor(0);
				g.fillRect(0, 40 + 12, GameCanvas.screenWidth, 32);

				g.setColor(colorBackground);
				g.setFont(GameCanvas.smallFont);
				g.drawString("等待游戏结果,请稍候...", (GameCanvas.screenWidth - g.getFont().stringWidth("等待游戏结果,请稍候...")) / 2, 40 + 19, Graphics.TOP | Graphics.LEFT);

		}

	}
	/**
	 * Uses queue entry i; an index past the end does nothing. Items 1, 2 and 4 act on this board
	 * at once and send an add message of subtype 4. Items 3, 5 and 6 go out as subtype 2 with this
	 * player as sender and position i+1, and they act on whichever client receives them through
	 * addPiece. The entry is removed either way.
	 */
	private void useItem(int i) {
		if (this.pendingItems.size() > i) {
			int item = ((Integer)this.pendingItems.elementAt(i)).intValue();
			if ((item == 1) || (item == 2) || (item == 4)) {
				this.applyPowerUp(item);
				MovingSprite sprite = new MovingSprite (32 + i * 9, GameCanvas.screenHeight - 21, 3 * 28, 110, item, this.getImages()[26]);
				this.flyingItems.addElement(sprite);
				this.canvas.connection.enqueue(new String[] { commandTags[2] + " " + "4"});
			}
			if ((item == 3) || (item == 5) || (item == 6)) {
				this.canvas.connection.enqueue(new String[] { commandTags[2] + " " + "2", "" + this.canvas.currentSlot, null, "" + item, "" + (i+1)});
			}
			this.pendingItems.removeElementAt(i);
		}
	}
	/**
	 * Key code -7 opens a confirmation dialog for leaving the game and sets the next screen to 7.
	 */
	public void keyReleased(int k, int p) {
		if (k == -7) {
			this.canvas.setDialog(1,"敬告", "现在退出将强行扣分,您确定要退出游戏吗？", "确 定",
																		null,
																		"取 消",
																		1);

			GameCanvas.nextScreen = 7;
		}
	}

	/**
	 * Key codes 49..52 are the MIDP number keys 1..4. With the menu open and no path on screen,
	 * they use queue entries 0..3. Then p is handled as a MIDP game action: UP 1, LEFT 2, RIGHT 5,
	 * DOWN 6, FIRE 8.
	 */
	public void keyPressed(int k, int p) {
		switch (k) {
			case 49 :
				if ((this.menuOpen) && (this.state != 1)) {
					this.useItem(0);
				}
				break;
			case 50 :
				if ((this.menuOpen) && (this.state != 1)) {
					this.useItem(1);

					// Zeroing p stops the game-action switch below from also acting on this key
					// press.
					p = 0;
				}
				break;
			case 51 :
				if ((this.menuOpen) && (this.state != 1)) {
					this.useItem(2);
				}
				break;
			case 52 :
				if ((this.menuOpen) && (this.state != 1)) {
					this.useItem(3);

					p = 0;
				}
				break;
			// Key code -6 toggles the item menu; the menu opens only if items are queued, and
			// opening it cancels a pending selection.
			case -6 :
				if (this.menuOpen) {
					this.menuOpen = false;
				} else if (!this.pendingItems.isEmpty()) {
					this.menuOpen = true;
					this.selecting = false;
				}
				p = 0;
		}

		if (this.phase != 3) {
			switch (p) {
				case 8 :
					if (this.menuOpen) {
						this.menuOpen = false;
					}
					// FIRE acts only on an occupied cursor cell and only while no path or marker
					// is showing. The first press starts a selection at the cursor; a later press
					// on a different occupied cell tries to connect the two.
					if ((this.board[this.cursorX][this.cursorY] >= 0) && (this.state == 0)) {
						if (!this.selecting) {
							this.selecting = true;
							this.selectedX = this.cursorX;
							this.selectedY = this.cursorY;
						}

						if ((this.selecting) && (((this.selectedX != this.cursorX) || (this.selectedY != this.cursorY))) && (this.board[this.selectedX][this.selectedY] >= 0)) {
							this.connectCells (this.cursorX, this.cursorY, this.selectedX, this.selectedY);
							if (this.pathFound) {
								// The first match only records the time. A match less than 5000 ms
								// after the previous one adds to streak, and bestStreak becomes
								// streak + 1, the number of matches in the chain. For three quick
								// matches, streak goes 0, 1, 2 and bestStreak reaches 3. A slower
								// match resets streak.
								long now = System.currentTimeMillis();
								if (this.lastMoveTime == 0) {
									this.lastMoveTime = now;
								} else {
									if (now - this.lastMoveTime < 5000) {
										this.streak += 1;
										if (this.streak + 1 > this.bestStreak) {
											this.bestStreak = (this.streak + 1);
										}
										this.bonusBlocked = false;
									}
									else {
										this.streak = 0;
										this.lastStreak = 0;
									}
									this.lastMoveTime = now;
								}
								// fromX/fromY keeps the first pick and the cursor jumps to the
								// second pick, which nextFrame clears along with it. A match also
								// refills the time budget to 600.
								this.selecting = false;
								this.fromX = this.cursorX;
								this.fromY =this.cursorY;
								this.cursorX = this.selectedX;
								this.cursorY = this.selectedY;
								this.state = 1;
								this.timeLeft = 600;
								// The pair stays on the board for 3 nextFrame() ticks while the path is
								// shown.
								this.pauseTicks = 3;
								// Both cells hold the same value, since connectCells requires it.
								// A value over 15 is an item tile for item value-15, and it is
								// queued if fewer than 4 items are waiting.
								int itemVal = this.board[this.cursorX][this.cursorY];
								if (itemVal > 15) {
									if (this.pendingItems.size() < 4) {
										this.pendingItems.addElement(new Integer (itemVal - 15));
									} else if (((itemVal - 15 == 1) || (itemVal - 15 == 2) || (itemVal - 15 == 4))) {
										// Items 1 and 2 act on the board, so the pair goes now
										// rather than after the 3 ticks.
										if (itemVal - 15 != 4) this.board[this.fromX][this.fromY] = this.board[this.cursorX][this.cursorY] = -1;
										this.applyPowerUp(itemVal - 15);
										MovingSprite sprite = new MovingSprite (84, 110, 21, -2, itemVal - 15, this.getImages()[26]);
										this.flyingItems.addElement(sprite);
										this.canvas.connection.enqueue(new String[] { commandTags[2] + " " + "4"});
									} else if (((itemVal - 15 == 3) || (itemVal - 15 == 5) || (itemVal - 15 == 6))) {
										this.canvas.connection.enqueue(new String[] { commandTags[2] + " " + "2", "" + this.canvas.currentSlot, null, "" + (itemVal - 15), "" + 0});
									}
									this.hintShown = false;
								}
							} else {
								// When no path is found, the cursor moves to the second pick and
								// the selection stays active.
								this.cursorX = this.selectedX;
								this.cursorY = this.selectedY;
							}
						}

					}

					break;
				case 2 :
					if (this.menuOpen) {
						this.menuOpen = false;
					}
					// Arrow keys move the selected cell while selecting, otherwise the cursor.
					// Both wrap within 0..7, so going left from column 0 lands on column 7.
					if (this.selecting) {
						this.selectedX -= 1;
						if (this.selectedX == -1) {
							this.selectedX = 7;
						}
					}
					else
						this.cursorX -= 1;
					if (this.cursorX == -1) {
						this.cursorX = 7;
					}

					break;
				case 5 :
					if (this.menuOpen) {
						this.menuOpen = false;
					}
					if (this.selecting) {
						this.selectedX += 1;
						if (this.selectedX == 8) {
							this.selectedX = 0;
						}
					}
					else
					{
						this.cursorX += 1;
					}if (this.cursorX == 8) {
						this.cursorX = 0;
					}

					break;
				case 1 :
					if (this.menuOpen) {
						this.menuOpen = false;
					}
					if (this.selecting) {
						this.selectedY -= 1;
						if (this.selectedY == -1) {
							this.selectedY = 7;
						}
					}
					else
						this.cursorY -= 1;
					if (this.cursorY == -1) {
						this.cursorY = 7;
					}

					break;
				case 6 :
					if (this.menuOpen) {
						this.menuOpen = false;
					}
					if (this.selecting) {
						this.selectedY += 1;
						if (this.selectedY == 8) {
							this.selectedY = 0;
						}
					}
					else
					{
						this.cursorY += 1;
					}if (this.cursorY == 8) {
						this.cursorY = 0;
					}

					break;
			}

		}
	}

	/**
	 * Puts one tile of each value 0..15 into a random empty cell. Index m maps to column m%8 and
	 * row m/8, so m = 13 is cell (5,1).
	 */
	private void placeInitialPairs() {
		for (int i = 0; i < 16; i++) {
			int m = (this.serverRng.nextInt() >>> 1) % 64;
			if (this.board[(m % 8)][(m / 8)] < 0) {
				this.board[(m % 8)][(m / 8)] = i;
			} else {
				  // On a collision it probes forward cell by cell, wrapping from 64 back to 0,
				  // until it finds an empty cell.
				  while (m++< 64) {
					if (m == 64) {
						m = 0;
					}
					if (this.board[(m % 8)][(m / 8)] < 0) {
						this.board[(m % 8)][(m / 8)] = i;
						break;
					}
				}
			}
		}
	}
	/**
	 * Works like placeInitialPairs but only fills cells marked in allowedCells, and it draws from
	 * the unseeded rng. shuffleBoard relies on this to put tiles back only where tiles were
	 * before.
	 */
	private void placeInAllowed(int val, int count) {
		for (int d = 0; d < count; d++) {
			int m = (this.rng.nextInt() >>> 1) % 64;
			if ((this.board[(m % 8)][(m / 8)] < 0) && (this.allowedCells[(m % 8)][(m / 8)])) {
				this.board[(m % 8)][(m / 8)] = val;
			} else {
				while (m++< 64) {
					if (m == 64) {
						m = 0;
					}
					if ((this.board[(m % 8)][(m / 8)] < 0) && (this.allowedCells[(m % 8)][(m / 8)])) {
						this.board[(m % 8)][(m / 8)] = val;
						break;
					}
				}
			}
		}
	}
	/**
	 * Checks whether the cells (col,row) and (ix,iy) hold the same value and can be linked. It
	 * sets pathStart/pathEnd so the start is the cell with the smaller column. On success it sets
	 * pathFound and the two bend points, so the path runs start -> bendA -> bendB -> end. The
	 * searches run in this order: straight, one corner, two corners inside the box the cells span,
	 * then detours outside it.
	 */
	private void connectCells(int col, int row, int ix, int iy) {int endX,endY,startX,startY;

		int costLeft = 0;
		int costRight = 0;
		int costUp = 0;
		int costDown = 0;
		int bestCost = 0;
		int detourFound = 0;
		int lY = 0;
		int rY = 0;
		int uX = 0;
		int dX = 0;
		// For different values nothing is written and pathFound keeps its previous value.
		if (this.board[col][row] == this.board[ix][iy]) {
			// Example: (5,2) and (3,6) give start (3,6) and end (5,2). With equal columns, the
			// first argument becomes the start.
			startX = col <= ix ? col : ix;
			startY = col <= ix ? row : iy;
			endX = startX == col ? ix : col;
			endY = startX == col ? iy : row;
			this.pathStartX = startX;
			this.pathEndX = endX;
			this.pathStartY = startY;
			this.pathEndY = endY;
			// Same column: walk from the start toward the end. If the walk reaches endY without
			// meeting a tile, the straight line is clear.
			if ((startX == endX) && (startY != (this.pathStartY <= this.pathEndY ? 7 : 0))) {
				int j = startY;
				while ((j += (this.pathStartY <= this.pathEndY ? 1 : -1)) != endY) {
					if (this.board[startX][j] >= 0) {
						break;
					}
				}
				if (j == endY) {
					this.pathFound = true;
					this.bendBX = (this.bendAX = startX);
					this.bendBY = startY;
					this.bendAY = endY;
				}
			}
			// Same row: the start is the left cell, so the walk only moves right.
			if ((startY == endY) && (startX != 7)) {
				int j = startX;
				// The walk stops at the first occupied cell. The target itself is occupied, so
				// stopping exactly on endX means every cell between was empty.
				while (j++!= 7) {
					if (this.board[j][startY] >= 0) {
						break;
					}
				}
				// For a straight line, bendA is the end and bendB the start, so paint draws the
				// whole line as its middle segment.
				if (j == endX) {
					this.pathFound = true;
					this.bendAX = endX;
					this.bendBX = startX;
					this.bendBY = startY;
					this.bendAY = startY;
				}
			}
			// One corner: runs along the start row to the end column, then vertically to the end.
			// The corner cell (endX,startY) must itself be empty.
			if ((!this.pathFound) && (this.pathStartX != this.pathEndX) && (this.pathStartY != this.pathEndY)) {
				int i = startX;
				int j = startY;
				do {
					if (i != endX) {
						i++;
					}
				} while ((i != endX) && (this.board[i][j] < 0));
				if ((i == endX) && (this.board[i][j] < 0)) {
					while ((j += (this.pathStartY <= this.pathEndY ? 1 : -1)) != endY) {
						if (this.board[i][j] >= 0) break;
					}
					if (j == endY) {
						this.pathFound = true;
						this.bendBX = this.pathEndX;
						this.bendAX = this.pathEndX;
						this.bendBY = this.pathStartY;
						this.bendAY = this.pathStartY;
					}
				}
			}
			// One corner the other way: runs vertically along the start column to the end row,
			// then right. The corner is (startX,endY).
			if ((!this.pathFound) && (this.pathStartX != this.pathEndX) && (this.pathStartY != this.pathEndY)) {
				int i = this.pathStartX;
				int j = this.pathStartY;
				do {
					if (j != endY) {
						j += (this.pathStartY <= this.pathEndY ? 1 : -1);
					}
				} while ((j != endY) && (this.board[i][j] < 0));
				if ((j == endY) && (this.board[i][j] < 0)) {
					while (i++!= endX) {
						if (this.board[i][j] >= 0) break;
					}
					if (i == endX) {
						this.pathFound = true;
						this.bendBX = (this.bendAX = this.pathStartX);
						this.bendBY = (this.bendAY = this.pathEndY);
					}
				}
			}
			// Two corners inside the box: each column strictly between the two cells is tried as
			// the vertical leg, from left to right, with horizontal runs along the start row and
			// the end row.
			if ((!this.pathFound) && (this.pathEndX - this.pathStartX > 1) && (this.pathStartY != this.pathEndY)) {
				int i = this.pathStartX;
				int j = this.pathStartY;
				while (this.board[(i + 1)][j] < 0) {
					int k = i;
					while (this.board[(k + 1)][(j + (j <= endY ? 1 : -1))] < 0) {
						j += (this.pathStartY <= this.pathEndY ? 1 : -1);
						if (j == endY) {
							break;
						}
					}
					if (j == endY) {
						while (this.board[(k + 1)][j] < 0) {
							k++;
						}
						if (k == endX - 1) {
							this.pathFound = true;
							this.bendBX = (this.bendAX = i + 1);
							this.bendAY = this.pathStartY;
							this.bendBY = this.pathEndY;
						}
					}
					if ((this.pathFound) || (++i == 7) || (i == endX - 1)) {
						break;
					}
					j = this.pathStartY;
				}
			}
			// The same idea with rows: each row strictly between start and end is tried as the
			// horizontal leg. This needs the rows to differ by more than 1.
			if ((!this.pathFound) && (this.pathStartX != this.pathEndX) && ((this.pathStartY - this.pathEndY > 1) || (this.pathStartY - this.pathEndY < -1))) {
				int i = this.pathStartX;
				int j = this.pathStartY;
				while (this.board[i][(j + (this.pathStartY <= this.pathEndY ? 1 : -1))] < 0) {
					int k = j;
					while (this.board[(i + 1)][(k + (this.pathStartY <= this.pathEndY ? 1 : -1))] < 0) {
						if (++i == endX) {
							break;
						}
					}
					if (i == endX) {
						while (this.board[i][(k + (this.pathStartY <= this.pathEndY ? 1 : -1))] < 0) {
							k += (this.pathStartY <= this.pathEndY ? 1 : -1);
						}
						if (k == endY - (this.pathStartY <= this.pathEndY ? 1 : -1)) {
							this.pathFound = true;
							this.bendBY = (this.bendAY = j + (this.pathStartY <= this.pathEndY ? 1 : -1));
							this.bendAX = this.pathStartX;
							this.bendBX = this.pathEndX;
						}
					}
					if (this.pathFound) {
						break;
					}
					j += (this.pathStartY <= this.pathEndY ? 1 : -1);
					i = this.pathStartX;
					if ((j == (this.pathStartY <= this.pathEndY ? 7 : 0)) || (j == endY - (this.pathStartY <= this.pathEndY ? 1 : -1))) {
						break;
					}
				}
			}
			// Detours outside the box. Row detours go toward row 0 and toward row 7, and a reach
			// to the board edge tests the off-board row -1 or 8. Column detours go toward column 0
			// and toward column 7, testing column -1 or 8 at the edge. Each search that succeeds
			// records its bend coordinate and its path length.
			if (!this.pathFound) {
				int i = this.pathStartX;
				int j = this.pathStartY;
				if (endX - i > 1) {
					if (j != 0) {
						while (this.board[i][(j - 1)] < 0) {
							if (j - 1 >= endY) {
								j--;
								if (j > 0)  continue;
							}
							if (j > 0) {
								int k = j;
								while (this.board[(i + 1)][(k - 1)] < 0) {
									if (++i == endX)
										break;
								}
								if (i == endX) {
									while (this.board[i][k] < 0) {
										k++;
									}
									if (k == endY) {
										detourFound = 1;
										this.pathFound = true;
										this.bendBY = (this.bendAY = lY = j - 1);
									}
								}
								if (detourFound != 0) {
									break;
								}
								j--;
							}
							if (j == 0) {
								int k = j;
								while (this.board[endX][k] < 0) {
									k++;
								}
								if (k == endY) {
									detourFound = 1;
									this.pathFound = true;
									lY = -1;
									this.bendBY = (this.bendAY = -1);
								}
							}
							if (j == 0) {
								break;
							}
							i = this.pathStartX;
						}
					} else {
						int k = j;
						while (this.board[endX][k] < 0) {
							k++;
						}
						if (k == endY) {
							detourFound = 1;
							this.pathFound = true;
							lY = -1;
							this.bendBY = (this.bendAY = -1);
						}
					}
					if (detourFound != 0) {
						// Length of the path: for start (1,3), end (4,5) and detour row 1, the
						// cost is (3-1) + (5-1) + (4-1) = 9.
						costLeft = this.pathStartY - this.bendAY + (this.pathEndY - this.bendBY) + (this.pathEndX - this.pathStartX);
					}
					detourFound = 0;
					i = this.pathStartX;
					j = this.pathStartY;
					int k = j;
					if (k != 7) {
						while (this.board[i][(j + 1)] < 0) {
							if (j + 1 <= endY) {
								j++;
								if (j < 7) continue;
							}
							if (j < 7) {
								k = j;
								while (this.board[(i + 1)][(k + 1)] < 0) {
									if (++i == endX) {
										break;
									}
								}
								if (i == endX) {
									while (this.board[i][k] < 0) {
										k--;
									}
									if (k == endY) {
										detourFound = 1;
										this.pathFound = true;
										this.bendBY = (this.bendAY = rY = j + 1);
									}
								}
								if (detourFound != 0) {
									break;
								}
								j++;
							}
							if (j == 7) {
								k = j;
								while (this.board[endX][k] < 0) {
									k--;
								}
								if (k == endY) {
									detourFound = 1;
									this.pathFound = true;
									rY = 8;
									this.bendBY = (this.bendAY = 8);
								}
							}
							if (j == 7) {
								break;
							}
							i = this.pathStartX;
						}
					} else {
						k = j;
						while (this.board[endX][k] < 0) {
							k--;
						}
						if (k == endY) {
							detourFound = 1;
							this.pathFound = true;
							rY = 8;
							this.bendBY = (this.bendAY = 8);
						}
					}
					if (detourFound != 0) {
						// Mirror of the row-0 cost for a row below both cells. Row 8 stands for
						// the off-board row below the last row.
						costRight = this.bendAY - this.pathStartY + (this.bendBY - this.pathEndY) + (this.pathEndX - this.pathStartX);
					}
				}
				detourFound = 0;
				i = this.pathStartX;
				j = this.pathStartY;
				int k = i;
				// Column detours are tried only when the rows differ by more than 1. This search
				// moves the local endX and endY, so later code reads pathEndX and pathEndY
				// instead.
				if ((j - endY > 1) || (j - endY < -1)) {
					if (k != 0) {
						while (this.board[(k - 1)][j] < 0) {
							while (this.board[(k - 1)][(j + (this.pathStartY <= this.pathEndY ? 1 : -1))] < 0) {
								j += (this.pathStartY <= this.pathEndY ? 1 : -1);
								if (j == endY) {
									break;
								}
							}
							if (j == endY) {
								while (this.board[k][j] < 0) {
									k++;
								}
								if (k == endX) {
									detourFound = 1;
									this.pathFound = true;
									this.bendAX = (this.bendBX = uX = i - 1);
								}
							}
							if (detourFound != 0) {
								break;
							}
							j = this.pathStartY;
							if (--i == 0) {
								k = i;
								while (this.board[k][endY] < 0) {
									k++;
								}
								if (k == endX) {
									detourFound = 1;
									this.pathFound = true;
									uX = -1;
									this.bendAX = (this.bendBX = -1);
								}
							}
							k = i;
							if (i == 0) {
								break;
							}
						}
					} else {
						while (this.board[k][endY] < 0) {
							k++;
						}
						if (k == endX) {
							detourFound = 1;
							this.pathFound = true;
							uX = -1;
							this.bendAX = (this.bendBX = -1);
						}
					}
					if (detourFound != 0) {
						// Cost is the horizontal distance from each cell to the detour column plus
						// the vertical span. Column -1 stands for the off-board column left of
						// column 0.
						costUp = this.pathStartX - this.bendAX + (this.pathEndX - this.bendBX) + (this.pathStartY <= this.pathEndY ? this.pathEndY - this.pathStartY : this.pathStartY - this.pathEndY);
					}
					detourFound = 0;
					i = this.pathStartX;
					j = this.pathStartY;
					k = endX;
					if (k != 7) {
						// Mirror search for columns right of the end cell. Column 8 stands for the
						// off-board column past column 7.
						while (this.board[(endX + 1)][endY] < 0) {
							while (this.board[(k + 1)][(endY - (this.pathStartY <= this.pathEndY ? 1 : -1))] < 0) {
								endY -= (this.pathStartY <= this.pathEndY ? 1 : -1);
								if (endY == j) {
									break;
								}
							}
							if (endY == j) {
								while (this.board[k][endY] < 0) {
									k--;
								}
								if (k == i) {
									detourFound = 1;
									this.pathFound = true;
									this.bendAX = (this.bendBX = dX = endX + 1);
								}
							}
							if (detourFound != 0) {
								break;
							}
							endY = this.pathEndY;
							if (++endX == 7) {
								k = endX;
								while (this.board[k][j] < 0) {
									k--;
								}
								if (k == i) {
									detourFound = 1;
									this.pathFound = true;
									dX = 8;
									this.bendAX = (this.bendBX = 8);
								}
							}
							k = endX;
							if (endX == 7) {
								break;
							}
						}
					} else {
						k = endX;
						while (this.board[k][j] < 0) {
							k--;
						}
						if (k == i) {
							detourFound = 1;
							this.pathFound = true;
							dX = 8;
							this.bendAX = (this.bendBX = 8);
						}
					}
					if (detourFound != 0) {
						costDown = this.bendAX - this.pathStartX + (this.bendBX - this.pathEndX) + (this.pathStartY <= this.pathEndY ? this.pathEndY - this.pathStartY : this.pathStartY - this.pathEndY);
					}
				}
				if (this.pathFound) {
					// pick the shortest detour that was found
					int[] costs = { costLeft, costRight, costUp, costDown };
					boolean sorted = false;

					// Sorts the four costs ascending. A search that failed leaves its cost at 0,
					// so the first positive entry is the shortest detour that was found.
					while (!sorted) {
						sorted = true;
						for (int n = 0; n < 3; n++) {
							if (costs[n] > costs[(n + 1)]) {
								sorted = false;
								int tmp = costs[n];
								costs[n] = costs[(n + 1)];
								costs[(n + 1)] = tmp;
							}
						}
					}
					for (int n = 0; n < 4; n++) {
						if (costs[n] > 0) {
							bestCost = costs[n];
							break;
						}
					}
					// The cost is matched back in the order Left, Right, Up, Down, so a tie goes
					// to the earlier one. Example: costs {9,0,0,7} sort to {0,0,7,9}, best is 7,
					// and the column detour at dX is used.
					if (bestCost == costLeft) {
						this.bendBY = (this.bendAY = lY);
						this.bendAX = this.pathStartX;
						this.bendBX = this.pathEndX;
					} else if (bestCost == costRight) {
						this.bendBY = (this.bendAY = rY);
						this.bendAX = this.pathStartX;
						this.bendBX = this.pathEndX;
					} else if (bestCost == costUp) {
						this.bendBX = (this.bendAX = uX);
						this.bendAY = this.pathStartY;
						this.bendBY = this.pathEndY;
					} else if (bestCost == costDown) {
						this.bendBX = (this.bendAX = dX);
						this.bendAY = this.pathStartY;
						this.bendBY = this.pathEndY;
					}
				}
			}
		}
	}

	/**
	 * Items 1..6: auto-connect one pair, shuffle, an 80-frame white flash over the board, refill
	 * time to 600, spawn extra pieces, and take away 100 ticks. Any other value does nothing.
	 */
	public void applyPowerUp (int type) {
		switch (type) {
			case 1 :
				this.autoConnectFirst();
				break;
			case 2 :
				this.shuffleBoard();
				break;
			case 3 :
				this.flashing = true;
				this.animTicks = 0;
				break;
			case 4 :
				this.resetTime();
				break;
			case 5 :
				this.spawnPieces();
				break;
			case 6:
				this.penalizeTime();
				break;
		}
	}
	public void shuffleBoard() {
		synchronized (this.boardLock) {
			// Marks every occupied cell as allowed and counts how many cells hold each value.
			for (int col = 0; col < 8; col++) {
				for (int row = 0; row < 8; row++) {
					if (this.board[col][row] >= 0) {
						this.allowedCells[col][row] = true;
						this.cellCounts[this.board[col][row]] += 1;
					}
				}
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++)
					if (this.board[i][j] >= 0)
						this.board[i][j] = -1;
			}
			// Re-places each value's count only into the cells that were occupied. The set of
			// occupied cells stays the same and only the values move around: 10 occupied cells
			// keep 10 tiles with the same per-value counts.
			for (int i = 0; i < this.cellCounts.length; i++) {
				if (this.cellCounts[i] > 0) {
					this.placeInAllowed(i, this.cellCounts[i]);
				}
			}
			// Clears the marks and counts so the next shuffle starts from zero.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					this.allowedCells[i][j] = false;
				}
			}
			for (int i = 0; i < this.cellCounts.length; i++) {
				this.cellCounts[i] = 0;
			}
		}

	}

	/**
	 * Power-up 1: finds the first matchable pair in column-major order and clears it after 6 ticks
	 * through the moving branch of nextFrame(). If no pair is found, the board is shuffled instead.
	 */
	private void autoConnectFirst() {
		boolean connected = false;
		this.pathFound = false;
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				// Scans from each occupied cell forward in column-major order to (7,7). Once
				// moving is set, the check skips all later cells, so only one pair is taken.
				if ((this.board[col][row] >= 0) && (!this.moving)) {
					int ix = col;
					int iy = row;
					while (!connected) {
						if (ix < 7) {
							if (iy < 7) {
								iy++;
							} else {
								ix++;
								iy = 0;
							}
						} else if ((ix == 7) && (iy < 7)) {
							iy++;
						} else {
							break;
						}
						if (this.board[ix][iy] >= 0) {
							this.connectCells (col, row, ix, iy);
						}
						if (this.pathFound) {
							this.moving = true;
							connected = true;
							this.state = 1;
							this.moveFromX = col;
							this.moveFromY = row;
							this.moveToX = ix;
							this.moveToY = iy;
							this.selecting = false;
							// Six ticks of path display before nextFrame clears the pair through
							// its moving branch.
							this.pauseTicks = 6;
							this.timeLeft = 600;
						}
					}
				}
			}
		}
		if (!this.moving) {
			this.shuffleBoard();
		}
	}

	/**
	 * Checks whether any linkable pair remains after a match and shuffles the board if none is
	 * found. It expects pathFound to be false on entry. Once one pair is found, connected stays
	 * true and every later cell skips its search.
	 */
	private void autoConnectAll() {
		boolean connected = false;
		boolean anyConnected = false;
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				if ((this.board[col][row] >= 0)) {
					int ix = col;
					int iy = row;
					while (!connected) {
						if (ix < 7) {
							if (iy < 7) {
								iy++;
							} else {
								ix++;
								iy = 0;
							}
						} else if ((ix == 7) && (iy < 7)) {
							iy++;
						} else {
							break;
						}
						if (this.board[ix][iy] >= 0) {
							this.connectCells (col, row, ix, iy);
						}
						if (this.pathFound) {
							anyConnected = true;
							connected = true;
						}
					}
				}
			}
		}
		if (!anyConnected) {
			this.shuffleBoard();
		}
	}
	private void drawFlash(Graphics g) {
		g.setColor(255, 255, 255);
		// 136 x 144 covers the whole board: 8 columns of 17 px by 8 rows of 18 px, starting at
		// (20,40).
		g.fillRect(20, 40, 136, 144);
	}
	/**
	 * Adds up to three pairs of random tile values 0..15. The flag is checked before each pair, so
	 * spawning stops after the first placePieces call that found no empty cell.
	 */
	private void spawnPieces() {
		for (int i = 0; i < 3; i++) {
			// Consumes the flag so a later call starts fresh.
			if (this.randomExhausted) {
				this.randomExhausted = false;
				break;
			}
			this.placePieces ((this.serverRng.nextInt() >>> 1) % 16, 2);
		}
		this.boardChanged = true;
	}
	/**
	 * Places count copies of val at random cells drawn from serverRng, probing forward with wrap
	 * past occupied cells.
	 */
	private void placePieces(int val, int count) {
		synchronized (this.boardLock) {
			for (int l = 0; l < count; l++) {
				int m = (this.serverRng.nextInt() >>> 1) % 64;
				int inc = 0;
				if (this.board[(m % 8)][(m / 8)] >= 0) {
					while (true) {
						// After 64 more probes on a full board it sets randomExhausted and places
						// nothing for this copy.
						if (++inc > 64) {
							this.randomExhausted = true;
						} else {
							if (++m == 64) {
								m = 0;
							}
							if (this.board[(m % 8)][(m / 8)] >= 0) {
								continue;
							}
						}
						if (this.board[(m % 8)][(m / 8)] < 0) {
							this.board[(m % 8)][(m / 8)] = val;
						}
						break;
					}
				} else {
					this.board[(m % 8)][(m / 8)] = val;
				}
			}
		}
	}
	/**
	 * Same refill that every match performs.
	 */
	private void resetTime() {
		this.timeLeft = 600;
	}
	/**
	 * Can push timeLeft below zero, which the next nextFrame() tick treats as running out of time.
	 */
	private void penalizeTime() {
		this.timeLeft -= 100;
	}
/*** variables ***/
	private Random rng;
	private Random serverRng;
	private Random hintRng;
	/**
	 * 0 = ready for input, 1 = path shown while pauseTicks counts down, 2 = removal markers
	 * playing in paint.
	 */
	private volatile int state;
	/**
	 * 1 = playing, 2 = out of time, 3 = board cleared and waiting for the result.
	 */
	public volatile int phase;
	/**
	 * Ticks left before a loss. nextFrame takes one per tick; matches and item 4 set it back to
	 * 600.
	 */
	public int timeLeft;
	private int animTicks;
	private int  fromX;
	private int  fromY;
	/**
	 * Frames left to show a matched path; the pair is removed when it reaches zero.
	 */
	private int pauseTicks;
	private int cursorX;
	private int selectedX;
	private int cursorY;
	private int selectedY;
	private int pathStartX;
	private int pathStartY;
	private int pathEndX;
	private int pathEndY;
	/**
	 * The two corner points written by connectCells. Values -1 and 8 mark detours one step outside
	 * the board.
	 */
	private int bendAX;
	private int bendAY;
	private int bendBX;
	private int bendBY;
	private int moveFromX;
	private int moveFromY;
	private int moveToX;
	private int moveToY;
	/**
	 * Indexed [column][row]. -1 is empty, 0..15 are tiles, and 16..21 are item tiles for items
	 * 1..6.
	 */
	private int[][] board = new int[8][8];
	/**
	 * Scratch marks used only during shuffleBoard; all false between calls.
	 */
	private boolean[][] allowedCells = new boolean[8][8];
	private int[] cellCounts;
	private int streak;
	private int bestStreak;
	private int lastStreak;
	private int streakTicks;
	private boolean pathFound;
	private boolean selecting;
	/**
	 * Set while power-up 1 has a pair waiting to be cleared; it blocks a second auto-connect until
	 * nextFrame clears it.
	 */
	private boolean moving;
	private boolean flashing;
	private boolean randomExhausted;
	private boolean bonusBlocked;
	private boolean won;
	private boolean boardChanged;
	private boolean menuOpen;
	private boolean hintShown;
	private long lastMoveTime;
	private long lastCheckTime;
	private String[] commandTags;
	private int[] fillPercents;
	private int[] levels;
	private int[] playerIds;
	/**
	 * Queued item numbers 1..6, at most four, drawn left to right in the item bar and used by
	 * number keys 1..4.
	 */
	private Vector pendingItems;
	/**
	 * MovingSprite animations that nextFrame steps and drops when step() returns false.
	 */
	private Vector flyingItems;
	private SpriteAnimation startMarker, endMarker, cursorSprite;
}
