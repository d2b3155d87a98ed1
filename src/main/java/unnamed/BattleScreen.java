/*
 * Runs a two-player networked bubble-shooting match on two hexagonal 10-row boards. Index 0 is the
 * local player and index 1 a copy of the opponent that received messages drive. nextFrame moves
 * each board through aim (0), flight (1, movePiece), landing (2, clearGroup), dropping floating
 * cells (4, settlePiece) and next piece (5, advanceTimers), while paint draws the cached boards,
 * aim dots, rising block rows and item bar. Shots and items travel as HTY and MGT string arrays:
 * outgoing ones queue in messages until the local piece lands, and incoming ones are queued by
 * onMessage and consumed at the top of nextFrame. Nearly all state is static and shared, so start
 * must allocate it before a start message calls resetGame.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对战画面：双方棋盘的逻辑与绘制
 */
public class BattleScreen extends SpriteCanvas implements GameListener {
	/**
	 * Outgoing arrays wait here until the local piece lands; state 2 of nextFrame sends them in
	 * order and then sends the HTY 2 landing cell after them.
	 */
	private Vector messages = new Vector(); // 待发送的消息
	/**
	 * MovingSprite icons stepped and drawn once per paint; each is removed after the draw in which
	 * step() returns false.
	 */
	private Vector effects = new Vector(); // 飞行特效
	/**
	 * Per board, the [col,row] cells whose grid value is above 10, i.e. that carry an item digit;
	 * rebuilt after each clear or settle and flashed by paint.
	 */
	public static Vector[] pendingCells = new Vector[2]; // 带道具方块的位置
	/**
	 * floodCount fills it with [item type, col, row] for item cells in the local player's matching
	 * group; every clearGroup call leaves it empty.
	 */
	public static Vector pendingGroup = new Vector(); // 本次消除中收集到的道具
	/**
	 * Incremented once per uncovered board in paint, so with both boards visible it advances by 2
	 * per paint; item overlays show while frameTick % 10 is below 5.
	 */
	private int frameTick; // 闪烁帧计数
	/**
	 * Index 0 tags start/end messages, 1 shot messages, 2 item messages; onMessage and nextFrame
	 * compare incoming tags against these.
	 */
	private String[] messageTags = { "STS", "HTY", "MGT" }; // 消息标签
	/**
	 * Taken from the start message; resetGame seeds all four board generators with it, so both
	 * boards get the same starting rows and piece order.
	 */
	private int seed; // 随机种子
	private boolean finished; // 是否结束
	private boolean itemBarOpen; // 道具栏选择模式
	/**
	 * Ones digit is the item type, tens digit a count, 0 empty; for example 46 is four blocks of
	 * type 6, and type-6 slots fill up to 66.
	 */
	public byte[] itemSlots = new byte[4]; // 道具栏（个位为道具类型，十位为数量）
	private int opponentLevel;
	private static final int screenWidth = GameCanvas.screenWidth; // 画面宽度
	private static final int screenHeight = GameCanvas.screenHeight; // 画面高度
	private static int[] columnX = {2, 91}; // 两个棋盘的X偏移
	private static int boardLeft; // 棋盘左边
	private static int boardTop; // 棋盘顶边
	private static int boardWidth; // 棋盘宽度
	private static int boardHeight; // 棋盘高度
	/**
	 * Same units as tickAmount, which nextFrame sets to 100, so the local shot fires itself once
	 * autoFireTimer passes 15000, after 151 aiming frames.
	 */
	private static int turnTimeout = 15000; // 回合超时
	/**
	 * nextFrame's switch handles 0, 1, 2, 4 and 5; any other value leaves the board idle.
	 */
	private static byte[] playerState; // 状态（0瞄准1飞行2落定4掉落5下一个）
	private static int[] pieceX; // 移动图块中心X坐标
	private static int[] pieceY; // 移动图块中心Y坐标
	private static byte[] moveDir; // 持续旋转方向
	private static byte[] moveDirPending; // 单次旋转方向
	private static int winner; // 胜方
	/**
	 * 1 makes paint redraw both boards fully; any other positive value forces mode 5 unless a mode
	 * from 1 to 5 is already set. paint sets it back to 0.
	 */
	private static int phase; // 整体重绘标志
	/**
	 * Values 1 to 4 make paint redraw the offscreen board image; 0 means nothing is pending.
	 */
	private static int[] renderMode; // 绘制模式（1整盘2单格6瞄准7飞行）
	private static int[] dirty; // 变化标志
	private static boolean[] redrawFlags; // 重绘标志
	private static boolean[] landedFlags; // 方块已落下标志
	private static boolean[] flashFlags; // 闪烁标志
	private static boolean aborted; // 中止
	private static boolean flightEnded;
	private static int tickAmount; // 每次计算的时间增量
	private static int rotateCounter; // 持续旋转分频计数
	/**
	 * Set to 53 by the fire key or auto-fire and cleared for both boards at the end of every
	 * nextFrame, so a shot request lasts one frame.
	 */
	private static int[] fireFlag; // 发射标志（53为发射）
	/**
	 * Four aim-dot offsets from the launcher along the aim direction, at 35, 28, 21 and 14 px from
	 * the 35*(5-i)/5 rule.
	 */
	private static int[][] offsetsX; // 瞄准线点X偏移
	private static int[][] offsetsY; // 瞄准线点Y偏移
	private static int[] ghostX; // 上次瞄准线X偏移
	private static int[] ghostY; // 上次瞄准线Y偏移
	/**
	 * Cell the moving piece stuck to; state 2 starts the clear from it and, for the local board,
	 * reports it in HTY 2.
	 */
	private static int[] landX; // 落定列
	private static int[] landY; // 落定行
	private static int[] shadowX; // 上一位置X坐标
	private static int[] shadowY; // 上一位置Y坐标
	private static int[] dropX; // 最后落定列（绘制用）
	private static int[] dropY; // 最后落定行（绘制用）
	/**
	 * 2 while a clear or a win is shown, 1 on the losing board; stateTimer grows only in state 2,
	 * by 100 per frame, and nextFrame drops the state to 0 once it passes 600.
	 */
	private static int[] attackState; // 结算状态
	private static long[] stateTimer; // 状态计时器
	private static int[] comboCount;
	private static boolean[] dead; // 死亡
	/**
	 * Scratch values shared by the loops of resetGame, paint, movePiece, settlePiece, clearGroup
	 * and the draw helpers; each method overwrites them, so none keeps meaning between calls.
	 */
	private static int loopI; // 循环变量i
	private static int loopJ; // 循环变量j
	private static int stepIndex; // 步进索引
	private static int step; // 步长
	private static int cellCol; // 单元格列
	private static int tempX; // 临时X
	private static int tempY; // 临时Y
	private static int tempA; // 临时变量A
	private static int tempB; // 临时变量B
	private static int cursorX; // 当前X
	private static int cursorY; // 当前Y
	private static int hitX; // 碰撞X坐标
	private static int hitY; // 碰撞Y坐标
	private static int hitCol; // 碰撞列
	private static int hitRow; // 碰撞行
	/**
	 * Fixed-point sine and cosine from Trig; multiplying by a step count and shifting right by 17
	 * gives pixel offsets.
	 */
	private static long[] sinScale; // 发射角度的定点正弦
	private static long[] cosScale; // 发射角度的定点余弦
	private static Image[] boardImages; // 棋盘图片
	private static Graphics[] boardGraphics; // 棋盘图形上下文
	private static long elapsed; // 累计时间
	private static long totalElapsed; // 总时间
	/**
	 * 0 empty, 1-7 a colour, plus 10 per item level; odd rows use only columns 0-5 and sit 6 px
	 * further right.
	 */
	private static byte[][][] grid; // 游戏板 [player][row][col]
	/**
	 * floodFlag writes 1, settlePiece -1 and clearGroup the piece colour; both searches zero the
	 * whole grid before starting.
	 */
	private static byte[][][] flagGrid; // 标记网格：0未处理，1已确认，-1待确认，其他待消除(字符)
	private static int[] turnCount; // 连续旋转次数
	private static int lockLimit; // 发射时限
	/**
	 * 90 points straight up; since x follows the cosine, angles below 90 aim right and above 90
	 * aim left.
	 */
	private static int[] angle; // 发射角度(10-170)
	/**
	 * Set in start: 42, the launcher's x within a board; bottomY becomes 127, its y.
	 */
	private static int halfWidth; // 半宽
	private static int bottomY; // 底部Y坐标
	/**
	 * Flight restarts from moveStart after each wall bounce; the position is moveStart plus the
	 * direction times moveElapsed sub-steps.
	 */
	private static int[] moveStartX; // 移动开始X坐标
	private static int[] moveStartY; // 移动开始Y坐标
	private static int[] moveElapsed; // 已移动步数
	private static int[] moveEndX; // 移动结束X坐标
	private static int[] moveEndY; // 移动结束Y坐标
	private static int chainCount; // 同色相连数
	/**
	 * Every row-to-pixel formula adds 11 px per unit of this; resetGame sets it to 0.
	 */
	private static int[] rowOffset; // 行偏移
	private static byte[] curPiece; // 当前图块
	private static byte[] nextPiece; // 下一图块
	private static long[] moveDy; // 移动Y增量
	private static long[] moveDx; // 移动X增量
	private static long tempSpeed; // 临时X增量
	private static boolean collided; // 已碰撞
	private static boolean found; // 已找到
	private static int[] chainLength;
	private static int[] fallCounts;
	private static int[] winCounts; // 胜场数
	/**
	 * Local aiming time in tickAmount units; once it exceeds turnTimeout minus boostLimit,
	 * nextFrame fires the shot itself.
	 */
	private static int[] autoFireTimer; // 自动发射计时
	private static Random[] randoms = new Random[2]; // 方块随机数生成器
	/**
	 * Seeded with the same seed as randoms in resetGame; nextFrame draws the colours of incoming
	 * blocks from it.
	 */
	private static Random[] incomingRandoms = new Random[2]; // 送入方块的随机数生成器
	/**
	 * Never reseeded here; the item cells it places reach the opponent through MGT 1 messages.
	 */
	private static Random itemRandom = new Random(); // 道具随机数生成器
	private static boolean[] pieceHidden = new boolean[2]; // 道具1：方块被遮蔽
	private static int[] pieceHiddenShots = new int[2]; // 遮蔽计数
	private static boolean[] boardCovered = new boolean[2]; // 道具2：棋盘被遮挡
	private static int[] boardCoveredTicks = new int[2]; // 遮挡计时
	private static boolean forcedTurn; // 道具3：强制旋转
	private static int forcedTurnShots; // 强制旋转计数
	/**
	 * Surplus cells (chain length beyond three, plus dropped cells) waiting to be packed into
	 * type-6 item slots; what does not fit is sent to the opponent.
	 */
	private static int[] carry = new int[2]; // 溢出消除数
	private static boolean reversed; // 道具5：方向反转
	private static int reversedShots; // 方向反转计数
	/**
	 * 7000 while active, which lowers the auto-fire threshold from 15000 to 8000.
	 */
	private static int boostLimit; // 道具4：缩短的发射时限
	private static int boostShots; // 缩短时限计数
	/**
	 * Blocks owed to this board; nextFrame moves at most 6 at a time into incoming.
	 */
	private static int[] pendingBlocks = new int[2]; // 待送入的方块数
	private static boolean[] incomingActive = new boolean[2]; // 送入方块下落中
	/**
	 * Counts down from 10 toward row 0 while a block row rises; 10 is also its idle value.
	 */
	private static int[] incomingRow = new int[2]; // 送入方块当前行
	/**
	 * Next of the six incoming slots to fill, wrapping mod 6 so a short batch continues where the
	 * previous one ended.
	 */
	private static int[] incomingCursor = new int[2]; // 送入方块起始列
	private static byte[][] incoming = new byte[2][6]; // 送入方块行
	/**
	 * Size of the prepared batch; nonzero means a batch waits for the next landing to release it.
	 */
	private static int[] incomingCounts = new int[2]; // 本轮送入的方块数
	/**
	 * Cleared-cell totals: every 15 add an item cell to the local board when mapType is 1, every
	 * 20 send a six-block bundle.
	 */
	private static int itemProgress; // 累计消除数（道具生成）
	private static int bundleProgress; // 累计消除数（奖励）
	private Vector incomingMessages = new Vector(); // 对手消息队列
	/**
	 * Set by resetGame and cleared by the first settlePiece of the local board, which then
	 * subtracts 2 from its count.
	 */
	private boolean firstTurn; // 第一个回合
	private int[] dropCountArr = new int[2]; // 送入方块下落次数
	/**
	 * Landing cell from the opponent's HTY 2 message; movePiece uses it for board 1 instead of its
	 * own collision result.
	 */
	private int dropCol; // 对手落点列
	private int dropRow; // 对手落点行

