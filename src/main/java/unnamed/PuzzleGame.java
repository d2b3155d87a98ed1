/*
 * Runs one seat of a networked match-three game on an 8x8 board of seven tile types. A start
 * message seeds the board and item random generators and fills the seat tables. After that,
 * nextFrame advances the timers and the play sub-state. paint draws the current phase and also
 * steps the swap animation and the effect countdowns. keyPressed moves the cursor, selects and
 * swaps tiles, and uses held items. A swap runs through trySwap and findMatches: cleared cells
 * become -1, and dropTiles refills them until none are left, rechecking for cascades. Score
 * changes become this seat's progress, which is sent out over canvas.connection and ends the round
 * at 100.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PuzzleGame extends SpriteCanvas implements GameListener {

    private final int colorAlpha          = -24063;
    private final int colorBeta           = -8704;
    private final int colorGamma          = -3718;
    private final int colorDelta          = -199502;
    private final int colorNone           = -1;
    /**
     * Used as the text colour of the phase 2 waiting line; the other colour fields are not read in
     * this class.
     */
    private final int colorShadow         = -5105913;
    /** 0 = board reveal, 1 = playing, 2 = waiting for the result */
    public volatile int phase;
    /** Play step: 0 idle, 1 swapping, 2 clearing, 3 showing combo, 4 dropping */
    private volatile int subState;
    /**
     * Outgoing commands and onMessage pick tags by index: 0 goes to handleStart, 1 to
     * handleProgress, 2 to handleItemUse and 3 to handleRemovePlayer.
     */
    private String[] commandTags = {
        "STS", "HTY", "MGT", "PLY"
    };
    /**
     * Unseeded and used only for local shake, hint and blast positions, so those marks can differ
     * from seat to seat.
     */
    private Random effectRandom;
    /**
     * Seeded from the start message, as is tileRandom. Seats given the same seeds draw the same
     * sequence as long as they make the same calls in the same order.
     */
    private Random boardRandom;
    private Random tileRandom;
    /**
     * Indexed by seat, and seat 0 is always this player. progress holds 0 to 100 per seat, levels
     * is capped at 10, and a playerIds entry of -1 marks an empty or removed seat.
     */
    private int[] progress;
    private int[] levels;
    private int[] playerIds;
    /**
     * Item types held by this player, as Integer values from 1 to 11; the number keys 1 to 4 use
     * slots 0 to 3.
     */
    private Vector itemSlots;
    /**
     * Bouncer animations in flight. pendingCells holds bonus cell indices from 0 to 63, where
     * index / 8 is the first grid index and index % 8 is the second.
     */
    private Vector activeItems;
    private Vector pendingCells;
    private boolean scoreChanged;
    private boolean finished;
    private int score;
    private int timer;
    /**
     * The first index is horizontal (drawn at 20 + 17 * x) and the second is vertical (drawn at 10
     * + 18 * y). Values 0 to 6 are tile types and -1 is a cleared hole.
     */
    private int[][] grid;
    /**
     * Keeps the tile type of each cleared cell to pick its clearing sprite; -1 means not cleared.
     */
    private int[][] clearedMarks;
    /**
     * A copy of grid taken at the start of each findMatches call. paintSwap draws from it after
     * grid has been restored or cleared.
     */
    private int[][] gridSnapshot;
    private SpriteAnimation[][] cellSprites;
    private SpriteAnimation cursorSprite;
    private boolean inputEnabled;
    private boolean hasMatch;
    private boolean swapAccepted;
    private boolean cellSelected;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    /**
     * Goes from -1 up to 7 during phase 0; paint shows revealStep + 1 board rows.
     */
    private int revealStep;
    private int animStep;
    /**
     * Swap direction: 0 up, 1 down, 2 left, 3 right.
     */
    private int moveDirection;
    /**
     * Pixel positions from the first swap frame, saved so a rejected swap can replay them in
     * reverse.
     */
    private int animStartX;
    private int animEndX;
    private int animStartY;
    private int animEndY;
    /**
     * Ten cell indices marked while the shake effect runs.
     */
    private int[] shakeCells;
    /**
     * blastCell is the top-left of a 2x2 block and is decoded with % 7 and / 7. hintCell is
     * decoded with % 8 and / 8.
     */
    private int hintCell;
    private int blastCell;
    private boolean shakingBoard;
    private boolean hintActive;
    private boolean blastActive;
    private boolean flashing;
    private int shakeTimer;
    private int hintTimer;
    private int blastTimer;
    private int flashTimer;
    /**
     * comboCount counts cascades after the current swap, and maxCombo is the best run of the
     * round, reported when the round ends.
     */
    private int comboCount;
    private int maxCombo;
    /**
     * Counts findMatches calls that found a match on map type 1; every sixth one adds a bonus
     * cell.
     */
    private int matchCounter;
    private boolean bonusPending;
    private boolean blinkOn;
    private boolean menuOpen;

    /**
     * Only allocates storage. The seeded randoms and the seat arrays are created by handleStart,
     * so resetGame and paintHud need a start command with code 1 to have arrived first.
     */
    public PuzzleGame() {
        this.effectRandom = new Random();
        this.itemSlots = new Vector();
        this.activeItems = new Vector();
        this.pendingCells = new Vector();
        this.grid = new int[8][8];
        this.clearedMarks = new int[8][8];
        this.gridSnapshot = new int[8][8];
        this.cellSprites = new SpriteAnimation[8][8];
        this.shakeCells = new int[10];
    }

    public void start() {
        loadStage(gameCode);
        createSprites();
    }

    /**
     * Builds one cursor sprite and 64 cell sprites, all from image 31. paint later swaps each
     * cell's image to match the type of the tile being cleared.
     */
    public void createSprites() {
        this.cursorSprite = new SpriteAnimation(this.getImages()[38], 0, 2, 2, 0, 1);

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                cellSprites[row][col] = new SpriteAnimation(this.getImages()[31], 0, 2, 2, 2, 1);
            }
        }
    }

    /**
     * Builds a new board with no ready-made runs. findMatches turns any starting runs into holes,
     * which score nothing in phase 0. Each dropTiles call fills at most one hole per column, and
     * only calls findMatches again once no hole is left, so the loop ends only on a full board
     * with no runs.
     */
    public void resetGame() {
        this.phase = 0;

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                this.grid[row][col] = (this.boardRandom.nextInt() >>> 1) % 7;
            }
        }

        this.findMatches();

        while (this.hasMatch) {
            this.dropTiles();
        }

        this.score = 0;
        this.matchCounter = 0;
        this.bonusPending = false;

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                this.clearedMarks[row][col] = -1;
            }
        }

        for (int i = 0; i < 10; ++i) {
            this.shakeCells[i] = -1;
        }

        this.cellSelected = false;
        this.hasMatch = false;
        this.swapAccepted = false;
        this.finished = false;
        this.inputEnabled = true;
        this.cursorY = 4;
        this.cursorX = 4;
        this.revealStep = -1;
        // The board reveals over 10 nextFrame ticks; when the timer reaches 0, nextFrame switches
        // to phase 1.
        this.timer = 10;
        this.shakeTimer = 0;
        this.hintTimer = 0;
        this.blastTimer = 0;
        this.flashTimer = 0;
        this.shakingBoard = false;
        this.hintActive = false;
        this.blastActive = false;
        this.flashing = false;
        this.comboCount = 0;
        this.maxCombo = 0;
        this.menuOpen = false;

        for (int i = 0; i < this.canvas.board.seatCount; ++i) {
            progress[i] = 0;
        }

        // Each round starts with two items of type 1 in hand.
        this.itemSlots.removeAllElements();
        this.itemSlots.addElement(new Integer(1));
        this.itemSlots.addElement(new Integer(1));
        this.pendingCells.removeAllElements();
    }

    /**
     * Deals a fresh board through the same no-runs loop as resetGame, but keeps the score and
     * replays the phase 0 reveal. Item slots and effects are left as they are.
     */
    public void reshuffle() {
        int savedScore = this.score;
        this.phase = 0;

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                this.grid[row][col] = (this.boardRandom.nextInt() >>> 1) % 7;
            }
        }

        this.findMatches();

        while (this.hasMatch) {
            this.dropTiles();
        }

        this.score = savedScore;
        this.matchCounter = 0;
        this.revealStep = -1;
        this.timer = 10;
    }

    /**
     * Called once per tick. While timer is above 0, it only counts down and the play logic waits,
     * so the reveal and the combo display hold play still.
     */
    public void nextFrame() {
        if (this.phase == 0 && this.revealStep < 7) {
            ++this.revealStep;
        }

        if (this.timer > 0) {
            --this.timer;

            if (this.timer == 0) {
                switch (this.phase) {
                case 0:
                    this.phase = 1;
                    break;
                case 1:
                    // The combo number shown in subState 3 lasts for the 3 ticks set by
                    // checkClearFinished, then dropping starts.
                    if (this.subState == 3) {
                        this.subState = 4;
                    }
                }
            }
        } else if (this.phase == 1) {
            switch (this.subState) {
            // While clearing, each bonus cell whose tile has been cleared is turned into a random
            // item of type 1 to 11.
            case 2:
                if (this.bonusPending) {
                    // Walks backwards so removeElementAt does not skip the next entry.
                    for (int i = this.pendingCells.size() - 1; i >= 0; --i) {
                        int cellIndex = ((Integer) this.pendingCells
                                .elementAt(i)).intValue();

                        // The nested loop only locates the cell; its first index is cellIndex / 8
                        // and its second is cellIndex % 8. For example, index 19 is cell (2, 3).
                        outer: for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                if (row == cellIndex / 8 && col == cellIndex % 8
                                        && this.grid[row][col] < 0) {
                                    this.pendingCells.removeElementAt(i);

                                    int newType = 1
                                            + (this.tileRandom.nextInt() >>> 1)
                                            % 11;
                                    int size = this.itemSlots.size();

                                    // With fewer than four slots held, the item flies from its
                                    // cell to the next free slot position. Its last argument is
                                    // true, so the item lands in itemSlots once the flight ends.
                                    if (size < 4) {
                                        Bouncer item = new Bouncer(
                                                23 + 17 * row, 13 + 18 * col,
                                                32 + size * 9,
                                                GameCanvas.screenHeight - 21,
                                                newType, this.getImages()[39],
                                                true);
                                        this.activeItems.addElement(item);
                                    } else {
                                        Bouncer item;

                                        // With four slots full, types 1, 5, 6 and 7 take effect at
                                        // once on this player and an MGT 4 notice is sent. Other
                                        // types go out as an MGT 2 request with the target field
                                        // left null and origin 0.
                                        if (newType == 1 || newType == 5
                                                || newType == 6 || newType == 7) {
                                            item = new Bouncer(23 + 17
                                                    * row, 13 + 18 * col, 26,
                                                    175, newType,
                                                    this.getImages()[39], false);
                                            this.activeItems.addElement(item);
                                            this.performAction(newType);
                                            this.canvas.connection
                                                    .enqueue(new String[] {
                                                            this.commandTags[2] + ' ' + "4" });
                                        } else {
                                            this.canvas.connection
                                                    .enqueue(new String[] {
                                                            this.commandTags[2] + ' ' + "2",
                                                            "" + this.canvas.currentSlot,
                                                            null,
                                                            "" + newType,
                                                            "0" });
                                        }
                                    }
                                    break outer;
                                }
                            }
                        }
                    }

                    // Bonus mode ends only when every pending cell has been collected.
                    if (this.pendingCells.isEmpty()) {
                        this.bonusPending = false;
                    }
                }
                break;
            // One dropTiles call per tick, so the holes in each column fill one row per tick.
            case 4:
                this.dropTiles();
                break;
            }

            // A finished item whose isActive() is true is added to itemSlots with its getFrame()
            // value.
            for (int i = 0; i < this.activeItems.size(); ++i) {
                // step() returns false when a flight ends. The i-- keeps the index on the element
                // that slides into the removed slot.
                if (!((Bouncer) this.activeItems.elementAt(i)).step()) {
                    if (((Bouncer) this.activeItems.elementAt(i)).isActive()) {
                        int slotValue = ((Bouncer) this.activeItems
                                .elementAt(i)).getFrame();
                        this.itemSlots.addElement(new Integer(slotValue));
                    }

                    this.activeItems.removeElementAt(i--);
                }
            }

            // For the score range here, 100 * score / 100 equals score, so progress[0] is the
            // score clamped to 0 to 100. For example, a score of 37 gives 37, and -2 gives 0.
            if (this.scoreChanged) {
                this.progress[0] = 100 * this.score / 100;

                if (this.progress[0] >= 100) {
                    this.progress[0] = 100;
                }

                if (this.progress[0] < 0) {
                    this.progress[0] = 0;
                }

                // finished makes the final STS 2, which carries maxCombo, go out only once, and
                // moves the seat to the waiting phase. Any other change is reported as HTY 1 with
                // this seat's id and progress.
                if (!this.finished) {
                    if (this.progress[0] == 100) {
                        this.canvas.connection
                                .enqueue(new String[] {
                                        this.commandTags[0] + ' ' + 2,
                                        "" + this.maxCombo, "0" });
                        this.finished = true;
                        this.phase = 2;
                    } else {
                        this.canvas.connection
                                .enqueue(new String[] {
                                        this.commandTags[1] + ' ' + "1",
                                        "" + this.playerIds[0],
                                        "" + this.progress[0] });
                    }
                }

                this.scoreChanged = false;
            }
        }
    }

    /**
     * Called at the end of every paint. In clearing mode, as soon as any cleared cell's sprite
     * reports that it has finished, the combo number is shown for 3 ticks before nextFrame starts
     * the drop.
     */
    private void checkClearFinished() {
        if (this.subState == 2) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (this.clearedMarks[row][col] >= 0
                            && this.cellSprites[row][col].consumeFinished()) {
                        this.subState = 3;
                        this.timer = 3;
                    }
                }
            }
        }
    }

    /**
     * Routes incoming messages by their first field. On screen 3, HTY and MGT are handled only
     * here, PLY is handled here and then also passed to the canvas, and anything else goes to
     * the canvas. On other screens only STS is handled here.
     */
    public void onMessage(String[] parts) {
        if (this.canvas.screenId == 3) {
            if (parts[0].equals(this.commandTags[1])) {
                this.handleProgress(parts);
            } else if (parts[0].equals(this.commandTags[2])) {
                this.handleItemUse(parts);
            } else {
                if (parts[0].equals(this.commandTags[3])) {
                    this.handleRemovePlayer(parts);
                }

                this.canvas.handleCommand(parts);
            }
        } else if (parts[0].equals(this.commandTags[0])) {
            this.handleStart(parts);
        } else {
            this.canvas.handleCommand(parts);
        }
    }

    /**
     * Expects [STS, command, board seed, item seed, id1, level1, id2, level2, ...]. Seat i reads
     * parts[2i+2] and parts[2i+3], and pairs counts those id/level pairs. For example, 8 fields
     * give pairs = 2, so seats 1 and 2 are filled and any later seat gets id -1.
     */
    private void handleStart(String[] parts) throws NumberFormatException,
            ArrayIndexOutOfBoundsException {
        int command = Integer.parseInt(parts[1]);
        int pairs = (parts.length - 4) / 2;

        if (command == 1) {
            // The arrays must exist before resetGame, which writes progress; they are sized by the
            // board's seat count.
            this.progress = new int[this.canvas.board.seatCount];
            this.levels = new int[this.canvas.board.seatCount];
            this.playerIds = new int[this.canvas.board.seatCount];
            this.boardRandom = new Random(
                    Integer.parseInt(parts[2]));
            this.tileRandom = new Random(Integer
                    .parseInt(parts[3]));

            for (int i = 0; i < this.canvas.board.seatCount; ++i) {
                if (i == 0) {
                    this.playerIds[i] = this.canvas.currentSlot;
                    this.levels[i] = this.canvas.level;
                } else if (i < pairs + 1) {
                    this.playerIds[i] = Integer.parseInt(parts[2 * i + 2]);
                    this.levels[i] = Integer.parseInt(parts[2 * i + 3]);

                    if (this.levels[i] > 10) {
                        this.levels[i] = 10;
                    }
                } else {
                    this.playerIds[i] = -1;
                }
            }

            // Builds the board from the new seed, then answers with STS 3.
            this.resetGame();
            this.canvas.connection.enqueue(new String[] {
                    this.commandTags[0] + ' ' + 3 });
        }
    }

    /**
     * Expects [HTY, 1, slot, progress] and updates the first seat with that id. Unknown ids are
     * ignored.
     */
    private void handleProgress(String[] parts)
            throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(parts[1]) == 1) {
            int slot = Integer.parseInt(parts[2]);

            for (int i = 0; i < this.canvas.board.seatCount; ++i) {
                if (this.playerIds[i] == slot) {
                    this.progress[i] = Integer.parseInt(parts[3]);
                    break;
                }
            }
        }
    }

    /**
     * Expects [MGT, 2, sender slot, target slot, item type, origin]. When this player is the target,
     * the effect is applied and the item flies from the sender's HUD position to the board centre
     * (84, 85). When this player sent it, the item only flies from the centre to the target.
     * Either position falls back to index 0 if the id is not found.
     */
    private void handleItemUse(String[] parts)
            throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int targetIndex = 0;
        int slotIndex = 0;

        if (Integer.parseInt(parts[1]) == 2) {
            int senderSlot = Integer.parseInt(parts[2]);
            int targetSlot = Integer.parseInt(parts[3]);
            int itemType = Integer.parseInt(parts[4]);
            int origin = Integer.parseInt(parts[5]);
            Bouncer item;

            if (targetSlot == this.canvas.currentSlot) {
                this.performAction(itemType);

                for (int i = 0; i < this.canvas.board.seatCount; ++i) {
                    if (this.playerIds[i] == senderSlot) {
                        slotIndex = i;
                        break;
                    }
                }

                // HUD seats are 38 px apart starting at x 26, so seat 2 sends its item from x 102.
                item = new Bouncer(26 + 38 * slotIndex, 175, 84, 85,
                        itemType, this.getImages()[39], false);
                this.activeItems.addElement(item);
            } else if (senderSlot == this.canvas.currentSlot) {
                for (int i = 0; i < this.canvas.board.seatCount; ++i) {
                    if (this.playerIds[i] == targetSlot) {
                        targetIndex = i;
                        break;
                    }
                }

                if (origin == 0) {
                    item = new Bouncer(84, 85, 26 + 38 * targetIndex, 175,
                            itemType, this.getImages()[39], false);
                    this.activeItems.addElement(item);
                } else {
                    item = new Bouncer(84, 85, 26 + 38 * targetIndex, 175,
                            itemType, this.getImages()[39], false);
                    this.activeItems.addElement(item);
                }
            }
        }
    }

    /**
     * Acts only on PLY 3 1, reading the leaving id from parts[7]. The seat's id becomes -1, so
     * paintHud stops drawing it; onMessage still passes the message on to the canvas.
     */
    private void handleRemovePlayer(String[] parts)
            throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(parts[1]) == 3
                && Integer.parseInt(parts[2]) == 1) {
            int slot = Integer.parseInt(parts[7]);

            for (int i = 0; i < this.canvas.board.seatCount; ++i) {
                if (this.playerIds[i] == slot) {
                    this.playerIds[i] = -1;
                    break;
                }
            }
        }
    }

    /**
     * Draws the HUD, then the current phase. Several counters advance here rather than in
     * nextFrame, so the swap animation and effect durations are measured in painted frames.
     */
    public void paint(Graphics graphics) {
        this.paintHud(graphics);
        switch (this.phase) {
        case 0:
            // The reveal draws board rows from the bottom one upwards, placed so the board slides
            // down from the top. At revealStep 0, the bottom row (y 7) appears at y 10; at
            // revealStep 7, every row is in place.
            int visibleCount = 1 + this.revealStep;

            for (int row = 0; row < visibleCount; ++row) {
                for (int col = 0; col < 8; ++col) {
                    graphics.drawImage(this.getImages()[24
                            + this.grid[col][7 - row]], 20 + 17 * col, 10 + 18
                            * (visibleCount - row - 1), 20);
                }
            }
            break;
        case 1:
            switch (this.subState) {
            case 0:
                this.paintTiles(graphics);
                break;
            case 1:
                this.paintSwap(graphics);
                break;
            // Cleared cells play a sprite chosen by their old tile type (image 31 + type); the
            // other cells are drawn as tiles.
            case 2:
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (this.grid[row][col] < 0) {
                            if (this.cellSprites[row][col] == null) {
                                this.cellSprites[row][col] = new SpriteAnimation(
                                        this.getImages()[31
                                                + this.clearedMarks[row][col]],
                                        0, 2, 2, 2, 1);
                            } else {
                                this.cellSprites[row][col].setImage(this
                                        .getImages()[31
                                        + this.clearedMarks[row][col]]);
                            }

                            this.cellSprites[row][col].setPosition(
                                    20 + 17 * row, 10 + 18 * col);
                            this.cellSprites[row][col].draw(graphics);
                        } else {
                            graphics.drawImage(this.getImages()[24
                                    + this.grid[row][col]], 20 + 17 * row,
                                    10 + 18 * col, 20);
                        }
                    }
                }
                break;
            // Each cleared cell shows the combo number, comboCount + 1, in place of the tile, so
            // the first clear of a swap shows 1.
            case 3:
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (this.grid[row][col] < 0
                                && this.clearedMarks[row][col] >= 0) {
                            this.canvas.board.drawDigits(graphics,
                                    this.getImages()[13], this.comboCount + 1,
                                    24 + 17 * row, 13 + 18 * col);
                        } else {
                            graphics.drawImage(this.getImages()[24
                                    + this.grid[row][col]], 20 + 17 * row,
                                    10 + 18 * col, 20);
                        }
                    }
                }
                break;
            // During the drop, holes stay blank and only the tiles present are drawn.
            case 4:
                for (int row = 0; row < 8; ++row) {
                    for (int col = 7; col >= 0; --col) {
                        if (this.grid[row][col] >= 0) {
                            graphics.drawImage(this.getImages()[24
                                    + this.grid[row][col]], 20 + 17 * row,
                                    10 + 18 * col, 20);
                        }
                    }
                }
            }

            // Each effect counts down one step per painted frame and is drawn until its counter
            // reaches 0.
            if (this.shakingBoard) {
                --this.shakeTimer;

                if (this.shakeTimer == 0) {
                    this.shakingBoard = false;
                } else {
                    for (int i = 0; i < 10; ++i) {
                        GameCanvas.drawClippedImage(graphics, 24
                                + this.shakeCells[i] % 8 * 17, 14
                                + this.shakeCells[i] / 8 * 18,
                                this.getImages()[39], 90, 0, 10, 10);
                    }
                }
            }

            if (this.hintActive) {
                this.hintTimer--;

                if (this.hintTimer == 0) {
                    this.hintActive = false;
                } else {
                    GameCanvas.drawClippedImage(graphics, 24 + this.hintCell
                            % 8 * 17, 14 + this.hintCell / 8 * 18, this
                            .getImages()[39], 100, 0, 10, 10);
                }
            }

            if (this.blastActive) {
                --this.blastTimer;

                if (this.blastTimer == 0) {
                    this.blastActive = false;
                } else {
                    // Decoding with % 7 keeps the 2x2 block inside the board: blastCell ranges 0
                    // to 48, so the top-left is at most (6, 6) and the block covers up to cell 7.
                    int blastX = this.blastCell % 7;
                    int blastY = this.blastCell / 7;
                    GameCanvas.drawClippedImage(graphics, 24 + blastX * 17,
                            14 + blastY * 18, this.getImages()[39], 80, 0, 10,
                            10);
                    GameCanvas.drawClippedImage(graphics, 24 + (blastX + 1)
                            * 17, 14 + blastY * 18, this.getImages()[39], 80,
                            0, 10, 10);
                    GameCanvas.drawClippedImage(graphics, 24 + blastX * 17,
                            14 + (blastY + 1) * 18, this.getImages()[39], 80, 0,
                            10, 10);
                    GameCanvas.drawClippedImage(graphics, 24 + (blastX + 1)
                            * 17, 14 + (blastY + 1) * 18, this.getImages()[39],
                            80, 0, 10, 10);
                }
            }

            // An unselected cursor is drawn as the animated sprite; a selected one is drawn as a
            // fixed 19x19 frame.
            if (this.inputEnabled) {
                if (!this.cellSelected) {
                    this.cursorSprite.setPosition(19 + this.cursorX * 17,
                            9 + this.cursorY * 18);
                    this.cursorSprite.draw(graphics);
                } else {
                    GameCanvas.drawClippedImage(graphics, 19 + this.cursorX
                            * 17, 9 + this.cursorY * 18, this.getImages()[38],
                            0, 0, 19, 19);
                }
            }

            if (this.flashing) {
                --this.flashTimer;

                if (this.flashTimer == 0) {
                    this.flashing = false;
                } else {
                    graphics.setColor(255, 255, 255);
                    // 136 x 144 is exactly 8 cells of 17 by 8 of 18, so the flash covers the whole
                    // board.
                    graphics.fillRect(20, 10, 136, 144);
                }
            }

            if (!this.activeItems.isEmpty()) {
                for (int i = 0; i < this.activeItems.size(); ++i) {
                    ((Bouncer) this.activeItems.elementAt(i)).paint(graphics);
                }
            }
            break;
        // The waiting screen: black bands and one line of text while the result is awaited.
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 10, GameCanvas.screenWidth, 2);
            graphics.fillRect(0, 62, GameCanvas.screenWidth, 3);
            graphics.setColor(0);
            graphics.fillRect(0, 12, GameCanvas.screenWidth, 3);
            graphics.fillRect(0, 59, GameCanvas.screenWidth, 3);
            graphics.setColor(0);
            graphics.fillRect(0, 15, GameCanvas.screenWidth, 3);
            graphics.fillRect(0, 57, GameCanvas.screenWidth, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 18, GameCanvas.screenWidth, 4);
            graphics.fillRect(0, 54, GameCanvas.screenWidth, 3);
            graphics.setColor(0);
            graphics.fillRect(0, 22, GameCanvas.screenWidth, 32);
            graphics.setColor(this.colorShadow);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("等待游戏结果,请稍候...", 10, 29, 20);
        }

        this.checkClearFinished();
    }

    /**
     * Ignores indexes beyond the slots held. Types 1, 5, 6 and 7 act on this player and fly from
     * the slot to the board centre. Types 2, 3, 4 and 8 to 11 are sent as MGT 2 with origin index
     * + 1 and no target. The slot is removed either way.
     */
    private void useItem(int index) {
        if (this.itemSlots.size() > index) {
            int itemType = ((Integer) this.itemSlots.elementAt(index))
                    .intValue();

            if (itemType == 1 || itemType == 5 || itemType == 6
                    || itemType == 7) {
                this.performAction(itemType);

                Bouncer item = new Bouncer(32 + index * 9,
                        GameCanvas.screenHeight - 21, 84, 85, itemType,
                        this.getImages()[39], false);
                this.activeItems.addElement(item);
                this.canvas.connection
                        .enqueue(new String[] { this.commandTags[2] + ' ' + "4" });
            }

            if (itemType == 2 || itemType == 3 || itemType == 4
                    || itemType == 8 || itemType == 9 || itemType == 10
                    || itemType == 11) {
                this.canvas.connection
                        .enqueue(new String[] {
                                this.commandTags[2] + ' ' + "2",
                                "" + this.canvas.currentSlot,
                                null,
                                "" + itemType,
                                "" + (index + 1) });
            }

            this.itemSlots.removeElementAt(index);
        }
    }

    /**
     * Key code -7 opens a confirmation dialog and sets the canvas to go to screen 7 next.
     */
    public void keyReleased(int key, int event) {
        if (key == -7) {
            this.canvas.setDialog(1, "敬告", "现在退出将强行扣分,"
                    + "您确定要退出游戏吗？", "确 定",
                    null, "取 消", 1);
            this.canvas.nextScreen = 7;
        }
    }

    /**
     * event follows the MIDP game actions: 1 up, 2 left, 5 right, 6 down, 8 fire. With no cell
     * selected, a move wraps the cursor around the board. With a cell selected, a move tries a
     * swap with the neighbour, or does nothing at the board edge; either way the selection is
     * cleared afterwards.
     */
    public void keyPressed(int key, int event) {
        // Decoded the same way as in startBlast and startHint, so they give the same cells paint
        // marks.
        int blastCol = this.blastCell % 7;
        int blastRow = this.blastCell / 7;
        int hintCol = this.hintCell % 8;
        int hintRow = this.hintCell / 8;

        if (this.phase != 2) {
            switch (event) {
            case 1:
                // With the item menu open, key 50 (the digit 2) is not taken as a move, so the
                // menu switch below can use it for slot 1.
                if (key == 50 && this.menuOpen) {
                    break;
                }

                if (this.menuOpen) {
                    this.menuOpen = false;
                }

                if (this.phase == 1 && this.inputEnabled) {
                    // The move is dropped when it would enter the 2x2 blast block. The move is
                    // blocked when the cursor is in one of the block's two columns and sits just
                    // below its lower row, or at row 0 with the block on rows 6 to 7, where the
                    // move would wrap into it. For example, with the block at (3, 4), a cursor at
                    // (3, 6) pressing up does nothing.
                    if (!this.blastActive
                            || this.cursorX - blastCol < 0
                            || this.cursorX - blastCol >= 2
                            || this.cursorY - blastRow != 2
                            && (this.cursorY != 0 || blastRow != 6)) {
                        if (!this.cellSelected) {
                            if (this.cursorY == 0) {
                                this.cursorY = 7;
                            } else {
                                --this.cursorY;
                            }
                        } else if (this.cursorY != 0) {
                            this.moveDirection = 0;
                            this.targetX = this.cursorX;
                            this.targetY = this.cursorY - 1;

                            // A swap into the hint-marked cell is not attempted, but the selection
                            // is still cleared.
                            if (!this.hintActive || this.targetX != hintCol
                                    || this.targetY != hintRow) {
                                this.trySwap();
                            }
                        }

                        this.cellSelected = false;
                    }
                }
                break;
            case 2:
                // Key 52 (the digit 4) is kept for slot 3 while the menu is open, as key 50 is for
                // up.
                if (key == 52 && this.menuOpen) {
                    break;
                }

                if (this.menuOpen) {
                    this.menuOpen = false;
                }

                if (this.phase == 1 && this.inputEnabled) {
                    // Dropped when the cursor is in one of the block's two rows and two columns to
                    // the right of blastCol, or when it would wrap from column 0 into a block on
                    // columns 6 to 7.
                    if (!this.blastActive
                            || this.cursorY - blastRow < 0
                            || this.cursorY - blastRow >= 2
                            || this.cursorX - blastCol != 2
                            && (this.cursorX != 0 || blastCol != 6)) {
                        if (!this.cellSelected) {
                            if (this.cursorX == 0) {
                                this.cursorX = 7;
                            } else {
                                --this.cursorX;
                            }
                        } else if (this.cursorX != 0) {
                            this.moveDirection = 2;
                            this.targetX = this.cursorX - 1;
                            this.targetY = this.cursorY;

                            if (!this.hintActive || this.targetX != hintCol
                                    || this.targetY != hintRow) {
                                this.trySwap();
                            }
                        }

                        this.cellSelected = false;
                    }
                }
                break;
            case 5:
                if (this.menuOpen) {
                    this.menuOpen = false;
                }

                if (this.phase == 1 && this.inputEnabled) {
                    // Dropped when the cell to the right is the block's left column, or when it
                    // would wrap from column 7 into a block at column 0.
                    if (!this.blastActive
                            || this.cursorY - blastRow < 0
                            || this.cursorY - blastRow >= 2
                            || blastCol - this.cursorX != 1
                            && (this.cursorX != 7 || blastCol != 0)) {
                        if (!this.cellSelected) {
                            if (this.cursorX == 7) {
                                this.cursorX = 0;
                            } else {
                                ++this.cursorX;
                            }
                        } else if (this.cursorX != 7) {
                            this.moveDirection = 3;
                            this.targetX = this.cursorX + 1;
                            this.targetY = this.cursorY;

                            if (!this.hintActive || this.targetX != hintCol
                                    || this.targetY != hintRow) {
                                this.trySwap();
                            }
                        }

                        this.cellSelected = false;
                    }
                }
                break;
            case 6:
                if (this.menuOpen) {
                    this.menuOpen = false;
                }

                if (this.phase == 1 && this.inputEnabled) {
                    // Dropped when the row below is the block's top row, or when it would wrap
                    // from row 7 into a block at row 0.
                    if (!this.blastActive
                            || this.cursorX - blastCol < 0
                            || this.cursorX - blastCol >= 2
                            || blastRow - this.cursorY != 1
                            && (this.cursorY != 7 || blastRow != 0)) {
                        if (!this.cellSelected) {
                            if (this.cursorY == 7) {
                                this.cursorY = 0;
                            } else {
                                ++this.cursorY;
                            }
                        } else if (this.cursorY != 7) {
                            this.moveDirection = 1;
                            this.targetX = this.cursorX;
                            this.targetY = this.cursorY + 1;

                            if (!this.hintActive || this.targetX != hintCol
                                    || this.targetY != hintRow) {
                                this.trySwap();
                            }
                        }

                        this.cellSelected = false;
                    }
                }
                break;
            case 8:
                // Key -6 is not treated as fire; it only toggles the item menu below.
                if (key != -6) {
                    if (this.menuOpen) {
                        this.menuOpen = false;
                    }

                    if (this.phase == 1 && this.inputEnabled) {
                        if (this.cellSelected) {
                            this.cellSelected = false;
                        } else if (!this.hintActive || this.hintCell % 8
                                != this.cursorX || this.hintCell / 8 != this.cursorY) {
                            this.cellSelected = true;
                        }
                    }
                }
                break;
            }

            // The menu opens only when at least one item is held, and opening it drops any tile
            // selection.
            if (key == -6) {
                if (this.menuOpen) {
                    this.menuOpen = false;
                } else if (!this.itemSlots.isEmpty()) {
                    this.menuOpen = true;
                    this.cellSelected = false;
                }
            }

            // Keys 49 to 52 (the digits 1 to 4) use item slots 0 to 3 while the menu is open.
            if (this.menuOpen) {
                switch (key) {
                case 49:
                    this.useItem(0);
                    break;
                case 50:
                    this.useItem(1);
                    break;
                case 51:
                    this.useItem(2);
                    break;
                case 52:
                    this.useItem(3);
                }
            }
        }
    }

    /**
     * Applies an item effect to this player, both for its own items and for items other seats aim
     * at it. Type 1 plays a matching move for the player, types 2 to 4 take away 1 to 3 points,
     * types 5 to 7 add 1 to 3, and types 8 to 11 start the flash, blast, shake and hint marks.
     */
    public void performAction(int action) {
        switch (action) {
        case 1:
            this.findSwapMove();
            break;
        case 2:
            --this.score;
            this.scoreChanged = true;
            break;
        case 3:
            this.score -= 2;
            this.scoreChanged = true;
            break;
        case 4:
            this.score -= 3;
            this.scoreChanged = true;
            break;
        case 5:
            ++this.score;
            this.scoreChanged = true;
            break;
        case 6:
            this.score += 2;
            this.scoreChanged = true;
            break;
        case 7:
            this.score += 3;
            this.scoreChanged = true;
            break;
        case 8:
            this.startFlash();
            break;
        case 9:
            this.startBlast();
            break;
        case 10:
            this.startShake();
            break;
        case 11:
            this.startHint();
        }
    }

    /**
     * Draws the swap from gridSnapshot, which holds the board after the swap and before any
     * clearing. Frame 0 draws each tile 6 px along its way to the other cell. An accepted swap
     * shows only that frame and then goes to clearing. A rejected swap also shows frame 1, fully
     * exchanged, and frame 2, which uses frame 0's positions the other way round so each tile is 6
     * px into its way back. After that, idle is restored with input enabled.
     */
    private void paintSwap(Graphics graphics) {
        int targetPixelX = 0;
        int targetPixelY = 0;
        int cursorPixelX = 0;
        int cursorPixelY = 0;
        switch (this.animStep) {
        case 0:
            switch (this.moveDirection) {
            case 0:
                targetPixelX = cursorPixelX = 20 + this.cursorX * 17;
                targetPixelY = 10 + this.cursorY * 18 - 6;
                cursorPixelY = 10 + this.targetY * 18 + 6;
                break;
            case 1:
                targetPixelX = cursorPixelX = 20 + this.cursorX * 17;
                targetPixelY = 10 + this.cursorY * 18 + 6;
                cursorPixelY = 10 + this.targetY * 18 - 6;
                break;
            case 2:
                targetPixelX = 20 + this.cursorX * 17 - 6;
                cursorPixelX = 20 + this.targetX * 17 + 6;
                targetPixelY = cursorPixelY = 10 + this.cursorY * 18;
                break;
            case 3:
                targetPixelX = 20 + this.cursorX * 17 + 6;
                cursorPixelX = 20 + this.targetX * 17 - 6;
                targetPixelY = cursorPixelY = 10 + this.cursorY * 18;
            }

            this.animStartX = targetPixelX;
            this.animStartY = targetPixelY;
            this.animEndX = cursorPixelX;
            this.animEndY = cursorPixelY;
            break;
        case 1:
            targetPixelX = 20 + this.targetX * 17;
            targetPixelY = 10 + this.targetY * 18;
            cursorPixelX = 20 + this.cursorX * 17;
            cursorPixelY = 10 + this.cursorY * 18;
            break;
        case 2:
            targetPixelX = this.animEndX;
            cursorPixelX = this.animStartX;
            targetPixelY = this.animEndY;
            cursorPixelY = this.animStartY;
        }

        // Every cell except the two moving ones is drawn in place.
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (row != this.cursorX || col != this.cursorY) {
                    if (row != this.targetX || col != this.targetY) {
                        graphics.drawImage(this.getImages()[24
                                + this.gridSnapshot[row][col]], 20 + row * 17,
                                10 + col * 18, 20);
                    }
                }
            }
        }

        if (this.swapAccepted) {
            graphics.drawImage(this.getImages()[24
                    + this.gridSnapshot[this.cursorX][this.cursorY]],
                    cursorPixelX, cursorPixelY, 20);
            graphics.drawImage(this.getImages()[24
                    + this.gridSnapshot[this.targetX][this.targetY]],
                    targetPixelX, targetPixelY, 20);
            ++this.animStep;

            if (this.animStep == 1) {
                this.subState = 2;
                this.animStep = 0;
            }
        } else {
            if (this.animStep < 2) {
                graphics.drawImage(this.getImages()[24
                        + this.gridSnapshot[this.cursorX][this.cursorY]],
                        cursorPixelX, cursorPixelY, 20);
                graphics.drawImage(this.getImages()[24
                        + this.gridSnapshot[this.targetX][this.targetY]],
                        targetPixelX, targetPixelY, 20);
            } else {
                graphics.drawImage(this.getImages()[24
                        + this.gridSnapshot[this.cursorX][this.cursorY]],
                        cursorPixelX, cursorPixelY, 20);
                graphics.drawImage(this.getImages()[24
                        + this.gridSnapshot[this.targetX][this.targetY]],
                        targetPixelX, targetPixelY, 20);
            }

            ++this.animStep;

            if (this.animStep == 3) {
                this.subState = 0;
                this.animStep = 0;
                this.inputEnabled = true;
            }
        }
    }

    /**
     * Draws the top and bottom frames, the held item icons, each present seat's level badge and
     * progress, and the item menu frame.
     */
    private void paintHud(Graphics graphics) {
        graphics.drawImage(this.getImages()[41], 0, 0, 20);
        graphics.drawImage(this.getImages()[42], 0, GameCanvas.screenHeight,
                36);

        for (int i = 0; i < this.itemSlots.size(); ++i) {
            int slotType = ((Integer) this.itemSlots.elementAt(i)).intValue();
            // Item icons are 10 px frames of image 39 at x = 10 * (type - 1), so type 3 uses the
            // frame at x 20.
            GameCanvas.drawClippedImage(graphics, 35 + i * 11,
                    GameCanvas.screenHeight - 13, this.getImages()[39], 10
                            * (slotType - 1), 0, 10, 10);
        }

        for (int i = 0; i < this.canvas.board.seatCount; ++i) {
            if (this.playerIds[i] >= 0) {
                // The level badge frame is at (level - 1) * 16, so level 10, the cap, uses x 144.
                GameCanvas.drawClippedImage(graphics, 18 + 38 * i, 163,
                        this.canvas.getImages()[55], (levels[i] - 1) * 16,
                        0, 16, 16);

                // Progress is shown clamped to 0 to 100; the three-digit 100 starts 7 px further
                // left.
                if (this.progress[i] < 0) {
                    this.canvas.board.drawDigits(graphics, this
                            .getImages()[13], 0, 37 + 38 * i, 178);
                } else if (this.progress[i] < 100) {
                    this.canvas.board.drawDigits(graphics, this
                            .getImages()[13], this.progress[i], 37 + 38 * i,
                            178);
                } else {
                    this.canvas.board.drawDigits(graphics, this
                            .getImages()[13], 100, 30 + 38 * i, 178);
                }
            }
        }

        if (this.menuOpen) {
            this.canvas.setColors(-196860, -16369503);
            this.canvas.cursorX = 35;
            this.canvas.cursorY = GameCanvas.screenHeight - 13;
            this.canvas.frameWidth = 48;
            this.canvas.frameHeight = 11;
            this.canvas.drawSelectionFrame(graphics);
        }
    }

    /**
     * Draws the idle board. While bonus cells wait, their marker is drawn on every other painted
     * frame, because blinkOn flips once per call.
     */
    private void paintTiles(Graphics graphics) {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                graphics.drawImage(this.getImages()[24 + this.grid[row][col]],
                        20 + 17 * row, 10 + 18 * col, 20);
            }
        }

        if (this.bonusPending) {
            for (int i = 0; i < this.pendingCells.size(); ++i) {
                int cellIndex = ((Integer) this.pendingCells.elementAt(i)).intValue();
                int cellRow = cellIndex / 8;
                int cellCol = cellIndex % 8;

                if (this.blinkOn) {
                    graphics.drawImage(this.getImages()[40], 27 + 17 * cellRow,
                            17 + 18 * cellCol, 20);
                }
            }

            this.blinkOn = !this.blinkOn;
        }
    }

    /**
     * Clears every horizontal and vertical run of three or more equal tiles. The scan reads
     * gridSnapshot, so holes written into grid do not hide a cell that is in both a row run and a
     * column run. Each run scores its length in phase 1 only. A match on map type 1 also counts
     * toward a bonus cell.
     */
    private void findMatches() {
        int runX = 0;
        int runY = 0;
        this.hasMatch = false;

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                this.gridSnapshot[row][col] = this.grid[row][col];
            }
        }

        // The first pass walks along the first index, so it finds horizontal runs. run counts
        // equal neighbours after the first tile. A run of 3 gives run = 2, clears cells start to
        // start + 2 and scores 3.
        for (int col = 0; col < 8; ++col) {
            int start;

            for (int row = 0; row < 6; ++row) {
                start = row;

                if (this.gridSnapshot[row][col] == this.gridSnapshot[row + 1][col]
                        && this.gridSnapshot[row][col] >= 0) {
                    ++runX;

                    // The first pair check already ensures the type is at least 0, so holes never
                    // form a run. Leaving the loop when the index reaches 5 keeps index + 2 within
                    // 7. For example, a run at x 5 to 7 gives run = 2 and stops there.
                    while (this.gridSnapshot[row + 1][col] == this.gridSnapshot[row + 2][col]) {
                        ++runX;

                        if (row >= 5) {
                            break;
                        }

                        ++row;
                    }

                    if (runX >= 2) {
                        for (int offset = 0; offset <= runX; ++offset) {
                            this.clearedMarks[start + offset][col] = this.gridSnapshot[start
                                    + offset][col];
                            this.grid[start + offset][col] = -1;
                        }

                        if (this.phase == 1) {
                            this.score += runX + 1;
                            this.scoreChanged = true;
                        }

                        this.hasMatch = true;
                    }

                    runX = 0;
                }
            }
        }

        // The same scan along the second index finds vertical runs.
        for (int row = 0; row < 8; ++row) {
            int start;

            for (int col = 0; col < 6; ++col) {
                start = col;

                if (this.gridSnapshot[row][col] == this.gridSnapshot[row][col + 1]
                        && this.gridSnapshot[row][col] >= 0) {
                    ++runY;

                    while (this.gridSnapshot[row][col + 1] == this.gridSnapshot[row][col + 2]) {
                        ++runY;

                        if (col >= 5) {
                            break;
                        }

                        ++col;
                    }

                    if (runY >= 2) {
                        for (int offset = 0; offset <= runY; ++offset) {
                            this.clearedMarks[row][start + offset] = this.gridSnapshot[row][start
                                    + offset];
                            this.grid[row][start + offset] = -1;
                        }

                        if (this.phase == 1) {
                            this.score += runY + 1;
                            this.scoreChanged = true;
                        }

                        this.hasMatch = true;
                    }

                    runY = 0;
                }
            }
        }

        // The counter includes cascade checks and trial swaps that find a match. Every sixth such
        // call adds a random cell from 0 to 63 to the bonus list.
        if (this.hasMatch && this.canvas.mapType == 1) {
            ++this.matchCounter;

            if (this.matchCounter == 6) {
                this.matchCounter = 0;
                this.bonusPending = true;

                int cellIndex = (this.tileRandom.nextInt() >>> 1) % 64;
                this.pendingCells.addElement(new Integer(cellIndex));
            }
        }
    }

    /**
     * Exchanges the two cells and checks for matches. On a match, grid keeps the swap with the
     * matched cells as holes. Otherwise the grid is swapped back, but gridSnapshot keeps the
     * swapped view for paintSwap to animate. Input stays locked until paintSwap finishes.
     */
    private void trySwap() {
        this.subState = 1;
        this.inputEnabled = false;

        int temp = this.grid[this.cursorX][this.cursorY];
        this.grid[this.cursorX][this.cursorY] = this.grid[this.targetX][this.targetY];
        this.grid[this.targetX][this.targetY] = temp;
        this.findMatches();

        if (this.hasMatch) {
            this.swapAccepted = true;
        } else {
            int restore = this.grid[this.cursorX][this.cursorY];
            this.grid[this.cursorX][this.cursorY] = this.grid[this.targetX][this.targetY];
            this.grid[this.targetX][this.targetY] = restore;
            this.swapAccepted = false;
        }
    }

    /**
     * For each column (first index), finds the topmost hole, shifts the cells above it down one
     * place and puts a new tile at the top. It then moves on to the next column, so each call
     * fills at most one hole per column.
     */
    private void dropTiles() {
        int refilled = 0;

        for (int col = 0; col < 8; ++col) {
            int row = 0;
            while (row < 8) {
                if (this.grid[col][row] >= 0) {
                    ++row;
                    continue;
                }

                for (int shift = row; shift > 0; --shift) {
                    this.grid[col][shift] = this.grid[col][shift - 1];
                }

                // roll ranges 0 to 97, in seven bands of 14, so each type is equally likely; for
                // example, a roll of 30 gives type 2.
                int roll = (this.boardRandom.nextInt() >>> 1) % 98;

                if (roll < 14) {
                    this.grid[col][0] = 0;
                } else if (roll < 28) {
                    this.grid[col][0] = 1;
                } else if (roll < 42) {
                    this.grid[col][0] = 2;
                } else if (roll < 56) {
                    this.grid[col][0] = 3;
                } else if (roll < 70) {
                    this.grid[col][0] = 4;
                } else if (roll < 84) {
                    this.grid[col][0] = 5;
                } else if (roll < 98) {
                    this.grid[col][0] = 6;
                }

                ++refilled;
                break;
            }
        }

        // With no hole left, the board is checked again. In phase 1, no match returns to idle and
        // resets the combo; a new match counts as another cascade and starts clearing again.
        if (refilled == 0) {
            this.findMatches();

            if (this.phase == 1) {
                if (!this.hasMatch) {
                    this.subState = 0;
                    this.inputEnabled = true;
                    this.comboCount = 0;
                } else {
                    ++this.comboCount;

                    if (this.comboCount > this.maxCombo) {
                        this.maxCombo = this.comboCount;
                    }

                    this.subState = 2;
                }
            }
        }
    }

    /**
     * Each effect's counter is decremented in paint, so 60, 100 and 150 are counts of painted
     * frames.
     */
    private void startFlash() {
        this.flashing = true;
        this.flashTimer = 60;
    }

    private void startShake() {
        for (int i = 0; i < 10; ++i) {
            // Marks are drawn with % 8 and / 8, so any of the 64 cells can be marked.
            this.shakeCells[i] = (this.effectRandom.nextInt() >>> 1) % 64;
        }

        this.shakingBoard = true;
        this.shakeTimer = 100;
    }

    private void startHint() {
        this.hintCell = (this.effectRandom.nextInt() >>> 1) % 64;
        this.hintActive = true;
        this.hintTimer = 100;
    }

    private void startBlast() {
        this.blastCell = (this.effectRandom.nextInt() >>> 1) % 49;
        this.blastActive = true;
        this.blastTimer = 150;
    }

    /** Tries every neighbouring swap until one makes a match; reshuffles the board if none does. */
    private void findSwapMove() {
        // cell % 8 is the first grid index and cell / 8 the second. Each neighbour swap is tried
        // in turn: above, below, left, then right. A failed trial is swapped back, and findMatches
        // writes nothing to grid when it finds no run. The first success leaves its tiles cleared
        // and scored as for a player swap, locks input and goes straight to clearing.
        for (int cell = 0; cell < 64; ++cell) {
            int temp;

            if (cell
                    / 8 > 0) {
                temp = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8][cell / 8
                        - 1];
                this.grid[cell % 8][cell / 8 - 1] = temp;
                this.findMatches();

                if (this.hasMatch) {
                    this.inputEnabled = false;
                    this.subState = 2;
                    break;
                }

                int restore = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8][cell / 8
                        - 1];
                this.grid[cell % 8][cell / 8 - 1] = restore;
            }

            if (cell
                    / 8 < 7) {
                temp = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8][cell / 8
                        + 1];
                this.grid[cell % 8][cell / 8 + 1] = temp;
                this.findMatches();

                if (this.hasMatch) {
                    this.inputEnabled = false;
                    this.subState = 2;
                    break;
                }

                int restore = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8][cell / 8
                        + 1];
                this.grid[cell % 8][cell / 8 + 1] = restore;
            }

            if (cell
                    % 8 > 0) {
                temp = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8 - 1][cell
                        / 8];
                this.grid[cell % 8 - 1][cell / 8] = temp;
                this.findMatches();

                if (this.hasMatch) {
                    this.inputEnabled = false;
                    this.subState = 2;
                    break;
                }

                int restore = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8 - 1][cell
                        / 8];
                this.grid[cell % 8 - 1][cell / 8] = restore;
            }

            if (cell
                    % 8 < 7) {
                temp = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8 + 1][cell
                        / 8];
                this.grid[cell % 8 + 1][cell / 8] = temp;
                this.findMatches();

                if (this.hasMatch) {
                    this.inputEnabled = false;
                    this.subState = 2;
                    break;
                }

                int restore = this.grid[cell % 8][cell / 8];
                this.grid[cell % 8][cell / 8] = this.grid[cell % 8 + 1][cell
                        / 8];
                this.grid[cell % 8 + 1][cell / 8] = restore;
            }
        }

        // No swap on the board makes a match, so a fresh board is dealt.
        if (!this.hasMatch) {
            this.reshuffle();
        }
    }
}
