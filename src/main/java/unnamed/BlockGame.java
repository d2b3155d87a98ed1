/*
 * Runs one falling-block board: reset frames a 22 by 12 byte grid with border value 10 and calls
 * spawnPiece, which makes the queued shape the current piece and draws a new queued one. Callers
 * test moves with canMove and canRotate before movePiece and rotatePiece. placePiece then writes
 * the piece's color into the grid, and lockPiece clears full rows, grants and places bonus
 * markers, and sets phase. Grid cells hold the piece color in the ones digit and a bonus type in
 * the tens. Only a local board forwards messages through the shared view and places bonuses
 * itself; loadState applies a piece given by its position, shape and rotation.
 */
package unnamed;

import java.util.Random;

public class BlockGame {
    public int posX;
    public int posY;
    public int shape;
    public int rotation;
	private int nextShape;       // Also used in preview calc
    private int nextRotation;
    /**
     * Rows 1..20 and columns 1..10 are the play area. reset fills row 0, row 21, column 0 and
     * column 11 with 10, so every test for > 0 treats the border as occupied. The largest value,
     * bonus 12 on color 7, is 127, the top of the byte range.
     */
    public byte[][] board = new byte[22][12];
    /**
     * lockPiece sets 1 after clearing at least one row and 2 otherwise; reset sets 1.
     */
    public byte phase;            		  /* Game phase */
    /**
     * Each string holds four digit pairs read by subtracting 48 (the char '0'): in pieceCells the
     * first digit of a pair is a column offset and the second a row offset. initShapeTable fills
     * it and must run before spawnPiece, canRotate, rotatePiece, loadState or getPreviewGrid.
     */
    private String[][] shapeTable = new String[7][4];    /* Block shapes */
	/**
	 * Offsets of the current piece's four cells as [column, row] for its shape and rotation;
	 * adding posX and posY gives board coordinates.
	 */
	public int[][] pieceCells = new int[4][2];
    public byte pieceColor;
    /**
     * Absolute cells the piece occupied before the last movePiece or rotatePiece.
     */
    public int[][] placedCells = new int[4][2];
    private int linesCleared;
    /**
     * Count of downward moves since the last spawnPiece; placePiece checks it for zero.
     */
    private int downMoves;
    public boolean spawned;
    public boolean dirty;
    private Random random = new Random();
    /**
     * Draws bonus types and targets. seedRandom does not touch it, so only the piece sequence
     * follows a given seed.
     */
    private Random bonusRandom = new Random();
    /**
     * True for side 0. Other boards use side 1, send no messages and place no bonuses.
     */
    public boolean local;
    public TetrisScreen view;
	
	public BlockGame(TetrisScreen view, boolean local) {
		this.local = local;
        this.view = view;
	}
	
    public void seedRandom(int seed) {
        random.setSeed(seed);
    }
    
    /**
     * Each of the seven shapes gets four rotation strings; rotatePiece and canRotate step through
     * them in order, wrapping from 3 to 0.
     */
    public void initShapeTable() {
    	shapeTable[0][0] = "12223242"; shapeTable[0][1] = "21222324"; shapeTable[0][2] = "12223242"; shapeTable[0][3] = "21222324";
    	shapeTable[1][0] = "11122122"; shapeTable[1][1] = "11122122"; shapeTable[1][2] = "11122122"; shapeTable[1][3] = "11122122";
     	shapeTable[2][0] = "21122232"; shapeTable[2][1] = "21222332"; shapeTable[2][2] = "11213122"; shapeTable[2][3] = "21222312";
    	shapeTable[3][0] = "31122232"; shapeTable[3][1] = "21222333"; shapeTable[3][2] = "11213112"; shapeTable[3][3] = "21313233";
    	shapeTable[4][0] = "11213132"; shapeTable[4][1] = "13212223"; shapeTable[4][2] = "11122232"; shapeTable[4][3] = "21222331";
    	shapeTable[5][0] = "12212231"; shapeTable[5][1] = "11122223"; shapeTable[5][2] = "12212231"; shapeTable[5][3] = "11122223";
    	shapeTable[6][0] = "11212232"; shapeTable[6][1] = "12132122"; shapeTable[6][2] = "11212232"; shapeTable[6][3] = "12132122";
    }

