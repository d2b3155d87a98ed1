/*
 * Runs one multiplayer screen: a character menu, then a 10-column board where the player digs down
 * through blocks and collects items while oxygen drains, until it reaches a row target or runs
 * out. onMessage takes network messages: the start message seeds two Random generators and fills
 * the seats, progress messages update other seats, and item messages launch sprites that fly at
 * the player. keyPressed and keyReleased turn keys into action flags and push counts, and
 * nextFrame advances those flags. Each frame nextFrame also recomputes support, drops, groups and
 * locks blocks, and shifts the board up a row when the way down is open. paint draws the menu or
 * the board and finishes removing locked cells, so clearing depends on paint running.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 方块消除游戏界面
public class GameScreen3 extends SpriteCanvas implements GameListener
{
    // === 变量区 ===
    private static int tickLimit = 100; // 按键间隔 (毫秒)
    /**
     * Bold small system font; its height places the legend row in the menu and sizes the floating
     * oxygen boxes drawn in paint.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * paint and nextFrame do nothing in state 0, which is the value until onMessage receives a PLY 5
     * message.
     */
    private volatile int state; // 1=游戏中, 2=等待结果, 3=失败
    /**
     * Set to 30 when oxygen runs out; paint in state 3 decrements it once per paint and shows the
     * failure image only while it stays above zero.
     */
    private int countdown; // 倒计时

    /**
     * Updated only when a press passes the tickLimit gap, so presses that are ignored do not
     * extend the wait.
     */
    private long lastMoveTime; // 上次移动时间

    // 颜色
    private final int colorOrange = -24063;
    private final int colorBlueDark = -8704;
    private final int colorTan = -3718;
    private final int colorBrown = -199502;
    private final int colorNone4 = -1;
    private final int colorPanel = -5105913;

    /**
     * paint draws the background image in three strips 68 pixels tall from this point, each with a
     * mirrored copy 88 pixels to the right.
     */
    public int startX = 0; // 背景X坐标
    public int startY = 0; // 背景Y坐标
    /**
     * Flag values: 1 means a dig is pending, 2 and 3 are the two halves of a step, 4 is a push
     * that was not yet enough, and 5 is one recovery frame. nextFrame advances them.
     */
    public int leftAction = 0; // 左移状态
    public int rightAction = 0; // 右移状态
    /**
     * upAction and downAction use their own values: 1 is a dig pending, 3 is a push that was not
     * yet enough, and 2 is the recovery frame that returns them to 0.
     */
    public int upAction = 0; // 上挖状态
    public int downAction = 0; // 下挖状态
    /**
     * pushLeft and pushRight nudge the player 8 pixels only when this holds 2 and no sideways
     * action is running, and they reset it to 0 on every call.
     */
    public int pushLeftPending = 0; // 准备左推
    public int pushRightPending = 0; // 准备右推

    public int holdActive = 0; // 挖开后暂时支撑上方方块
    public int holdCounter = 0; // 支撑计数器
    /**
     * Set to the row above a collected cell, so the held span runs from just above the player up
     * to topRow.
     */
    public int holdRow = 0; // 支撑起始行
    public int holdColumn = 0; // 支撑所在列

    /**
     * A value of 1 swaps up with down and left with right in keyPressed and keyReleased.
     * Item 15 sets it, and nextFrame clears it after 10000 / tickLimit frames.
     */
    public int orientation = 0; // 1=方向反转
    /**
     * Counts frames while orientation is 1; the limit 10000 / tickLimit is read anew each frame,
     * so a tickLimit change during the effect changes how long it lasts.
     */
    public int orientationTimer = 0; // 方向反转计时器
    /**
     * pipeTimer and stoneTimer count every frame in state 1, not only while their item is active,
     * and each resets tickLimit to a per-character value whenever it passes 10000 / tickLimit.
     */
    public int pipeTimer = 0; // 管道计时器
    public int stoneTimer = 0; // 石头计时器
    /**
     * Counts only while player.state is shieldState; at tickLimit 100 the shield ends once it
     * passes 100, after 101 frames.
     */
    public int shieldTimer = 0; // 攻击状态计时器
    /**
     * player.state is compared with these four.
     * defaultState 0 is the default, stuckState 1 blocks all moves, and trapState 2 and
     * shieldState 3 are timed effects.
     */
    public int shieldState = 3; // 攻击状态值
    public int trapTimer = 0; // 陷阱状态计时器
    public int trapState = 2; // 陷阱状态值
    public int stuckState = 1; // 受困状态值
    public int defaultState = 0; // 普通状态值
    public int stuckTimer = 0; // 受困计时器

    /**
     * Cell indices run row * columnCount + column, so 130 covers rows 0 to 12; paint draws from
     * topRow * 10 up to this total, which with topRow 2 is rows 2 to 12.
     */
    public int totalCells = 130; // 总格子数
    /**
     * Row rowCount - 1 is the bottom of the playfield: support starts there and new rows are
     * generated there. The per-cell arrays have 15 rows, so index rowCount and the row + 1 probes
     * stay inside them.
     */
    public int rowCount = 12; // 格子行数量
    public int columnCount = 10; // 格子列数量
    /**
     * New common blocks are drawn from 1 to typeCount - 3, which is 1 to 4 with typeCount 7.
     */
    public int typeCount = 7; // 格子种类总数
    /**
     * Incremented once for each cell settleBlock adds to group; resetGame does not clear it.
     */
    public int clearedTotal = 0; // 回溯结束的格子总数

    /**
     * Starts at 10 but resetGame sets both sizes to 18. Drawing subtracts the row or column index
     * once, so cells step 17 pixels: column c is drawn at c * 17 + 2 and row r at r * 17.
     */
    public int cellWidth = 10; // 格子宽度
    public int cellHeight = 10; // 格子高度
    /**
     * Indexed [row][column]. Types 1 to 4 and 16 are dug in one action and trap the player if they
     * land in its cell; type 5 also traps but needs pushes before a dig; 6, 7 and 10 to 15 have
     * effects in triggerTile; 8 and 9 are walked through. Type t is drawn with image t - 1 + 29.
     */
    public int[][] grid = new int[15][10]; // 界面显示的内容(1-16表示种类,0表示为空）
    /**
     * settleBlock marks cells here while walking a group and unmarks them as it settles; nextFrame
     * zeroes the whole array after its sweeps.
     */
    public int[][] visitedGrid = new int[15][10]; // 回溯判断时访问过的格子
    /**
     * Set for each cell settleBlock settles, so the unsupported-cell sweep in nextFrame skips
     * cells already handled this frame; cleared right after that sweep.
     */
    public int[][] clearedGrid = new int[15][10]; // 本帧已结算的格子
    /**
     * Counts paints of a locked cell: paint empties the cell once the count passes 1, and a locked
     * type 7 cell is drawn only on even counts.
     */
    public int[][] hitCounts = new int[15][10]; // 消除动画帧数计数器
    /**
     * Nonzero means the cell is being cleared: grouping, falling, collisions and digs skip it, and
     * paint removes it after two paints.
     */
    public int[][] lockedGrid = new int[15][10]; // 正在消除的格子
    /**
     * 1 means the block rests on the bottom row through the blocks beneath it or through same-type
     * neighbours in its row; nextFrame recomputes it each frame and forces it to 1 in a held
     * column.
     */
    public int[][] supportGrid = new int[15][10]; // 有支撑的格子
    /**
     * 1 marks a cell a block just dropped into or a cell being dug. When support reaches such a
     * cell nextFrame calls settleBlock on it, and settleBlock reads the start cell's flag to pick
     * between the landing and the resting rules.
     */
    public int[][] fallingGrid = new int[15][10]; // 在下落过程中的格子
    /**
     * Frames a block has hung unsupported; it must reach (10 - dropDelay) * 100 / tickLimit before
     * the first drop, e.g. (10 - 9) * 100 / 100 = 1 frame at the start, or (10 - 2) * 100 / 70 =
     * 11 frames once dropDelay is 2 at tickLimit 70.
     */
    public int[][] idleTicks = new int[15][10]; // 悬空帧数
    /**
     * Set on the cell a block moved into, so the block keeps dropping one row per frame without
     * waiting out idleTicks again; cleared once that cell is supported, empty or locked.
     */
    public boolean[][] movedFlags = new boolean[15][10]; // 正在下落的标记
    /**
     * Incremented by each key release aimed at an unlocked type 5 cell. In the default state a
     * press toward it digs only once the count exceeds player.pushLimit; in trapState or
     * shieldState any count does. The count returns to 0 when it digs.
     */
    public int[][] pushCounts = new int[15][10]; // 可推方块的推动次数
    /**
     * paint draws the item image of every flagged index at the same spot left of the oxygen
     * digits, so when two are set the higher index is drawn on top.
     */
    public int[] statusFlags = new int[16]; // 道具状态标记，下标为方块种类
    /**
     * Index 0 tags start and finish messages, index 1 progress reports and index 2 item attacks;
     * onMessage matches incoming first fields against them, and outgoing messages put the tag
     * before a space and a sub-command.
     */
    private String[] commandTags = {"STS", "HTY", "MGT"};
    /**
     * Holds MovingSprite items sent by other players; nextFrame retargets each at the player every
     * frame and removes it when step returns false, applying pendingItem at that moment.
     */
    private Vector itemSprites = new Vector(); // 道具飞行精灵列表
    /**
     * Counted on each paint in the local player's seat; the own progress marker is drawn only on
     * even counts, so it blinks every other paint.
     */
    private int blinkCounter; // 进度标记闪烁计数器
    /**
     * One value shared by every sprite in flight: a later item message overwrites it, so each
     * landing applies the most recently received item type.
     */
    private int pendingItem; // 收到的道具种类
    /**
     * resetGame sets it to 200; once stepCount reaches it, nextFrame checks the remaining oxygen
     * and reports the result.
     */
    public int targetRows; // 目标行数
    /**
     * Incremented once per board shift; the progress sent to other players is stepCount / 2, so
     * 200 rows report 100.
     */
    public int stepCount = 0; // 已下降行数
    /**
     * Set to 1 when the cell below the player is open. It blocks new sideways moves and the dig
     * steps in nextFrame, and paint draws the board raised by 7 pixels per pending shift until the
     * next frame performs the shift and clears both values.
     */
    public int shiftMode = 0; // 1=正在下降一行
    public int shiftPending = 0; // 下降计数
    /**
     * The nextFrame loops and paint start at this row, so with the default 2, rows 0 and 1 take no
     * part in support, falling or drawing.
     */
    public int topRow = 2; // 顶部行（从这里开始绘制）
    public int frameCounter; // 帧计数器
    /**
     * 2 when the remaining oxygen modulo 500 is below 30, so the digits draw only on even frames,
     * e.g. 520 left gives 20 and blinks; 1 otherwise.
     */
    public int blinkPeriod; // 氧气数字闪烁周期
    /**
     * Created in resetGame. Every move, push and collision derives the player's cell as column (x
     * + width / 2) / (width - 1) and row (y + height / 2) / (height - 1).
     */
    public SpriteSheet player; // 玩家精灵
    /**
     * Holds cells settleBlock has stepped out of; emptied at the end of each call.
     */
    private Stack backtrackStack = new Stack(); // 回溯栈
    private Stack workStack = new Stack(); // 当前工作栈
    /**
     * Cells settleBlock has finished with during one walk; emptied at the end of each call.
     */
    public Vector group = new Vector(); // 相连的同色方块
    /**
     * Replaced by a seeded generator in handleInit; it picks block types for generated rows, while
     * layoutRandom picks what kind of cell goes where.
     */
    private Random typeRandom = new Random(); // 方块种类随机数
    /**
     * It is seeded together with typeRandom from the start message, so clients given the same seeds
     * generate the same rows as long as they make the same calls in the same order.
     */
    private Random layoutRandom; // 方块分布随机数

    /**
     * 0 to 3; it picks the player image 25 + index, the stats shown in the menu and the tickLimit
     * values. handleInit sends it after resetGame, which has set it to 0.
     */
    public int selectedIndex; // 选中的角色
    /**
     * Reset to 0 by each selection change and counted per menu paint: counts 1 to 3 show full
     * bars, 4 and 5 empty bars, 6 to 13 bars growing by 5, then full bars again.
     */
    public int menuTimer; // 角色菜单计时器
    public int menuFlag; // 属性条动画标志
    /**
     * loadStats writes one character's targets here; the menu outlines each bar at its target
     * width and fills it to the shown width.
     */
    public int barTargetA = 0; // 属性条目标长度
    public int barTargetB = 0;
    public int barTargetC = 0;
    public int barTargetD = 0;
    public int barShownA = 0; // 属性条显示长度
    public int barShownB = 0;
    public int barShownC = 0;
    public int barShownD = 0;
    /**
     * Grown by 5 toward the target in animateBars and zeroed at menuTimer counts 4 and 5, so
     * growth starts again from nothing after each selection.
     */
    public int barLerpA = 0; // 属性条动画长度
    public int barLerpB = 0;
    public int barLerpC = 0;
    public int barLerpD = 0;
    public int animTimer; // 选择动画计时器
    public int flashOn; // 闪动标志
    public int flashCount; // 闪动计数
    /**
     * 0 draws the plain menu, 1 the flashing slot, 2 the confirm animation and 3 static slots;
     * menu key 8 sets 1, drawFlashSlot moves to 2 after 9 frames, and drawConfirmAnim returns to
     * 0.
     */
    public int menuState; // 角色菜单状态
    /**
     * Decremented each menu paint and wrapped to screenWidth - 10 once below -210; every menu key
     * sets it back to 18.
     */
    public int scrollX; // 滚动X坐标
    /**
     * Left edge of the character icons; the name images sit 26 pixels to the right.
     */
    public int iconX = 55; // 角色图标X坐标

    /**
     * Indexed by seat, as percentages: seat 0 is written by nextFrame and the other seats by
     * handleProgress.
     */
    private int[] progress; // 各玩家进度
    /**
     * Clamped to 10 in handleInit; paint reads the badge at source x (level - 1) * 16, so level 1
     * starts at 0.
     */
    private int[] levels; // 各玩家等级
    /**
     * -1 marks an empty seat; paint, handleProgress and handleSpawn match ids against this array.
     */
    private int[] playerIds; // 玩家ID

    /**
     * These per-slot arrays hold four slots and are filled from the lines of a PLY 7 message in
     * onMessage.
     */
    public int[] slotLevels = new int[4];
    public int[] slotLocks = new int[4];
    public int[] slotHits = new int[4];
    public int[] slotFlags = new int[4];
    public int[] slotLimits = new int[4];
    public int[] slotXs = new int[4];
    /**
     * Set to 1 for all 80 entries by resetGame and by the PLY 7 handler.
     */
    public int[] cellFlags = new int[80];

    /**
     * Number of complete line triples in the last PLY 7 header.
     */
    public int slotCount; // 插槽数
    public String[] entries; // 条目列表
    public int[] slotSpeeds = new int[4];
    public String[] slotIds = new String[4]; // 各插槽标识
    public int[] slotScores = new int[4]; // 各插槽分数
    /**
     * Slot with the highest score; on ties the earliest slot wins.
     */
    public int bestIndex; // 最佳插槽索引

    /**
     * Set by a PLY 4 1 message and cleared when the menu sends the player to a seat.
     */
    private boolean waiting; // 等待标志
    /**
     * Passed to board.moveToSeat by the menu and then set to -1.
     */
    private int pendingId; // 待定ID
    /**
     * The part of a PLY 7 payload after the first blank line, wrapped as a new PLY 7 message for
     * handleMapCommand.
     */
    private String[] savedMessage; // 保存的消息
    private boolean loading; // 加载中
    /**
     * Starts at 9, so unsupported blocks wait one idle frame at tickLimit 100; once a block falls
     * after stepCount passes 4 it becomes 2, raising the wait to 800 / tickLimit frames.
     */
    private int dropDelay = 9; // 悬空方块下落延迟

    /**
     * Menu key 8 switches to 2. paint draws the board only in mode 2, but nextFrame checks only
     * state, so the board logic runs in either mode.
     */
    public int mode = 1; // 1=角色选择, 2=游戏

    /**
     * Oxygen amounts here are tenths, as elsewhere: paint shows gainShown / 10 and lossShown / 10,
     * and each box hides and its value resets once its timer reaches 0.
     */
    private int gainShown; // 飘字数值（下方）
    private int lossShown; // 飘字数值（上方）
    private int gainTimer; // 飘字计时器（下方）
    private int lossTimer; // 飘字计时器（上方）

    // === 无参构造方法 ===
    public GameScreen3()
    {
        super();
    }

    // === 水平翻转绘制裁剪图片 ===
    private void drawFlippedImage(Graphics graphics, int clipX, int clipY, Image image, int srcX, int srcY, int clipW, int clipH)
    {
        try
        {
            // The clip limits the mirrored drawing to a clipW by clipH window, since
            // DirectGraphics draws the whole image.
            graphics.setClip(clipX, clipY, clipW, clipH);
            DirectGraphics directGraphics = GameCanvas.directGraphics;
            // The image is flipped left to right. drawX places the mirrored image so that
            // source column srcX lands at clipX; with an 88 px image, srcX 0 and clipW 88, drawX
            // equals clipX.
            int drawX = clipX - (image.getWidth() - srcX - clipW);
            directGraphics.drawImage(image, drawX, clipY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            // Restores a full-screen clip, discarding whatever clip the caller had set.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // === 菜单按键 ===
    private void handleMenuKey(int command, int key)
    {
        // Any key first returns menuState to 0, which ends a running flash or confirm animation.
        if (menuState != 0)
        {
            menuState = 0;
        }
        // Command -7 sends the player to pendingId's seat and asks for two full redraws; the key
        // code is then ignored.
        if (command == -7)
        {
            waiting = false;
            this.canvas.board.moveToSeat(pendingId);
            pendingId = -1;
            this.canvas.fullRedraws = 2;
        }
        else
        {
            switch (key)
            {
                // Key 1 moves the highlight up, wrapping from the first character to the fourth;
                // resetting menuTimer restarts the bar animation for the new choice.
                case 1:
                    menuTimer = 0;
                    menuFlag = 1;
                    scrollX = 18;
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = 3;
                    }
                    break;
                // Key 6 moves the highlight down, wrapping from the fourth character back to the
                // first.
                case 6:
                    menuTimer = 0;
                    menuFlag = 1;
                    scrollX = 18;
                    selectedIndex++;
                    if (selectedIndex > 3)
                    {
                        selectedIndex = 0;
                    }
                    break;
                // Key 8 confirms: it starts the flash animation from animTimer 0 and switches mode
                // to 2, so the next paint draws the board.
                case 8:
                    animTimer = 0;
                    menuState = 1;
                    scrollX = 18;
                    mode = 2;
                    break;
            }
        }
    }

    // === 绘制角色选择 ===
    private void drawCharacterMenu(Graphics graphics)
    {
        // Font height used to place the legend row one line above the panel's lower edge.
        int height = font.getHeight();
        graphics.setColor(16353083);
        int panelWidth = GameCanvas.screenWidth - 4;
        // Outer and inner panels leave a 4-pixel border; the four rows below start at y 27 and are
        // 26 pixels apart.
        graphics.fillRoundRect(2, 20, panelWidth, GameCanvas.screenHeight - 76, 8, 8);
        graphics.setColor(16776946);
        int innerWidth = GameCanvas.screenWidth - 12;
        graphics.fillRect(6, 24, innerWidth, GameCanvas.screenHeight - 84);
        menuTimer++;
        // loadStats sets each row's targets in turn. Rows other than the selected one always show
        // full bars; the selected row follows menuTimer through full, empty, growing and full
        // again.
        for (int row = 0; row < 4; row++)
        {
            if (row != selectedIndex)
            {
                loadStats(row);
                barShownA = barTargetA;
                barShownB = barTargetB;
                barShownC = barTargetC;
                barShownD = barTargetD;
            }
            else if (menuTimer < 4)
            {
                loadStats(row);
                barShownA = barTargetA;
                barShownB = barTargetB;
                barShownC = barTargetC;
                barShownD = barTargetD;
            }
            else if (menuTimer < 6)
            {
                loadStats(row);
                barShownA = 0;
                barShownB = 0;
                barShownC = 0;
                barShownD = 0;
                barLerpA = 0;
                barLerpB = 0;
                barLerpC = 0;
                barLerpD = 0;
            }
            else if (menuTimer < 14)
            {
                loadStats(row);
                // Only the selected row reaches this branch, so animateBars runs once per paint.
                animateBars();
                barShownA = barLerpA;
                barShownB = barLerpB;
                barShownC = barLerpC;
                barShownD = barLerpD;
            }
            else
            {
                loadStats(row);
                barShownA = barTargetA;
                barShownB = barTargetB;
                barShownC = barTargetC;
                barShownD = barTargetD;
                menuFlag = 0;
            }
            if (selectedIndex == row)
            {
                graphics.setColor(13889023);
            }
            else
            {
                graphics.setColor(16053492);
            }
            graphics.fillRect(11, 27 + row * 26, GameCanvas.screenWidth - 22, 24);
            // Each bar sits 4 pixels below the one before, because the base offset grows by 1 and
            // bar * 3 by 3. The outline is the target width at screenWidth - 72, and the fill, one
            // pixel in and down, is the shown width.
            for (int bar = 0; bar < 4; bar++)
            {
                if (bar == 0)
                {
                    graphics.setColor(16753152);
                    graphics.drawRect(GameCanvas.screenWidth - 12 - 60, 25 + row * 26 + 4 + bar * 3, barTargetA, 3);
                    graphics.setColor(16760153);
                    graphics.fillRect(GameCanvas.screenWidth - 12 - 59, 26 + row * 26 + 4 + bar * 3, barShownA, 2);
                }
                if (bar == 1)
                {
                    graphics.setColor(6134725);
                    graphics.drawRect(GameCanvas.screenWidth - 12 - 60, 26 + row * 26 + 4 + bar * 3, barTargetB, 3);
                    graphics.setColor(8963309);
                    graphics.fillRect(GameCanvas.screenWidth - 12 - 59, 27 + row * 26 + 4 + bar * 3, barShownB, 2);
                }
                if (bar == 2)
                {
                    graphics.setColor(13261271);
                    graphics.drawRect(GameCanvas.screenWidth - 12 - 60, 27 + row * 26 + 4 + bar * 3, barTargetC, 3);
                    graphics.setColor(15762429);
                    graphics.fillRect(GameCanvas.screenWidth - 12 - 59, 28 + row * 26 + 4 + bar * 3, barShownC, 2);
                }
                if (bar == 3)
                {
                    graphics.setColor(9494783);
                    graphics.drawRect(GameCanvas.screenWidth - 12 - 60, 28 + row * 26 + 4 + bar * 3, barTargetD, 3);
                    graphics.setColor(11664896);
                    graphics.fillRect(GameCanvas.screenWidth - 12 - 59, 29 + row * 26 + 4 + bar * 3, barShownD, 2);
                }
            }
        }
        graphics.setColor(0);
        scrollX--;
        if (scrollX < -210)
        {
            scrollX = GameCanvas.screenWidth - 10;
        }
        graphics.setColor(16760153);
        // Four colour swatches with labels, 40 pixels apart; each swatch uses the fill colour of
        // the matching bar.
        graphics.fillRect(6, 20 + GameCanvas.screenHeight - 80 - height + 2, 6, 6);
        graphics.setColor(0);
        graphics.drawString("\u901F\u5EA6", 12, 20 + GameCanvas.screenHeight - 80 - height, 20);
        graphics.setColor(8963309);
        graphics.fillRect(46, 20 + GameCanvas.screenHeight - 80 - height + 2, 6, 6);
        graphics.setColor(0);
        graphics.drawString("\u6C27\u6C14", 52, 20 + GameCanvas.screenHeight - 80 - height, 20);
        graphics.setColor(15762429);
        graphics.fillRect(86, 20 + GameCanvas.screenHeight - 80 - height + 2, 6, 6);
        graphics.setColor(0);
        graphics.drawString("\u529B\u91CF", 92, 20 + GameCanvas.screenHeight - 80 - height, 20);
        graphics.setColor(11664896);
        graphics.fillRect(126, 20 + GameCanvas.screenHeight - 80 - height + 2, 6, 6);
        graphics.setColor(0);
        graphics.drawString("\u7ECF\u9A8C", 132, 20 + GameCanvas.screenHeight - 80 - height, 20);
        // Name labels at y 29, 55, 81 and 107, the same 26-pixel spacing as the rows.
        graphics.drawString("\u54C8\u5361", 10, 29, 20);
        graphics.drawString("\u7C73\u52D2", 10, 55, 20);
        graphics.drawString("\u6C83\u745E", 10, 81, 20);
        graphics.drawString("\u739b\u65af", 10, 107, 20);
        // The name images are drawn here in every menuState except 2 and 3, which draw them in
        // drawStaticSlots.
        if (menuState != 3 && menuState != 2)
        {
            graphics.drawImage(getImages()[29], iconX + 26, 29, 20);
            graphics.drawImage(getImages()[30], iconX + 26, 55, 20);
            graphics.drawImage(getImages()[31], iconX + 26, 81, 20);
            graphics.drawImage(getImages()[32], iconX + 26, 107, 20);
        }
        if (menuState == 1)
        {
            drawStaticSlots(graphics);
            drawFlashSlot(graphics);
        }
        else if (menuState == 2)
        {
            drawStaticSlots(graphics);
            drawConfirmAnim(graphics);
        }
        else if (menuState == 3)
        {
            drawStaticSlots(graphics);
        }
        else if (menuState == 0)
        {
            // In menuState 0 each character shows the 18 by 18 region at source x 108 of its
            // sprite image.
            GameCanvas.drawClippedImage(graphics, iconX, 29, getImages()[25], 108, 0, 18, 18);
            GameCanvas.drawClippedImage(graphics, iconX, 55, getImages()[26], 108, 0, 18, 18);
            GameCanvas.drawClippedImage(graphics, iconX, 81, getImages()[27], 108, 0, 18, 18);
            GameCanvas.drawClippedImage(graphics, iconX, 107, getImages()[28], 108, 0, 18, 18);
            graphics.drawImage(getImages()[29], iconX + 26, 29, 20);
            graphics.drawImage(getImages()[30], iconX + 26, 55, 20);
            graphics.drawImage(getImages()[31], iconX + 26, 81, 20);
            graphics.drawImage(getImages()[32], iconX + 26, 107, 20);
        }
    }

    // === 绘制静态插槽 ===
    private void drawStaticSlots(Graphics graphics)
    {
        // Slots are drawn at y 9 + i * 26, 20 pixels above the menu rows. The selected character's
        // icon appears here only in menuState 2 and 3, since drawFlashSlot draws it in state 1,
        // and its name image is never drawn here.
        for (int i = 0; i < 4; i++)
        {
            if (i == selectedIndex)
            {
                if (menuState == 2 || menuState == 3)
                {
                    GameCanvas.drawClippedImage(graphics, iconX, 9 + i * 26, getImages()[25 + i], 108, 0, 18, 18);
                }
            }
            else
            {
                GameCanvas.drawClippedImage(graphics, iconX, 9 + i * 26, getImages()[25 + i], 108, 0, 18, 18);
                graphics.drawImage(getImages()[29 + i], iconX + 26, 9 + i * 26, 20);
            }
        }
    }

    // === 绘制闪动插槽 ===
    private void drawFlashSlot(Graphics graphics)
    {
        animTimer++;
        // animTimer % 3 * 4 shakes the icon through offsets 0, 4 and 8 pixels.
        GameCanvas.drawClippedImage(graphics, iconX + animTimer % 3 * 4, 9 + selectedIndex * 26, getImages()[25 + selectedIndex], 108, 0, 18, 18);
        // Every third frame starts a flash that shifts the name image 2 pixels right on odd
        // counts; after four counts the flash stops until the next third frame.
        if (animTimer % 3 == 0)
        {
            flashOn = 1;
        }
        if (flashOn == 1)
        {
            flashCount++;
            if (flashCount <= 4)
            {
                if (flashCount % 2 == 1)
                {
                    graphics.drawImage(getImages()[29 + selectedIndex], iconX + 26 + 2, 9 + selectedIndex * 26, 20);
                }
                else
                {
                    graphics.drawImage(getImages()[29 + selectedIndex], iconX + 26, 9 + selectedIndex * 26, 20);
                }
            }
            else
            {
                flashCount = 0;
                flashOn = 0;
            }
        }
        // After 9 frames the menu moves on to the confirm animation.
        if (animTimer >= 9)
        {
            menuState = 2;
            animTimer = 0;
        }
    }

    // === 绘制确认动画 ===
    private void drawConfirmAnim(Graphics graphics)
    {
        // Counts 1 and 2 show image 36 and counts 3 and 4 image 37; on count 4 the player is sent
        // to pendingId's seat, the same steps command -7 takes in handleMenuKey.
        animTimer++;
        if (animTimer <= 2)
        {
            graphics.drawImage(getImages()[36], iconX + 26, 9 + selectedIndex * 26, 20);
        }
        else if (animTimer <= 4)
        {
            graphics.drawImage(getImages()[37], iconX + 26, 9 + selectedIndex * 26, 20);
        }
        if (animTimer >= 4)
        {
            menuState = 0;
            animTimer = 0;
            waiting = false;
            canvas.board.moveToSeat(pendingId);
            pendingId = -1;
            canvas.fullRedraws = 2;
        }
    }

    // === 动画条形 ===
    private void animateBars()
    {
        // Each length grows by 5 while at least 5 short of its target and then snaps to it. A
        // target of 48 needs 10 calls, reaching 45 after nine, but the menu allows only 8,
        // reaching 40 before it shows the full target.
        if (barLerpA <= barTargetA - 5)
        {
            barLerpA += 5;
        }
        else
        {
            barLerpA = barTargetA;
        }
        if (barLerpB <= barTargetB - 5)
        {
            barLerpB += 5;
        }
        else
        {
            barLerpB = barTargetB;
        }
        if (barLerpC <= barTargetC - 5)
        {
            barLerpC += 5;
        }
        else
        {
            barLerpC = barTargetC;
        }
        if (barLerpD <= barTargetD - 5)
        {
            barLerpD += 5;
        }
        else
        {
            barLerpD = barTargetD;
        }
    }

    // === 加载角色属性 ===
    private void loadStats(int index)
    {
        // Fixed bar targets for the four characters, 36 to 48 pixels; an index outside 0 to 3
        // keeps the previous values.
        switch (index)
        {
            case 0:
                barTargetA = 48;
                barTargetB = 44;
                barTargetC = 36;
                barTargetD = 36;
                break;
            case 1:
                barTargetA = 36;
                barTargetB = 40;
                barTargetC = 48;
                barTargetD = 48;
                break;
            case 2:
                barTargetA = 40;
                barTargetB = 36;
                barTargetC = 44;
                barTargetD = 44;
                break;
            case 3:
                barTargetA = 44;
                barTargetB = 48;
                barTargetC = 40;
                barTargetD = 40;
                break;
        }
    }

    // === 查找最佳插槽 ===
    private void findBestIndex()
    {
        // Starts at slot 0 and replaces the best only on a strictly higher score; slotCount 0
        // leaves bestIndex at 0.
        int i = 0;
        int best = slotScores[0];
        bestIndex = 0;
        while (i < slotCount)
        {
            if (best < slotScores[i])
            {
                best = slotScores[i];
                bestIndex = i;
            }
            i++;
        }
    }

    // === 消息处理 ===
    public void onMessage(String[] parts)
    {
        // Only NumberFormatException and NullPointerException are caught, printed and the message
        // dropped; any other exception, such as an index error from a short message, reaches the
        // caller.
        try
        {
            // HTY and MGT messages are acted on only while screenId is 3; otherwise they fall
            // through to handleCommand like any other message.
            if (parts[0].equals(commandTags[0]))
            {
                handleInit(parts);
                return;
            }
            if (parts[0].equals(commandTags[1]))
            {
                if (GameCanvas.screenId == 3)
                {
                    handleProgress(parts);
                    return;
                }
            }
            if (parts[0].equals(commandTags[2]))
            {
                if (GameCanvas.screenId == 3)
                {
                    handleSpawn(parts);
                    return;
                }
            }
            if (parts[0].equals("PLY"))
            {
                if (parts[1].equals("7"))
                {
                    // Looks for the first blank line, a newline followed directly by another. If
                    // there is none, i stays 0, so the header becomes the first character and the
                    // rest starts at index 2.
                    int i = 0;
                    for (int j = 0; j < parts[2].length(); j++)
                    {
                        if (parts[2].charAt(j) == '\n' && parts[2].charAt(j + 1) == '\n')
                        {
                            i = j;
                            break;
                        }
                    }
                    // The header keeps the first of the two newlines, so its last line also ends
                    // in a newline for the split below.
                    String s = parts[2].substring(0, i + 1);
                    String s1 = parts[2].substring(i + 2);
                    savedMessage = new String[]
                    {
                        "PLY", "7", s1
                    };
                    // Splits the header at newlines into at most 15 lines. The extra k++ moves the
                    // next line's start just past the newline and skips testing the character
                    // there.
                    char[] cs = s.toCharArray();
                    String[] lines = new String[15];
                    int lineCount = 0;
                    int lineStart = 0;
                    int lineIndex = 0;
                    for (int k = 0; k < cs.length; k++)
                    {
                        if (cs[k] == '\n')
                        {
                            lineCount++;
                            lines[lineIndex] = new String(cs, lineStart, k - lineStart);
                            lineIndex++;
                            k++;
                            lineStart = k;
                        }
                    }
                    entries = new String[lineIndex];
                    for (int k = 0; k < lineIndex; k++)
                    {
                        entries[k] = lines[k];
                    }
                    // Each slot takes three consecutive lines: id, speed, then score. Its level is
                    // score / 10, e.g. a score line of 57 gives level 5. Only whole triples count,
                    // so 7 lines fill two slots.
                    for (int k = 0; k < entries.length / 3; k++)
                    {
                        slotFlags[k] = 0;
                        slotScores[k] = Integer.parseInt(entries[k * 3 + 2]);
                        slotLevels[k] = Integer.parseInt(entries[k * 3 + 2]) / 10;
                        slotHits[k] = 0;
                        slotLimits[k] = 20;
                        slotLocks[k] = 0;
                        slotSpeeds[k] = Integer.parseInt(entries[k * 3 + 1]);
                        slotIds[k] = entries[k * 3];
                    }
                    // Slot x positions 40 pixels apart.
                    slotXs[0] = 18;
                    slotXs[1] = 58;
                    slotXs[2] = 98;
                    slotXs[3] = 138;
                    slotCount = entries.length / 3;
                    findBestIndex();
                    for (int k = 0; k < 80; k++)
                    {
                        cellFlags[k] = 1;
                    }
                    // loading is true only while handleMapCommand runs; nextFrame then sets fullRedraws.
                    loading = true;
                    this.canvas.handleMapCommand(savedMessage);
                    loading = false;
                    return;
                }
                // PLY 4 1 marks the screen as waiting and then passes the message on.
                if (parts[1].equals("4") && parts[2].equals("1"))
                {
                    waiting = true;
                    this.canvas.handleCommand(parts);
                    return;
                }
                // PLY 5 starts play; state 1 lets nextFrame and paint run.
                if (parts[1].equals("5"))
                {
                    state = 1;
                    this.canvas.handleCommand(parts);
                    return;
                }
                this.canvas.handleCommand(parts);
                return;
            }
            this.canvas.handleCommand(parts);
            return;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return;
        }
    }

    // === 加载关卡图片 ===
    public void start()
    {
        loadStage(gameCode);
    }

    // === 处理初始化消息 ===
    private void handleInit(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException
    {
        // parts[2] and parts[3] are the two seeds, and id and level pairs follow from parts[4], so
        // 8 fields give (8 - 4) / 2 = 2 other players.
        int subCommand = Integer.parseInt(parts[1]);
        int count = (parts.length - 4) / 2;
        if (subCommand == 1)
        {
            // The arrays are sized by board.seatCount; resetGame writes progress[0] to progress[3].
            progress = new int[canvas.board.seatCount];
            levels = new int[canvas.board.seatCount];
            playerIds = new int[canvas.board.seatCount];
            typeRandom = new Random(Integer.parseInt(parts[2]));
            layoutRandom = new Random(Integer.parseInt(parts[3]));
            for (int k = 0; k < canvas.board.seatCount; k++)
            {
                // Seat 0 is the local player; the next count seats take a pair each, and any
                // remaining seats get id -1.
                if (k == 0)
                {
                    playerIds[k] = canvas.currentSlot;
                    levels[k] = canvas.level;
                }
                else if (k < count + 1)
                {
                    playerIds[k] = Integer.parseInt(parts[2 + 2 * k]);
                    levels[k] = Integer.parseInt(parts[3 + 2 * k]);
                    if (levels[k] > 10)
                    {
                        levels[k] = 10;
                    }
                }
                else
                {
                    playerIds[k] = -1;
                }
            }
            // resetGame runs only after the arrays exist because it writes progress; the reply
            // then carries selectedIndex, which resetGame has just set to 0.
            resetGame();
            canvas.connection.enqueue(new String[]
            {
                new StringBuffer().append(commandTags[0]).append(' ').append("3").toString(), new StringBuffer().append("").append(selectedIndex).toString()
            });
        }
    }

    // === 处理进度消息 ===
    private void handleProgress(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException
    {
        // Updates the first seat whose id matches; an unknown id changes nothing, and other
        // sub-commands are ignored.
        if (Integer.parseInt(parts[1]) == 1)
        {
            int playerId = Integer.parseInt(parts[2]);
            for (int k = 0; k < canvas.board.seatCount; k++)
            {
                if (playerIds[k] == playerId)
                {
                    progress[k] = Integer.parseInt(parts[3]);
                    return;
                }
            }
            return;
        }
    }

    // === 处理道具消息 ===
    private void handleSpawn(String[] parts) throws NumberFormatException, ArrayIndexOutOfBoundsException
    {
        // Only sub-command 2 aimed at the local player's slot is handled: the item type is
        // recorded and the sender's seat is found so the sprite starts above that seat.
        int subCommand = Integer.parseInt(parts[1]);
        int index = -1;
        if (subCommand == 2)
        {
            int senderId = Integer.parseInt(parts[2]);
            int targetId = Integer.parseInt(parts[3]);
            int itemType = Integer.parseInt(parts[4]);
            if (targetId == this.canvas.currentSlot)
            {
                pendingItem = itemType;
                for (int k = 0; k < this.canvas.board.seatCount; k++)
                {
                    if (playerIds[k] == senderId)
                    {
                        index = k;
                        break;
                    }
                }
            }
            if (targetId == this.canvas.currentSlot)
            {
                // Seat spacing matches the avatars in paint, 43 pixels across a centred 148-pixel
                // strip, plus 5; a sender in no seat leaves index -1 and starts 43 pixels left of
                // seat 0.
                int spawnX = (GameCanvas.screenWidth - 148) / 2 + index * 43 + 5;
                MovingSprite sprite = new MovingSprite(spawnX, 8, GameCanvas.screenWidth - 11, player.y, 1, getImages()[itemType - 1 + 29]);
                itemSprites.addElement(sprite);
            }
        }
    }

    // === 触发格子效果 ===
    public void triggerTile(int row, int col)
    {
        // Applies the effect of a cell the player dug or walked into. oxygenUsed counts tenths of
        // oxygen, so raising it costs oxygen and lowering it gives oxygen back.
        switch (grid[row][col])
        {
            case 5:
                // Digging type 5 costs player.pushCost tenths only in the default state; in trap
                // or shield state it is free.
                if (player.state == defaultState)
                {
                    player.oxygenUsed += player.pushCost;
                    lossShown = player.pushCost;
                    lossTimer = 15;
                }
                break;
            case 6:
                player.oxygenUsed -= player.oxygenGain;
                gainShown = player.oxygenGain;
                gainTimer = 15;
                break;
            case 7:
                // Type 7 gives 20 tenths, that is 2 oxygen, less than type 6.
                player.oxygenUsed -= player.oxygenGain - 20;
                gainShown = player.oxygenGain - 20;
                gainTimer = 15;
                break;
            case 10:
                // The trap starts unless the player is stuck, and it replaces a shield's flag.
                if (player.state != stuckState)
                {
                    trapTimer = 0;
                    statusFlags[10] = 1;
                    statusFlags[12] = 0;
                    player.state = trapState;
                }
                break;
            case 11:
            {
                // Items 11, 14 and 15 are not applied locally. They are sent out, and the
                // receiving side applies them in nextFrame when the sprite lands.
                canvas.connection.enqueue(new String[]
                {
                    new StringBuffer().append(commandTags[2]).append(' ').append("2").toString(), new StringBuffer().append("").append(canvas.currentSlot).toString(), null, "11"
                });
                break;
            }
            case 12:
                // A shield starts or restarts only when the player is neither trapped nor stuck.
                if (player.state != trapState && player.state != stuckState)
                {
                    shieldTimer = 0;
                    player.state = shieldState;
                    statusFlags[12] = 1;
                    statusFlags[10] = 0;
                }
                break;
            case 13:
                if (player.state != stuckState)
                {
                    stoneTimer = 0;
                    pipeTimer = 0;
                    // tickLimit shrinks to two thirds, e.g. 90 becomes 60, which shortens the key
                    // gap and lengthens every 10000 / tickLimit timer; item 14's flag is cleared
                    // and both timers restart.
                    tickLimit = tickLimit * 2 / 3;
                    statusFlags[13] = 1;
                    statusFlags[14] = 0;
                }
                break;
            case 14:
            {
                canvas.connection.enqueue(new String[]
                {
                    new StringBuffer().append(commandTags[2]).append(' ').append("2").toString(), new StringBuffer().append("").append(canvas.currentSlot).toString(), null, "14"
                });
                break;
            }
            case 15:
            {
                canvas.connection.enqueue(new String[]
                {
                    new StringBuffer().append(commandTags[2]).append(' ').append("2").toString(), new StringBuffer().append("").append(canvas.currentSlot).toString(), null, "15"
                });
                break;
            }
        }
    }

    // === 绘制玩家精灵 ===
    public void drawPlayer(Graphics graphics)
    {
        // Nothing is drawn while the sprite has no size.
        if (player.width != 0 && player.height != 0)
        {
            graphics.setClip(player.x, player.y, player.width, player.height);
            if (25 + selectedIndex != 0)
            {
                // The player box is the clip and the strip is shifted left by width * frame, so
                // frame % 9 picks one of nine frames.
                graphics.drawImage(getImages()[25 + selectedIndex], player.x - player.width * (player.frame % 9), player.y, 20);
            }
            // Restores a full-screen clip in translated coordinates, so a moved origin still gets
            // the whole screen.
            int clipX = -graphics.getTranslateX();
            int clipY = -graphics.getTranslateY();
            graphics.setClip(clipX, clipY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    // === 绘制屏幕 ===
    public void paint(Graphics graphics)
    {
        switch (state)
        {
            case 1:
                // Background strips are drawn in both modes.
                for (int i = 0; i < 3; i++)
                {
                    graphics.drawImage(getImages()[24], startX, startY + i * 68, 20);
                    drawFlippedImage(graphics, startX + 88, startY + i * 68, getImages()[24], 0, 0, 88, 68);
                }
                // In mode 1 only the background and the menu are drawn.
                if (mode == 1)
                {
                    drawCharacterMenu(graphics);
                    return;
                }
                if (mode == 2)
                {
                    // Walks the cells by flat index from row topRow; a cell whose image is missing
                    // is skipped.
                    for (int i = topRow * 10; i < totalCells; i++)
                    {
                        if (lockedGrid[i / columnCount][i % columnCount] == 0)
                        {
                            if (grid[i / columnCount][i % columnCount] != 0)
                            {
                                if (shiftMode == 1)
                                {
                                    // While a shift is pending the board is drawn 7 pixels higher
                                    // per pending shift, so the rows appear to move before
                                    // nextFrame moves them.
                                    int drawY = i / columnCount * cellHeight - i / columnCount - shiftPending * 7;
                                    if (getImages()[grid[i / columnCount][i % columnCount] - 1 + 29] != null)
                                    {
                                        graphics.drawImage(getImages()[grid[i / columnCount][i % columnCount] - 1 + 29], i % columnCount * cellWidth - 1 - i % columnCount + 3, drawY, 20);
                                    }
                                }
                                else
                                {
                                    if (getImages()[grid[i / columnCount][i % columnCount] - 1 + 29] != null)
                                    {
                                        graphics.drawImage(getImages()[grid[i / columnCount][i % columnCount] - 1 + 29], i % columnCount * cellWidth - 1 - i % columnCount + 3, i / columnCount * cellHeight - i / columnCount, 20);
                                    }
                                }
                            }
                        }
                        else if (grid[i / columnCount][i % columnCount] != 0)
                        {
                            // Locked cells are cleared here in paint, not in nextFrame. Type 7 blinks,
                            // other types show image 36 and then image 37, and after the second
                            // paint the cell is emptied and unlocked. If paint does not run, the
                            // cells stay locked.
                            if (grid[i / columnCount][i % columnCount] == 7)
                            {
                                if (hitCounts[i / columnCount][i % columnCount] % 2 == 0 && getImages()[grid[i / columnCount][i % columnCount] - 1 + 29] != null)
                                {
                                    graphics.drawImage(getImages()[grid[i / columnCount][i % columnCount] - 1 + 29], i % columnCount * cellWidth - 1 - i % columnCount + 3, i / columnCount * cellHeight - i / columnCount, 20);
                                }
                            }
                            else if (hitCounts[i / columnCount][i % columnCount] < 1)
                            {
                                if (getImages()[36] != null)
                                {
                                    graphics.drawImage(getImages()[36], i % columnCount * cellWidth - 1 - i % columnCount + 3, i / columnCount * cellHeight - i / columnCount, 20);
                                }
                            }
                            else if (getImages()[37] != null)
                            {
                                graphics.drawImage(getImages()[37], i % columnCount * cellWidth - 1 - i % columnCount + 3, i / columnCount * cellHeight - i / columnCount, 20);
                            }
                            hitCounts[i / columnCount][i % columnCount]++;
                            if (hitCounts[i / columnCount][i % columnCount] > 1)
                            {
                                grid[i / columnCount][i % columnCount] = 0;
                                hitCounts[i / columnCount][i % columnCount] = 0;
                                lockedGrid[i / columnCount][i % columnCount] = 0;
                            }
                        }
                    }
                    // Header image with a mirrored copy to its right.
                    graphics.drawImage(getImages()[45], 0, 0, 20);
                    drawFlippedImage(graphics, getImages()[45].getWidth(), 0, getImages()[45], 0, 0, 88, 42);
                    // The local marker slides along a 148-pixel track at left edge - 2 + 148 *
                    // progress / 100; on a 176-pixel screen, 50% gives 14 - 2 + 74 = 86. The
                    // source x picks the marker by player id in 13-pixel steps.
                    for (int i = 0; i < canvas.board.seatCount; i++)
                    {
                        if (playerIds[i] >= 0 && playerIds[i] == canvas.currentSlot)
                        {
                            blinkCounter++;
                            if (blinkCounter % 2 == 0)
                            {
                                GameCanvas.drawClippedImage(graphics, (GameCanvas.screenWidth - 148) / 2 - 2 + 148 * progress[i] / 100, 25, getImages()[46], playerIds[i] * 13, 0, 13, 13);
                            }
                        }
                    }
                    // Each occupied seat gets a level badge and its progress text at y -2, 43
                    // pixels apart.
                    for (int i = 0; i < canvas.board.seatCount; i++)
                    {
                        if (playerIds[i] >= 0)
                        {
                            int avatarX = (GameCanvas.screenWidth - 148) / 2 + i * 43 + 2;
                            Image[] images = this.canvas.getImages();
                            GameCanvas.drawClippedImage(graphics, avatarX, 9, images[55], (levels[i] - 1) * 16, 0, 16, 16);
                            graphics.setColor(16777215);
                            String s = new StringBuffer().append(progress[i]).append("%").toString();
                            graphics.drawString(s, (GameCanvas.screenWidth - 148) / 2 + i * 43 + 2, -2, 20);
                        }
                    }

                    // A negative oxygenUsed, from gaining more than was spent, is clamped to 0
                    // before the digits are computed.
                    if (player.oxygenUsed <= 0)
                    {
                        player.oxygenUsed = 0;
                    }
                    if ((player.oxygen - player.oxygenUsed / 10) % 500 < 30)
                    {
                        blinkPeriod = 2;
                    }
                    else
                    {
                        blinkPeriod = 1;
                    }
                    frameCounter++;
                    if (frameCounter % blinkPeriod == 0)
                    {
                        // Remaining oxygen r = oxygen - oxygenUsed / 10 is drawn as three frames
                        // of image 13, taken as ten equal digit frames: hundreds r / 100, tens r %
                        // 100 / 10, units r % 10; 347 shows 3, 4 and 7.
                        GameCanvas.drawClippedImage(graphics, GameCanvas.screenWidth - 3 * (getImages()[13].getWidth() / 10), 3, getImages()[13], (player.oxygen - player.oxygenUsed / 10) / 100 * (getImages()[13].getWidth() / 10), 0, getImages()[13].getWidth() / 10, getImages()[13].getHeight());
                        GameCanvas.drawClippedImage(graphics, GameCanvas.screenWidth - 2 * (getImages()[13].getWidth() / 10), 3, getImages()[13], (player.oxygen - player.oxygenUsed / 10) % 100 / 10 * (getImages()[13].getWidth() / 10), 0, getImages()[13].getWidth() / 10, getImages()[13].getHeight());
                        // If r has reached 0 or below, oxygen is set to oxygenUsed / 10, so the
                        // units digit reads 0.
                        if (player.oxygen - player.oxygenUsed / 10 <= 0)
                        {
                            player.oxygen = player.oxygenUsed / 10;
                        }
                        GameCanvas.drawClippedImage(graphics, GameCanvas.screenWidth - 1 * (getImages()[13].getWidth() / 10), 3, getImages()[13], (player.oxygen - player.oxygenUsed / 10) % 100 % 10 * (getImages()[13].getWidth() / 10), 0, getImages()[13].getWidth() / 10, getImages()[13].getHeight());
                    }

                    for (int i = 0; i < itemSprites.size(); i++)
                    {
                        ((MovingSprite) itemSprites.elementAt(i)).drawLarge(graphics);
                    }
                    // Active effects are drawn 20 pixels left of the oxygen digits.
                    for (int i = 0; i < 16; i++)
                    {
                        if (statusFlags[i] == 1)
                        {
                            Image image = getImages()[i - 1 + 29];
                            graphics.drawImage(image, GameCanvas.screenWidth - 3 * (getImages()[13].getWidth() / 10) - 20, 3, 20);
                        }
                    }
                    // The player is drawn after the board and items so it appears on top of them.
                    drawPlayer(graphics);
                    int height = font.getHeight();

                    // 下方飘字
                    if (gainShown > 0)
                    {
                        if (gainTimer > 0)
                        {
                            graphics.setColor(1533364);
                            int boxX = GameCanvas.screenWidth / 2 - height * 2;
                            graphics.fillRoundRect(boxX, GameCanvas.screenHeight - 35, height * 4, 26, 8, 8);
                            graphics.setColor(16777215);
                            int frameX = GameCanvas.screenWidth / 2 - height * 2 + 3;
                            graphics.drawRoundRect(frameX, GameCanvas.screenHeight - 33, height * 4 - 6, 22, 7, 7);
                            String s = new StringBuffer().append("\u6c27\u6c14+").append(gainShown / 10).toString();
                            int textX = GameCanvas.screenWidth / 2;
                            graphics.drawString(s, textX, GameCanvas.screenHeight - 22 - height / 2, 17);
                            gainTimer--;
                        }
                        else
                        {
                            gainShown = 0;
                        }
                    }

                    // 上方飘字
                    if (lossShown > 0)
                    {
                        if (lossTimer > 0)
                        {
                            graphics.setColor(13842528);
                            int boxX = GameCanvas.screenWidth / 2 - height * 2;
                            graphics.fillRoundRect(boxX, GameCanvas.screenHeight - 70, height * 4, 26, 8, 8);
                            graphics.setColor(16777215);
                            int frameX = GameCanvas.screenWidth / 2 - height * 2 + 3;
                            graphics.drawRoundRect(frameX, GameCanvas.screenHeight - 68, height * 4 - 6, 22, 7, 7);
                            String s = new StringBuffer().append("\u6c27\u6c14-").append(lossShown / 10).toString();
                            int textX = GameCanvas.screenWidth / 2;
                            graphics.drawString(s, textX, GameCanvas.screenHeight - 57 - height / 2, 17);
                            lossTimer--;
                        }
                        else
                        {
                            lossShown = 0;
                        }
                    }
                }
                break;
            case 2:
            {
                // Black bands stacked from midY to midY + 55 form a strip behind the one-line
                // message.
                int midY = GameCanvas.screenHeight >> 1;
                graphics.setColor(0);
                graphics.fillRect(0, midY, GameCanvas.screenWidth, 2);
                graphics.fillRect(0, midY + 52, GameCanvas.screenWidth, 3);
                graphics.setColor(0);
                graphics.fillRect(0, midY + 2, GameCanvas.screenWidth, 3);
                graphics.fillRect(0, midY + 49, GameCanvas.screenWidth, 3);
                graphics.setColor(0);
                graphics.fillRect(0, midY + 5, GameCanvas.screenWidth, 3);
                graphics.fillRect(0, midY + 47, GameCanvas.screenWidth, 2);
                graphics.setColor(0);
                graphics.fillRect(0, midY + 8, GameCanvas.screenWidth, 4);
                graphics.fillRect(0, midY + 44, GameCanvas.screenWidth, 3);
                graphics.setColor(0);
                graphics.fillRect(0, midY + 12, GameCanvas.screenWidth, 32);
                graphics.setColor(14651169);
                graphics.setFont(font);
                graphics.drawString("\u7b49\u5f85\u6e38\u620f\u7ed3\u679c,\u8bf7\u7a0d\u5019...", 4, midY + 21, 20);
                return;
            }
            case 3:
                for (int i = 0; i < 3; i++)
                {
                    graphics.drawImage(getImages()[24], startX, startY + i * 68, 20);
                    drawFlippedImage(graphics, startX + 88, startY + i * 68, getImages()[24], 0, 0, 88, 68);
                }
                // Decremented before the test, so a countdown of 30 shows the image on 29 paints.
                countdown--;
                if (countdown > 0)
                {
                    Image image = getImages()[47];
                    int imageX = (GameCanvas.screenWidth - getImages()[47].getWidth()) / 2;
                    graphics.drawImage(image, imageX, (GameCanvas.screenHeight - getImages()[47].getHeight()) / 2 + 10, 20);
                }
                break;
        }
    }

    // === 左移 ===
    public void moveLeft()
    {
        // stuckState ignores movement; only the default, trap and shield states move.
        if (player.state != defaultState && player.state != trapState && player.state != shieldState)
        {
            return;
        }
        // A pending row shift or an unfinished sideways action blocks a new one, so each sideways
        // action finishes in nextFrame first.
        if (shiftMode != 0 || leftAction != 0 || rightAction != 0)
        {
            return;
        }
        player.frame = 4;
        // The player column is (x + width / 2) / (width - 1); a player in column 0 cannot move
        // left.
        if ((player.x + player.width / 2) / (player.width - 1) != 0)
        {
            int col = (player.x + player.width / 2) / (player.width - 1) - 1;
            int row = (player.y + player.height / 2) / (player.height - 1);
            // Solid unlocked blocks (1 to 4 and 16) take the outer else and are dug. Everything
            // else, including any locked cell, goes to the branches below.
            if (grid[row][col] != 1 && grid[row][col] != 2 && grid[row][col] != 3 && grid[row][col] != 4 && grid[row][col] != 16 || lockedGrid[row][col] != 0)
            {
                // Item cells are stepped into with bumping set; the shift check at the end of
                // nextFrame needs bumping to be 0, and the first step frame clears it.
                if (lockedGrid[row][col] == 0 && (grid[row][col] == 6 || grid[row][col] == 7 || grid[row][col] == 10 || grid[row][col] == 12 || grid[row][col] == 13))
                {
                    player.bumping = 1;
                    leftAction = 2;
                }
                else if (lockedGrid[row][col] == 0 && (grid[row][col] == 11 || grid[row][col] == 14 || grid[row][col] == 15))
                {
                    player.bumping = 1;
                    leftAction = 2;
                }
                else if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
                {
                    // In the default state the block is dug only when its count exceeds pushLimit;
                    // otherwise the press just plays the push frame through leftAction 4. In
                    // trapState and shieldState one press digs it.
                    if (player.state == defaultState)
                    {
                        if (pushCounts[row][col] > player.pushLimit)
                        {
                            pushCounts[row][col] = 0;
                            leftAction = 1;
                        }
                        else
                        {
                            leftAction = 4;
                        }
                    }
                    else if (player.state == trapState || player.state == shieldState)
                    {
                        if (pushCounts[row][col] > -1)
                        {
                            pushCounts[row][col] = 0;
                            leftAction = 1;
                        }
                    }
                }
                else
                {
                    // Empty cells, types 8 and 9, and locked cells are stepped into.
                    leftAction = 2;
                }
            }
            else
            {
                leftAction = 1;
            }
        }
    }

    // === 右移 ===
    public void moveRight()
    {
        // Same rules as moveLeft, using the right neighbour, columnCount - 1 as the edge, and
        // frames 6 and 7 in place of 4 and 5.
        if (player.state != defaultState && player.state != trapState && player.state != shieldState)
        {
            return;
        }
        if (shiftMode != 0 || leftAction != 0 || rightAction != 0)
        {
            return;
        }
        player.frame = 6;
        if ((player.x + player.width / 2) / (player.width - 1) != columnCount - 1)
        {
            int col = (player.x + player.width / 2) / (player.width - 1) + 1;
            int row = (player.y + player.height / 2) / (player.height - 1);
            if (grid[row][col] != 1 && grid[row][col] != 2 && grid[row][col] != 3 && grid[row][col] != 4 && grid[row][col] != 16 || lockedGrid[row][col] != 0)
            {
                if (lockedGrid[row][col] == 0 && (grid[row][col] == 6 || grid[row][col] == 7 || grid[row][col] == 10 || grid[row][col] == 12 || grid[row][col] == 13))
                {
                    player.bumping = 1;
                    rightAction = 2;
                }
                else if (lockedGrid[row][col] == 0 && (grid[row][col] == 11 || grid[row][col] == 14 || grid[row][col] == 15))
                {
                    player.bumping = 1;
                    rightAction = 2;
                }
                else if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
                {
                    if (player.state == defaultState)
                    {
                        if (pushCounts[row][col] > player.pushLimit)
                        {
                            pushCounts[row][col] = 0;
                            rightAction = 1;
                        }
                        else
                        {
                            rightAction = 4;
                        }
                    }
                    else if (player.state == trapState || player.state == shieldState)
                    {
                        if (pushCounts[row][col] > -1)
                        {
                            pushCounts[row][col] = 0;
                            rightAction = 1;
                        }
                    }
                }
                else
                {
                    rightAction = 2;
                }
            }
            else
            {
                rightAction = 1;
            }
        }
    }

    // === 下挖 ===
    public void moveDown()
    {
        // Unlike the sideways moves, this does not check shiftMode or the other flags. An empty
        // cell below is not handled here; nextFrame lowers the player by shifting the board.
        if (player.state != defaultState && player.state != trapState && player.state != shieldState)
        {
            return;
        }
        player.frame = 2;
        int col = (player.x + player.width / 2) / (player.width - 1);
        int row = (player.y + player.height / 2) / (player.height - 1) + 1;
        // A solid block below is dug with downAction 1, and type 5 follows the push rule; any
        // other cell leaves downAction unchanged.
        if (grid[row][col] != 1 && grid[row][col] != 2 && grid[row][col] != 3 && grid[row][col] != 4 && grid[row][col] != 16 || lockedGrid[row][col] != 0)
        {
            if (lockedGrid[row][col] == 0 && grid[row][col] == 5)
            {
                if (player.state == defaultState)
                {
                    if (pushCounts[row][col] > player.pushLimit)
                    {
                        pushCounts[row][col] = 0;
                        downAction = 1;
                    }
                    else
                    {
                        downAction = 3;
                    }
                }
                else if (player.state == trapState || player.state == shieldState)
                {
                    if (pushCounts[row][col] > -1)
                    {
                        pushCounts[row][col] = 0;
                        downAction = 1;
                    }
                }
            }
        }
        else
        {
            downAction = 1;
        }
    }

    // === 上挖 ===
    public void moveUp()
    {
        if (player.state != defaultState && player.state != trapState && player.state != shieldState)
        {
            return;
        }
        player.frame = 0;
        int col = (player.x + player.width / 2) / (player.width - 1);
        int row = (player.y + player.height / 2) / (player.height - 1) - 1;
        // Any unlocked cell above other than type 5, empty ones included, gets upAction 1, and
        // nextFrame then runs settleBlock on it; a locked cell above does nothing.
        if (lockedGrid[row][col] == 0 && grid[row][col] != 5)
        {
            upAction = 1;
        }
        else if (lockedGrid[row][col] == 0 && grid[row][col] == 5)
        {
            if (player.state == defaultState)
            {
                if (pushCounts[row][col] > player.pushLimit)
                {
                    pushCounts[row][col] = 0;
                    upAction = 1;
                }
                else
                {
                    upAction = 3;
                }
            }
            else if (player.state == trapState || player.state == shieldState)
            {
                if (pushCounts[row][col] > -1)
                {
                    pushCounts[row][col] = 0;
                    upAction = 1;
                }
            }
        }
    }

    // === 左侧推 ===
    public void pushLeft()
    {
        // The 8-pixel nudge needs pushLeftPending 2, no left action running, and a player, tested
        // 2 pixels further right, who is not in column 0.
        if (pushLeftPending == 2 && leftAction == 0 && (player.x + 2 + player.width / 2) / (player.width - 1) != 0)
        {
            player.x -= 8;
            player.frame = 4;
        }
        pushLeftPending = 0;
        if ((player.x - 2 + player.width / 2) / (player.width - 1) != 0)
        {
            int col = (player.x + player.width / 2) / (player.width - 1) - 1;
            int row = (player.y + player.height / 2) / (player.height - 1);
            if (col < 0)
            {
                return;
            }
            if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
            {
                // One push per release: with pushLimit 2, presses 1 to 3 only push, the releases
                // raise the count to 3, and press 4 digs.
                pushCounts[row][col]++;
            }
        }
    }

    // === 右侧推 ===
    public void pushRight()
    {
        if (pushRightPending == 2 && rightAction == 0 && (player.x - 2 + player.width / 2) / (player.width - 1) != columnCount - 1)
        {
            player.x += 8;
            player.frame = 6;
        }
        pushRightPending = 0;
        if ((player.x + 2 + player.width / 2) / (player.width - 1) != columnCount - 1)
        {
            // The right neighbour; a column past the last one returns before the grid is read.
            int col = (player.x + player.width / 2) / (player.width - 1) + 1;
            int row = (player.y + player.height / 2) / (player.height - 1);
            if (col >= columnCount)
            {
                return;
            }
            if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
            {
                pushCounts[row][col]++;
            }
        }
    }

    // === 下侧推 ===
    public void pushDown()
    {
        int col = (player.x + player.width / 2) / (player.width - 1);
        int row = (player.y + player.height / 2) / (player.height - 1) + 1;
        // Counts a push against an unlocked type 5 block directly below; moveDown reads the count
        // on the next press.
        if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
        {
            pushCounts[row][col]++;
        }
    }

    // === 上侧推 ===
    public void pushUp()
    {
        int col = (player.x + player.width / 2) / (player.width - 1);
        int row = (player.y + player.height / 2) / (player.height - 1) - 1;
        // Counts a push against an unlocked type 5 block directly above; moveUp reads the count on
        // the next press.
        if (grid[row][col] == 5 && lockedGrid[row][col] == 0)
        {
            pushCounts[row][col]++;
        }
    }

    // === 按键按下处理 ===
    public void keyPressed(int i, int i1)
    {
        // Nothing returns after handleMenuKey, so in mode 1 the key also reaches the movement code
        // below.
        if (mode == 1)
        {
            handleMenuKey(i, i1);
        }
        // 两次动作之间必须超过 tickLimit 毫秒
        long currentTimeMillis = System.currentTimeMillis();
        // With tickLimit 70, a press 70 ms after the last accepted one is ignored and one at 71 ms
        // is accepted.
        if (currentTimeMillis - lastMoveTime <= tickLimit)
        {
            return;
        }
        lastMoveTime = currentTimeMillis;
        // The waiting screen ignores movement, but the press still counts against the gap.
        if (state == 2)
        {
            return;
        }
        // Key codes 1, 2, 5 and 6 move up, left, right and down; with orientation 1 each maps to
        // the opposite move.
        switch (i1)
        {
            case 1:
                if (orientation == 0)
                {
                    moveUp();
                }
                else
                {
                    moveDown();
                }
                break;
            case 2:
                if (orientation == 0)
                {
                    moveLeft();
                }
                else
                {
                    moveRight();
                }
                break;
            case 5:
                if (orientation == 0)
                {
                    moveRight();
                }
                else
                {
                    moveLeft();
                }
                break;
            case 6:
                if (orientation == 0)
                {
                    moveDown();
                }
                else
                {
                    moveUp();
                }
                break;
        }
    }

    // === 按键释放处理 ===
    public void keyReleased(int i, int i1)
    {
        // Command -7 opens a confirmation dialog and sets nextScreen to 7; the key still falls
        // through to the push switch.
        if (i == -7)
        {
            this.canvas.setDialog(1, "\u656c\u544a",
                    "\u73b0\u5728\u9000\u51fa\u5c06\u5f3a\u884c\u6263\u5206,\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                    "\u786e \u5b9a", null, "\u53d6 \u6d88", 1);
            GameCanvas.nextScreen = 7;
        }
        // Releases count pushes. Key 1 tests orientation == 1 and the others orientation == 0,
        // which agree for the values 0 and 1.
        switch (i1)
        {
            case 1:
                if (orientation == 1)
                {
                    pushDown();
                }
                else
                {
                    pushUp();
                }
                break;
            case 2:
                if (orientation == 0)
                {
                    pushLeft();
                }
                else
                {
                    pushRight();
                }
                break;
            case 5:
                if (orientation == 0)
                {
                    pushRight();
                }
                else
                {
                    pushLeft();
                }
                break;
            case 6:
                if (orientation == 0)
                {
                    pushDown();
                }
                else
                {
                    pushUp();
                }
                break;
        }
    }

    // === 重置游戏 ===
    public void resetGame()
    {
        // Returns to the character menu with choice 0; the flags, timers and effects below are
        // zeroed so nothing carries over from a previous game.
        selectedIndex = 0;
        mode = 1;
        loading = false;
        for (int i = 0; i < 80; i++)
        {
            cellFlags[i] = 1;
        }
        for (int i = 0; i < 16; i++)
        {
            statusFlags[i] = 0;
        }
        dropDelay = 9;
        itemSprites.removeAllElements();
        leftAction = 0;
        rightAction = 0;
        upAction = 0;
        downAction = 0;
        blinkCounter = 0;
        orientation = 0;
        holdActive = 0;
        holdCounter = 0;
        holdRow = 0;
        holdColumn = 0;
        orientation = 0;
        orientationTimer = 0;
        pipeTimer = 0;
        stoneTimer = 0;
        shieldTimer = 0;
        shieldState = 3;
        trapTimer = 0;
        gainShown = 0;
        gainTimer = 0;
        lossShown = 0;
        lossTimer = 0;
        // The win needs 200 row shifts.
        targetRows = 200;
        stepCount = 0;
        shiftMode = 0;
        shiftPending = 0;
        frameCounter = 0;
        blinkPeriod = 0;
        // progress must already exist with at least four entries; handleInit creates it.
        for (int i = 0; i < 16; i++)
        {
            statusFlags[i] = 0;
            if (i < 4)
            {
                progress[i] = 0;
            }
        }
        // Clears rows topRow to rowCount - 1 of the per-cell arrays; rows outside that range keep
        // their values.
        for (int i = 0; i < columnCount; i++)
        {
            for (int j = topRow; j < rowCount; j++)
            {
                grid[j][i] = 0;
                visitedGrid[j][i] = 0;
                clearedGrid[j][i] = 0;
                hitCounts[j][i] = 0;
                lockedGrid[j][i] = 0;
                supportGrid[j][i] = 0;
                fallingGrid[j][i] = 0;
                idleTicks[j][i] = 0;
                pushCounts[j][i] = 0;
            }
        }
        // Cells become 18 pixels, which with the drawing offsets gives a 17-pixel step.
        cellWidth = 18;
        cellHeight = 18;
        // i offsets the layout and is 0 here. Indices below 70 (rows 0 to 6) are emptied; then
        // 70-73 type 5, 74-75 type 1, 76-82 type 5, 83-86 type 2, 87-91 type 5, 92-97 type 3,
        // 98-100 type 5, 101-108 type 4, 109 type 5, and 110-119 type 1. Row 12 is not assigned.
        int i = 0;
        for (int k = 0; k < totalCells; k++)
        {
            if (k < 70 + i)
            {
                grid[k / columnCount][k % columnCount] = 0;
            }
            else if (k < 74 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 76 + i)
            {
                grid[k / columnCount][k % columnCount] = 1;
            }
            else if (k < 80 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 83 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 87 + i)
            {
                grid[k / columnCount][k % columnCount] = 2;
            }
            else if (k < 90 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 92 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 98 + i)
            {
                grid[k / columnCount][k % columnCount] = 3;
            }
            else if (k < 100 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 101 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 109 + i)
            {
                grid[k / columnCount][k % columnCount] = 4;
            }
            else if (k < 110 + i)
            {
                grid[k / columnCount][k % columnCount] = 5;
            }
            else if (k < 120 + i)
            {
                grid[k / columnCount][k % columnCount] = 1;
            }
        }
        // Every cell starts supported until nextFrame recomputes support on the first frame.
        for (int k = 0; k < columnCount; k++)
        {
            for (int m = topRow; m < rowCount; m++)
            {
                supportGrid[m][k] = 1;
            }
        }
        // With selectedIndex just reset to 0, this picks image 25 and the chain below sets
        // tickLimit to 70.
        player = new SpriteSheet(selectedIndex, getImages()[25 + selectedIndex]);

        if (selectedIndex == 0)
        {
            tickLimit = 70;
        }
        else if (selectedIndex == 1)
        {
            tickLimit = 100;
        }
        else if (selectedIndex == 2)
        {
            tickLimit = 90;
        }
        else if (selectedIndex == 3)
        {
            tickLimit = 80;
        }

        player.state = defaultState;
        // 5 * 18 - 1 - 5 + 3 = 87, the drawing x of column 5.
        player.x = 5 * cellWidth - 1 - 5 + 3;
        player.y = 119;
        // The second assignment wins: 102 = 6 * 17, the drawing y of row 6.
        player.y = 102;
        player.frame = 2;
    }

    // === 结算方块（回溯查找相连的同色方块） ===
    public void settleBlock(int i)
    {
        // Depth-first walk from cell i through unlocked, unvisited cells of the same type, trying
        // up, right, down, then left. A cell joins group only when none of those is left, and the
        // walk then goes back to the cell it came from.
        workStack.push(new Integer(i));
        while (!workStack.empty())
        {
            int intValue = ((Integer) workStack.pop()).intValue();
            int row = intValue / columnCount;
            int col = intValue % columnCount;
            int upRow = row - 1;
            int sameCol = col;
            if (upRow >= 0 && grid[upRow][sameCol] == grid[row][col] && visitedGrid[upRow][sameCol] == 0 && lockedGrid[upRow][sameCol] == 0)
            {
                backtrackStack.push(new Integer(intValue));
                int upIndex = upRow * columnCount + sameCol;
                // From here on workStack and backtrackStack are the same object, so the pop loop at the
                // end of this method empties both.
                workStack = backtrackStack;
                workStack.push(new Integer(upIndex));
                visitedGrid[row][col] = 1;
                visitedGrid[upRow][sameCol] = 1;
            }
            else
            {
                int sameRow = row;
                int rightCol = col + 1;
                if (rightCol < columnCount && grid[sameRow][rightCol] == grid[row][col] && visitedGrid[sameRow][rightCol] == 0 && lockedGrid[sameRow][rightCol] == 0)
                {
                    backtrackStack.push(new Integer(intValue));
                    int rightIndex = sameRow * columnCount + rightCol;
                    workStack = backtrackStack;
                    workStack.push(new Integer(rightIndex));
                    visitedGrid[row][col] = 1;
                    visitedGrid[sameRow][rightCol] = 1;
                }
                else
                {
                    int downRow = row + 1;
                    int downCol = col;
                    if (downRow <= rowCount && grid[downRow][downCol] == grid[row][col] && visitedGrid[downRow][downCol] == 0 && lockedGrid[downRow][downCol] == 0)
                    {
                        backtrackStack.push(new Integer(intValue));
                        int downIndex = downRow * columnCount + downCol;
                        workStack = backtrackStack;
                        workStack.push(new Integer(downIndex));
                        visitedGrid[row][col] = 1;
                        visitedGrid[downRow][downCol] = 1;
                    }
                    else
                    {
                        int sameRow2 = row;
                        int leftCol = col - 1;
                        if (leftCol >= 0 && grid[sameRow2][leftCol] == grid[row][col] && visitedGrid[sameRow2][leftCol] == 0 && lockedGrid[sameRow2][leftCol] == 0)
                        {
                            backtrackStack.push(new Integer(intValue));
                            int leftIndex = sameRow2 * columnCount + leftCol;
                            workStack = backtrackStack;
                            workStack.push(new Integer(leftIndex));
                            visitedGrid[row][col] = 1;
                            visitedGrid[sameRow2][leftCol] = 1;
                        }
                        else
                        {
                            group.addElement(new Integer(row * columnCount + col));
                            clearedTotal++;
                        }
                    }
                }
            }
        }
        // The start cell's fallingGrid flag chooses the rule applied to the group.
        if (fallingGrid[i / columnCount][i % columnCount] != 1)
        {
            // Not falling: if any member is supported the whole group becomes supported; if none
            // is, members are only marked cleared, so the group drops in the falling pass.
            boolean blocked = false;
            for (int k = 0; k < group.size(); k++)
            {
                int intValue = ((Integer) group.elementAt(k)).intValue();
                int gr = intValue / columnCount;
                int gc = intValue % columnCount;
                visitedGrid[gr][gc] = 0;
                clearedGrid[gr][gc] = 1;
                lockedGrid[gr][gc] = 0;
                fallingGrid[gr][gc] = 0;
                if (supportGrid[gr][gc] == 1)
                {
                    blocked = true;
                    break;
                }
            }
            if (blocked)
            {
                for (int k = 0; k < group.size(); k++)
                {
                    int intValue = ((Integer) group.elementAt(k)).intValue();
                    int gr = intValue / columnCount;
                    int gc = intValue % columnCount;
                    visitedGrid[gr][gc] = 0;
                    clearedGrid[gr][gc] = 1;
                    lockedGrid[gr][gc] = 0;
                    supportGrid[gr][gc] = 1;
                    fallingGrid[gr][gc] = 0;
                }
            }
        }
        else if (downAction != 1 && leftAction != 1 && rightAction != 1 && upAction != 1)
        {
            // A landed group of four or more is locked for clearing; a smaller one becomes
            // supported and stays, e.g. three same-type blocks remain.
            if (group.size() >= 4)
            {
                for (int k = 0; k < group.size(); k++)
                {
                    int intValue = ((Integer) group.elementAt(k)).intValue();
                    int gr = intValue / columnCount;
                    int gc = intValue % columnCount;
                    lockedGrid[gr][gc] = 1;
                    hitCounts[gr][gc] = 0;
                    visitedGrid[gr][gc] = 0;
                    clearedGrid[gr][gc] = 1;
                    supportGrid[gr][gc] = 0;
                    fallingGrid[gr][gc] = 0;
                }
            }
            else
            {
                for (int k = 0; k < group.size(); k++)
                {
                    int intValue = ((Integer) group.elementAt(k)).intValue();
                    int gr = intValue / columnCount;
                    int gc = intValue % columnCount;
                    lockedGrid[gr][gc] = 0;
                    visitedGrid[gr][gc] = 0;
                    clearedGrid[gr][gc] = 1;
                    supportGrid[gr][gc] = 1;
                    fallingGrid[gr][gc] = 0;
                }
            }
        }
        else
        {
            // Reached when any direction flag is 1, which means a dig this frame, and the whole
            // group is then locked whatever its size. downAction is only advanced after the
            // support passes in nextFrame, so blocks that land in that same frame also end up here.
            for (int k = 0; k < group.size(); k++)
            {
                int intValue = ((Integer) group.elementAt(k)).intValue();
                int gr = intValue / columnCount;
                int gc = intValue % columnCount;
                lockedGrid[gr][gc] = 1;
                hitCounts[gr][gc] = 0;
                visitedGrid[gr][gc] = 0;
                clearedGrid[gr][gc] = 1;
                supportGrid[gr][gc] = 0;
                fallingGrid[gr][gc] = 0;
            }
        }
        // Both lists are emptied so the next call starts fresh.
        group.removeAllElements();
        while (!backtrackStack.empty())
        {
            backtrackStack.pop();
        }
    }

    // === 每帧逻辑更新 ===
    public void nextFrame()
    {
        // Per-frame update. loading is true only while handleMapCommand runs inside onMessage.
        if (loading)
        {
            canvas.fullRedraws = 2;
        }
        if (state != 1)
        {
            return;
        }
        // The index is decremented after a removal so the element moving into slot i is not
        // skipped.
        for (int i = 0; i < itemSprites.size(); i++)
        {
            ((MovingSprite) itemSprites.elementAt(i)).setTarget(player);
            if (!((MovingSprite) itemSprites.elementAt(i)).step())
            {
                itemSprites.removeElementAt(i--);
                // Received items take effect only when the player is not in stuckState. Item 11
                // costs 10 oxygen, which is 100 tenths.
                if (player.state != stuckState)
                {
                    switch (pendingItem)
                    {
                        case 11:
                            player.oxygenUsed += 100;
                            lossShown = 100;
                            lossTimer = 15;
                            break;
                        case 14:
                            statusFlags[14] = 1;
                            statusFlags[13] = 0;
                            pipeTimer = 0;
                            stoneTimer = 0;
                            // Item 14 lengthens the key gap by half, e.g. 70 becomes 105, and
                            // clears item 13's flag.
                            tickLimit = tickLimit * 3 / 2;
                            break;
                        case 15:
                            statusFlags[15] = 1;
                            orientationTimer = 0;
                            orientation = 1;
                            break;
                    }
                }
            }
        }
        // Digs run only while no row shift is pending.
        if (shiftMode == 0)
        {
            // 右侧挖掘
            if (rightAction == 1)
            {
                // Digging right: a type 5 block is locked at once and its cost applied. Any other
                // cell goes through settleBlock with the cell flagged as falling, and since
                // rightAction is 1 the whole same-type group is locked whatever its size.
                int col = (player.x + player.width / 2) / (player.width - 1) + 1;
                int row = (player.y + player.height / 2) / (player.height - 1);
                fallingGrid[row][col] = 1;
                if (grid[row][col] == 5)
                {
                    lockedGrid[row][col] = 1;
                    hitCounts[row][col] = 0;
                    triggerTile(row, col);
                }
                else
                {
                    settleBlock(row * columnCount + col);
                }
                fallingGrid[row][col] = 0;
                rightAction = 5;
                player.frame = 7;
            }
            else if (rightAction == 5)
            {
                rightAction = 0;
                player.frame = 6;
            }
            else if (rightAction == 4)
            {
                rightAction = 5;
                player.frame = 7;
            }
            // 左侧挖掘
            if (leftAction == 1)
            {
                // Digging left works like digging right, with frame 5 and the left neighbour.
                int col = (player.x + player.width / 2) / (player.width - 1) - 1;
                int row = (player.y + player.height / 2) / (player.height - 1);
                fallingGrid[row][col] = 1;
                if (grid[row][col] == 5)
                {
                    lockedGrid[row][col] = 1;
                    hitCounts[row][col] = 0;
                    triggerTile(row, col);
                }
                else
                {
                    settleBlock(row * columnCount + col);
                }
                fallingGrid[row][col] = 0;
                leftAction = 5;
                player.frame = 5;
            }
            else if (leftAction == 5)
            {
                leftAction = 0;
                player.frame = 4;
            }
            else if (leftAction == 4)
            {
                leftAction = 5;
                player.frame = 5;
            }
            // 上方挖掘
            if (upAction == 1)
            {
                // Digging up works the same way on the cell above.
                int col = (player.x + player.width / 2) / (player.width - 1);
                int row = (player.y + player.height / 2) / (player.height - 1) - 1;
                fallingGrid[row][col] = 1;
                if (grid[row][col] == 5)
                {
                    lockedGrid[row][col] = 1;
                    hitCounts[row][col] = 0;
                    triggerTile(row, col);
                }
                else
                {
                    settleBlock(row * columnCount + col);
                }
                fallingGrid[row][col] = 0;
                upAction = 2;
                player.frame = 1;
            }
            else if (upAction == 2)
            {
                player.frame = 0;
                upAction = 0;
            }
            else if (upAction == 3)
            {
                player.frame = 1;
                upAction = 2;
            }
        }
        // 左移动画
        if (leftAction == 2 && shiftMode == 0)
        {
            player.x -= 9;
            player.frame = 5;
            leftAction = 3;
            player.bumping = 0;
        }
        else if (leftAction == 3)
        {
            player.x -= 8;
            player.frame = 4;
            leftAction = 0;
        }
        // 右移动画
        if (rightAction == 2 && shiftMode == 0)
        {
            player.x += 9;
            player.frame = 7;
            rightAction = 3;
            player.bumping = 0;
        }
        else if (rightAction == 3)
        {
            player.x += 8;
            player.frame = 6;
            rightAction = 0;
        }
        // Each frame in state 1 costs one tenth, so 10 frames use 1 oxygen.
        player.oxygenUsed++;
        // Reaching targetRows (200 rows) with oxygen left reports 100% and a win. State 2 makes
        // later calls return early.
        if (stepCount >= targetRows)
        {
            // The finish message carries 0 as its last field here and 1 on failure.
            if (player.oxygenUsed / 10 <= player.oxygen)
            {
                state = 2;
                progress[0] = 100;
                canvas.connection.enqueue(new String[]
                {
                    new StringBuffer().append(commandTags[1]).append(' ').append("1").toString(), new StringBuffer().append("").append(playerIds[0]).toString(), new StringBuffer().append("").append(progress[0]).toString()
                });
                canvas.connection.enqueue(new String[]
                {
                    new StringBuffer().append(commandTags[0]).append(' ').append(2).toString(), "0", "0"
                });
            }
        }
        else if (player.oxygenUsed / 10 > player.oxygen)
        {
            canvas.connection.enqueue(new String[]
            {
                new StringBuffer().append(commandTags[0]).append(' ').append(2).toString(), "0", "1"
            });
            countdown = 30;
            state = 3;
            return;
        }
        if (player.state == trapState)
        {
            // At tickLimit 100 the count must pass 100, so the trap lasts 101 frames.
            trapTimer++;
            if (trapTimer > 10000 / tickLimit)
            {
                player.state = defaultState;
                trapTimer = 0;
                statusFlags[10] = 0;
            }
        }
        if (player.state == shieldState)
        {
            shieldTimer++;
            if (shieldTimer > 10000 / tickLimit)
            {
                player.state = defaultState;
                shieldTimer = 0;
                statusFlags[12] = 0;
            }
        }
        // At tickLimit 100 this resets tickLimit every 101 frames whether or not item 13 is
        // active.
        stoneTimer++;
        if (stoneTimer > 10000 / tickLimit)
        {
            if (selectedIndex == 0)
            {
                tickLimit = 70;
            }
            else if (selectedIndex == 1)
            {
                tickLimit = 100;
            }
            else if (selectedIndex == 2)
            {
                tickLimit = 100;
            }
            else if (selectedIndex == 3)
            {
                tickLimit = 70;
            }
            statusFlags[13] = 0;
            stoneTimer = 0;
        }
        // Same as stoneTimer, clearing item 14's flag.
        pipeTimer++;
        if (pipeTimer > 10000 / tickLimit)
        {
            if (selectedIndex == 0)
            {
                tickLimit = 70;
            }
            else if (selectedIndex == 1)
            {
                tickLimit = 100;
            }
            else if (selectedIndex == 2)
            {
                tickLimit = 100;
            }
            else if (selectedIndex == 3)
            {
                tickLimit = 70;
            }
            statusFlags[14] = 0;
            pipeTimer = 0;
        }
        if (orientation == 1)
        {
            orientationTimer++;
            if (orientationTimer > 10000 / tickLimit)
            {
                orientation = 0;
                orientationTimer = 0;
                statusFlags[15] = 0;
            }
        }
        // 计算支撑：空格无支撑，最底行有支撑
        for (int col = 0; col < columnCount; col++)
        {
            for (int row = topRow; row < rowCount; row++)
            {
                if (grid[row][col] == 0)
                {
                    supportGrid[row][col] = 0;
                }
                else if (row == rowCount - 1)
                {
                    supportGrid[row][col] = 1;
                }
            }
        }
        // 自下而上、自左向右传递支撑
        for (int col = 0; col < columnCount; col++)
        {
            // A block is supported if the cell below is, or if its left neighbour is supported and
            // of the same type; going left to right lets support spread rightward along a run of
            // one type.
            for (int row = rowCount - 2; row >= topRow; row--)
            {
                if (supportGrid[row + 1][col] == 1)
                {
                    if (grid[row][col] != 0)
                    {
                        supportGrid[row][col] = 1;
                    }
                    else
                    {
                        supportGrid[row][col] = 0;
                    }
                }
                else if (grid[row][col] != 0)
                {
                    if (col == 0)
                    {
                        supportGrid[row][col] = 0;
                    }
                    else if (supportGrid[row][col - 1] == 1 && grid[row][col] == grid[row][col - 1])
                    {
                        supportGrid[row][col] = 1;
                    }
                    else
                    {
                        supportGrid[row][col] = 0;
                    }
                }
                else
                {
                    supportGrid[row][col] = 0;
                }
            }
        }
        // 自右向左传递支撑，落地的方块进行结算
        for (int col = columnCount - 1; col >= 0; col--)
        {
            for (int row = rowCount - 2; row >= topRow; row--)
            {
                // Mirror pass so support also spreads leftward. A falling block that is supported
                // here has landed and goes to settleBlock; with no dig flag at 1 its group is
                // locked when it has four or more blocks.
                if (supportGrid[row + 1][col] == 1)
                {
                    if (grid[row][col] != 0)
                    {
                        supportGrid[row][col] = 1;
                        if (fallingGrid[row][col] == 1)
                        {
                            settleBlock(row * columnCount + col);
                            fallingGrid[row][col] = 0;
                        }
                    }
                    else
                    {
                        supportGrid[row][col] = 0;
                    }
                }
                else if (grid[row][col] != 0)
                {
                    if (supportGrid[row][col] == 0)
                    {
                        if (col == columnCount - 1)
                        {
                            supportGrid[row][col] = 0;
                        }
                        else if (supportGrid[row][col + 1] == 1 && grid[row][col] == grid[row][col + 1])
                        {
                            supportGrid[row][col] = 1;
                        }
                        else
                        {
                            supportGrid[row][col] = 0;
                        }
                    }
                    if (supportGrid[row][col] == 1 && fallingGrid[row][col] == 1)
                    {
                        settleBlock(row * columnCount + col);
                        fallingGrid[row][col] = 0;
                    }
                }
                else
                {
                    supportGrid[row][col] = 0;
                }
            }
        }
        // Any unlocked block still unsupported and not settled this frame is settled with its
        // falling flag cleared, so its group takes support from any supported member or else is
        // left to fall.
        for (int col = columnCount - 1; col >= 0; col--)
        {
            for (int row = rowCount - 1; row >= topRow; row--)
            {
                if (supportGrid[row][col] == 0 && grid[row][col] != 0 && lockedGrid[row][col] == 0 && clearedGrid[row][col] == 0)
                {
                    fallingGrid[row][col] = 0;
                    settleBlock(row * columnCount + col);
                }
            }
        }
        for (int col = 0; col < columnCount; col++)
        {
            for (int row = topRow; row < rowCount; row++)
            {
                visitedGrid[row][col] = 0;
                clearedGrid[row][col] = 0;
            }
        }
        // Falling flags are cleared each frame for rows topRow + 1 to rowCount - 1; the drop loop
        // below sets them again, so the next frame's support passes see only blocks that just
        // moved.
        for (int col = 0; col < columnCount; col++)
        {
            for (int row = topRow; row < rowCount - 1; row++)
            {
                fallingGrid[row + 1][col] = 0;
            }
        }
        // While holdCounter is 1 to 9, column holdColumn is held up from row holdRow to topRow. On
        // the 10th frame the hold ends.
        if (holdActive == 1)
        {
            holdCounter++;
            if (holdCounter < 10)
            {
                for (int k1 = holdRow; k1 >= topRow; k1--)
                {
                    supportGrid[k1][holdColumn] = 1;
                }
            }
            else
            {
                holdCounter = 0;
                holdActive = 0;
            }
        }
        // 悬空方块下落
        for (int col = 0; col < columnCount; col++)
        {
            for (int row = rowCount - 2; row >= topRow; row--)
            {
                if (supportGrid[row][col] == 0 && grid[row][col] != 0 && lockedGrid[row][col] == 0)
                {
                    idleTicks[row][col]++;
                    // A block drops one row when its wait is over or it was already moving, and
                    // only into an empty cell; the new cell is marked as falling for the landing
                    // checks.
                    if ((idleTicks[row][col] >= (10 - dropDelay) * 100 / tickLimit || movedFlags[row][col]) && idleTicks[row][col] % 1 == 0
                            && grid[row + 1][col] == 0)
                    {
                        movedFlags[row + 1][col] = true;
                        // After stepCount passes 4, the first drop lowers dropDelay to 2 for the
                        // rest of the game.
                        if (stepCount > 4)
                        {
                            dropDelay = 2;
                        }
                        grid[row + 1][col] = grid[row][col];
                        fallingGrid[row + 1][col] = 1;
                        grid[row][col] = 0;
                        lockedGrid[row + 1][col] = lockedGrid[row][col];
                    }
                }
                else
                {
                    movedFlags[row][col] = false;
                    idleTicks[row][col] = 0;
                }
            }
        }
        // 玩家所在格子的碰撞
        if (player.state != defaultState && player.state != shieldState)
        {
            // stuckState: every unlocked block above the player in its column and in the
            // neighbouring columns (two columns at an edge) becomes locked type 1 and clears over
            // the next two paints.
            if (player.state == stuckState)
            {
                int centerX = player.x + player.width / 2;
                int row = (player.y + player.height / 2) / (player.height - 1);
                int col = centerX / (player.width - 1);
                // A centre past the last column ends the frame here, skipping the shift and dig
                // logic below.
                if (col >= columnCount)
                {
                    return;
                }
                if (col == 0)
                {
                    for (int c = 0; c < 2; c++)
                    {
                        for (int r = row; r >= topRow; r--)
                        {
                            if (grid[r][c] != 0 && lockedGrid[r][c] == 0)
                            {
                                lockedGrid[r][c] = 1;
                                hitCounts[r][c] = 0;
                                grid[r][c] = 1;
                            }
                        }
                    }
                }
                else if (col == columnCount - 1)
                {
                    for (int c = columnCount - 2; c < columnCount; c++)
                    {
                        for (int r = row; r >= topRow; r--)
                        {
                            if (grid[r][c] != 0 && lockedGrid[r][c] == 0)
                            {
                                lockedGrid[r][c] = 1;
                                hitCounts[r][c] = 0;
                                grid[r][c] = 1;
                            }
                        }
                    }
                }
                else
                {
                    for (int c = col - 1; c < col + 2; c++)
                    {
                        for (int r = row; r >= topRow; r--)
                        {
                            if (grid[r][c] != 0 && lockedGrid[r][c] == 0)
                            {
                                lockedGrid[r][c] = 1;
                                hitCounts[r][c] = 0;
                                grid[r][c] = 1;
                            }
                        }
                    }
                }
            }
            else if (player.state == trapState)
            {
                // A trapped player locks and converts its own column from its row up to topRow
                // every frame, so blocks that move into that span are cleared too.
                int centerX = player.x + player.width / 2;
                int row = (player.y + player.height / 2) / (player.height - 1);
                int col = centerX / (player.width - 1);
                if (col >= columnCount)
                {
                    return;
                }
                for (int r = row; r >= topRow; r--)
                {
                    if (grid[r][col] != 0 && lockedGrid[r][col] == 0)
                    {
                        lockedGrid[r][col] = 1;
                        hitCounts[r][col] = 0;
                        grid[r][col] = 1;
                    }
                }
            }
        }
        else
        {
            // Default and shield states check only the player's own cell; the double loop finds it
            // by comparing each cell with row and col.
            int centerX = player.x + player.width / 2;
            int row = (player.y + player.height / 2) / (player.height - 1);
            int col = centerX / (player.width - 1);
            if (col >= columnCount)
            {
                return;
            }
            for (int c = 0; c < columnCount; c++)
            {
                for (int r = topRow; r < rowCount; r++)
                {
                    // A solid block in the player's cell traps the player in stuckState and locks
                    // that cell.
                    if (row == r && col == c && (grid[r][c] == 1 || grid[row][col] == 16 || grid[r][c] == 2
                            || grid[r][c] == 3 || grid[r][c] == 4 || grid[r][c] == 5) && lockedGrid[row][col] == 0)
                    {
                        player.state = stuckState;
                        shieldTimer = 0;
                        statusFlags[12] = 0;
                        player.frame = 8;
                        lockedGrid[row][col] = 1;
                        return;
                    }
                    // Any other non-empty cell except types 8 and 9 is collected: it is locked,
                    // its effect is triggered, and the column above is held up through holdActive.
                    if (row == r && col == c && grid[row][col] != 0 && grid[row][col] != 8 && grid[row][col] != 9
                            && lockedGrid[row][col] == 0)
                    {
                        lockedGrid[r][c] = 1;
                        hitCounts[r][c] = 0;
                        holdActive = 1;
                        holdRow = r - 1;
                        holdColumn = c;
                        holdCounter = 0;
                        player.bumping = 0;
                        triggerTile(r, c);
                        return;
                    }
                }
            }
        }
        // Computed after the moves above, so the shift and dig checks use the player's current
        // cell.
        int playerCol = (player.x + player.width / 2) / (player.width - 1);
        int belowRow = (player.y + player.height / 2) / (player.height - 1) + 1;
        // 下降一行：整体上移并在底部生成新行
        if (shiftPending > 0)
        {
            // Each unlocked cell from topRow + 1 down moves one row up, leaving the bottom row
            // empty for the new row; locked cells keep their place.
            stepCount++;
            shiftPending = 0;
            shiftMode = 0;
            for (int c = 0; c < columnCount; c++)
            {
                for (int r = topRow + 1; r < rowCount; r++)
                {
                    if (lockedGrid[r][c] == 0)
                    {
                        grid[r - 1][c] = grid[r][c];
                        grid[r][c] = 0;
                        lockedGrid[r - 1][c] = lockedGrid[r][c];
                    }
                }
            }
            for (int c = 0; c < columnCount; c++)
            {
                // Push counts do not move with the rows; only the row below the player is reset.
                pushCounts[belowRow][c] = 0;
            }
            // In the five shifts before each multiple of 100 (95 to 99 and 195 to 199) the whole
            // new row is type 16.
            int specialRow = 0;
            for (int c = 0; c < columnCount; c++)
            {
                for (int stage = 1; stage < 3; stage++)
                {
                    if (stepCount >= 100 * stage - 5 && stepCount < 100 * stage)
                    {
                        specialRow = 1;
                        break;
                    }
                }
                if (specialRow == 1)
                {
                    grid[rowCount - 1][c] = 16;
                }
                else
                {
                    // Other columns: a layoutRandom draw above 10 of 0 to 49 (39 in 50) gives a
                    // common type 1 to 4; otherwise a second draw above 9 gives type 5, 6 or 7;
                    // otherwise an item 10 to 15, unless the left, right or upper neighbour holds
                    // 10 or more, which gives type 1.
                    if (c != playerCol)
                    {
                        if ((layoutRandom.nextInt() >>> 1) % 50 > 10)
                        {
                            grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % (typeCount - 3) + 1;
                            supportGrid[rowCount - 1][c] = 1;
                        }
                        else if ((layoutRandom.nextInt() >>> 1) % 50 > 9)
                        {
                            grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % 3 + 4 + 1;
                            supportGrid[rowCount - 1][c] = 1;
                        }
                        else
                        {
                            if (c == 0)
                            {
                                if (grid[rowCount - 1][c + 1] < 10 && grid[rowCount - 2][c] < 10)
                                {
                                    grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % 6 + 10;
                                }
                                else
                                {
                                    grid[rowCount - 1][c] = 1;
                                }
                            }
                            else if (c == columnCount - 1)
                            {
                                if (grid[rowCount - 1][c - 1] < 10 && grid[rowCount - 2][c] < 10)
                                {
                                    grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % 6 + 10;
                                }
                                else
                                {
                                    grid[rowCount - 1][c] = 1;
                                }
                            }
                            else if (grid[rowCount - 1][c - 1] < 10 && grid[rowCount - 1][c + 1] < 10 && grid[rowCount - 2][c] < 10)
                            {
                                grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % 6 + 10;
                            }
                            else
                            {
                                grid[rowCount - 1][c] = 1;
                            }
                            supportGrid[rowCount - 1][c] = 1;
                        }
                    }
                    else if ((layoutRandom.nextInt() >>> 1) % 14 > 1)
                    {
                        grid[rowCount - 1][c] = (typeRandom.nextInt() >>> 1) % (typeCount - 3) + 1;
                        supportGrid[rowCount - 1][c] = 1;
                    }
                    else
                    {
                        grid[rowCount - 1][playerCol] = 5;
                        supportGrid[rowCount - 1][playerCol] = 1;
                    }
                    if (grid[rowCount - 1][c] == 0)
                    {
                        grid[rowCount - 1][c] = 1;
                    }
                    // In the shifts 88 to 94 and 188 to 194, type 1 cells in the new row become
                    // type 2.
                    for (int stage = 1; stage < 3; stage++)
                    {
                        if (stepCount >= 100 * stage - 12 && stepCount < 100 * stage - 5 && grid[rowCount - 1][c] == 1)
                        {
                            grid[rowCount - 1][c] = 2;
                        }
                    }
                }
            }
        }
        // An open cell below and no bump in progress start a shift, done at the start of the next
        // frame. Progress stepCount / 2 is sent before stepCount grows, e.g. 37 rows report 18.
        if (grid[belowRow][playerCol] != 1 && grid[belowRow][playerCol] != 2 && grid[belowRow][playerCol] != 3 && grid[belowRow][playerCol] != 4 && grid[belowRow][playerCol] != 5
                && grid[belowRow][playerCol] != 16 && player.bumping == 0)
        {
            shiftMode = 1;
            shiftPending++;
            progress[0] = stepCount / 2;
            canvas.connection.enqueue(new String[]
            {
                new StringBuffer().append(commandTags[1]).append(' ').append("1").toString(), new StringBuffer().append("").append(playerIds[0]).toString(), new StringBuffer().append("").append(progress[0]).toString()
            });
        }
        else if (downAction == 1)
        {
            fallingGrid[belowRow][playerCol] = 1;
            if (grid[belowRow][playerCol] == 5)
            {
                lockedGrid[belowRow][playerCol] = 1;
                hitCounts[belowRow][playerCol] = 0;
                triggerTile(belowRow, playerCol);
            }
            else
            {
                settleBlock(belowRow * columnCount + playerCol);
            }
            fallingGrid[belowRow][playerCol] = 0;
            downAction = 2;
            player.frame = 3;
        }
        else if (downAction == 2)
        {
            downAction = 0;
            player.frame = 2;
        }
        else if (downAction == 3)
        {
            downAction = 2;
            player.frame = 3;
        }
        // stuckState lasts 21 frames showing frame 8, then the player returns to the default
        // state.
        if (player.state == stuckState)
        {
            player.frame = 8;
            stuckTimer++;
            if (stuckTimer > 20)
            {
                stuckTimer = 0;
                player.state = defaultState;
                player.frame = 2;
            }
        }
    }
}
