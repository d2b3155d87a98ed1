/*
 * Runs the local player's side of a networked 8x8 gem-matching race. keyPressed moves a cursor,
 * swaps gems and fires special gems. trySwap and resolveMatches clear runs and add to score, while
 * nextFrame and paint step the stage field through swap animation, clearing, combo display and
 * dropping until dropGems finds no new run. Score becomes a percentage sent to the server, and
 * reaching 100 ends the round. Pieces from the queue or from marked cells either go through
 * performAction locally or are sent as messages, and onMessage applies pieces from others.
 * handleSetup must run before play, since it allocates the seat arrays, seeds both board
 * generators and calls resetBoard.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MatchGame extends SpriteCanvas implements GameListener {

    private static byte[] scratchBuffer = new byte[30];

    // ---- Color constants ----
    private final int colorPrimary = -24063;
    private final int colorSecondary = -8704;
    private final int colorTertiary = -3718;
    private final int colorHighlight = -199502;
    private final int colorNone = -1;
    private final int colorShadow = -5105913;

    // ---- Phase (0=load, 1=play, 2=waiting for result) ----
    public volatile int phase;

    // ---- Animation state ----
    private volatile int stage;

    // ---- Server command tags ----
    private String[] commandTags;

    // ---- RNG streams ----
    private Random effectRandom;
    /**
     * Seeded from the setup message, so the first fill and every refill follow a fixed sequence
     * for a given seed. resetBoard, restartRound and dropGems all draw from it.
     */
    private Random boardRandom;
    /**
     * Also seeded from the setup message. It decides which cell becomes pending in resolveMatches
     * and which piece type a pending cell releases in nextFrame.
     */
    private Random pieceRandom;

    // ---- Player data ----
    private int[] progress;
    /**
     * Per-seat level as received, clamped to 10 in handleSetup. drawHud picks a 16-pixel icon at
     * offset (level - 1) * 16.
     */
    private int[] levels;
    /**
     * Per-seat player id. Seat 0 is always the local player, and -1 marks an empty or departed
     * seat, which drawHud skips.
     */
    private int[] playerIds;

    // ---- Item queue and flying pieces ----
    private Vector pieceQueue;
    /**
     * Bouncer animations in flight. nextFrame steps them, removes finished ones and appends the
     * frame of each active one to pieceQueue.
     */
    private Vector flyingPieces;
    /**
     * Integers col * 8 + row of cells marked on map type 1. A marked cell releases a piece once
     * nextFrame finds it empty in stage 2.
     */
    private Vector pendingCells;

    // ---- Game state ----
    private boolean progressDirty;
    /**
     * Set once the 100 percent result is sent, so nextFrame sends no further progress messages
     * after it.
     */
    private boolean finished;
    /**
     * Raw points, which nextFrame maps to a percentage with 200 points as 100. Piece types 2 to 4
     * subtract points and can take it below zero, and the percentage is then clamped to 0.
     */
    private int score;
    /**
     * Tick countdown used by nextFrame. While it is above zero no phase 1 logic runs. Reaching
     * zero ends the phase 0 reveal, or moves stage 3 on to stage 4.
     */
    private int delay;

    // ---- 8x8 grid (-1=empty, 0-6=normal gems, 7=cross-clear, 8=column-clear, 9=row-clear, 10=color-clear) ----
    private int[][] grid;
    /**
     * The value each cleared cell held, or -1. In stages 2 and 3, paint uses it to draw the
     * clearing sprite or the combo number where the gem was.
     */
    private int[][] clearedCells;
    /**
     * Copy of grid taken at the start of resolveMatches, before any clearing. Both scans therefore
     * see the same board, and drawSwapAnimation can draw the swapped board while grid is already
     * cleared or restored.
     */
    private int[][] gridSnapshot;

    // ---- Gem sprites [8 columns][8 rows] ----
    private SpriteAnimation[][] gemSprites;

    // ---- Special gem sprites ----
    private SpriteAnimation cursorSprite;
    /**
     * Each of the four special values has one shared sprite. Every cell holding that value moves
     * the sprite with setPosition and then draws it.
     */
    private SpriteAnimation bombSprite;
    private SpriteAnimation rowSprite;
    private SpriteAnimation starSprite;
    private SpriteAnimation colorBombSprite;

    // ---- Swap/input state ----
    private boolean hasSpecialGem;
    /**
     * Cleared while a swap, clear or drop runs, so keys cannot change grid until drawSwapAnimation
     * or dropGems gives control back.
     */
    private boolean inputEnabled;
    private boolean matchFound;
    /**
     * Holds whether the last trySwap made a match. If it did, drawSwapAnimation plays one step; if
     * not, it plays three steps and moves the gems back.
     */
    private boolean swapValid;
    private boolean gemSelected;
    /**
     * The cursor and its swap partner are each a column (X, the first grid index) and a row (Y,
     * the second index), 0 to 7.
     */
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    /**
     * Highest board row shown during the phase 0 reveal. It starts at -1, and nextFrame raises it
     * by one per tick up to 7.
     */
    private int revealRow;
    /**
     * Paint count within the current swap animation, set back to 0 when the animation ends.
     */
    private int swapStep;
    private int swapDirection;
    /**
     * Positions of the two gems at step 0, reused in reverse at step 2 of a failed swap.
     */
    private int startX;
    private int endX;
    private int startY;
    private int endY;
    private int[] sparkleCells;
    /**
     * flashCell is stored as row * 8 + col. strikeCell is stored as row * 7 + col, so its 2x2
     * block always fits on the board.
     */
    private int flashCell;
    private int strikeCell;

    // ---- Effect state ----
    private boolean sparkleActive;
    private boolean flashActive;
    private boolean strikeActive;
    private boolean screenFlashActive;
    /**
     * Remaining paint calls for each effect. paint decrements them, and the starter methods set
     * 100 for sparkle, 100 for flash, 150 for strike and 60 for the screen flash.
     */
    private int sparkleTimer;
    private int flashTimer;
    private int strikeTimer;
    private int screenFlashTimer;

    // ---- Combo ----
    private int comboCount;
    /**
     * Cascades in the current move and the largest count this round. maxCombo goes into the result
     * message when progress reaches 100.
     */
    private int maxCombo;
    /**
     * Counts the resolves that found a run, for the pending-cell rule at the end of
     * resolveMatches.
     */
    private int dropCounter;

    // ---- Board hazard state ----
    private boolean hasPendingCell;
    /**
     * Toggled on each drawBoard call while cells are pending, so the markers show on every other
     * paint.
     */
    private boolean blinkOn;
    /**
     * Whether the piece menu is open. The number keys only use pieces while it is.
     */
    private boolean menuOpen;

    /**
     * The tag indices mean the following throughout: 0 for setup and the final result, 1 for
     * progress, 2 for pieces and 3 for a player leaving. The grids and sprites are allocated here,
     * but the seat arrays and the two seeded generators only exist after handleSetup.
     */
    public MatchGame() {
        commandTags = new String[] { "STS", "HTY", "MGT", "PLY" };
        effectRandom = new Random();
        pieceQueue = new Vector();
        flyingPieces = new Vector();
        pendingCells = new Vector();
        grid = new int[8][8];
        clearedCells = new int[8][8];
        gridSnapshot = new int[8][8];
        gemSprites = new SpriteAnimation[8][8];
        sparkleCells = new int[10];
    }

    /**
     * Needs the images loaded by loadStage, so start() calls it second. Every gem sprite starts on
     * image 40, and paint sets the right strip before it draws a clearing gem.
     */
    public void loadSprites() {
        cursorSprite = new SpriteAnimation(getImages()[36], 0, 2, 2, 0, 1);
        bombSprite = new SpriteAnimation(getImages()[34], 0, 2, 2, -1, 1);
        rowSprite = new SpriteAnimation(getImages()[33], 0, 2, 2, -1, 1);
        starSprite = new SpriteAnimation(getImages()[32], 0, 2, 2, -1, 1);
        colorBombSprite = new SpriteAnimation(getImages()[35], 0, 2, 2, -1, 1);
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                gemSprites[col][row] = new SpriteAnimation(getImages()[40], 0, 2, 2, 2, 1);
    }

    /**
     * Fills the board with values 0 to 6, then lets resolveMatches and dropGems remove any
     * ready-made runs before play. phase is set to 0 first so these clears score nothing. The
     * counters, marks and pending cells are reset afterwards, which wipes whatever generation left
     * behind. Requires boardRandom, pieceRandom and progress from handleSetup. The queue starts
     * with two pieces of type 1.
     */
    public void resetBoard() {
        phase = 0;
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                grid[col][row] = (boardRandom.nextInt() >>> 1) % 7;
        // The loop ends only when a dropGems call finds no empty cell and its resolveMatches finds
        // no run. Each call fills at most one cell per column.
        resolveMatches();
        while (matchFound)
            dropGems();
        score = 0;
        dropCounter = 0;
        hasPendingCell = false;
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                clearedCells[col][row] = -1;
        for (int i = 0; i < 10; i++)
            sparkleCells[i] = -1;
        gemSelected = false;
        matchFound = false;
        swapValid = false;
        finished = false;
        inputEnabled = true;
        cursorX = 4;
        cursorY = 4;
        revealRow = -1;
        delay = 10;
        sparkleTimer = 0;
        flashTimer = 0;
        strikeTimer = 0;
        screenFlashTimer = 0;
        sparkleActive = false;
        flashActive = false;
        strikeActive = false;
        screenFlashActive = false;
        comboCount = 0;
        maxCombo = 0;
        menuOpen = false;
        hasSpecialGem = false;
        for (int i = 0; i < canvas.board.seatCount; i++)
            progress[i] = 0;
        pieceQueue.removeAllElements();
        pieceQueue.addElement(new Integer(1));
        pieceQueue.addElement(new Integer(1));
        pendingCells.removeAllElements();
    }

    /**
     * Regenerates the board the same way as resetBoard but keeps score. It leaves stage, effects,
     * the queue and pending cells unchanged. Setting phase to 0 with delay 10 replays the reveal
     * before play resumes.
     */
    public void restartRound() {
        int savedScore = score;
        phase = 0;
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                grid[col][row] = (boardRandom.nextInt() >>> 1) % 7;
        resolveMatches();
        while (matchFound)
            dropGems();
        score = savedScore;
        dropCounter = 0;
        revealRow = -1;
        delay = 10;
    }

    /**
     * Advances game logic by one tick. In phase 0, revealRow climbs while delay runs down. Once
     * delay is zero in phase 1, it handles pending cells in stage 2 and drops gems in stage 4,
     * then moves flying pieces and sends progress.
     */
    public void nextFrame() {
        // revealRow goes -1, 0, ..., 7 over eight calls, while delay needs ten calls to reach
        // zero. The whole board is therefore visible for two ticks before play starts.
        if (phase == 0 && revealRow < 7)
            revealRow++;
        if (delay > 0) {
            delay--;
            if (delay == 0) {
                switch (phase) {
                case 0:
                    phase = 1;
                    break;
                case 1:
                    // Stage 3 is the combo display armed by checkClearFinished with delay 3. When
                    // that delay runs out, dropping begins.
                    if (stage == 3)
                        stage = 4;
                    break;
                }
            }
        } else if (phase == 1) {
            switch (stage) {
            case 2:
                if (hasPendingCell) {
                    // Walks backwards so that removeElementAt does not shift entries not yet
                    // visited. A cell releases its piece only once its grid value is below zero,
                    // which in stage 2 means it has just been cleared.
                    for (int idx = pendingCells.size() - 1; idx >= 0; idx--) {
                        int cell = ((Integer) pendingCells.elementAt(idx)).intValue();
                        for (int r = 0; r < 8; r++) {
                            for (int c = 0; c < 8; c++) {
                                if (r == cell / 8 && c == cell % 8 && grid[r][c] < 0) {
                                    pendingCells.removeElementAt(idx);
                                    int pieceType;
                                    Bouncer bouncer;
                                    // Piece types are 1 to 11. With fewer than four queued, the
                                    // piece flies from the cell to the next queue slot and joins
                                    // the queue when it lands. With four or more queued, types 1,
                                    // 5, 6 and 7 take effect here and a tag-2 message with 4 is
                                    // sent. Any other type is sent straight out with queue
                                    // position 0 and the target field left null.
                                    pieceType = 1 + (pieceRandom.nextInt() >>> 1) % 11;
                                    int queueSize = pieceQueue.size();
                                    if (queueSize < 4) {
                                        // Queue slots sit 9 pixels apart starting at x 32, the
                                        // same start point usePiece uses for a slot.
                                        bouncer = new Bouncer(21 + 17 * r, 47 + 17 * c, 32 + queueSize * 9, GameCanvas.screenHeight - 21, pieceType, getImages()[37], true);
                                        flyingPieces.addElement(bouncer);
                                    } else if (pieceType == 1 || pieceType == 5 || pieceType == 6 || pieceType == 7) {
                                        bouncer = new Bouncer(21 + 17 * r, 47 + 17 * c, 25, -2, pieceType, getImages()[37], false);
                                        flyingPieces.addElement(bouncer);
                                        performAction(pieceType);
                                        canvas.connection.enqueue(new String[] {
                                                commandTags[2] + ' ' + "4"
                                        });
                                    } else {
                                        canvas.connection.enqueue(new String[] {
                                                commandTags[2] + ' ' + "2", "" + canvas.currentSlot, null,
                                                "" + pieceType, "0"
                                        });
                                    }
                                    // Ends the column scan only. The row loop goes on but cannot
                                    // match the same cell again.
                                    break;
                                }
                            }
                        }
                    }
                    // hasPendingCell goes false only when every marked cell has been used.
                    if (pendingCells.isEmpty())
                        hasPendingCell = false;
                }
                break;
            case 4:
                dropGems();
                break;
            }
            // A Bouncer whose step returns false has finished. Only those reporting isActive add
            // their frame to pieceQueue. The i-- keeps the next element from being skipped after a
            // removal.
            for (int i = 0; i < flyingPieces.size(); i++) {
                if (!((Bouncer) flyingPieces.elementAt(i)).step()) {
                    int pieceValue;
                    if (((Bouncer) flyingPieces.elementAt(i)).isActive()) {
                        pieceValue = ((Bouncer) flyingPieces.elementAt(i)).getFrame();
                        pieceQueue.addElement(new Integer(pieceValue));
                    }
                    flyingPieces.removeElementAt(i--);
                }
            }
            if (progressDirty) {
                // Converts score to a percentage, with 200 points as 100. Score 57 gives 5700 /
                // 200 = 28. Score 230 gives 115, clamped to 100. Score -4 gives -2, clamped to 0.
                progress[0] = 100 * score / 200;
                if (progress[0] >= 100)
                    progress[0] = 100;
                if (progress[0] < 0)
                    progress[0] = 0;
                // The first time progress reaches 100, the result message carries maxCombo and
                // phase 2 shows the waiting screen. Before that, each change sends this seat's id
                // and percentage.
                if (!finished) {
                    if (progress[0] == 100) {
                        canvas.connection.enqueue(new String[] {
                                commandTags[0] + ' ' + 2, "" + maxCombo, "0"
                        });
                        finished = true;
                        phase = 2;
                    } else {
                        canvas.connection.enqueue(new String[] {
                                commandTags[1] + ' ' + "1", "" + playerIds[0], "" + progress[0]
                        });
                    }
                }
                progressDirty = false;
            }
        }
    }

    /**
     * Called at the end of each paint. Once a cleared cell's sprite has finished, the board shows
     * combo numbers (stage 3) for 3 calls of nextFrame().
     */
    private void checkClearFinished() {
        switch (stage) {
        case 2:
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    if (clearedCells[col][row] >= 0 && gemSprites[col][row].consumeFinished()) {
                        stage = 3;
                        delay = 3;
                    }
                }
            }
            break;
        }
    }

    /**
     * Routes server messages by the tag in args[0]. On screen 3, progress and piece messages are
     * handled here. Everything else goes to canvas.handleCommand, including the leave message
     * after removePlayer has run. On other screens, only the setup tag is handled here.
     */
    public void onMessage(String[] args) {
        if (GameCanvas.screenId == 3) {
            if (args[0].equals(commandTags[1])) {
                applyProgress(args);
            } else if (args[0].equals(commandTags[2])) {
                applyPieceSent(args);
            } else {
                if (args[0].equals(commandTags[3]))
                    removePlayer(args);
                canvas.handleCommand(args);
            }
        } else if (args[0].equals(commandTags[0])) {
            handleSetup(args);
        } else {
            canvas.handleCommand(args);
        }
    }

    /**
     * Loads the stage resources first, since loadSprites reads the images they provide.
     */
    public void start() {
        loadStage(gameCode);
        loadSprites();
    }

    /**
     * Handles action 1 only. The arguments after the two seeds come as id and level pairs. With
     * eight entries, playerCount is (8 - 4) / 2 = 2, so seats 1 and 2 read args[4], args[5] and
     * args[6], args[7]. Seat 0 takes the local slot and level, and seats past the listed players
     * get id -1. Malformed numbers or a short array throw the declared exceptions. After
     * resetBoard, a setup message with 3 is sent back.
     */
    private void handleSetup(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int action = Integer.parseInt(args[1]);
        int playerCount = (args.length - 4) / 2;
        if (action == 1) {
            progress = new int[canvas.board.seatCount];
            levels = new int[canvas.board.seatCount];
            playerIds = new int[canvas.board.seatCount];
            boardRandom = new Random(Integer.parseInt(args[2]));
            pieceRandom = new Random(Integer.parseInt(args[3]));
            for (int i = 0; i < canvas.board.seatCount; i++) {
                if (i == 0) {
                    playerIds[i] = canvas.currentSlot;
                    levels[i] = canvas.level;
                } else if (i < playerCount + 1) {
                    playerIds[i] = Integer.parseInt(args[2 + 2 * i]);
                    levels[i] = Integer.parseInt(args[3 + 2 * i]);
                    if (levels[i] > 10)
                        levels[i] = 10;
                } else {
                    playerIds[i] = -1;
                }
            }
            resetBoard();
            canvas.connection.enqueue(new String[] {
                    commandTags[0] + ' ' + 3
            });
        }
    }

    /**
     * Stores the percentage from parts[3] on the seat whose id equals parts[2]. An id found at no
     * seat is ignored.
     */
    private void applyProgress(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(parts[1]) == 1) {
            int playerNo = Integer.parseInt(parts[2]);
            for (int i = 0; i < canvas.board.seatCount; i++) {
                if (playerIds[i] == playerNo) {
                    progress[i] = Integer.parseInt(parts[3]);
                    break;
                }
            }
        }
    }

    /**
     * Field layout: parts[2] is the sender slot, parts[3] the target slot, parts[4] the piece
     * type, and parts[5] the queue position (0 = from the board). This matches what usePiece
     * and nextFrame send. Only the target and the sender react, and only the target applies the piece.
     */
    private void applyPieceSent(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        // fromIdx ends up as the seat of the other player, or 0 if that id sits at no seat.
        int fromSlot;
        int fromIdx = 0;
        int toSlot = 0;
        if (Integer.parseInt(parts[1]) == 2) {
            fromSlot = Integer.parseInt(parts[2]);
            toSlot = Integer.parseInt(parts[3]);
            int pieceType = Integer.parseInt(parts[4]);
            int targetPos = Integer.parseInt(parts[5]);
            // On the target side, the piece is applied here. It flies from the sender's HUD spot,
            // 40 pixels per seat along the top, down to the board point (84, 110).
            if (toSlot == canvas.currentSlot) {
                performAction(pieceType);
                for (int i = 0; i < canvas.board.seatCount; i++) {
                    if (playerIds[i] == fromSlot) {
                        fromIdx = i;
                        break;
                    }
                }
                Bouncer bouncer = new Bouncer(25 + 40 * fromIdx, -2, 84, 110, pieceType, getImages()[37], false);
                flyingPieces.addElement(bouncer);
            } else if (fromSlot == canvas.currentSlot) {
                for (int i = 0; i < canvas.board.seatCount; i++) {
                    if (playerIds[i] == toSlot) {
                        fromIdx = i;
                        break;
                    }
                }
                fromSlot = targetPos;
                if (fromSlot == 0) {
                    Bouncer bouncer = new Bouncer(84, 110, 25 + 40 * fromIdx, -2, pieceType, getImages()[37], false);
                    flyingPieces.addElement(bouncer);
                } else {
                    Bouncer bouncer = new Bouncer(32 + (fromSlot - 1) * 9, GameCanvas.screenHeight - 21, 25 + 40 * fromIdx, -2, pieceType, getImages()[37], false);
                    flyingPieces.addElement(bouncer);
                }
            }
        }
    }

    /**
     * Acts only when parts[1] is 3 and parts[2] is 1. It reads the player id from parts[7] and
     * sets that seat's id to -1, so drawHud hides the seat.
     */
    private void removePlayer(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(parts[1]) == 3 && Integer.parseInt(parts[2]) == 1) {
            int playerNo = Integer.parseInt(parts[7]);
            for (int i = 0; i < canvas.board.seatCount; i++) {
                if (playerIds[i] == playerNo) {
                    playerIds[i] = -1;
                    break;
                }
            }
        }
    }

    /**
     * Draws the HUD, then the board for the current phase and stage, then in phase 1 the effects,
     * cursor and flying pieces. Cells are 17 pixels square, and the board's top left corner is at
     * (20, 46). Effect timers and the swap animation step here, so their timing follows paint
     * calls rather than ticks.
     */
    public void paint(Graphics g) {
        drawHud(g);
        switch (phase) {
        case 0:
            // Rows enter from the top in reverse order. With revealRow 2, rows is 3, and board
            // rows 7, 6 and 5 are drawn at screen rows 2, 1 and 0, so the board slides down as
            // revealRow grows.
            int rows = 1 + revealRow;
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < 8; col++)
                    canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * (rows - row - 1),
                            getImages()[25 + grid[col][7 - row]], 0, 0, 17, 17);
            break;
        case 1:
            switch (stage) {
            case 0:
                drawBoard(g);
                break;
            case 1:
                drawSwapAnimation(g);
                break;
            case 2:
                // In stage 2, each empty cell shows what was cleared there. A special value uses
                // its shared sprite, and a normal gem uses its own animation on image 40 plus the
                // value. Cells that are still filled draw as usual.
                for (int col = 0; col < 8; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (grid[col][row] < 0) {
                            if (clearedCells[col][row] >= 7) {
                                if (clearedCells[col][row] == 9) {
                                    bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                    bombSprite.draw(g);
                                } else if (clearedCells[col][row] == 8) {
                                    rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                    rowSprite.draw(g);
                                } else if (clearedCells[col][row] == 7) {
                                    starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                    starSprite.draw(g);
                                } else if (clearedCells[col][row] == 10) {
                                    colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                    colorBombSprite.draw(g);
                                }
                            } else if (clearedCells[col][row] >= 0) {
                                // The cell's sprite is pointed at the strip for the cleared value.
                                // checkClearFinished later asks these same sprites whether they
                                // have finished.
                                if (gemSprites[col][row] == null) {
                                    gemSprites[col][row] = new SpriteAnimation(getImages()[40 + clearedCells[col][row]], 0, 2, 2, 2, 1);
                                } else {
                                    gemSprites[col][row].setImage(getImages()[40 + clearedCells[col][row]]);
                                }
                                gemSprites[col][row].setPosition(20 + 17 * col, 46 + 17 * row);
                                gemSprites[col][row].draw(g);
                            }
                        } else if (grid[col][row] == 9) {
                            bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            bombSprite.draw(g);
                        } else if (grid[col][row] == 8) {
                            rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            rowSprite.draw(g);
                        } else if (grid[col][row] == 7) {
                            starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            starSprite.draw(g);
                        } else if (grid[col][row] == 10) {
                            colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            colorBombSprite.draw(g);
                        } else {
                            canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * row,
                                    getImages()[25 + grid[col][row]], 0, 0, 17, 17);
                        }
                    }
                }
                break;
            case 3:
                // In stage 3, each cleared cell shows comboCount + 1, so the first clear of a move
                // shows 1 and each cascade adds one.
                for (int col = 0; col < 8; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (grid[col][row] < 0 && clearedCells[col][row] >= 0) {
                            canvas.board.drawDigits(g, getImages()[13], comboCount + 1, 24 + 17 * col, 49 + 17 * row);
                        } else if (grid[col][row] == 9) {
                            bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            bombSprite.draw(g);
                        } else if (grid[col][row] == 8) {
                            rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            rowSprite.draw(g);
                        } else if (grid[col][row] == 7) {
                            starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            starSprite.draw(g);
                        } else if (grid[col][row] == 10) {
                            colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                            colorBombSprite.draw(g);
                        } else {
                            canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * row,
                                    getImages()[25 + grid[col][row]], 0, 0, 17, 17);
                        }
                    }
                }
                break;
            case 4:
                // Stage 4 draws only filled cells, leaving gaps while dropGems moves columns down
                // one row per tick.
                for (int col = 0; col < 8; col++) {
                    for (int row = 7; row >= 0; row--) {
                        if (grid[col][row] >= 0) {
                            if (grid[col][row] == 9) {
                                bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                bombSprite.draw(g);
                            } else if (grid[col][row] == 8) {
                                rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                rowSprite.draw(g);
                            } else if (grid[col][row] == 7) {
                                starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                starSprite.draw(g);
                            } else if (grid[col][row] == 10) {
                                colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                                colorBombSprite.draw(g);
                            } else {
                                canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * row,
                                        getImages()[25 + grid[col][row]], 0, 0, 17, 17);
                            }
                        }
                    }
                }
                break;
            }
            // Effect timers are decremented in paint, not in nextFrame(). A timer started at 100 draws
            // 99 frames.
            if (sparkleActive) {
                sparkleTimer--;
                if (sparkleTimer == 0) {
                    sparkleActive = false;
                } else {
                    // sparkleCells holds cells as row * 8 + col, set by startSparkle.
                    for (int i = 0; i < 10; i++) {
                        int col = sparkleCells[i] % 8;
                        int row = sparkleCells[i] / 8;
                        canvas.drawClippedImage(g, 23 + col * 17, 49 + row * 17,
                                getImages()[37], 90, 0, 10, 10);
                    }
                }
            }
            if (flashActive) {
                flashTimer--;
                if (flashTimer == 0) {
                    flashActive = false;
                } else {
                    int col = flashCell % 8;
                    int row = flashCell / 8;
                    canvas.drawClippedImage(g, 23 + col * 17, 49 + row * 17,
                            getImages()[37], 100, 0, 10, 10);
                }
            }
            if (strikeActive) {
                strikeTimer--;
                if (strikeTimer == 0) {
                    strikeActive = false;
                } else {
                    // strikeCell is 0 to 48, so col and row are 0 to 6 and the 2x2 block stays on
                    // the board. For example, strikeCell 48 covers columns 6 and 7 of rows 6 and
                    // 7.
                    int col = strikeCell % 7;
                    int row = strikeCell / 7;
                    canvas.drawClippedImage(g, 23 + col * 17, 49 + row * 17, getImages()[37], 80, 0, 10, 10);
                    canvas.drawClippedImage(g, 23 + (col + 1) * 17, 49 + row * 17, getImages()[37], 80, 0, 10, 10);
                    canvas.drawClippedImage(g, 23 + col * 17, 49 + (row + 1) * 17, getImages()[37], 80, 0, 10, 10);
                    canvas.drawClippedImage(g, 23 + (col + 1) * 17, 49 + (row + 1) * 17, getImages()[37], 80, 0, 10, 10);
                }
            }
            // An unselected cursor is the animated sprite. A selected one is the first 19x19 frame
            // of the same image, drawn one pixel up and left of the cell.
            if (inputEnabled) {
                if (!gemSelected) {
                    cursorSprite.setPosition(19 + cursorX * 17, 45 + cursorY * 17);
                    cursorSprite.draw(g);
                } else {
                    canvas.drawClippedImage(g, 19 + cursorX * 17, 45 + cursorY * 17, getImages()[36], 0, 0, 19, 19);
                }
            }
            if (screenFlashActive) {
                screenFlashTimer--;
                if (screenFlashTimer == 0) {
                    screenFlashActive = false;
                } else {
                    g.setColor(255, 255, 255);
                    // The fill is 136 = 8 * 17 pixels square, so it covers exactly the board.
                    g.fillRect(20, 46, 136, 136);
                }
            }
            if (!flyingPieces.isEmpty()) {
                for (int i = 0; i < flyingPieces.size(); i++)
                    ((Bouncer) flyingPieces.elementAt(i)).paint(g);
            }
            break;
        // Phase 2 draws black bands across the board area and the waiting message until the server
        // result arrives.
        case 2:
            g.setColor(0);
            g.fillRect(0, 46, GameCanvas.screenWidth, 2);
            g.fillRect(0, 98, GameCanvas.screenWidth, 3);
            g.setColor(0);
            g.fillRect(0, 48, GameCanvas.screenWidth, 3);
            g.fillRect(0, 95, GameCanvas.screenWidth, 3);
            g.setColor(0);
            g.fillRect(0, 51, GameCanvas.screenWidth, 3);
            g.fillRect(0, 93, GameCanvas.screenWidth, 2);
            g.setColor(0);
            g.fillRect(0, 54, GameCanvas.screenWidth, 4);
            g.fillRect(0, 90, GameCanvas.screenWidth, 3);
            g.setColor(0);
            g.fillRect(0, 58, GameCanvas.screenWidth, 32);
            g.setColor(14651169);
            g.setFont(canvas.smallFont);
            g.drawString("等待游戏结果,请稍候...", 10, 65, 20);
            break;
        }
        // Runs after every phase but acts only in stage 2.
        checkClearFinished();
    }

    /**
     * Types 1, 5, 6 and 7 are applied locally: the piece flies from its slot to the board and a
     * tag-2 message with 4 is sent. Types 2 to 4 and 8 to 11 are sent out with the local slot, a
     * null target and position queueIndex + 1, which is 1 to 4; position 0 is left for pieces
     * released from the board. Any type, including one in neither set, is then removed from the
     * queue.
     */
    private void usePiece(int queueIndex) {
        if (pieceQueue.size() > queueIndex) {
            int type = ((Integer) pieceQueue.elementAt(queueIndex)).intValue();
            if (type == 1 || type == 5 || type == 6 || type == 7) {
                performAction(type);
                Bouncer bouncer = new Bouncer(32 + queueIndex * 9, GameCanvas.screenHeight - 21,
                        84, 110, type, getImages()[37], false);
                flyingPieces.addElement(bouncer);
                canvas.connection.enqueue(new String[] {
                        commandTags[2] + ' ' + "4"
                });
            }
            if (type == 2 || type == 3 || type == 4 || type == 8
                    || type == 9 || type == 10 || type == 11) {
                canvas.connection.enqueue(new String[] {
                        commandTags[2] + ' ' + "2", "" + canvas.currentSlot, null,
                        "" + type, "" + (queueIndex + 1)
                });
            }
            pieceQueue.removeElementAt(queueIndex);
        }
    }

    /**
     * Key code -7 opens the exit confirmation dialog and sets nextScreen to 7. Other released keys
     * are ignored.
     */
    public void keyReleased(int x, int y) {
        if (x == -7) {
            canvas.setDialog(1, "敬告",
                    "现在退出将强行扣分,您确定要退出游戏吗？", "确 定", null, "取 消", 1);
            canvas.nextScreen = 7;
        }
    }

    /**
     * Decodes the effect cells first because the direction branches test them. A direction key
     * moves the cursor with wrap-around. With a gem selected, it instead tries a swap with the
     * neighbour in that direction and always clears the selection. No swap is tried past the edge
     * or onto the flash cell. Direction keys do nothing in phase 2, but -6 and the menu keys still
     * work.
     */
    public void keyPressed(int x, int y) {
        int strikeCol = strikeCell % 7;
        int strikeRow = strikeCell / 7;
        int flashCol = flashCell % 8;
        int flashRow = flashCell / 8;
        if (phase != 2) {
            switch (y) {
            case 1:
                // With the menu open and x equal to 50, the move is skipped and the menu stays
                // open, so usePiece(1) below handles the key. Any other key reaching here closes
                // the menu before the move.
                if (x == 50 && menuOpen)
                    break;
                if (menuOpen)
                    menuOpen = false;
                if (phase != 1 || !inputEnabled)
                    break;
                // the active strike effect blocks moves across its edge
                if (strikeActive) {
                    // Refuses a move or swap that would enter the strike block from below. That
                    // happens when the cursor is in one of the block's two columns and either sits
                    // just below it (cursorY - strikeRow == 2), or is on row 0 while the block
                    // covers rows 6 and 7, which the wrap would reach.
                    if (cursorX - strikeCol >= 0 && cursorX - strikeCol < 2
                            && (cursorY - strikeRow == 2 || cursorY == 0
                                    && strikeRow == 6))
                        break;
                }
                if (!gemSelected) {
                    if (cursorY == 0)
                        cursorY = 7;
                    else
                        cursorY = cursorY - 1;
                } else {
                    // A swap stops at the edge. On row 0 the only effect is losing the selection.
                    if (cursorY != 0) {
                        swapDirection = 0;
                        targetX = cursorX;
                        targetY = cursorY - 1;
                        // The flash cell cannot be a swap target. The selection is still dropped.
                        if (!flashActive || !(targetX == flashCol && targetY == flashRow))
                            trySwap();
                    }
                    gemSelected = false;
                }
                break;
            case 2:
                // Works like the up key, but for x 52 and usePiece(3).
                if (x == 52 && menuOpen)
                    break;
                if (menuOpen)
                    menuOpen = false;
                if (phase != 1 || !inputEnabled)
                    break;
                // Blocks a move into the strike block from its right side, or by wrapping from
                // column 0 onto a block on columns 6 and 7.
                if (strikeActive) {
                    if (cursorY - strikeRow >= 0 && cursorY - strikeRow < 2
                            && (cursorX - strikeCol == 2 || cursorX == 0
                                    && strikeCol == 6))
                        break;
                }
                if (!gemSelected) {
                    if (cursorX == 0)
                        cursorX = 7;
                    else
                        cursorX = cursorX - 1;
                } else {
                    if (cursorX != 0) {
                        swapDirection = 2;
                        targetX = cursorX - 1;
                        targetY = cursorY;
                        if (!flashActive || !(targetX == flashCol && targetY == flashRow))
                            trySwap();
                    }
                    gemSelected = false;
                }
                break;
            case 5:
                if (menuOpen)
                    menuOpen = false;
                if (phase != 1 || !inputEnabled)
                    break;
                // Blocks a move from just left of the block (strikeCol - cursorX == 1), or by
                // wrapping from column 7 onto a block on columns 0 and 1.
                if (strikeActive) {
                    if (cursorY - strikeRow >= 0 && cursorY - strikeRow < 2
                            && (strikeCol - cursorX == 1 || cursorX == 7
                                    && strikeCol == 0))
                        break;
                }
                if (!gemSelected) {
                    if (cursorX == 7)
                        cursorX = 0;
                    else
                        cursorX = cursorX + 1;
                } else {
                    if (cursorX != 7) {
                        swapDirection = 3;
                        targetX = cursorX + 1;
                        targetY = cursorY;
                        if (!flashActive || !(targetX == flashCol && targetY == flashRow))
                            trySwap();
                    }
                    gemSelected = false;
                }
                break;
            case 6:
                if (menuOpen)
                    menuOpen = false;
                if (phase != 1 || !inputEnabled)
                    break;
                // Blocks a move from just above the block, or by wrapping from row 7 onto a block
                // on rows 0 and 1.
                if (strikeActive) {
                    if (cursorX - strikeCol >= 0 && cursorX - strikeCol < 2
                            && (strikeRow - cursorY == 1 || cursorY == 7
                                    && strikeRow == 0))
                        break;
                }
                if (!gemSelected) {
                    if (cursorY == 7)
                        cursorY = 0;
                    else
                        cursorY = cursorY + 1;
                } else {
                    if (cursorY != 7) {
                        swapDirection = 1;
                        targetX = cursorX;
                        targetY = cursorY + 1;
                        if (!flashActive || !(targetX == flashCol && targetY == flashRow))
                            trySwap();
                    }
                    gemSelected = false;
                }
                break;
            case 8:
                // x -6 is left to the menu toggle below.
                if (x == -6)
                    break;
                if (menuOpen)
                    menuOpen = false;
                if (phase != 1 || !inputEnabled)
                    break;
                if (!gemSelected) {
                    // The flash cell cannot be selected.
                    if (flashActive && flashCell % 8 == cursorX && flashCell / 8 == cursorY)
                        break;
                    gemSelected = true;
                    // A special gem fires at once instead of staying selected. 9 clears the cursor
                    // row, 8 the cursor column, 7 both, and 10 every gem equal to
                    // colorBombSprite's frame index. A normal gem stays selected for a swap.
                    if (grid[cursorX][cursorY] == 9) {
                        for (int i = 0; i < 8; i++) {
                            clearedCells[i][cursorY] = grid[i][cursorY];
                            grid[i][cursorY] = -1;
                        }
                        stage = 2;
                        inputEnabled = false;
                        gemSelected = false;
                        // A row or column clear scores a fixed 7, however many gems it removed.
                        score = score + 7;
                        progressDirty = true;
                    }
                    // Each firing branch sets the cursor cell to -1, so the later checks fail and
                    // at most one special gem fires per key press.
                    if (grid[cursorX][cursorY] == 8) {
                        for (int i = 0; i < 8; i++) {
                            clearedCells[cursorX][i] = grid[cursorX][i];
                            grid[cursorX][i] = -1;
                        }
                        stage = 2;
                        inputEnabled = false;
                        gemSelected = false;
                        score = score + 7;
                        progressDirty = true;
                    }
                    if (grid[cursorX][cursorY] == 7) {
                        for (int i = 0; i < 8; i++) {
                            clearedCells[i][cursorY] = grid[i][cursorY];
                            grid[i][cursorY] = -1;
                        }
                        for (int i = 0; i < 8; i++) {
                            clearedCells[cursorX][i] = grid[cursorX][i];
                            // Set inside the loop, so after the column is cleared the centre cell
                            // records 7 and is drawn with starSprite in stage 2.
                            clearedCells[cursorX][cursorY] = 7;
                            grid[cursorX][i] = -1;
                        }
                        stage = 2;
                        inputEnabled = false;
                        gemSelected = false;
                        score = score + 14;
                        progressDirty = true;
                    }
                    if (grid[cursorX][cursorY] == 10) {
                        int clearedCount = 0;
                        int targetColor = colorBombSprite.getFrameIndex();
                        for (int col = 0; col < 8; col++) {
                            for (int row = 0; row < 8; row++) {
                                if (grid[col][row] == targetColor) {
                                    clearedCells[col][row] = grid[col][row];
                                    grid[col][row] = -1;
                                    clearedCount++;
                                }
                            }
                        }
                        // The cursor cell is not counted in clearedCount. It records the target
                        // value rather than 10, so it clears like a normal gem.
                        clearedCells[cursorX][cursorY] = targetColor;
                        grid[cursorX][cursorY] = -1;
                        stage = 2;
                        inputEnabled = false;
                        gemSelected = false;
                        score = score + clearedCount;
                        progressDirty = true;
                    }
                    break;
                }
                // Pressing this key while a gem is already selected only deselects it.
                gemSelected = false;
                break;
            }
        }
        // x -6 toggles the piece menu in any phase. The menu opens only when pieces are queued,
        // and opening it drops any selected gem.
        if (x == -6) {
            if (menuOpen) {
                menuOpen = false;
            } else if (!pieceQueue.isEmpty()) {
                menuOpen = true;
                gemSelected = false;
            }
        }
        // Number keys 1 to 4 (key codes 49 to 52) use queue slots 0 to 3; usePiece ignores an
        // empty slot.
        if (menuOpen) {
            switch (x) {
            case 49:
                usePiece(0);
                break;
            case 50:
                usePiece(1);
                break;
            case 51:
                usePiece(2);
                break;
            case 52:
                usePiece(3);
                break;
            }
        }
    }

    /**
     * Types 1, 5, 6 and 7 add points or search for a move. Types 2 to 4 take points, and 8 to 11
     * start a board effect. usePiece and nextFrame use this split to decide whether a piece acts
     * locally or is sent out.
     */
    public void performAction(int actionId) {
        switch (actionId) {
        case 1:
            // shuffleBoard does not reorder the board; it searches for one swap that makes a
            // match.
            shuffleBoard();
            break;
        case 2:
            score = score - 2;
            progressDirty = true;
            break;
        case 3:
            score = score - 4;
            progressDirty = true;
            break;
        case 4:
            score = score - 6;
            progressDirty = true;
            break;
        case 5:
            score = score + 2;
            progressDirty = true;
            break;
        case 6:
            score = score + 4;
            progressDirty = true;
            break;
        case 7:
            score = score + 6;
            progressDirty = true;
            break;
        case 8:
            startScreenFlash();
            break;
        case 9:
            startStrike();
            break;
        case 10:
            startSparkle();
            break;
        case 11:
            startFlash();
            break;
        }
    }

    /**
     * Draws one step of the swap per paint, using gridSnapshot, which already holds the swapped
     * board, so the snapshot's gem at the cursor is the one that started at the target. Step 0
     * draws each of the two gems 6 pixels from its start toward the other. A matching swap ends
     * there and moves to stage 2. A failed swap also draws step 1 with the gems fully exchanged
     * and step 2 back at the step 0 offsets, then returns to stage 0 with input enabled.
     */
    private void drawSwapAnimation(Graphics g) {
        int mx = 0;
        int my = 0;
        int tx = 0;
        int ty = 0;
        switch (swapStep) {
        case 0:
            // swapDirection 0 is up, 1 down, 2 left and 3 right, as set in keyPressed.
            switch (swapDirection) {
            case 0:
                mx = tx = 20 + cursorX * 17;
                // Example, moving up from row 4: the gem that started at row 4 is drawn at y 46 +
                // 68 - 6 = 108, and the one from row 3 at y 46 + 51 + 6 = 103.
                my = 46 + cursorY * 17 - 6;
                ty = 46 + targetY * 17 + 6;
                break;
            case 1:
                mx = tx = 20 + cursorX * 17;
                my = 46 + cursorY * 17 + 6;
                ty = 46 + targetY * 17 - 6;
                break;
            case 2:
                mx = 20 + cursorX * 17 - 6;
                tx = 20 + targetX * 17 + 6;
                my = ty = 46 + cursorY * 17;
                break;
            case 3:
                mx = 20 + cursorX * 17 + 6;
                tx = 20 + targetX * 17 - 6;
                my = ty = 46 + cursorY * 17;
                break;
            }
            startX = mx;
            startY = my;
            endX = tx;
            endY = ty;
            break;
        case 1:
            mx = 20 + targetX * 17;
            my = 46 + targetY * 17;
            tx = 20 + cursorX * 17;
            ty = 46 + cursorY * 17;
            break;
        case 2:
            mx = endX;
            tx = startX;
            my = endY;
            ty = startY;
            break;
        }
        // Every other cell is drawn from the snapshot, which still shows gems that a successful
        // swap has already cleared from grid.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                if ((col != cursorX || row != cursorY) && (col != targetX || row != targetY)) {
                    if (gridSnapshot[col][row] == 9) {
                        bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                        bombSprite.draw(g);
                    } else if (gridSnapshot[col][row] == 8) {
                        rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                        rowSprite.draw(g);
                    } else if (gridSnapshot[col][row] == 7) {
                        starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                        starSprite.draw(g);
                    } else if (gridSnapshot[col][row] == 10) {
                        colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                        colorBombSprite.draw(g);
                    } else {
                        canvas.drawClippedImage(g, 20 + col * 17, 46 + row * 17,
                                getImages()[25 + gridSnapshot[col][row]], 0, 0, 17, 17);
                    }
                }
            }
        }
        // Normal gems use the second 17-pixel frame of their strip at image 40 plus the value. A
        // special value at the cursor falls back to its static tile at image 25 plus the value.
        if (swapValid) {
            if (gridSnapshot[cursorX][cursorY] < 7)
                canvas.drawClippedImage(g, tx, ty, getImages()[40 + gridSnapshot[cursorX][cursorY]], 17, 0, 17, 17);
            else
                canvas.drawClippedImage(g, tx, ty, getImages()[25 + gridSnapshot[cursorX][cursorY]], 0, 0, 17, 17);
            canvas.drawClippedImage(g, mx, my, getImages()[40 + gridSnapshot[targetX][targetY]], 17, 0, 17, 17);
            swapStep++;
            if (swapStep == 1) {
                stage = 2;
                swapStep = 0;
            }
        } else {
            if (swapStep < 2) {
                if (gridSnapshot[cursorX][cursorY] < 7)
                    canvas.drawClippedImage(g, tx, ty, getImages()[40 + gridSnapshot[cursorX][cursorY]], 17, 0, 17, 17);
                else
                    canvas.drawClippedImage(g, tx, ty, getImages()[25 + gridSnapshot[cursorX][cursorY]], 0, 0, 17, 17);
                canvas.drawClippedImage(g, mx, my, getImages()[40 + gridSnapshot[targetX][targetY]], 17, 0, 17, 17);
            } else {
                if (gridSnapshot[cursorX][cursorY] < 7)
                    canvas.drawClippedImage(g, tx, ty, getImages()[40 + gridSnapshot[cursorX][cursorY]], 17, 0, 17, 17);
                else
                    canvas.drawClippedImage(g, tx, ty, getImages()[25 + gridSnapshot[cursorX][cursorY]], 0, 0, 17, 17);
                canvas.drawClippedImage(g, mx, my, getImages()[40 + gridSnapshot[targetX][targetY]], 17, 0, 17, 17);
            }
            swapStep++;
            if (swapStep == 3) {
                stage = 0;
                swapStep = 0;
                inputEnabled = true;
            }
        }
    }

    /**
     * Draws the top image anchored top-left and the bottom image anchored bottom-left. Queued
     * pieces appear as 10x10 icons cut from image 37 at offset 10 * (piece - 1), so piece 3 starts
     * at x 20. Each occupied seat shows its level icon and percentage, 40 pixels apart.
     */
    private void drawHud(Graphics g) {
        g.drawImage(getImages()[24], 0, 3, 20);
        g.drawImage(getImages()[38], 0, GameCanvas.screenHeight, 36);
        for (int i = 0; i < pieceQueue.size(); i++) {
            int piece = ((Integer) pieceQueue.elementAt(i)).intValue();
            canvas.drawClippedImage(g, 39 + i * 11, GameCanvas.screenHeight - 13,
                    getImages()[37], 10 * (piece - 1), 0, 10, 10);
        }
        for (int i = 0; i < canvas.board.seatCount; i++) {
            if (playerIds[i] >= 0) {
                canvas.drawClippedImage(g, 19 + 40 * i, 13, canvas.getImages()[55],
                        (levels[i] - 1) * 16, 0, 16, 16);
                canvas.drawClippedImage(g, 30 + 40 * i + 10, 34, getImages()[13], 100, 0, 10, 10);
                // Percentages are clamped to 0 to 100 for display, and 100 is drawn 7 pixels
                // further left to fit its third digit.
                if (progress[i] < 0)
                    canvas.board.drawDigits(g, getImages()[13], 0, 10 + 40 * i + 10, 32);
                else if (progress[i] < 100)
                    canvas.board.drawDigits(g, getImages()[13], progress[i], 10 + 40 * i + 10, 32);
                else
                    canvas.board.drawDigits(g, getImages()[13], 100, 3 + 40 * i + 10, 32);
            }
        }
        // With the menu open, a selection frame is drawn around the queue icons.
        if (menuOpen) {
            canvas.setColors(-196860, -16369503);
            canvas.cursorX = 38;
            canvas.cursorY = GameCanvas.screenHeight - 14;
            canvas.frameWidth = 45;
            canvas.frameHeight = 10;
            canvas.drawSelectionFrame(g);
        }
    }

    /**
     * Draws grid as it stands. A selected normal gem uses the second frame of its strip at image
     * 40 plus the value, and other normal gems use the static tile at image 25 plus the value.
     * Pending-cell markers are decoded as col * 8 + row.
     */
    private void drawBoard(Graphics g) {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                int gVal = grid[col][row];
                if (gVal == 9) {
                    bombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                    bombSprite.draw(g);
                } else if (gVal == 8) {
                    rowSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                    rowSprite.draw(g);
                } else if (gVal == 7) {
                    starSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                    starSprite.draw(g);
                } else if (gVal == 10) {
                    colorBombSprite.setPosition(20 + 17 * col, 46 + 17 * row);
                    colorBombSprite.draw(g);
                } else if (gemSelected && col == cursorX && row == cursorY && grid[col][row] < 7) {
                    canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * row, getImages()[40 + grid[col][row]], 17, 0, 17, 17);
                } else {
                    canvas.drawClippedImage(g, 20 + 17 * col, 46 + 17 * row, getImages()[25 + grid[col][row]], 0, 0, 17, 17);
                }
            }
        }
        if (hasPendingCell) {
            for (int i = 0; i < pendingCells.size(); i++) {
                int cell = ((Integer) pendingCells.elementAt(i)).intValue();
                int col = cell / 8;
                int row = cell % 8;
                if (blinkOn)
                    g.drawImage(getImages()[39], 27 + 17 * col, 53 + 17 * row, 20);
            }
            blinkOn = !blinkOn;
        }
    }

    /**
     * Finds runs of three or more equal gems along rows and columns of gridSnapshot, sets them to
     * -1 in grid and records their values in clearedCells. Both scans read the snapshot, so a gem
     * in both a row run and a column run is cleared once but scored in both. In phase 1, each run
     * adds its length to score. matchFound tells callers whether anything was cleared.
     */
    private void resolveMatches() {
        int runH = 0;
        int runV = 0;
        int runStart;
        matchFound = false;
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                gridSnapshot[col][row] = grid[col][row];
        for (int row = 0; row < 8; row++) {
            // col stops below 6 because a run reads col + 2, and the inner loop breaks at col 5 so
            // col + 2 never passes 7. Equal gems in columns 2 to 4 give runH 1 for the first pair
            // and 2 after the inner loop, so k = 0 to 2 clears three cells and adds 3. A full row
            // of eight gives runH 7 and adds 8.
            for (int col = 0; col < 6; col++) {
                runStart = col;
                if (gridSnapshot[col][row] == gridSnapshot[col + 1][row] && gridSnapshot[col][row] >= 0) {
                    runH++;
                    for (; gridSnapshot[col + 1][row] == gridSnapshot[col + 2][row]; col++) {
                        runH++;
                        if (col >= 5)
                            break;
                    }
                    // A lone pair leaves runH at 1 and is not cleared.
                    if (runH >= 2) {
                        for (int k = 0; k <= runH; k++) {
                            clearedCells[runStart + k][row] = gridSnapshot[runStart + k][row];
                            grid[runStart + k][row] = -1;
                        }
                        if (phase == 1) {
                            score = score + runH + 1;
                            progressDirty = true;
                        }
                        matchFound = true;
                    }
                    runH = 0;
                }
            }
        }
        for (int col = 0; col < 8; col++) {
            // The same scan runs down each column, with row in place of col.
            for (int row = 0; row < 6; row++) {
                runStart = row;
                if (gridSnapshot[col][row] == gridSnapshot[col][row + 1] && gridSnapshot[col][row] >= 0) {
                    runV++;
                    for (; gridSnapshot[col][row + 1] == gridSnapshot[col][row + 2]; row++) {
                        runV++;
                        if (row >= 5)
                            break;
                    }
                    if (runV >= 2) {
                        for (int k = 0; k <= runV; k++) {
                            clearedCells[col][runStart + k] = gridSnapshot[col][runStart + k];
                            grid[col][runStart + k] = -1;
                        }
                        if (phase == 1) {
                            score = score + runV + 1;
                            progressDirty = true;
                        }
                        matchFound = true;
                    }
                    runV = 0;
                }
            }
        }
        // On map type 1, every twelfth resolve that finds a match marks one random cell as
        // pending. The cell is stored as col * 8 + row. Clearing that cell later releases a piece
        // in nextFrame().
        if (matchFound && canvas.mapType == 1) {
            dropCounter++;
            if (dropCounter == 12) {
                dropCounter = 0;
                hasPendingCell = true;
                int cell = (pieceRandom.nextInt() >>> 1) % 64;
                pendingCells.addElement(new Integer(cell));
            }
        }
    }

    /**
     * Swaps the cursor and target gems, and keeps the swap only if resolveMatches finds a run, in
     * which case the cells are already cleared and scored. Otherwise it swaps them back.
     * resolveMatches leaves grid untouched when nothing matches, so this restores the board.
     * Either way, stage 1 plays the animation before input returns.
     */
    private void trySwap() {
        stage = 1;
        inputEnabled = false;
        int tmp = grid[cursorX][cursorY];
        grid[cursorX][cursorY] = grid[targetX][targetY];
        grid[targetX][targetY] = tmp;
        resolveMatches();
        if (matchFound) {
            swapValid = true;
        } else {
            int restore = grid[cursorX][cursorY];
            grid[cursorX][cursorY] = grid[targetX][targetY];
            grid[targetX][targetY] = restore;
            swapValid = false;
        }
    }

    /**
     * For each column, finds the highest empty cell, moves everything above it down one row and
     * fills row 0. When a call finds no empty cell anywhere, it checks for new runs. In phase 1,
     * no run ends the move, resets comboCount and enables input. A run instead counts a cascade
     * and returns to stage 2.
     */
    private void dropGems() {
        int refilled = 0;

        for (int col = 0; col < 8; col++) {
            int row = 0;
            while (row < 8) {
                if (grid[col][row] >= 0) {
                    row++;
                    continue;
                }
                for (int k = row; k > 0; k--)
                    grid[col][k] = grid[col][k - 1];
                // val is 0 to 101. Values 0 to 97 give the seven normal colours, 14 values each,
                // and 98 to 101 give one special each: 7, 8, 9 and 10. A special is placed only if
                // none is already on the board; otherwise another draw picks a normal colour. For
                // example, val 45 gives 3.
                int val = (boardRandom.nextInt() >>> 1) % 102;
                hasSpecialGem = false;
                for (int c = 0; c < 8; c++) {
                    for (int r = 0; r < 8; r++) {
                        if (grid[c][r] > 6)
                            hasSpecialGem = true;
                    }
                }
                if (val < 14)
                    grid[col][0] = 0;
                else if (val < 28)
                    grid[col][0] = 1;
                else if (val < 42)
                    grid[col][0] = 2;
                else if (val < 56)
                    grid[col][0] = 3;
                else if (val < 70)
                    grid[col][0] = 4;
                else if (val < 84)
                    grid[col][0] = 5;
                else if (val < 98)
                    grid[col][0] = 6;
                else if (val < 99) {
                    if (!hasSpecialGem)
                        grid[col][0] = 7;
                    else
                        grid[col][0] = (boardRandom.nextInt() >>> 1) % 7;
                } else if (val < 100) {
                    if (!hasSpecialGem)
                        grid[col][0] = 8;
                    else
                        grid[col][0] = (boardRandom.nextInt() >>> 1) % 7;
                } else if (val < 101) {
                    if (!hasSpecialGem)
                        grid[col][0] = 9;
                    else
                        grid[col][0] = (boardRandom.nextInt() >>> 1) % 7;
                } else if (val < 102) {
                    if (!hasSpecialGem)
                        grid[col][0] = 10;
                    else
                        grid[col][0] = (boardRandom.nextInt() >>> 1) % 7;
                }
                refilled++;
                // At most one cell per column is filled per call. With one call per nextFrame() in
                // stage 4, the columns fall one row per call.
                break;
            }
        }
        // refilled is 0 only when no column had an empty cell.
        if (refilled == 0) {
            resolveMatches();
            if (phase == 1) {
                if (!matchFound) {
                    stage = 0;
                    inputEnabled = true;
                    comboCount = 0;
                } else {
                    comboCount++;
                    if (comboCount > maxCombo)
                        maxCombo = comboCount;
                    stage = 2;
                }
            }
        }
    }

    /**
     * Lasts 60 paint calls, during which paint covers the board in white.
     */
    private void startScreenFlash() {
        screenFlashActive = true;
        screenFlashTimer = 60;
    }

    /**
     * Picks ten cells from 0 to 63, duplicates possible, which paint decodes as row * 8 + col.
     */
    private void startSparkle() {
        for (int i = 0; i < 10; i++)
            sparkleCells[i] = (effectRandom.nextInt() >>> 1) % 64;
        sparkleActive = true;
        sparkleTimer = 100;
    }

    private void startFlash() {
        // Picks any of the 64 cells. While the flash is active, that cell cannot be selected or
        // swapped onto.
        flashCell = (effectRandom.nextInt() >>> 1) % 64;
        flashActive = true;
        flashTimer = 100;
    }

    private void startStrike() {
        // Limited to 49 values so the 2x2 block, decoded with base 7, fits on the board. While it
        // is active, keyPressed refuses moves into the block.
        strikeCell = (effectRandom.nextInt() >>> 1) % 49;
        strikeActive = true;
        strikeTimer = 150;
    }

    /**
     * Tries swapping each cell with its up, down, left and right neighbours in turn, where cell i
     * is column i % 8 and row i / 8. The first swap that makes a match is kept, with its cells
     * already cleared and scored, and play moves to stage 2 with input off. Each failed trial is
     * swapped back. If no swap matches, restartRound regenerates the board and keeps the score.
     */
    private void shuffleBoard() {
        for (int i = 0; i < 64; i++) {
            int j;
            if (i / 8 > 0) {
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8][i / 8 - 1];
                grid[i % 8][i / 8 - 1] = j;
                resolveMatches();
                if (matchFound) {
                    inputEnabled = false;
                    stage = 2;
                    break;
                }
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8][i / 8 - 1];
                grid[i % 8][i / 8 - 1] = j;
            }
            if (i / 8 < 7) {
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8][i / 8 + 1];
                grid[i % 8][i / 8 + 1] = j;
                resolveMatches();
                if (matchFound) {
                    inputEnabled = false;
                    stage = 2;
                    break;
                }
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8][i / 8 + 1];
                grid[i % 8][i / 8 + 1] = j;
            }
            if (i % 8 > 0) {
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8 - 1][i / 8];
                grid[i % 8 - 1][i / 8] = j;
                resolveMatches();
                if (matchFound) {
                    inputEnabled = false;
                    stage = 2;
                    break;
                }
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8 - 1][i / 8];
                grid[i % 8 - 1][i / 8] = j;
            }
            if (i % 8 < 7) {
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8 + 1][i / 8];
                grid[i % 8 + 1][i / 8] = j;
                resolveMatches();
                if (matchFound) {
                    inputEnabled = false;
                    stage = 2;
                    break;
                }
                j = grid[i % 8][i / 8];
                grid[i % 8][i / 8] = grid[i % 8 + 1][i / 8];
                grid[i % 8 + 1][i / 8] = j;
            }
        }
        // matchFound still holds the last trial's result, so it is false only when every trial
        // failed.
        if (!matchFound)
            restartRound();
    }

}