	/**
	 * Allocates every per-board array, so it must run before resetGame indexes them. Each board
	 * image is 88 by 142, giving the margins that drawPlayerBoard translates by 2 and 3.
	 */
	public void start() {
		loadStage(gameCode);
		boardHeight = 134;
		boardWidth = 84;
		boardLeft = 0;
		boardTop = 0;
		boardImages = new Image[2];
		boardGraphics = new Graphics[2];
		loopI = 0;
		while (loopI < 2) {
			boardImages[loopI] = Image.createImage(boardWidth + 4, boardHeight + 8);
			boardGraphics[loopI] = boardImages[loopI].getGraphics();
			loopI++;
		}
		for (int slot = 0; slot < 2; slot++) {
			randoms[slot] = new Random();
			incomingRandoms[slot] = new Random();
			pendingCells[slot] = new Vector();
		}
		angle = new int[2];
		moveDirPending = new byte[2];
		moveDir = new byte[2];
		turnCount = new int[2];
		chainLength = new int[2];
		renderMode = new int[2];
		dirty = new int[2];
		redrawFlags = new boolean[2];
		landedFlags = new boolean[2];
		flashFlags = new boolean[2];
		playerState = new byte[2];
		moveStartX = new int[2];
		moveStartY = new int[2];
		moveDy = new long[2];
		moveDx = new long[2];
		sinScale = new long[2];
		cosScale = new long[2];
		pieceX = new int[2];
		pieceY = new int[2];
		shadowX = new int[2];
		shadowY = new int[2];
		dropX = new int[2];
		dropY = new int[2];
		landX = new int[2];
		landY = new int[2];
		moveEndX = new int[2];
		moveEndY = new int[2];
		curPiece = new byte[2];
		nextPiece = new byte[2];
		fallCounts = new int[2];
		moveElapsed = new int[2];
		attackState = new int[2];
		stateTimer = new long[2];
		comboCount = new int[2];
		rowOffset = new int[2];
		dead = new boolean[2];
		winCounts = new int[2];
		fireFlag = new int[2];
		// 10 rows by 7 columns per board.
		grid = new byte[2][10][7];
		flagGrid = new byte[2][10][7];
		offsetsX = new int[2][4];
		offsetsY = new int[2][4];
		ghostX = new int[2];
		ghostY = new int[2];
		autoFireTimer = new int[2];
		halfWidth = boardWidth >> 1;
		bottomY = boardHeight - 6 - 1;
	}