    /**
     * Called once the piece's cells are in the board. It reports the piece when local, removes
     * full rows from the bottom up and credits bonuses found in cleared cells. For 1 to 4 rows it
     * may add a new bonus, then it rebuilds the view's list of bonus cells while holding the
     * view's lock.
     */
    public void lockPiece() {
        int lines = 0;
        int side;
        int bonusType;
        int bonusCol;
        int bonusRow;
        // side is 0 for the local game and 1 otherwise, indexing the view's per-side lists.
        if (local) side = 0; else side = 1;
        // HTY 1 carries shape, rotation, posX and posY as strings, the same four values loadState
        // takes.
        if (local)
            view.forwardMessage(new String[]{"HTY 1",
            		Integer.toString(shape),
            		Integer.toString(rotation),
            		Integer.toString(posX),
            		Integer.toString(posY)
            	}
            );
        // Rows are scanned from 20 up to 1; a full row has 10 occupied cells in columns 1..10.
        for (int i = 20; i >= 1; i--) {
        	int count = 0;
            for (int k = 1; k <= 10; k++)
                if (board[i][k] > 0) count++;
            
            if (count == 10) {
                for (int k = 1; k <= 10; k++) {
                    // A tens digit above zero marks a bonus: a cell of 53 yields type 5. On a
                    // local board the type goes into the first free one of the view's four item
                    // slots, or, if all four are taken, is queued in pendingCells as {type,
                    // column, row}.
                    if ((board[i][k] / 10 > 0) && (local)) {
                    	int j;
                        for (j = 0; j < 4; j++)
                            if (view.itemSlots[j] == 0) {
                                view.itemSlots[j] = (byte) (board[i][k] / 10);
                                break;
                            }

                        if (j >= 4) {
                            byte[] cell = new byte[3];
                            cell[0] = (byte) (board[i][k] / 10);
                            cell[1] = (byte) k;
                            cell[2] = (byte) i;
                            if (local) view.pendingCells.addElement(cell);
                        }
                    }
                    board[i][k] = 0;
                }
                // Every row from i up to 2 copies the row above it, and row 1 is then emptied, so
                // the rows above drop by one.
                for (int m = i; m > 1; m--)
                    for (int n = 1; n <= 10; n++) board[m][n] = board[m - 1][n];
                for (int a = 1; a <= 10; a++) {
                    board[1][a] = 0;
                }
                lines++;
                // Undoes the loop's decrement so the same row index, now holding the dropped row,
                // is checked again; without it two stacked full rows would leave one uncleared.
                i++;
            }
        }

        bonus:
        switch (lines) {
        case 1:
        case 2:
        case 3:
        case 4:
            linesCleared = linesCleared + lines;

            // Pick a bonus type and a target cell for it
            if (view.getCanvas().mapType == 0) break;
            // The type is 1..12, the column 1..10 and bonusRow 11..20, so a first attempt only
            // targets rows in the lower half.
            bonusType = Math.abs(bonusRandom.nextInt()) % 12 + 1;
            bonusCol = Math.abs(bonusRandom.nextInt()) % 10 + 1;
            bonusRow = Math.abs(bonusRandom.nextInt()) % 10 + 11;

            // The random pick is rejected when the view's counters at index 1 for types 8 to 12
            // have reached their limits, or when the target cell is empty or already carries a
            // bonus. A local board then falls back to a type in 4..7 (type % 4 + 4, so 9 becomes
            // 5) and searches the rows; other boards place nothing.
            if (
            	((bonusType == 9) && (view.flipUsed[1]))
            	|| ((bonusType == 8) && (view.reverseUses[1] > 1))
            	|| ((bonusType == 10) && (view.autoRotateUses[1] > 2))
            	|| ((bonusType == 11) && (view.clearUsed[1]))
            	|| ((bonusType == 12) && (view.blankUses[1] > 2))
            	|| (board[bonusRow][bonusCol] / 10 > 0)
            	|| (board[bonusRow][bonusCol] == 0)
            ) {
            	if (local) {
            		bonusType = bonusType % 4 + 4;

            		// Search for a row with blocks and at most one bonus to place it on
            		for (int m = 20; m > 3; m--) {
            			int count = 0;
            			int bonusCount = 0;
            			for (int n = 1; n < 11 ; n++) {
            				if (board[m][n] > 10) {
            					count++;
            					bonusCount++;
            				}
            				else if (board[m][n] > 0)
            					count++;
            			}

            			// A row qualifies with at least two occupied cells and fewer than two
            			// bonus cells; the first such row from the bottom, down to row 4, is used.
            			if ((count > 1) && (bonusCount < 2)) {
            				bonusRow = m;
            				// firstBonusCol ends as the column of the first cell above 10 in this row,
            				// or 0 if there is none.
            				int firstBonusCol = 0;
            				for(int n = 1; n < 11; n++)
            					if (board[m][n] > 10) {
            						firstBonusCol = n;
            						break;
            					}
            				// First tries the column five to the right, wrapping modulo 11:
            				// firstBonusCol 0 gives 5 and 7 gives 1. firstBonusCol 6 gives 0, the border
            				// column, whose 10 fails the < 10 test.
            				if ((board[bonusRow][(firstBonusCol + 5) % 11] > 0) && (board[bonusRow][(firstBonusCol + 5) % 11] < 10)) {
            					board[bonusRow][(firstBonusCol + 5) % 11] += bonusType * 10;
            					// MGT 1 sends the type and the cell packed as row * 100 + column:
            					// row 15, column 7 gives 1507.
            					view.forwardMessage(new String[]{"MGT 1",
            						Integer.toString(bonusType),
            						Integer.toString(bonusRow * 100 + ((firstBonusCol + 5) % 11))
            						});
            					break bonus;
            				}
            				// Otherwise the first plain occupied cell gets the bonus, scanning
            				// from column 5 rightward first when firstBonusCol is 0..5, else from
            				// column 1. If no row qualifies, the switch ends without placing one.
            				if (firstBonusCol <= 5) {
            					for (int a = 5; a < 11; a++)
            						if (board[bonusRow][a] > 0) {
            							if (board[bonusRow][a] < 10) {
            								board[bonusRow][a] += bonusType * 10;
                                            view.forwardMessage(new String[]{"MGT 1",
                                                	Integer.toString(bonusType),
            										Integer.toString(bonusRow * 100 + a)
            										});
            								break bonus;
            							}
            						}
            					for (int a = 1; a < 6; a++) {
            						if (board[bonusRow][a] > 0) {
            							if (board[bonusRow][a] < 10) {
            								board[bonusRow][a] += bonusType * 10;
            								view.forwardMessage(new String[]{"MGT 1",
                                                    Integer.toString(bonusType),
            										Integer.toString(bonusRow * 100 + a)
            										});
            								break bonus;
            							}
            						}
            					}
            				} else {
            					for (int a = 1; a < 11; a++){
            						if (board[bonusRow][a] > 0)
            							if (board[bonusRow][a] < 10) {
            								board[bonusRow][a] += bonusType * 10;
                                            view.forwardMessage(new String[]{"MGT 1",
                                                	Integer.toString(bonusType),
            										Integer.toString(bonusRow * 100 + a)
                                                				});
            								break bonus;
            							}
            					}
            				}
            			}
            		}
            	}
            	// Reached after a rejected pick, whether or not the fallback placed anything, and
            	// skips the direct placement below.
            	break;
            }
            if (local) {
            	// Adding type * 10 keeps the color in the ones digit: color 4 with type 7 becomes
            	// 74.
            	board[bonusRow][bonusCol] += bonusType * 10;
            	view.forwardMessage(new String[]{"MGT 1",
            		Integer.toString(bonusType),
            		Integer.toString(bonusRow * 100 + bonusCol)
            		});
            }
            break;
        default:
            break;
        }

        // Holding the view's lock while pendingCells and flaggedCells change keeps other code
        // synchronized on the view from seeing them half rebuilt.
        synchronized (view) {
            if (lines != 0) {
            	if (local) {
	            	// Each queued bonus gets an effect at its column and row and is announced as
	            	// MGT 4 for types 1..3 or MGT 2 for the rest; the queue is then emptied.
	            	for (int i = 0; i <= view.pendingCells.size() - 1; i++){
	            		byte[] cell = (byte[]) view.pendingCells.elementAt(i);
	            		view.spawnEffect(cell[1], cell[2], cell[0], 0);
	            		if (cell[0] <= 3)
	            			view.forwardMessage(new String[]{"MGT 4", Integer.toString(cell[0]),
	            			Integer.toString(cell[1]), Integer.toString(cell[2])});
	            		else
	            			view.forwardMessage(new String[]{"MGT 2", Integer.toString(cell[0]),
                                    Integer.toString(cell[1]), Integer.toString(cell[2])});
	            	}
	            	view.pendingCells.removeAllElements();
            	}

                // This side's list is rebuilt from scratch with {row, column} for every play-area
                // cell that still carries a bonus. The border's 10 lies outside the scanned range.
                view.flaggedCells[side].removeAllElements();
                for (int i = 1; i <= 20; i++) {
                    for (int k = 1; k <= 10; k++)
                        if (board[i][k] / 10 > 0) {
                            byte[] cell = new byte[2];
                            cell[0] = (byte) i;
                            cell[1] = (byte) k;
                            view.flaggedCells[side].addElement(cell);
                        }
                }

                phase = 1;
            }
            else phase = 2;
        }
    }

    public void reset() {
        // Must come first because spawnPiece reads the shape table.
        initShapeTable();

        for (int i = 0; i <= 21; i++) {
            board[i][0] = 10;
            board[i][11] = 10;
        }
        for (int i = 0; i <= 11; i++) {
            board[0][i] = 10;
            board[21][i] = 10;
        }
        for (int i = 1; i <= 20; i++)
            for (int k = 1; k <= 10; k++) board[i][k] = 0;
        linesCleared = 0;
        nextShape = Math.abs(random.nextInt()) % 7;
        nextRotation = 0;
        spawnPiece();
        phase = 1;
        dirty = true;
    }

    /**
     * The new piece starts at posX 3, posY 0 in rotation 0, since nextRotation is only ever set to
     * 0. Its color is shape + 1, so shapes 0..6 give colors 1..7.
     */
    public void spawnPiece() {
        int side;
        if (local) side = 0; else side = 1;
        posX = 3;
        posY = 0;
        downMoves = 0;
        shape = nextShape;
        rotation = nextRotation;
        pieceColor = (byte) (shape + 1);
        nextShape = Math.abs(random.nextInt()) % 7;
        nextRotation = 0;
        for (int i = 0; i < 4; i++) {
            pieceCells[i][0] = shapeTable[shape][rotation].charAt(i * 2) - 48;
            pieceCells[i][1] = shapeTable[shape][rotation].charAt((i + 1) * 2 - 1) - 48;
        }
       	
       	view.buildPreview(side);

        spawned = true;
    }