	/**
	 * Draws the image mirrored left to right. The shift places source
	 * columns srcX to srcX+clipW-1, mirrored, inside the clip. Example: a 176 px image with srcX 0
	 * and clipW 88 is drawn from x-88. The clip is reset to the full screen afterwards.
	 */
	private void drawFlippedImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int clipW, int clipH) {
		try {
			graphics.setClip(x, y, clipW, clipH);
			DirectGraphics directGraphics = GameCanvas.directGraphics;
			int drawX = x - (image.getWidth() - srcX - clipW);
			directGraphics.drawImage(image, drawX, y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a fresh match from seed: clears items, queues and effects, centres both launchers at
	 * 90 degrees, fills rows 0-3 of each board with random colours, draws current and next pieces,
	 * and asks paint for a full redraw. Both boards use identically seeded generators, so they
	 * start with the same rows and piece order.
	 */
	private void resetGame() {
		aborted = false;
		flightEnded = false;
		finished = false;
		randoms[0].setSeed(seed);
		randoms[1].setSeed(seed);
		incomingRandoms[0].setSeed(seed);
		incomingRandoms[1].setSeed(seed);
		tickAmount = 1;
		for (int slot = 0; slot < 4; slot++) {
			itemSlots[slot] = 0;
		}
		lockLimit = turnTimeout;
		elapsed = 0;
		totalElapsed = 0;
		winner = 0;
		firstTurn = true;
		moveDir[0] = 0;
		moveDirPending[0] = 0;
		pendingGroup.removeAllElements();
		messages.removeAllElements();
		incomingMessages.removeAllElements();
		for (int player = 0; player < 2; player++) {
			loopI = 0;
			while (loopI < 4) {
				offsetsX[player][loopI] = 0;
				// 35*(5-i)/5 gives the straight-up dot heights 35, 28, 21 and 14.
				offsetsY[player][loopI] = 35 * (5 - loopI) / 5;
				loopI++;
			}
			ghostX[player] = 0;
			ghostY[player] = offsetsY[player][0];
			pieceX[player] = halfWidth;
			pieceY[player] = bottomY;
			shadowX[player] = halfWidth;
			shadowY[player] = bottomY;
			fireFlag[player] = 0;
			autoFireTimer[player] = 0;
			playerState[player] = 0;
			attackState[player] = 0;
			stateTimer[player] = 0;
			comboCount[player] = 0;
			rowOffset[player] = 0;
			dead[player] = false;
			angle[player] = 90;
			sinScale[player] = Trig.sinScale(90);
			cosScale[player] = Trig.cosScale(90);
			pieceHidden[player] = false;
			pieceHiddenShots[player] = 0;
			boardCovered[player] = false;
			boardCoveredTicks[player] = 0;
			forcedTurn = false;
			forcedTurnShots = 0;
			reversed = false;
			reversedShots = 0;
			boostLimit = 0;
			boostShots = 0;
			incomingActive[player] = false;
			pendingBlocks[player] = 0;
			incomingRow[player] = 10;
			incomingCursor[player] = 0;
			carry[player] = 0;
			incomingCounts[player] = 0;
			pendingCells[player].removeAllElements();
			chainLength[player] = 0;
			itemProgress = 0;
			bundleProgress = 0;
			loopJ = 0;
			while (loopJ < 8) {
				loopI = 0;
				while (loopI < 7) {
					if (loopJ < 4) {
						// Math.abs(nextInt()) % 7 + 1 yields a colour from 1 to 7, filling all
						// seven columns even on odd rows.
						grid[player][loopJ][loopI] = (byte) (Math.abs(randoms[player].nextInt()) % 7 + 1);
					} else {
						grid[player][loopJ][loopI] = 0;
					}
					loopI++;
				}
				loopJ++;
			}
			loopJ = 8;
			while (loopJ < 10) {
				loopI = 0;
				while (loopI < 7) {
					grid[player][loopJ][loopI] = 0;
					loopI++;
				}
				loopJ++;
			}
			// Two draws per board here, then advanceTimers draws one per shot, so a board's piece
			// order depends only on the seed and the shot count.
			curPiece[player] = (byte) (Math.abs(randoms[player].nextInt()) % 7 + 1);
			nextPiece[player] = (byte) (Math.abs(randoms[player].nextInt()) % 7 + 1);
		}
		phase = 1;
	}

	/**
	 * Draws the background with its right half mirrored, then for each board either a white cover
	 * or the cached board image, the rising block row, aim dots, current and next piece and
	 * flashing item cells. Then the level icons, item slots, the selection frame and flying
	 * effects.
	 */
	public void paint(Graphics graphics) {
		graphics.drawImage(getImages()[26], 0, 0, 20);
		drawFlippedImage(graphics, 88, 0, getImages()[26], 0, 0, 88, 72);
		graphics.drawImage(getImages()[29], 0, 72, 20);
		drawFlippedImage(graphics, 88, 145, getImages()[28], 0, 0, 88, 63);
		graphics.drawImage(getImages()[28], 0, 145, 20);
		if (phase > 0) {
			if (phase == 1) {
				renderMode[0] = 1;
				renderMode[1] = 1;
			} else {
				// Modes 1 to 5 are kept; anything else, including 0, 6 and 7, becomes 5, which
				// blits the cached image without redrawing it.
				if (renderMode[0] <= 0 || renderMode[0] > 5) {
					renderMode[0] = 5;
				}
				if (renderMode[1] <= 0 || renderMode[1] > 5) {
					renderMode[1] = 5;
				}
			}
			dirty[0] = 1;
			dirty[1] = 1;
			flashFlags[0] = true;
			flashFlags[1] = true;
			if (playerState[0] == 0) {
				redrawFlags[0] = true;
			}
			if (playerState[1] == 0) {
				redrawFlags[1] = true;
			}
		}

		for (int player = 0; player < 2; player++) {
			if (boardCovered[player]) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRoundRect(boardLeft + columnX[player], boardTop + 12 - 2, boardWidth - 1, boardHeight, 8, 8);
			} else {
				if (renderMode[player] > 0) {
					tempX = boardLeft + columnX[player];
					if (renderMode[player] < 5) {
						synchronized (flagGrid[player]) {
							drawPlayerBoard(boardGraphics[player], player);
						}
					} else if (renderMode[player] == 6) {
						// 瞄准线
						if (ghostX[player] > 0) {
							step = ghostX[player] + 2 + 1;
							tempA = tempX + halfWidth - 1;
						} else {
							step = 2 + 1 - ghostX[player];
							tempA = tempX + ((boardWidth >> 1) + ghostX[player] - 1);
						}
						tempB = ghostY[player] + 2 + 1;
						tempY = boardTop + 12 + bottomY - ghostY[player] - 1;
					} else if (renderMode[player] == 7) {
						// 飞行方块
					}
				}

				graphics.drawImage(boardImages[player], boardLeft + columnX[player] - 2, boardTop + 12 - 5, 20);

				if (incomingActive[player]) {
					int offsetX;
					// Incoming blocks sit 6 px in on even rows and 12 px on odd rows, like grid
					// cells; y is 11 px per row plus 13, e.g. row 10 is drawn at y 123.
					if ((incomingRow[player] & 1) == 0) {
						offsetX = 6;
					} else {
						offsetX = 12;
					}
					int rowY = incomingRow[player] * 11 + 1 + 12;
					for (int col = 0; col < 6; col++) {
						if (incoming[player][col] > 0) {
							drawCell(graphics,columnX[player]  + col * 12 + offsetX, rowY,incoming[player][col]);
						}
					}
				}
				drawGhost(graphics, player);
				tempA = boardLeft + columnX[player];
				// A hidden piece draws frame 8 of the cell sheet instead of its colour, for both
				// the current and the next piece.
				if (!pieceHidden[player]) {
					drawCell(graphics, tempA + pieceX[player], boardTop + 12 + pieceY[player], curPiece[player]);
				} else {
					drawCell(graphics, tempA + pieceX[player], boardTop + 12 + pieceY[player], 8);
				}
				// 下一个方块
				if (!pieceHidden[player]) {
					// The next piece waits 35 px left of the launcher.
					drawCell(graphics, halfWidth + boardLeft + columnX[player] - 35, boardTop + 12 + bottomY, nextPiece[player]);
				} else {
					drawCell(graphics, halfWidth + boardLeft + columnX[player] - 35, boardTop + 12 + bottomY, 8);
				}
				// All redraw flags of a painted board are cleared, so nextFrame must set them
				// again for the next change.
				renderMode[player] = 0;
				dirty[player] = 0;
				redrawFlags[player] = false;
				landedFlags[player] = false;
				flashFlags[player] = false;
				// Item cells get the frame 8 overlay during five of every ten frameTick values;
				// odd rows shift 6 px right as in the grid.
				for (int idx = pendingCells[player].size() - 1; idx >= 0; idx--) {
					if (frameTick % 10 < 5) {
						byte[] cell = (byte[]) pendingCells[player].elementAt(idx);
						int cellY = 12 + cell[1] * 11 + 1 + 6 - 2;
						int cellX;
						if ((cell[1] & 1) == 0) {
							cellX = columnX[player] + 6 + cell[0] * 12;
						} else {
							cellX = columnX[player] + 12 + cell[0] * 12;
						}
						drawCell(graphics,cellX,cellY,8);
					}
				}
				frameTick++;
			}
		}
		phase = 0;
		int top = GameCanvas.screenHeight - 34;
		Image[] images = this.canvas.getImages();
		// Level icons are 16 px frames chosen by level minus 1; opponentLevel is capped at 10 when
		// received.
		GameCanvas.drawClippedImage(graphics, 23, top, images[55], (this.canvas.level - 1) * 16, 0, 16, 16);
		int top2 = GameCanvas.screenHeight - 34;
		Image[] images1 = this.canvas.getImages();
		GameCanvas.drawClippedImage(graphics, 137, top2, images1[55], (opponentLevel - 1) * 16, 0, 16, 16);
		for (int slot = 0; slot < 4; slot++) {
			if (itemSlots[slot] > 0) {
				// Frame (value - 1) % 10 of the item sheet, then the tens digit as text if
				// nonzero; 46 shows frame 5 and the label 4.
				GameCanvas.drawClippedImage(graphics, (GameCanvas.screenWidth >> 1) - 20 + slot * 11, GameCanvas.screenHeight - 29, getImages()[24], (itemSlots[slot] - 1) % 10 * 10, 0, 10, 10);
				if (itemSlots[slot] / 10 > 0) {
					graphics.setColor(0xFFFFFF);
					graphics.drawString(Integer.toString(itemSlots[slot] / 10), (GameCanvas.screenWidth >> 1) - 20 + slot * 11, GameCanvas.screenHeight - 29, 20);
				}
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (itemBarOpen) {
			this.canvas.setColors(-196860, -16369503);
			this.canvas.cursorX = (GameCanvas.screenWidth >> 1) - 20;
			this.canvas.cursorY = GameCanvas.screenHeight - 29;
			this.canvas.frameWidth = 45;
			this.canvas.frameHeight = 10;
			this.canvas.drawSelectionFrame(graphics);
		}
		// Walked backwards so removing an effect does not skip the next one; a finished effect
		// still gets one last draw.
		for (int idx = effects.size() - 1; idx >= 0; idx--) {
			MovingSprite effect = (MovingSprite) effects.elementAt(idx);
			if (effect.step()) {
				effect.drawSmall(graphics);
			} else {
				effect.drawSmall(graphics);
				effects.removeElementAt(idx);
			}
		}
	}

	/**
	 * Key code -7 closes the item bar or, if it is shut, raises a confirmation dialog and sets
	 * screen 7 as the next screen. Releasing action 2 or 5 stops a held rotation and resets its
	 * speed, unless the match is over, the bar is open or a forced turn runs.
	 */
	public void keyReleased(int keyCode, int action) {
		if (keyCode == -7) {
			if (itemBarOpen) {
				itemBarOpen = false;
			} else {
				this.canvas.setDialog(1, "\u656c\u544a", "\u73b0\u5728\u9000\u51fa\u5c06\u5f3a\u884c\u6263\u5206,\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f"
						, "\u786e \u5b9a", null, "\u53d6 \u6d88", 1);
				GameCanvas.nextScreen = 7;
			}
		}
		if (!finished && !itemBarOpen && !forcedTurn) {
			if (action == 2) {
				moveDir[0] = 0;
				turnCount[0] = 0;
			} else if (action == 5) {
				moveDir[0] = 0;
				turnCount[0] = 0;
			}
		}
	}

	/**
	 * Key code -6 toggles the item bar. While it is open, digit keys 1-4 spend that slot by
	 * sending it to the opponent with a flight effect, and any other key closes the bar.
	 * Otherwise, while aiming with no shot pending, actions 2 and 5 start rotation and action 8
	 * fires.
	 */
	public void keyPressed(int keyCode, int action) {
		if (keyCode == -6) {
			if (itemBarOpen) {
				itemBarOpen = false;
			} else {
				itemBarOpen = true;
			}
		} else {
			if (itemBarOpen) {
				int slot = 0;
				switch(keyCode) {
				case 49: // '1'
				case 50: // '2'
				case 51: // '3'
				case 52: // '4'
					slot = keyCode - 49;
					if (itemSlots[slot] > 0) {
						// addEffect turns column 5, row 14 into (62, 166), below the local board;
						// a receiving BattleScreen applies the value to its own board in
						// onAttackMessage.
						String[] parts = {"MGT 2", Integer.toString(itemSlots[slot]), "5", "14"};
						messages.addElement(parts);
						addEffect(5, 14, itemSlots[slot], 0);
						itemSlots[slot] = 0;
					}
					break;

				default:
					itemBarOpen = false;
					break;
				}
			} else if (!finished && !itemBarOpen) {
				switch (action) {
				case 2:
					// moveDirPending gives one immediate step and moveDir keeps turning while
					// held; the reversal item swaps the two directions, and a forced turn blocks
					// both keys.
					if (!forcedTurn && fireFlag[0] == 0 && playerState[0] == 0) {
						if (reversed) {
							moveDir[0] = 1;
							moveDirPending[0] = 1;
							turnCount[0] = 0;
						} else {
							moveDir[0] = -1;
							moveDirPending[0] = -1;
							turnCount[0] = 0;
						}
					}
					break;

				case 5:
					if (!forcedTurn && fireFlag[0] == 0 && playerState[0] == 0) {
						if (reversed) {
							moveDir[0] = -1;
							moveDirPending[0] = -1;
							turnCount[0] = 0;
						} else {
							moveDir[0] = 1;
							moveDirPending[0] = 1;
							turnCount[0] = 0;
						}
					}
					break;

				case 8:
					if (fireFlag[0] == 0 && playerState[0] == 0) {
						fireFlag[0] = 53;
						autoFireTimer[0] = 0;
						int count;
						// Block count sent with the shot: the prepared batch, or else what the
						// next batch will take, at most 6; the receiver stores it in its copy's
						// pendingBlocks.
						if (incomingCounts[0] > 0) {
							count = incomingCounts[0];
						} else if (pendingBlocks[0] >= 6) {
							count = 6;
						} else if (pendingBlocks[0] > 0) {
							count = pendingBlocks[0];
						} else {
							count = 0;
						}
						String[] parts = {"HTY 1", Integer.toString(angle[0]), Integer.toString(count)};
						messages.addElement(parts);
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs one tick under the screen's lock: handles at most one queued opponent message, then for
	 * each living board advances cover and attack timers, incoming blocks, auto-fire and the state
	 * machine, and finally clears fire requests and adds tickAmount to the timers. The board loop
	 * stops early once finished is set.
	 */
	public void nextFrame() {
		// 游戏计算
		synchronized (this) {
			tickAmount = 100;
			if (elapsed > turnTimeout) {
				elapsed = 0;
			}
			if (incomingMessages.size() > 0) {
				String[] parts = (String[]) incomingMessages.elementAt(0);
				// A shot needs both its HTY 1 (angle, block count) and the matching HTY 2 (landing
				// cell), so the head waits until the second has arrived and board 1 is aiming;
				// received arrays hold the tag at 0 and the subtype at 1.
				if (parts[0].equals(messageTags[1]) && parts[1].equals("1")) {
					// 对手发射消息，需与其后的落点消息一同处理
					if (fireFlag[1] == 0 && playerState[1] == 0) {
						boolean foundPart2 = false;
						int idx;
						int partCol = 0;
						int partRow = 0;
						for (idx = 1; idx < incomingMessages.size(); idx++) {
							String[] part2 = (String[]) incomingMessages.elementAt(idx);
							if (part2[0].equals(messageTags[1]) && part2[1].equals("2")) {
								partCol = Integer.parseInt(part2[2]);
								partRow = Integer.parseInt(part2[3]);
								foundPart2 = true;
								break;
							}
						}
						int shotAngle = foundPart2 ? Integer.parseInt(parts[2]) : 0;
						if (foundPart2 && (partCol < 0 || partCol >= 7 || partRow < 0 || partRow >= 10
								|| shotAngle < 10 || shotAngle > 170)) {
							// A pair with an out-of-range cell or angle is discarded; the later
							// index goes first so removing the head does not shift it.
							incomingMessages.removeElementAt(idx);
							incomingMessages.removeElementAt(0);
						} else if (foundPart2) {
							dropCol = partCol;
							dropRow = partRow;
							angle[1] = shotAngle;
							sinScale[1] = Trig.sinScale(angle[1]);
							cosScale[1] = Trig.cosScale(angle[1]);
							ghostX[1] = offsetsX[1][0];
							ghostY[1] = offsetsY[1][0];
							loopI = 0;
							while (loopI < 4) {
								// Same aim-dot rule as local rotation: cos or sin times 35*(5-i),
								// shifted right by 17 and divided by 5.
								offsetsX[1][loopI] = (int) (cosScale[1] * 35 * (5 - loopI) >> 17) / 5;
								offsetsY[1][loopI] = (int) (sinScale[1] * 35 * (5 - loopI) >> 17) / 5;
								loopI++;
							}
							// A negative block count from the message is treated as 0.
							pendingBlocks[1] = Math.max(0, Integer.parseInt(parts[3]));
							fireFlag[1] = 53;
							incomingMessages.removeElementAt(idx);
							incomingMessages.removeElementAt(0);
						}
					}
				} else if (playerState[0] == 5) {
					onAttackMessage(parts);
					incomingMessages.removeElementAt(0);
				}
			}

			for (int player = 0; player < 2 && !finished; player++) {

				if (!dead[player]) {
					// stateTimer grows only while attackState is 2, by 100 per frame, so an attack
					// display ends after seven such frames.
					if (stateTimer[player] > 600) {
						attackState[player] = 0;
						stateTimer[player] = 0;
					}

					if (boardCovered[player]) {
						boardCoveredTicks[player]++;
						// A covered board clears itself on the 101st frame.
						if (boardCoveredTicks[player] > 100) {
							boardCovered[player] = false;
							boardCoveredTicks[player] = 0;
						}
					}

					// Prepares a batch only when none is rising or waiting. Example: 8 owed with
					// the cursor at 4 fills slots 4, 5, 0, 1, 2, 3, leaves 2 owed and keeps the
					// cursor at 4; the next batch fills slots 4 and 5.
					if (!incomingActive[player] && pendingBlocks[player] > 0 && incomingCounts[player] == 0) {
						// 准备送入的方块行
						int count;
						if (pendingBlocks[player] > 6) {
							count = 6;
						} else {
							count = pendingBlocks[player];
						}
						for (int idx = 0; idx < count; idx++) {
							incoming[player][(idx + incomingCursor[player]) % 6] = (byte) (Math.abs(incomingRandoms[player].nextInt()) % 7 + 1);
						}
						pendingBlocks[player] -= count;
						incomingCounts[player] = count;
						incomingCursor[player] = (incomingCursor[player] + count) % 6;
					} else if (incomingActive[player]) {
						// 送入方块逐行下落
						incomingCounts[player] = 0;
						// Each tick the incoming row rises one row, with incomingRow counting
						// down from 10. A block stops under an occupied cell in the row above, or
						// at row 0, and is written into the grid. placed counts blocks still in
						// the row this tick.
						int placed = 0;
						int col = 0;
						while (true) {
							if (col < 6) {
								if (incoming[player][col] <= 0) {
									col++;
									continue;
								}
								placed++;
								if (incomingRow[player] == 0) {
									grid[player][incomingRow[player]][col] = incoming[player][col];
									incoming[player][col] = 0;
									phase = 1;
									col++;
									continue;
								}
								if (grid[player][incomingRow[player] - 1][col] == 0) {
									col++;
									continue;
								}
								if (grid[player][incomingRow[player]][col] == 0) {
									grid[player][incomingRow[player]][col] = incoming[player][col];
								} else {
									// If the block's own cell in that row is taken, it goes one
									// row further down instead.
									grid[player][incomingRow[player] + 1][col] = incoming[player][col];
								}
								incoming[player][col] = 0;
								if (incomingRow[player] < 9) {
									col++;
									continue;
								}
								// A block stopping at row 9 or beyond kills the board; for the
								// local board that ends the match with STS 2.
								dead[player] = true;
								if (player == 0) {
									finished = true;
									sendMessage(new String[]{"STS 2", " "});
								}
							}
							// The frame after the last block stops finds none left and re-arms the
							// row at 10; otherwise the row rises one step.
							if (placed == 0) {
								if (!dead[player]) {
									incomingActive[player] = false;
									incomingRow[player] = 10;
								}
								break;
							}
							phase = 1;
							incomingRow[player]--;
							dropCountArr[player]++;
							break;
						}
					}

					// Auto-fire for the local board, sending the same message as the fire key.
					if (autoFireTimer[0] > turnTimeout - boostLimit && player == 0) {
						autoFireTimer[0] = 0;
						fireFlag[0] = 53;
						int count;
						if (incomingCounts[0] > 0) {
							count = incomingCounts[0];
						} else if (pendingBlocks[0] >= 6) {
							count = 6;
						} else if (pendingBlocks[0] > 0) {
							count = pendingBlocks[0];
						} else {
							count = 0;
						}
						String[] parts = {"HTY 1", Integer.toString(angle[0]), Integer.toString(count)};
						messages.addElement(parts);
					}

					switch (playerState[player]) {
					case 0:
						if (player == 0) {
							autoFireTimer[0] += tickAmount;
						}
						// A fire request starts the flight at the launcher, using the current
						// angle's cosine and sine as the per-step direction.
						if (fireFlag[player] == 53) {
							moveStartX[player] = halfWidth;
							moveStartY[player] = bottomY;
							moveEndX[player] = halfWidth;
							moveEndY[player] = bottomY;
							moveElapsed[player] = 0;
							moveDx[player] = cosScale[player];
							moveDy[player] = sinScale[player];
							ghostX[player] = offsetsX[player][0];
							ghostY[player] = offsetsY[player][0];
							playerState[player] = 1;
							if (renderMode[player] == 0) {
								renderMode[player] = 6;
							}
							dirty[player] = 1;
						} else {
							// Only the local board rotates from keys; a press applies
							// moveDirPending at once, and a held key then steps on every second
							// frame via rotateCounter.
							step = 0;
							if (player == 0) {
								if (moveDirPending[player] != 0) {
									step = moveDirPending[player];
									moveDirPending[player] = 0;
									rotateCounter = 0;
								} else if (moveDir[player] != 0) {
									rotateCounter = rotateCounter + 1 & 1;
									if (rotateCounter == 0) {
										step = moveDir[player];
									}
								}
							}
							// Turn size grows with consecutive turns: 2 degrees for the first
							// three, 6 for the next two, 10 for the next four, then 14. Angles
							// wrap past 170 to 10 and below 10 to 170, e.g. 166 plus 6 becomes 10.
							if (step == -1 || step == 1 || forcedTurn && player == 0) {
								if (turnCount[player] > 8) {
									tempA = 14;
								} else if (turnCount[player] > 4) {
									tempA = 10;
								} else if (turnCount[player] > 2) {
									tempA = 6;
								} else {
									tempA = 2;
								}
								// A forced turn overrides keys: 10 degrees per frame, always
								// lowering the angle.
								if (forcedTurn && player == 0) {
									tempA = 10;
									step = 1;
								}
								if (step < 0) {
									if ((angle[player] += tempA) > 170) {
										angle[player] = 10;
									}
								} else if ((angle[player] -= tempA) < 10) {
									angle[player] = 170;
								}
								sinScale[player] = Trig.sinScale(angle[player]);
								cosScale[player] = Trig.cosScale(angle[player]);
								ghostX[player] = offsetsX[player][0];
								ghostY[player] = offsetsY[player][0];
								loopI = 0;
								while (loopI < 4) {
									offsetsX[player][loopI] = (int) (cosScale[player] * 35 * (5 - loopI) >> 17) / 5;
									offsetsY[player][loopI] = (int) (sinScale[player] * 35 * (5 - loopI) >> 17) / 5;
									loopI++;
								}
								if (renderMode[player] == 0) {
									renderMode[player] = 6;
								}
								dirty[player] = 1;
								redrawFlags[player] = true;
								turnCount[player]++;
							}
						}
						break;

					case 1:
						if (dropCountArr[player] > 1) {
						}
						movePiece(player);
						break;

					case 2:
						// The local board flushes its queued messages, then reports its landing
						// cell; board 1 re-places the piece at the cell from the opponent's
						// message.
						if (player == 0) {
							for (int idx = 0; idx < messages.size(); idx++) {
								sendMessage((String[]) messages.elementAt(idx));
							}
							messages.removeAllElements();
							sendMessage(new String[]{"HTY 2", Integer.toString(landX[0]), Integer.toString(landY[0])});
						} else {
							grid[1][landY[1]][landX[1]] = curPiece[1];
						}
						found = clearGroup(landX[player], landY[player], curPiece[player], player);
						// A landing releases any prepared block batch, whether or not it cleared.
						if (incomingCounts[player] > 0) {
							incomingActive[player] = true;
							incomingCounts[player] = 0;
						}
						dropX[player] = landX[player];
						dropY[player] = landY[player];
						renderMode[player] = 2;
						// A shot that clears nothing and stops in the last playable row loses the
						// board: the other index gets the win, and for the local board the match
						// ends with STS 2.
						if (!found && landY[player] == 10 - rowOffset[player] - 1) {
							dead[player] = true;
							if (player == 0) {
								finished = true;
								sendMessage(new String[]{"STS 2", ""});
							}
							flashFlags[player] = true;
							attackState[player] = 1;
							winner = player + 1 & 1;
							winCounts[winner]++;
							attackState[winner] = 2;
						} else if (found) {
							// A clear goes to state 4 so floating cells drop on the next frame,
							// with a full redraw.
							playerState[player] = 4;
							stateTimer[player] = 0;
							attackState[player] = 2;
							renderMode[player] = 1;
						} else {
							playerState[player] = 5;
						}
						break;

					case 4:
						settlePiece(player);
						playerState[player] = 5;
						renderMode[player] = 1;
						break;

					case 5:
						advanceTimers(player);
						pieceX[player] = halfWidth;
						pieceY[player] = bottomY;
						shadowX[player] = halfWidth;
						shadowY[player] = bottomY;
						playerState[player] = 0;
						dirty[player] = 1;
						redrawFlags[player] = true;
						landedFlags[player] = true;
						break;

					default:
						break;
					}
				}
			}

			fireFlag[0] = 0;
			fireFlag[1] = 0;
			elapsed += tickAmount;
			totalElapsed += tickAmount;
			if (attackState[0] == 2) {
				stateTimer[0] += tickAmount;
			}
			if (attackState[1] == 2) {
				stateTimer[1] += tickAmount;
			}
		}
	}

	/**
	 * Sends at once, unlike the messages queue, which waits for the landing.
	 */
	public void sendMessage(String[] parts) {
		this.canvas.connection.enqueue(parts);
	}

	/**
	 * Starts a flying icon at the cell's pixel position on the given board, aimed at 25 px into
	 * the other board at y 52, showing item frame value % 10.
	 */
	public void addEffect(int col, int row, int value, int player) {
		MovingSprite effect = new MovingSprite(col * 12 + columnX[player], row * 11 + 12, columnX[(player + 1) % 2] + 25, 52, value % 10, getImages()[24]);
		effects.addElement(effect);
	}

	/**
	 * Types 1 and 2 work on either board; 3, 4 and 5 take effect only on the local board. Any
	 * other value adds its tens digit as incoming blocks, e.g. 46 adds 4 and 66 adds 6.
	 */
	public void applyPowerUp(byte type, int player) {

		switch (type) {
		case 1:
			pieceHidden[player] = true;
			pieceHiddenShots[player] = 0;
			break;

		case 2:
			boardCovered[player] = true;
			boardCoveredTicks[player] = 0;
			return;

		case 3:
			if (player == 0) {
				forcedTurn = true;
				forcedTurnShots = 0;
			}

			break;

		case 4:
			if (player == 0) {
				// For five shots the auto-fire threshold becomes 15000 minus 7000.
				boostLimit = 7000;
				boostShots = 0;
			}
			break;

		case 5:
			if (player == 0) {
				reversed = true;
				reversedShots = 0;
			}
			break;

		default:
			if (type / 10 > 0) {
				pendingBlocks[player] += type / 10;
			}

			break;
		}
	}

	/**
	 * Subtype 1 carries the seed at index 2 and the opponent's level at index 4 and restarts the
	 * match; subtype 2 marks it finished.
	 */
	private void onStartMessage(String[] parts) {
		int subtype = Integer.parseInt(parts[1]);
		if (subtype == 1) {
			seed = Integer.parseInt(parts[2]);
			opponentLevel = Integer.parseInt(parts[4]);
			if (opponentLevel > 10) {
				opponentLevel = 10;
			}
			resetGame();
		} else if (subtype == 2) {
			finished = true;
		}
	}

	/**
	 * Subtype 1 marks an opponent cell as carrying an item (+10) after a bounds check and adds it
	 * to the flashing list. Subtype 2 is an item aimed at the local player: it is applied to board
	 * 0, shown flying from the opponent's board, and single items below 10 are echoed back as MGT
	 * 3. Subtype 3 is such an echo, applied to board 1.
	 */
	private void onAttackMessage(String[] parts) {
		int subtype = Integer.parseInt(parts[1]);
		if (subtype == 1) {
			byte[] cell = new byte[2];
			cell[0] = Byte.parseByte(parts[2]);
			cell[1] = Byte.parseByte(parts[3]);
			if (cell[0] < 0 || cell[0] >= 7 || cell[1] < 0 || cell[1] >= 10) {
				return;
			}
			grid[1][cell[1]][cell[0]] += 10;
			pendingCells[1].addElement(cell);
		} else if (subtype == 2) {
			applyPowerUp(Byte.parseByte(parts[2]), 0);
			addEffect(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[2]), 1);
			if (Integer.parseInt(parts[2]) < 10) {
				String[] echo = {"MGT 3", parts[2]};
				messages.addElement(echo);
			}
		} else if (subtype == 3) {
			applyPowerUp(Byte.parseByte(parts[2]), 1);
		}
	}

	/**
	 * Start/end messages are handled at once; shot and item messages are queued for nextFrame only
	 * while GameCanvas.screenId is 3, and everything else goes to the canvas.
	 */
	public void onMessage(String[] parts) {
		if (parts[0].equals(messageTags[0])) {
			onStartMessage(parts);
		} else {
			if (parts[0].equals(messageTags[1])) {
				if (GameCanvas.screenId == 3) {
					incomingMessages.addElement(parts);
					return;
				}
			}
			if (parts[0].equals(messageTags[2])) {
				if (GameCanvas.screenId == 3) {
					incomingMessages.addElement(parts);
					return;
				}
			}
			this.canvas.handleCommand(parts);
		}
	}

	/**
	 * Clips to a 12 px square centred on x, y and shifts the cell sheet so frame value - 1 shows;
	 * value 3 draws the sheet at x - 30, exposing its columns 24-35. Values of 0 or less draw
	 * nothing.
	 */
	private void drawCell(Graphics graphics, int x, int y, int value) {
		if (value > 0) {
			graphics.setClip(x - 6, y - 6, 12, 12);
			graphics.drawImage(getImages()[25], x - 6 - value * 12 + 12, y - 6, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Aim dots relative to the launcher; y is subtracted because the offsets grow upward.
	 */
	private void drawGhost(Graphics graphics, int player) {
		tempA = boardLeft + columnX[player] + halfWidth;
		loopI = 0;
		while (loopI < 4) {
			graphics.drawImage(getImages()[27], tempA + offsetsX[player][loopI] - 1, boardTop + 12 + bottomY - offsetsY[player][loopI] - 1, 20);
			loopI++;
		}
	}

	/**
	 * Redraws the offscreen board image: mode 1 repaints the background and every occupied cell,
	 * mode 2 only the cell the last piece landed in.
	 */
	private void drawPlayerBoard(Graphics graphics, int player) {
        if (player!=0 && player!=1) return;
		// The offset uses the padding start() adds around each board image.
		graphics.translate(2, 3);
		tempB = 11 * rowOffset[player] + 1;
		tempY = tempB;
		if (renderMode[player] == 1) {
			graphics.drawImage(getImages()[26], -columnX[0], -12, 20);
			graphics.drawImage(getImages()[29], -columnX[0], 60, 20);
			graphics.drawImage(getImages()[28], -columnX[0], 133,20);

			loopJ = 0;
			while (loopJ < 10 - rowOffset[player]) {
				// Even rows hold 7 cells from x 0, odd rows 6 from x 6; rows are 11 px apart, so
				// 12 px cells overlap vertically.
				if ((loopJ & 1) == 0) {
					tempA = 0;
					step = 7;
				} else {
					tempA = 6;
					step = 6;
				}
				loopI = 0;
				while (loopI < step) {
					if (grid[player][loopJ][loopI] > 0) {
						// % 10 strips the item digit, so an item cell draws in its base colour;
						// the flashing overlay comes from paint.
						this.canvas.drawClippedImage(graphics, tempA, tempB, getImages()[25], (grid[player][loopJ][loopI] % 10 - 1) * 12, 0, 12, 12);
					}
					loopI++;
					tempA += 12;
				}
				loopJ++;
				tempB += 11;
			}
		} else if (renderMode[player] == 2) {
			tempB = (dropY[player] + rowOffset[player]) * 11 + 1;
			tempA = dropX[player] * 12;
			if ((dropY[player] & 1) == 1) {
				tempA += 6;
			}
			// flagGrid at the landing cell still holds the piece colour that clearGroup wrote
			// there.
			step = flagGrid[player][dropY[player]][dropX[player]];
			this.canvas.drawClippedImage(graphics, tempA, tempB, getImages()[25], (step % 10 - 1) * 12, 0, 12, 12);
		}
		graphics.translate(-2, -3);
	}

	/**
	 * Promotes the next piece and counts shot-based item effects; each ends on its fifth shot.
	 * The forced turn, the reversal and the boost exist only for the local player.
	 */
	private void advanceTimers(int player) {
		curPiece[player] = nextPiece[player];
		// One draw per shot from the board's own generator keeps its piece order fixed by seed and
		// shot count.
		nextPiece[player] = (byte)(Math.abs(randoms[player].nextInt()) % 7 + 1);
		if (pieceHidden[player]) {
			pieceHiddenShots[player]++;
			if (pieceHiddenShots[player] >= 5) {
				pieceHidden[player] = false;
				pieceHiddenShots[player] = 0;
			}
		}

		if (forcedTurn && player == 0) {
			forcedTurnShots++;
			if (forcedTurnShots >= 5) {
				forcedTurn = false;
				forcedTurnShots = 0;
			}
		}

		if (reversed && player == 0) {
			reversedShots++;
			if (reversedShots >= 5) {
				reversed = false;
				reversedShots = 0;
			}
		}

		if (boostLimit > 0 && player == 0) {
			boostShots++;
			if (boostShots >= 5) {
				boostLimit = 0;
				boostShots = 0;
			}
		}
	}

	/**
	 * Drops every cell not connected to row 0: floodFlag marks all cells reachable from the top
	 * row, and the rest are removed and counted. For the local board the count goes into carry,
	 * which fills type-6 slots or is sent to the opponent; then the flashing item list is rebuilt.
	 */
	private void settlePiece(int player) {
		int count = 0;
		int firstCol = -1;
		int firstRow = -1;
		loopJ = 0;
		while (loopJ < 10) {
			loopI = 0;
			while (loopI < 7) {
				flagGrid[player][loopJ][loopI] = 0;
				loopI++;
			}
			loopJ++;
		}
		loopI = 0;
		while (loopI < 7) {
			if (grid[player][0][loopI] > 0 && flagGrid[player][0][loopI] == 0) {
				flagGrid[player][0][loopI] = 1;
				floodFlag(loopI, 0, player);
			}
			loopI++;
		}
		chainLength[player] = 0;
		loopJ = 0;
		while (loopJ < 10) {
			loopI = 0;
			while (loopI < 7) {
				if (grid[player][loopJ][loopI] > 0 && flagGrid[player][loopJ][loopI] == 0) {
					// The first dropped cell in row order is where the overflow effect starts.
					if (firstCol == -1) {
						firstCol = loopI;
						firstRow = loopJ;
					}
					flagGrid[player][loopJ][loopI] = -1;
					count++;
					grid[player][loopJ][loopI] = 0;
				}
				loopI++;
			}
			loopJ++;
		}
		if (player == 0) {
			if (carry[0] + count > 0) {
				// The first local run also counts the column-6 cells of rows 1 and 3, which
				// resetGame fills but floodFlag never reaches because odd rows stop at column 5;
				// the 2 taken off covers them.
				if (firstTurn) {
					carry[0] += count - 2;
					firstTurn = false;
					if (carry[0] <= 0) {
						carry[0] = 0;
						return;
					}
				} else {
					carry[player] += count;
				}
				for (int slot = 0; slot < 4; slot++) {
					// Fills the first empty slot or type-6 slot below 6, up to 6 per slot.
					// Example: carry 3 with a slot at 56 tops it up to 66 and leaves 2, which
					// makes the next empty slot 26.
					if (itemSlots[slot] == 0 || itemSlots[slot] % 10 == 6 && itemSlots[slot] / 10 < 6) {
						if (itemSlots[slot] % 10 != 6) {
							itemSlots[slot] += 6;
						}
						if (itemSlots[slot] / 10 + carry[0] <= 6) {
							itemSlots[slot] += carry[0] * 10;
							carry[0] = 0;
							break;
						}
						carry[0] -= 6 - itemSlots[slot] / 10;
						itemSlots[slot] = 66;
					}
				}
				// Carry left after all four slots are full goes to the opponent as one value with
				// the count as tens digit, e.g. 2 becomes 26.
				if (carry[0] > 0) {
					addEffect(firstCol, firstRow, 6, 0);
					String[] parts = {"MGT 2", Integer.toString(carry[0] * 10 + 6), Integer.toString(firstCol), Integer.toString(firstRow)};
					messages.addElement(parts);
					carry[0] = 0;
				}
			}
		}

		pendingCells[player].removeAllElements();
		// Scans from the top and stops at the first empty row, so rows below a gap are not listed.
		for (int slot = 0; slot < 10; slot++) {
			int rowCount = 0;
			for (int colIdx = 0; colIdx < 7; colIdx++) {
				if (grid[player][slot][colIdx] > 0) {
					rowCount++;
					if (grid[player][slot][colIdx] > 10) {
						byte[] cell = new byte[2];
						cell[0] = (byte) colIdx;
						cell[1] = (byte) slot;
						pendingCells[player].addElement(cell);
					}
				}
			}
			if (rowCount == 0) {
				break;
			}
		}
	}

	/**
	 * Recursively marks with 1 each occupied, unmarked neighbour of (col,row): left and right in
	 * the same row, and two cells in each adjacent row, columns col-1 and col from an even row or
	 * col and col+1 from an odd row, because odd rows sit 6 px right.
	 */
	private void floodFlag(int col, int row, int player) {
		int startCol;
		if ((row & 1) == 0) {
			startCol = col - 1;
		} else {
			startCol = col;
		}
		// 搜索周围图块
		for (int r2 = row - 1; r2 < row + 2; r2++) {
			if (r2 >= 0) {
				if (r2 >= 10) {
					return;
				}
				int colStart;
				if (r2 == row) {
					colStart = col - 1;
				} else {
					colStart = startCol;
				}
				for (int c2 = colStart; c2 < colStart + 2; c2++) {
					if (c2 >= 0) {
						// On the own row the second candidate is the cell itself, so the walk
						// skips to col+1.
						if (r2 == row && c2 == col) {
							c2++;
						}
						// Past the right edge the rest of that row is skipped; odd rows end at
						// column 5.
						if (c2 >= 7 || (r2 & 1) == 1 && c2 >= 6) {
							break;
						}
						if (grid[player][r2][c2] > 0 && flagGrid[player][r2][c2] == 0) {
							flagGrid[player][r2][c2] = 1;
							floodFlag(c2, r2, player);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves a flying piece by up to 24 sub-steps per frame along its line, each recomputed from
	 * moveStart, stopping at the top row, bouncing off the side walls and stopping at the first
	 * cell whose centre is within 12 px. On a stop it picks a neighbour cell of the hit, writes
	 * the piece there and moves to state 2; otherwise it saves the new position and step count.
	 */
	private void movePiece(int player) {
		hitX = 0;
		hitY = 0;
		hitCol = 0;
		hitRow = 0;
		cursorX = 0;
		cursorY = 0;
		step = 0;
		collided = false;
		shadowX[player] = pieceX[player];
		shadowY[player] = pieceY[player];
		// 逐步移动直到碰撞
		stepIndex = 1;
		while (stepIndex <= 24) {
			step = moveElapsed[player] + stepIndex;
			tempA = (int)(moveDx[player] * step >> 17);
			tempB = (int)(moveDy[player] * step >> 17);
			tempX = moveStartX[player];
			tempY = moveStartY[player];
			tempSpeed = moveDx[player];
			found = false;
			// Checks run only when the rounded position changed since the previous sub-step.
			if (cursorX != moveStartX[player] + tempA || cursorY != moveStartY[player] - tempB) {
				cursorX = moveStartX[player] + tempA;
				cursorY = moveStartY[player] - tempB;
				// Above the top row the piece sticks in row 0 at column x / 12; x 77 gives column
				// 6, which even row 0 has.
				if (cursorY < 6 + 11 * rowOffset[player]) {
					cellCol = cursorX / 12;
					if (player == 0) {
						landX[player] = cellCol;
						landY[player] = 0;
						grid[player][0][cellCol] = curPiece[player];
						pieceY[player] = 11 * rowOffset[player] + 6;
						pieceX[player] = cellCol * 12 + 6;
					} else {
						// The opponent's landing cell is never taken from the local flight path.
						// It always comes from dropCol/dropRow in its HTY 2 message, so both
						// boards end up the same even if the simulated paths differ.
						grid[player][dropRow][dropCol] = curPiece[player];
						landX[player] = dropCol;
						landY[player] = dropRow;
						pieceY[player] = 11 * (rowOffset[player] + dropRow) + 6;
						pieceX[player] = dropCol * 12 + 6;
						if ((dropRow & 1) == 1) {
							pieceX[player] += 6;
						}
					}
					playerState[player] = 2;
					renderMode[player] = 7;
					dirty[player] = 1;
					return;
				}
				// Walls at x 6 and 77 clamp the position and restart the line there with step 0;
				// dx is mirrored only if it points into the wall. Each later sub-step starts again
				// from moveStart and clamps again, so the last clamp's values become the new
				// start.
				if (cursorX < 6) {
					cursorX = 6;
					tempX = cursorX;
					tempY = cursorY;
					step = 0;
					if (moveDx[player] < 0) {
						tempSpeed = -moveDx[player];
					}
					tempA = 0;
					tempB = 0;
				} else if (cursorX > 77) {
					cursorX = 77;
					tempX = cursorX;
					tempY = cursorY;
					step = 0;
					if (moveDx[player] > 0) {
						tempSpeed = -moveDx[player];
					}
					tempA = 0;
					tempB = 0;
				}
				// Row from y, then column from x using the row's 6 or 12 px start; rows row-1 to
				// row+1 and three columns from startCol are tested.
				int row = (cursorY - 6 - 11 * rowOffset[player]) / 11;
				int col;
				if ((row & 1) == 0) {
					col = (cursorX - 6) / 12;
				} else {
					col = (cursorX - 12) / 12;
				}

				loopJ = row - 1;
				while (loopJ < row + 2) {
					int startCol;
					if (loopJ >= 0) {
						if (loopJ >= 10) {
							break;
						}
						if (loopJ == row) {
							startCol = col - 1;
						} else {
							startCol = col;
						}
						loopI = startCol;
						while (loopI < startCol + 3) {
							if (loopI >= 0) {
								if (loopI >= 7 || (loopJ & 1) == 1 && loopI >= 6) {
									break;
								}
								if (grid[player][loopJ][loopI] > 0) {
									int rowShift;
									if ((loopJ & 1) == 0) {
										rowShift = 6;
									} else {
										rowShift = 12;
									}
									int gx = rowShift + 12 * loopI;
									int gy = 6 + 11 * (loopJ + rowOffset[player]) + 1;
									int dx = Math.abs(cursorX - gx);
									int dy = Math.abs(cursorY - gy);
									// Hit when centres are at most 12 px apart: a box test, then
									// squared distance against 144. Example: the piece at (30, 19)
									// and the row 0, column 2 cell at (30, 7) give 144, a hit.
									if (dx <= 12 && dy <= 12 && (long)dx * dx + (long)dy * dy <= 144L) {
										hitX = gx;
										hitY = gy;
										hitCol = loopI;
										hitRow = loopJ;
										found = true;
										collided = true;
										break;
									}
								}
							}
							loopI++;
						}
						if (found) {
							break;
						}
					}
					loopJ++;
				}
				if (found) {
					break;
				}
			}
			stepIndex++;
		}

		moveStartX[player] = tempX;
		moveStartY[player] = tempY;
		if (found) {
			tempA = moveEndX[player] - moveStartX[player];
			tempB = moveStartY[player] - moveEndY[player];
		} else {
			moveEndX[player] = moveStartX[player] + tempA;
			moveEndY[player] = moveStartY[player] - tempB;
		}
		if (collided) {
		// 寻找放落位置
			if (cursorX - hitX >= 1) {
				if (cursorY - hitY >= 1) {
					if ((cursorY - hitY) * 100000 >= 57735 * (cursorX - hitX)) {
						// Below-right of the hit is column hitCol in an odd row and hitCol + 1 in
						// an even row, from the 6 px shift.
						tempB = hitRow + 1;
						if ((tempB & 1) == 0) {
							tempA = hitCol + 1;
						} else {
							tempA = hitCol;
						}

						if (grid[player][tempB][tempA] > 0) {
							tempB = hitRow;
							tempA = hitCol + 1;
						}
					} else {
						tempB = hitRow;
						tempA = hitCol + 1;
						// Odd rows have no column 6, so beside their last cell counts as taken.
						if (grid[player][tempB][tempA] > 0 || (tempB & 1) == 1 && tempA == 6) {
							tempB = hitRow + 1;
							if ((tempB & 1) == 0) {
								tempA = hitCol + 1;
							} else {
								tempA = hitCol;
							}
						}
					}
				} else if ((cursorY - hitY) * 100000 < -57735 * (cursorX - hitX)) {
					tempB = hitRow - 1;
					if ((tempB & 1) == 0) {
						tempA = hitCol + 1;
					} else {
						tempA = hitCol;
					}

					if (grid[player][tempB][tempA] > 0) {
						tempB = hitRow;
						tempA = hitCol + 1;
					}
				} else {
					tempB = hitRow;
					tempA = hitCol + 1;
					if (grid[player][tempB][tempA] > 0 || (tempB & 1) == 1 && tempA == 6) {
						tempB = hitRow - 1;
						if ((tempB & 1) == 0) {
							tempA = hitCol + 1;
						} else {
							tempA = hitCol;
						}
					}
				}
			} else if (cursorY - hitY >= 1) {
				if ((cursorY - hitY) * 100000 >= -57735 * (cursorX - hitX)) {
					tempB = hitRow + 1;
					if ((tempB & 1) == 0) {
						tempA = hitCol;
					} else {
						tempA = hitCol - 1;
					}

					if (tempA < 0) {
						tempA = 0;
					}

					if (grid[player][tempB][tempA] > 0) {
						tempB = hitRow;
						tempA = hitCol - 1;
						if (tempA < 0) {
							tempA = 0;
						}
					}

				} else {
					tempB = hitRow;
					tempA = hitCol - 1;
					if (tempA < 0) {
						tempA = 0;
					}

					if (grid[player][tempB][tempA] > 0) {
						tempB = hitRow + 1;
						if ((tempB & 1) == 0) {
							tempA = hitCol;
						} else {
							tempA = hitCol - 1;
						}

						if (tempA < 0) {
							tempA = 0;
						}
					}
				}

			} else if ((cursorY - hitY) * 100000 < 57735 * (cursorX - hitX)) { 
				tempB = hitRow - 1;
				if ((tempB & 1) == 0) {
					tempA = hitCol;
				} else {
					tempA = hitCol - 1;
				}

				if (grid[player][tempB][tempA] > 0) {
					tempB = hitRow;
					tempA = hitCol - 1;
				}

			} else {
				tempB = hitRow;
				tempA = hitCol - 1;
				if (grid[player][tempB][tempA] > 0) {
					tempB = hitRow - 1;
					if ((tempB & 1) == 0) {
						tempA = hitCol;
					} else {
						tempA = hitCol - 1;
					}
				}
			}

			if (player == 0) {
				grid[player][tempB][tempA] = curPiece[player];
				landX[player] = tempA;
				landY[player] = tempB;
				// Pixel centre of the chosen cell: 11 px per row, 12 per column, plus 6 on odd
				// rows.
				pieceY[player] = 11 * (rowOffset[player] + tempB) + 6;
				pieceX[player] = tempA * 12 + 6;
				if ((tempB & 1) == 1) {
					pieceX[player] += 6;
				}

			} else {
				grid[player][dropRow][dropCol] = curPiece[player];
				landX[player] = dropCol;
				landY[player] = dropRow;
				pieceY[player] = 11 * (rowOffset[player] + dropRow) + 6;
				pieceX[player] = dropCol * 12 + 6;
				if ((dropRow & 1) == 1) {
					pieceX[player] += 6;
				}

			}

			playerState[player] = 2;
			renderMode[player] = 7;
			dirty[player] = 1;
			return;
		}
		// No hit this frame: the sub-step count and possibly mirrored dx are kept so the next
		// frame continues the same line.
		moveElapsed[player] = step;
		moveDx[player] = tempSpeed;
		pieceX[player] = cursorX;
		pieceY[player] = cursorY;
		renderMode[player] = 7;
		dirty[player] = 1;
	}

	/**
	 * Flood-fills from the landed cell over cells of the same colour, ignoring item digits, and if
	 * at least three match empties them. For the local board it then fills free slots with
	 * collected items and sends the rest, adds chain length beyond three to carry, and per 15 or
	 * 20 cleared cells adds an item cell or sends a bundle. It rebuilds the flashing list and
	 * returns whether anything cleared.
	 */
	private boolean clearGroup(int col, int row, byte piece, int player) {
		// 重置消除标记
		loopJ = 0;
		while (loopJ < 10) {
			loopI = 0;
			while (loopI < 7) {
				flagGrid[player][loopJ][loopI] = 0;
				loopI++;
			}
			loopJ++;
		}
		chainCount = 1;
		flagGrid[player][row][col] = piece;
		floodCount(col,row, piece, player);
		// Below three nothing changes and collected items are dropped; a piece touching one
		// same-coloured cell gives chainCount 2.
		if (chainCount < 3) {
			pendingGroup.removeAllElements();
			return false;
		}
		// 消除方块
		loopJ = 0;
		while (loopJ < 10) {
			loopI = 0;
			while (loopI < 7) {
				if (flagGrid[player][loopJ][loopI] == piece) {
					grid[player][loopJ][loopI] = 0;
				}
				loopI++;
			}
			loopJ++;
		}
		if (player == 0) {
			// A chain of 5 adds 2 to carry.
			carry[0] += chainCount - 3;
			itemProgress += chainCount;
			bundleProgress += chainCount;

			int idx;
			// 收集到的道具放入空的道具栏，其余送给对手
			for (idx = pendingGroup.size() - 1; idx >= 0; idx--) {
				int slot;
				for (slot = 0; slot < 4; slot++) {
					if (itemSlots[slot] == 0) {
						byte[] cell = (byte[]) pendingGroup.elementAt(idx);
						// cell[0] is the item type taken from the tens digit, so the slot gets a
						// count digit of 0.
						itemSlots[slot] = cell[0];
						pendingGroup.removeElementAt(idx);
						break;
					}
				}
				if (slot >= 4) {
					break;
				}
			}

			for (idx = pendingGroup.size() - 1; idx >= 0; idx--) {
				byte[] cell = (byte[]) pendingGroup.elementAt(idx);
				addEffect(cell[1], cell[2], cell[0], 0);
				String[] parts = {"MGT 2", Integer.toString(cell[0]), Integer.toString(cell[1]), Integer.toString(cell[2])};
				messages.addElement(parts);
				pendingGroup.removeElementAt(idx);
			}

			pendingGroup.removeAllElements();
			// 进位
			if (carry[0] > 0) {
				for (idx = 0; idx < 4; idx++) {
					if (itemSlots[idx] == 0 || itemSlots[idx] % 10 == 6 && itemSlots[idx] / 10 < 6) {
						if (itemSlots[idx] % 10 != 6) {
							itemSlots[idx] += 6;
						}
						if (itemSlots[idx] / 10 + carry[0] <= 6) {
							itemSlots[idx] += carry[0] * 10;
							carry[0] = 0;
							break;
						}
						carry[0] -= 6 - itemSlots[idx] / 10;
						itemSlots[idx] = 66;
					}
				}
				if (carry[0] > 0) {
					addEffect(col, row, 6, 0);
					String[] parts = {"MGT 2", Integer.toString(carry[0] * 10 + 6), Integer.toString(col), Integer.toString(row)};
					messages.addElement(parts);
					carry[0] = 0;
				}
			}

			// Picks a random cell in rows 0-3, columns 0-5; if it is empty or already an item, the
			// first plain cell down that column is used, and if none exists no item is added
			// although the 15 are still spent.
			if (itemProgress >= 15 && canvas.mapType == 1) {
				itemProgress -= 15;
				byte randCol = (byte)(Math.abs(itemRandom.nextInt()) % 6);
				byte randRow = (byte)(Math.abs(itemRandom.nextInt()) % 4);
				// Item type 1 to 5, stored in the tens digit.
				byte randAmount = (byte)(Math.abs(itemRandom.nextInt()) % 5 + 1);
                int r;
				if (grid[0][randRow][randCol] == 0 || grid[0][randRow][randCol] >= 10) {
                    for (r = 0; r < 4; r++) {
                        if (grid[0][r][randCol] != 0 && grid[0][r][randCol] < 10) {

                            grid[0][r][randCol] += randAmount * 10;
                            String[] parts = {"MGT 1", Integer.toString(randCol), Integer.toString(r)};
                            messages.addElement(parts);
                            break;
                        }
                    }

                } else {

                    grid[0][randRow][randCol] += randAmount * 10;
                    String[] parts = {"MGT 1", Integer.toString(randCol), Integer.toString(randRow)};
					messages.addElement(parts);

                }

			}

			// Every 20 cleared cells the opponent gets 66, which applyPowerUp turns into six
			// blocks.
			if (bundleProgress >= 20) {

				bundleProgress -= 20;
				addEffect(col, row, 6, 0);
				String[] parts = {"MGT 2", "66", Integer.toString(col), Integer.toString(row)};
				messages.addElement(parts);
			}

		}

		pendingCells[player].removeAllElements();
		for (int rowIdx = 0; rowIdx < 10; rowIdx++) {

			int rowCount = 0;
			for (int colIdx = 0; colIdx < 7; colIdx++) {

				if (grid[player][rowIdx][colIdx] > 0) {
					rowCount++;
					if (grid[player][rowIdx][colIdx] > 10) {
						byte[] cell = new byte[2];
						cell[0] = (byte) colIdx;
						cell[1] = (byte) rowIdx;
						pendingCells[player].addElement(cell);
					}
				}
			}

			if (rowCount == 0) {
				break;
			}
		}

		return true;
	}

	/**
	 * Same neighbour walk as floodFlag, but it follows cells whose value % 10 equals piece, tags
	 * them with piece in flagGrid and counts them in chainCount; local item cells are also
	 * collected into pendingGroup as [type, col, row].
	 */
	private void floodCount(int col, int row, byte piece, int player) {
		int startCol;
		if ((row & 1) == 0) {
			startCol = col - 1;
		} else {
			startCol = col;
		}
		for (int r2 = row - 1; r2 < row + 2; r2++) {
			if (r2 >= 0) {
				if (r2 >= 10) {
					return;
				}
				int colStart;
				if (r2 == row) {
					colStart = col - 1;
				} else {
					colStart = startCol;
				}
				for (int c2 = colStart; c2 < colStart + 2; c2++) {
					if (c2 >= 0) {
						if (r2 == row && c2 == col) {
							c2++;
						}
						if (c2 >= 7 || (r2 & 1) == 1 && c2 >= 6) {
							break;
						}
						if (grid[player][r2][c2] % 10 == piece && flagGrid[player][r2][c2] == 0) {
							chainCount++;
							flagGrid[player][r2][c2] = piece;
							if (player == 0 && grid[player][r2][c2] > 10) {
								byte[] cell = new byte[3];
								cell[0] = (byte) (grid[player][r2][c2] / 10);
								cell[1] = (byte) c2;
								cell[2] = (byte) r2;
								pendingGroup.addElement(cell);
							}
							floodCount(c2, r2, piece, player);
						}
					}
				}
			}
		}
	}

}