    /**
     * Tests the next rotation, wrapping 3 to 0, at the current position: each cell must land in
     * columns 1..10 and rows 1..20 on an empty cell. Bounds are checked before the board read, and
     * the loop stops at the first conflict.
     */
    public boolean canRotate() {
        boolean conflict = false;
        int[][] nCells = new int[4][2];
        int rot = rotation + 1;
        if (rot >= 4) rot = 0;
        for (int i = 0; i < 4; i++) {
            nCells[i][0] = shapeTable[shape][rot].charAt(i * 2) - 48;
            nCells[i][1] = shapeTable[shape][rot].charAt((i + 1) * 2 - 1) - 48;
            if (posX + nCells[i][0] < 1 || posX + nCells[i][0] > 10) {
                conflict = true;
                break;
            }
            if (posY + nCells[i][1] < 1 || posY + nCells[i][1] > 20) {
                conflict = true;
                break;
            }
            if (board[nCells[i][1] + posY][nCells[i][0] + posX] > 0) {
                conflict = true;
                break;
            }
        }
        if (conflict) return false;
        return true;
    }

    /**
     * Saves the current absolute cells in placedCells before changing rotation. Fit is not tested
     * here; canRotate checks the same next rotation.
     */
    public void rotatePiece() {
        for (int i = 0; i < 4; i++) {
            placedCells[i][1] = pieceCells[i][1] + posY;
            placedCells[i][0] = pieceCells[i][0] + posX;
        }
        if (++rotation >= 4) rotation = 0;
        for (int i = 0; i < 4; i++) {
            pieceCells[i][0] = shapeTable[shape][rotation].charAt(i * 2) - 48;
            pieceCells[i][1] = shapeTable[shape][rotation].charAt((i + 1) * 2 - 1) - 48;
        }
        dirty = true;
    }

    /**
     * Unlike canRotate, this checks all four cells without stopping. Any cell outside columns
     * 1..10 or rows 1..20, or on a nonzero cell (border included), gives false.
     */
    public boolean canMove(int xInc, int yInc) {
        boolean conflict = false;
        int x = posX;
        int y = posY;
        x += xInc;
        y += yInc;
        for (int f = 0; f < 4; f++) {
            if (x + pieceCells[f][0] < 1 || x + pieceCells[f][0] >= 11) {
                conflict = true;
            }
            if (y + pieceCells[f][1] < 1 || y + pieceCells[f][1] >= 21) {
                conflict = true;
            }
            if (board[pieceCells[f][1] + y][pieceCells[f][0] + x] > 0) {
                conflict = true;
            }
        }
        if (conflict) return false;
        return true;
    }

    /**
     * Does not check fit; callers pair it with canMove. Only a positive yInc counts toward
     * downMoves.
     */
    public void movePiece(int xInc, int yInc) {
        for (int i = 0; i < 4; i++) {
            placedCells[i][1] = pieceCells[i][1] + posY;
            placedCells[i][0] = pieceCells[i][0] + posX;
        }
        posY += yInc;
        posX += xInc;
        if (yInc > 0) downMoves++;
        dirty = true;
    }

    public int getLinesCleared() {
        return linesCleared;
    }

    /**
     * Draws rotation 0 of nextShape into a 4 by 4 grid. A pair's first digit minus 1 is used as
     * the row index and its second minus 1 as the column, so digits 1..4 map to 0..3. Occupied
     * entries hold nextShape + 1, the color that shape gets once spawned: nextShape 2 gives 3.
     */
    public int[][] getPreviewGrid() {
        int r, c;
        int[][] grid = new int[4][4];

        for (r = 0; r < 4; r++)
            for (c = 0; c < 4; c++)
                grid[r][c] = 0;

        r = (int) shapeTable[nextShape][0].charAt(0) - 48 - 1;
        c = (int) shapeTable[nextShape][0].charAt(1) - 48 - 1;
        grid[r][c] = nextShape + 1;
        r = (int) shapeTable[nextShape][0].charAt(2) - 48 - 1;
        c = (int) shapeTable[nextShape][0].charAt(3) - 48 - 1;
        grid[r][c] = nextShape + 1;
        r = (int) shapeTable[nextShape][0].charAt(4) - 48 - 1;
        c = (int) shapeTable[nextShape][0].charAt(5) - 48 - 1;
        grid[r][c] = nextShape + 1;
        r = (int) shapeTable[nextShape][0].charAt(6) - 48 - 1;
        c = (int) shapeTable[nextShape][0].charAt(7) - 48 - 1;
        grid[r][c] = nextShape + 1;

        System.gc();
        return grid;
    }

    /**
     * Writes pieceColor at the four absolute cells and clears the view's autoRotate flag. Returns
     * true only when the piece had no downward move since spawning; the first such time it sends
     * STS 2 and sets resultSent, so that message goes out once.
     */
    public boolean placePiece() {
    	view.autoRotate = false;
        for (int i = 0; i < 4; i++)
            board[pieceCells[i][1] + posY][pieceCells[i][0] + posX] = pieceColor;
        
        if (downMoves == 0) {
        	if (view.resultSent == false) {
	        	view.forwardMessage(new String[]{
	        			"STS 2",
	        			""
	        		});
	        	view.resultSent = true;
        	}
        	return true;
        }
        return false;
    }
    
    /**
     * Writes a piece given by position, shape and rotation straight into the board with color
     * shape + 1, then runs lockPiece for row clearing and bonuses. No new piece is spawned, and
     * the shape table must already be filled.
     */
    public void loadState(int x, int y, int shape, int rotation) {
    	byte pColor = (byte)(shape + 1);
    	this.shape = shape;
    	this.rotation = rotation;
    	this.posX = x;
    	this.posY = y;
        for (int i = 0; i < 4; i++) {
            pieceCells[i][0] = shapeTable[shape][this.rotation].charAt(i * 2) - 48;
            pieceCells[i][1] = shapeTable[shape][this.rotation].charAt((i + 1) * 2 - 1) - 48;
            board[pieceCells[i][1] + this.posY][pieceCells[i][0] + this.posX] = pColor;
        }
        lockPiece();
    	spawned = true;
        dirty = true;
    }
}
