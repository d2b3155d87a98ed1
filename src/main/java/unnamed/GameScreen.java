/*
 * Runs the main game screen of the phone client. At start it unpacks images and a command-name
 * table from bundled resources, restores saved settings from record stores, and builds the lists
 * and text panels. Server messages arrive through onMessage as string arrays whose first element
 * is matched against commandNames, and the handlers update rooms, invites, board images and cells.
 * Key presses go through handleKey, which routes first by uiState (dialog, action menu, text
 * panels) and then by GameCanvas.screenId. updateFrame ticks timers and animations at no less than
 * 100 ms per frame, and paint draws the board layer or the overlays depending on which Graphics it
 * gets.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import AIM.pkon.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shares state with GameCanvas through static fields such as screenId, nextScreen, fontHeight and
 * smallFont, and with the attached canvas object. Screen numbers used here must therefore match
 * the ones the canvas switches between.
 */
public final class GameScreen extends SpriteCanvas implements GameText, GameListener {
	private int avatarHeight;
	private int bannerHeight;
	private static String gameCode = "USP15";

	public static String[] menuLabels = { "登 陆", "注 册", "设 置", "帮 助", "离 开" };

	/**
	 * Keys are ignored while this is 5, except on screens 3, 7, 21 and 22. A soft-right press
	 * while paused resets it to 0 and unpauses.
	 */
	private int dialogState;

	/**
	 * Filled in start from the /qpa resource. Code elsewhere uses fixed indexes: 0 for button and
	 * indicator strips, 10 for digits, 22 to 30 for board backgrounds. The order of images in the
	 * resource must therefore stay the same.
	 */
	private static Image[] images2;
	private short[] imageSizes;
	/**
	 * Byte position in /qpb where the first packed image body begins. loadImage adds the sizes of
	 * all earlier table entries to it.
	 */
	private int resourceOffset;
	private short[] resourceIds;
	private short[] resourceSizes;
	/**
	 * Maps a Short id to either an Image restored from record store "b" or a PackedSprite built by
	 * registerSprites. getResource looks here before it falls back to loadImage.
	 */
	private Hashtable imageCache = new Hashtable();

	private PackedSprite buttonOk;

	private PackedSprite buttonNext;

	private PackedSprite buttonCancel;

	private PackedSprite challengeAvatarA;

	private PackedSprite challengeAvatarB;

	private int lineHeight;

	private PackedSprite defaultAvatar;

	private boolean inRoom;

	private boolean highFps;

	private boolean paused;

	/**
	 * Set to 2 when highFps is true and to 1 otherwise on every redraw request. drawScreen draws a
	 * waiting draw or undo dialog only while this is above zero.
	 */
	private int frameState;

	/**
	 * 0 means nothing is open, 1 to 6 the popup menu (4 is the action menu), 7 a dialog, and 8 to
	 * 13 text panels. handleKey and drawCurrentPanel check it before looking at the screen id.
	 */
	private int uiState;

	private int roomPromptState;

	/**
	 * Frame counter shared by several screens. Its range depends on the screen: 0..99, 0..5, 0..39
	 * or 0..7 in updateFrame.
	 */
	private int effectFrame;

	private int backdropFrame;

	private ScrollText panelMain;

	private ScrollText panelSetting;

	private ScrollText panelMenu;

	private ScrollText panelInfo;

	private ScrollText panelRules;

	private ScrollText panelHelp;

	private ScrollText panelAbout;

	private Vector[] hiddenLayers = new Vector[2];

	/**
	 * One Vector per tab of the rules, help and about view, each holding its ScrollText, in tab
	 * order.
	 */
	private Vector[] screenLayers = new Vector[3];
	/**
	 * Holds the friend list and the room list, one per tab. handleTextPanelKey points
	 * activeLayerStack at it when it rebuilds the friend tab strip.
	 */
	private Vector[] activeLayers = new Vector[2];

	private ListMenu listFriends;
	private ListMenu listRooms;
	private ListMenu listPlayers;
	private ScrollText panelChat;
	private TextScroller chatBox;
	private String[] commandNames;
	private String platform;
	private String[] userInfo;
	/**
	 * Index into roomTypes and roomNames of the room type shown in the chat box. The star key
	 * sends roomTypes[currentIndex].
	 */
	private int currentIndex;
	private int selectedIndex;
	private short[] roomTypes;
	private String[] roomNames;
	private String[] friendNames;
	public String playerName = "";
	private String playerId = "";
	/**
	 * Index into friendIds of the friend being removed. The friend list widget is offset by one
	 * against friendIds, so the removal uses pendingCount + 1 there.
	 */
	private int pendingCount;
	private boolean quickReply;
	/**
	 * Position in the parallel arrays inviterIds and inviteNames of the request now on screen.
	 * Both arrays are dropped once every request has been answered.
	 */
	private int pendingIndex;
	private int[] inviterIds;
	private String[] inviteNames;
	private int feedbackIndex;
	private String[] feedbackMessages;
	private int[] friendIds;
	private int matchId;
	private int seatNo;
	private int[] seatUserIds;
	private int roomSelected;
	private int roomScroll;
	/**
	 * Index in the room list of the entry with type 18000. That entry gets icon 13, and leaving it
	 * with soft-right from the info screen closes the connection instead of returning to screen 2.
	 */
	private int selfRoomIndex = -1;
	private short[] roomTypesList;
	private String[] roomTitles;
	private int[] roomMaxPlayers;
	private int[] roomIcons;
	private int cellIndex;
	private int cellOffset;

	/**
	 * Jagged arrays filled by handleRoomList: the first index is the room and the second the
	 * player. All seven arrays share the same lengths for a given room.
	 */
	private String[][] playerNamesByRoom;
	private String[][] playerLevels;
	private byte[][][] playerKeys;
	private int[][] playerCounts;
	private int[][] playerCapacities;
	private String[][] playerStatus;
	private String[][] playerLabels;
	private boolean joinedRoom;
	private int pendingRoomIndex = -1;
	private boolean showScore;
	private int scoreX;
	private int scoreY;
	private int scoreGap;
	private int boardX;
	private int boardY;
	private Image boardImage;
	private Graphics boardGraphics;

	/**
	 * Packed per-cell flags: bit 0 selected, bit 1 marked, bit 2 enabled, bit 3 animated, bits 4
	 * to 19 the image id or number, and bits 20 to 22 the animation frame.
	 */
	private int[] cellFlags;
	/**
	 * Packed per-cell layout: bits 0 to 8 x, bits 9 to 17 y, bits 18 to 22 group, bits 23 to 27
	 * column, and bits 28 to 30 type. So x and y lie in 0..511, group and column in 0..31, and
	 * type in 0..7.
	 */
	private int[] cellData;
	/**
	 * Once setCellImage has run, only one of cellImages and cellSprites is non-null for a cell.
	 * drawCellSprite uses the sprite whenever the image slot is null.
	 */
	private Image[] cellImages;
	private PackedSprite[] cellSprites;
	/**
	 * Row-by-column table of cell indexes built from each cell's group and column, with -1 for
	 * holes. handleGameKey uses it for arrow-key navigation.
	 */
	private int[][] cellGrid;
	/**
	 * When true, trySelectCell also accepts disabled cells. Selection message action 1 sets it
	 * when its value is "0".
	 */
	private boolean pendingRequest;
	/**
	 * Currently selected cell, or -1 when there is none.
	 */
	private int selectedCell;
	private int roomMode;
	/**
	 * The limit and both clocks count tenths of a second. updateFrame takes one off per frame, and
	 * each frame lasts at least 100 ms.
	 */
	private int timeLimit;
	private int ownTimer;
	private int opponentTimer;
	private String ownTimeText;
	private String opponentTimeText;

	/**
	 * Source cell of a two-step move for cell type 3, or -1 while nothing is picked.
	 */
	private int markedCell = -1;
	/**
	 * Parallel to menuActionLabels. The id of the chosen action is what gets sent back to the
	 * server.
	 */
	private int[] menuActionIds;
	private String[] menuActionLabels;
	/**
	 * 1 while arrow keys move the selection and the own clock runs, 0 while the opponent clock
	 * runs, and -1 after a move or action has been queued.
	 */
	private int boardMode;
	/**
	 * -1 means no backdrop, and the soft-key menus only open then. 0 and 1 are the animated
	 * overlays of drawBackdrop.
	 */
	private int backgroundType;
	private String[] lobbyMenu = new String[4];
	private boolean pendingJoin;
	/**
	 * Six bytes in the layout parseAddress produces: four address parts, then the port high byte
	 * and low byte.
	 */
	private byte[] ownAddress = new byte[6];
	/**
	 * Room type restored from settings record 4. handleRoomList stores the index of the matching
	 * room in savedRoomIndex.
	 */
	private short savedRoomId;
	private int savedRoomIndex = -1;
	private int dialogPending;
	private boolean waitingReply;
	private int blinkCounter;
	private int ownSeatIndex;
	private int[] seatMap;
	private ListMenu chessMenuList;
	private StringBuffer logBuffer = new StringBuffer();
	/** 游戏资源读入流 */
	private InputStream resourceStream;
	private String serverTitle = "";
	/**
	 * Its first 18 bytes go before and its last 12 bytes after every packed image body. This turns
	 * each body into a complete buffer that Image.createImage can decode.
	 */
	private static byte[] imageHeader = new byte[30];
	private byte menuPulse;
	private boolean scrollDown;
	private boolean notifyMode;
	/**
	 * Raw key codes treated as the left and right soft keys. handleKey maps the left one to FIRE.
	 */
	private static int softLeft;
	private static int softRight;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * While true, handleKey ignores all input. On screens 1 and 12, updateFrame clears it after a
	 * three-second sleep.
	 */
	public static boolean busy;
	private boolean confirmPending;
	public boolean flashing = false;
	private int tickFrame = 0;

	private DirectGraphics directGraphics;

	/**
	 * 5 means a draw request is waiting for an answer and 4 an undo request. Any other value
	 * leaves input to the normal game keys.
	 */
	private static int chessState;

	public int selectedTab;

	private int menuX;

	private int menuY;

	private int menuWidth;

	private int menuHeightRaw;

	private int menuItemHeight;

	private int[] menuItemWidths;

	private int[] menuItemOffsets;

	private String[] tabLabels;

	private Vector[] activeLayerStack;
	public int dialogType;
	private int dialogKind;
	private int boardLeft;
	private int boardTop;

	private String dialogTitle;

	private String dialogBody;

	private String dialogOkLabel;

	private String dialogCancelLabel;

	private String dialogMiddleLabel;

	public int menuDrawX;

	public int menuDrawY;

	private int menuPanelWidth;

	private int itemHeight;

	public int menuPanelW;

	public int menuPanelH;

	private int menuTextY;

	public String[] menuEntries;

	public int menuSelected;
	private static char[] keyChars = new char[] {
			'1', '2', '3', '4', '5', '6', '7', '8' };
	/**
	 * Read from /qpb ahead of the id table. Their sizes of 17, 33 and 54 bytes fix where that
	 * table starts.
	 */
	private static byte[] resourceTableA = new byte[17];
	private static byte[] resourceTableB = new byte[33];
	private static byte[] resourceTableC = new byte[54];

	private int tick;

	private boolean firstRunFlag;
	/**
	 * Runs from 0 to 5 across frames. drawHighlight swaps its two outline colours every three
	 * frames.
	 */
	private static int flashPhase;
	private static int highlightX;
	private static int highlightY;
	private static int highlightW;
	private static int highlightH;
	/**
	 * Height of the scrolling list area: screenHeight minus 20, which is 188 on the fixed 176 by
	 * 208 layout.
	 */
	public static int listHeight;
	/**
	 * Section slot that the next section message fills. It cycles 0, 1, 2, 3 and back to 0.
	 */
	public static int slotIndex;
	/**
	 * Vertical scroll of the section list, always zero or negative. drawSectionList translates the
	 * graphics by it.
	 */
	public static int scrollOffset;
	public static int scrollMaxY;
	/**
	 * Total content height measured by the last drawSectionList call. Scrolling down is allowed
	 * only while it exceeds listHeight.
	 */
	public static int scrollExtent;
	/**
	 * Four section slots. Each holds a title plus parallel arrays of sprites, labels and flags
	 * whose length is sectionSizes.
	 */
	private static String[] sectionTitles = new String[4];
	private static int[] sectionSizes = new int[4];
	private static PackedSprite[][] sectionSprites = new PackedSprite[4][];
	private static String[][] sectionLabels = new String[4][];
	private static int[][] sectionFlags = new int[4][];
	/**
	 * When true, effectFrame cycles 0..5 on the game screens, and the indicator at the top right
	 * shows during the first three of those frames.
	 */
	private static boolean blinkEnabled;
	/**
	 * Vertical scroll for info screens 6 and 7. It is kept between 0 and listHeight -
	 * contentHeight, the same way scrollOffset is limited by scrollExtent.
	 */
	private static int scrollOffsetX;
	private static int contentHeight;
	private static Vector pendingMessages = new Vector(10);
	private static Vector pendingSends = new Vector(10);

	/**
	 * itemHeight is the popup menu row height: font height plus 4 pixels. setMenuEntries and
	 * drawMenu both lay out rows with it.
	 */
	public GameScreen() {
		this.itemHeight = GameCanvas.fontHeight + 4;
		this.tick = 0;
	}

	/**
	 * Draws the w by h region at srcX, srcY of image, flipped horizontally, at x, y. Under the
	 * flip, that region begins at image width minus srcX minus w from the drawn left edge, so the
	 * image is shifted left by that amount and the clip keeps only the wanted strip. With srcX 0
	 * and w equal to the image width, for example 88 of 88, the image lands exactly at x.
	 * Afterwards the clip is reset to the whole screen, not to the clip in force before the call.
	 */
	private void drawMirroredImage(Graphics graphics, int x, int y, Image image,
			int srcX, int srcY, int w, int h) {
		try {
			this.directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.setClip(x, y, w, h);
			// 以水平翻转方式绘制图片
			this.directGraphics.drawImage(image, x - (image.getWidth() - srcX - w), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any message or key handling, because it fills commandNames, images2 and the
	 * lists and panels those handlers use. Resource reads come first, then the record stores, then
	 * sprite registration and widget setup.
	 */
	public void start() {
		// The layout is fixed at 176 by 208 whatever the canvas size. boardLeft and boardTop below
		// use the real canvas size instead.
		screenWidth = 176;
		screenHeight = 208;
		listHeight = screenHeight - 20;
		softLeft =  -6;
		softRight =  -7;
		lineHeight = 34;
		try {
			GameCanvas.screenId = 11;

			// /qpb starts with imageHeader (30 bytes), three tables of 17, 33 and 54 bytes, and
			// one count byte. Then come count pairs of short id and short size, followed by the
			// image bodies in table order.
			resourceStream = getClass().getResourceAsStream("/qpb");
			DataInput dataStream = new DataInputStream(resourceStream);
			dataStream.readFully(imageHeader);
			dataStream.readFully(resourceTableA);
			dataStream.readFully(resourceTableB);
			dataStream.readFully(resourceTableC);
			int count = resourceStream.read();
			// Offset of the first image body in /qpb: 30 + 17 + 33 + 54 + 1 = 135 header bytes,
			// plus 4 bytes per id and size pair. With 10 entries it is 175.
			this.resourceOffset = 135 + (count << 2);
			this.resourceIds = new short[count];
			this.resourceSizes = new short[count];
			for (int index = 0; index < count; index++) {
				this.resourceIds[index] = dataStream.readShort();
				this.resourceSizes[index] = dataStream.readShort();
			}
			this.resourceStream.close();

			// /qpa holds the command-name string, a count byte, one short size per image, and then
			// the image bodies in index order. This stream is left open after the block, because
			// images from index 7 on are read from it further down.
			this.resourceStream = getClass().getResourceAsStream("/qpa");
			dataStream = new DataInputStream(this.resourceStream);

			// 每三个字符为一条命令名
			String commandData = dataStream.readUTF();
			// A string whose length is not a multiple of three loses its trailing characters. For
			// example, 80 characters give 26 names.
			commandNames = new String[commandData.length() / 3];
			for (int index = 0; index < this.commandNames.length; index++) {
				this.commandNames[index] = commandData.substring((index * 3), (index * 3) + 3);
			}

			NetworkTask.ignoredTag = this.commandNames[11];

			int imageCount = this.resourceStream.read();
			images2 = new Image[imageCount];
			imageSizes = new short[imageCount];
			for (int index = 0; index < imageCount; index++) {
				imageSizes[index] = dataStream.readShort();
			}

			// 先装载前 7 张图片，其余的在后面读入
			for (int index = 0; index <= 6; index++) {
				// Each body gets 30 extra bytes: 18 header bytes in front, the body itself, and 12
				// trailing bytes at the end.
				byte[] resourceData = new byte[imageSizes[index] + 30];
				System.arraycopy(imageHeader, 0, resourceData, 0, 18);
				System.arraycopy(imageHeader, 18, resourceData, resourceData.length - 12, 12);
				dataStream.readFully(resourceData, 18, imageSizes[index]);
				images2[index] = Image.createImage(resourceData, 0, resourceData.length);
			}
		} catch (IOException e) {
			// A failed read ends the application through MainMidlet rather than continuing with
			// missing images.
			MainMidlet.instance.destroyApp(false);
		}

		this.platform = System.getProperty("microedition.platform");
		if (this.platform == null) {
			this.platform = "unknown";
		}

		// Centres a 146-pixel-wide area. A 176-pixel-wide canvas gives (176 - 146) >> 1 = 15, and
		// a 208-pixel-high one gives (208 + 4 - 150) >> 1 = 31 for the top.
		boardLeft = (this.canvas.getWidth() - 146) >> 1;
		boardTop = (this.canvas.getHeight() + 4 - 150) >> 1;

		try {
			// Each record in store "b" starts with a big-endian id in its first two bytes,
			// followed by image data. These images go into imageCache so getResource finds them
			// without reading /qpb. If the store does not exist, openRecordStore with false
			// throws, and the empty catch skips this step.
			RecordStore store = RecordStore.openRecordStore("b", false);
			int count = store.getNumRecords();
			for (int index = 1; index <= count; index++) {
				byte[] data = store.getRecord(index);
				imageCache.put(new Short(toShort(data[0], data[1])), Image
						.createImage(data, 2, data.length - 2));
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		try {
			// Continues on the /qpa stream left open above, so images 7 onward are read in order
			// after the first seven. This block must stay after that one.
			DataInput dataStream = new DataInputStream(resourceStream);
			for (int index = 7; index < images2.length; index++) {
				byte[] resourceData = new byte[imageSizes[index] + 30];
				System.arraycopy(imageHeader, 0, resourceData, 0, 18);
				System.arraycopy(imageHeader, 18, resourceData, resourceData.length - 12, 12);
				dataStream.readFully(resourceData, 18, imageSizes[index]);
				images2[index] = Image.createImage(resourceData, 0, resourceData.length);
			}

			resourceStream.close();
			resourceStream = null;

			// Each call uses the registerSprites message layout. The first builds ids 20001 to
			// 20012 from image 20000 cut into 12 frames; the second builds 20501 to 20512 from
			// image 20500.
			registerSprites(new String[] {
					null, String.valueOf(20001), null, String.valueOf(1), String.valueOf(20000), String.valueOf(12) });
			registerSprites(new String[] {
					null, String.valueOf(20501), null, String.valueOf(1), String.valueOf(20500), String.valueOf(12) });
			// The avatar height is taken from the first frame registered just above, so the
			// registerSprites calls must come first.
			this.avatarHeight = ((PackedSprite) getResource(20001)).getHeight();
			this.bannerHeight = images2[11].getHeight();
			// The three buttons share images2[0] and differ only in source y and height: y 39 for
			// OK, 55 for next and 24 for cancel, all 15 pixels wide.
			buttonOk = new PackedSprite();
			this.buttonOk.mainImage = images2[0];
			this.buttonOk.sourceY = 39;
			this.buttonOk.setWidth(15);
			this.buttonOk.setHeight(16);

			buttonNext = new PackedSprite();
			this.buttonNext.mainImage = images2[0];
			this.buttonNext.sourceY = 55;
			this.buttonNext.setWidth(15);
			this.buttonNext.setHeight(11);

			buttonCancel = new PackedSprite();
			this.buttonCancel.mainImage = images2[0];
			this.buttonCancel.sourceY = 24;
			this.buttonCancel.setWidth(15);
			this.buttonCancel.setHeight(15);
			// Seven entries: 0 holds command name 1 plus a fixed client tag, 1 the platform
			// property, and 2 to 6 the numeric settings that loadSettings fills.
			this.userInfo = new String[7];
			this.userInfo[0] = new StringBuffer().append(this.commandNames[1]).append(' ').append(
					"PK_Sony-Ericsson_K700_Chs").toString();
			this.userInfo[1] = this.platform;

			// Must follow the userInfo allocation above, since loadSettings writes into
			// userInfo[2] to userInfo[6].
			loadSettings();

			for (int index = 0; index < this.hiddenLayers.length; index++) {
				this.hiddenLayers[index] = new Vector();
			}
			for (int index = 0; index < this.screenLayers.length; index++) {
				this.screenLayers[index] = new Vector();
			}
			for (int index = 0; index < this.activeLayers.length; index++) {
				this.activeLayers[index] = new Vector();
			}
			listFriends = new ListMenu(screenWidth - 10, screenHeight - 20
					- GameCanvas.fontHeight - 20, 20, GameCanvas.smallFont);

			listRooms = new ListMenu(screenWidth - 10, screenHeight - 20
					- GameCanvas.fontHeight - 20, 20, GameCanvas.smallFont);
			listPlayers = new ListMenu(screenWidth - 10, screenHeight - 48 - 20, 20, GameCanvas.smallFont);
			listPlayers.setOrigin(5, 35);
			this.chessMenuList = new ListMenu(screenWidth - 10, screenHeight - 48 - 20, 20, GameCanvas.smallFont);
			this.chessMenuList.setOrigin(5, 35);

			this.activeLayers[0].addElement(this.listFriends);
			this.activeLayers[1].addElement(this.listRooms);

			panelMain = new ScrollText(screenWidth - 20, screenHeight - 134 - 30, 0, screenWidth, screenHeight);

			panelSetting = new ScrollText(screenWidth - 10, screenHeight - 6 * GameCanvas.fontHeight - 48, 0, screenWidth, screenHeight);

			panelMenu = new ScrollText(screenWidth - 26, screenHeight - 3 * GameCanvas.fontHeight - 70, 0, screenWidth, screenHeight);
			panelInfo = new ScrollText(screenWidth - 20 - 12, screenHeight - 81, 2, screenWidth, screenHeight);

			panelChat = new ScrollText(screenWidth - 36 - 8, screenHeight - 6 * GameCanvas.fontHeight - 20, 0, screenWidth, screenHeight);

			panelRules = new ScrollText(screenWidth - 28, screenHeight - GameCanvas.fontHeight - 50, 2, screenWidth, screenHeight);

			panelHelp = new ScrollText(screenWidth - 28, screenHeight - GameCanvas.fontHeight - 50, 2, screenWidth, screenHeight);

			panelAbout = new ScrollText(screenWidth - 28, screenHeight - GameCanvas.fontHeight - 50, 2, screenWidth, screenHeight);
			// The three text panels become tabs 0, 1 and 2 of the help view. In uiState 13,
			// handleTextPanelKey scrolls the one matching selectedTab.
			this.panelRules.setText("游戏介绍：\n齐战营之棋牌休闲18合1:包含18款游戏\n中国象棋，五子棋，围棋，黑白棋，梭哈，斗地主\n拱猪，三打一，锄大地，21点，炸金花，中国麻将\n俄罗斯方块，泡泡龙，连连看，动物园，钻地小子，钻石迷情");
			this.panelHelp.setText("操作说明：\n2/上键：向上移动\n8/下键：向下移动\n4/左键：向左移动\n6/右键：向右移动\n5/确认键：选中\n左软键：系统菜单及选择\n右软键：取消及返回");
			this.panelAbout.setText("关于：\n示例软件有限公司\n客服电话：010-xxxxxxxxxxxx\n客服邮箱:xxxxxx@mail.example\n示例软件有限公司\nwww.games.example");
			this.screenLayers[0].addElement(this.panelRules);
			this.screenLayers[1].addElement(this.panelHelp);
			this.screenLayers[2].addElement(this.panelAbout);

		} catch (IOException ex) {
		} catch (RecordStoreException ex) {
		}

		// Off-screen board buffer at screen size. drawBoardCommand replaces it whenever it draws a
		// new board.
		this.boardImage = Image.createImage(screenWidth, screenHeight);
	}

	/**
	 * Reads settings from record store "a", creating it with defaults when it is empty. Record 1
	 * is a six-byte settings block, 2 the player name, 3 the player id, 4 a saved room id with an
	 * address, 5 room types and names, 6 a server title and 7 friend names. Record 1 is accepted
	 * only when it is six bytes long with last byte 0. Otherwise the store is deleted and rebuilt,
	 * and because the fresh defaults pass that check, the recursion stops after one level.
	 */
	private void loadSettings() throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore("a", true);
		if (store.getNumRecords() == 0) {
			byte[] record1 = new byte[] {
					0, 0 };
			byte[] record2 = new byte[] {
					5, 3, 1, 1, 1, 0 };
			// Settings bytes 0 to 4 become userInfo[2] to userInfo[6] as decimal strings, so on
			// first run they read "5", "3", "1", "1", "1".
			for (int index = 2; index < this.userInfo.length; index++) {
				this.userInfo[index] = Integer.toString(record2[index - 2]);
			}
			store.addRecord(record2, 0, record2.length);
			store.addRecord(record1, 0, 2);
			store.addRecord(record1, 0, 2);
			// In a new store the records get ids 1 to 10 in the order they are added. Every record
			// after the first starts as one or two zero bytes.
			store.addRecord(record1, 0, 1);
			store.addRecord(record1, 0, 1);
			store.addRecord(record1, 0, 2);
			store.addRecord(record1, 0, 1);
			store.addRecord(record1, 0, 1);
			store.addRecord(record1, 0, 1);
			store.addRecord(record1, 0, 1);
			// Record 9 is overwritten with 1 right after creation. firstRunFlag records that
			// defaults were just written.
			store.setRecord(9, new byte[] { 1 }, 0, 1);
			this.firstRunFlag = true;
			store.closeRecordStore();
		} else {
			byte[] record = store.getRecord(1);
			if (record.length == 6 && record[5] == 0) {
				for (int index = 2; index < this.userInfo.length; index++) {
					this.userInfo[index] = Integer.toString(record[index - 2]);
				}
				this.playerName = new DataInputStream(new ByteArrayInputStream(store.getRecord(2))).readUTF();
				this.playerId = new DataInputStream(new ByteArrayInputStream(store.getRecord(3))).readUTF();
				record = store.getRecord(4);
				// Record 4 is used only when it is 8 bytes long: a 2-byte room id followed by a
				// 6-byte address like the one parseAddress returns. The 2-byte default is ignored.
				if (record.length == 8) {
					this.savedRoomId = new DataInputStream(new ByteArrayInputStream(record)).readShort();
					System.arraycopy(record, 2, this.ownAddress, 0, 6);
				}

				DataInput dataStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
				byte roomTypeCount = dataStream.readByte();
				// initChatBox reads roomNames[0], so it is called only when at least one room type
				// was saved. A count of zero or a negative byte leaves roomNames and roomTypes
				// null.
				if (roomTypeCount > 0) {
					this.roomNames = new String[roomTypeCount];
					this.roomTypes = new short[roomTypeCount];
					for (int index = 0; index < roomTypeCount; index++) {
						this.roomTypes[index] = dataStream.readShort();
						this.roomNames[index] = dataStream.readUTF();
					}
					initChatBox();
				}
				this.serverTitle = new DataInputStream(new ByteArrayInputStream(store.getRecord(6))).readUTF();

				DataInput dataStream2 = new DataInputStream(new ByteArrayInputStream(store.getRecord(7)));
				this.friendNames = new String[dataStream2.readByte()];
				for (int index = 0; index < this.friendNames.length; index++) {
					this.friendNames[index] = dataStream2.readUTF();
				}
				record = store.getRecord(8);
				if (record.length == 6) {
				}
				store.closeRecordStore();
			} else {
				// 记录格式不对时清空后重建
				store.closeRecordStore();
				RecordStore.deleteRecordStore("a");
				loadSettings();
			}
		}
	}

	/**
	 * Joins two bytes big-endian into a short, treating each byte as unsigned. For example, 0x01
	 * and 0xFF give 0x01FF, which is 511.
	 */
	public static short toShort(byte byte1, byte byte2) {
		return (short) (((byte1 & 255) << 8) + (byte2 & 255));
	}

	/**
	 * Opens a plain dialog with the given message and sets uiState to 7, so key input goes to the
	 * dialog and the next soft-right or FIRE closes it.
	 */
	private void showErrorMessage(String message) {
		setDialog(0, "错 误", message, null, "确 定", null, 0);

		this.uiState = 7;
		repaintScreen();
	}

	// 按编号从资源包 /qpb 中读出一张图片
	private Image loadImage(int id) {
		// Walks the id table, adding up the sizes of all entries before the match to find the body
		// position. It then reopens /qpb, skips to that position and wraps the body with
		// imageHeader bytes, as start does. Returns null when the id is not in the table or an
		// IOException occurs. The result is not put into imageCache, so every call reads the
		// resource again.
		Image image = null;

		try {
			int position = this.resourceOffset;
			int index;
			for (index = 0; index < this.resourceIds.length; index++) {
				if (this.resourceIds[index] == id)
					break;
				// Example: ids {5, 9, 12} with sizes {100, 200, 50}. Asking for 12 stops at index
				// 2 with position resourceOffset + 300.
				position += this.resourceSizes[index];
			}

			if (index < this.resourceIds.length) {
				byte[] resourceData = new byte[this.resourceSizes[index] + 30];
				InputStream resourceStream = getClass().getResourceAsStream("/qpb");
				DataInput dataStream = new DataInputStream(resourceStream);

				// skip may move fewer bytes than asked, so it is repeated until the whole distance
				// has been covered.
				for (; position > 0; position -= resourceStream.skip(position)) {
				}

				System.arraycopy(imageHeader, 0, resourceData, 0, 18);
				System.arraycopy(imageHeader, 18, resourceData, resourceData.length - 12, 12);
				dataStream.readFully(resourceData, 18, this.resourceSizes[index]);
				resourceStream.close();
				image = Image.createImage(resourceData, 0, resourceData.length);
			}
		} catch (IOException ex) {
		}

		return image;
	}

	/**
	 * Places a one-line scroller 10 pixels above the bottom edge with 20-pixel side margins, shows
	 * the first room name, and resets currentIndex to match it.
	 */
	private void initChatBox() {
		int y = screenHeight - 10 - (GameCanvas.fontHeight >> 1);
		this.chatBox = new TextScroller(20, y, screenWidth - 40, GameCanvas.fontHeight);

		this.chatBox.setText(this.roomNames[0], GameCanvas.smallFont.stringWidth(this.roomNames[0]), false);
		this.currentIndex = 0;
	}

	/**
	 * Dispatches a server message by comparing data[0] with entries of commandNames. Names not
	 * handled here go to canvas.handleCommand. Handlers may throw NumberFormatException or
	 * ArrayIndexOutOfBoundsException on malformed fields, and both end in an error dialog instead
	 * of reaching the caller.
	 */
	public void onMessage(String[] data) {
		try {
			if (data[0].equals(this.commandNames[1])) {
				return;
			}
			if (data[0].equals(this.commandNames[2])) {
				handleRoomList(data);
				return;
			}
			if (data[0].equals(this.commandNames[5])) {
				return;
			}
			if (data[0].equals(this.commandNames[22])) {
				registerSprites(data);
				return;
			}
			if (data[0].equals(this.commandNames[3])) {
				handleNotice(data);
				return;
			}
			if (data[0].equals(this.commandNames[19])) {
				handleGameState(data);
				return;
			}
			if (data[0].equals(this.commandNames[9])) {
				handleCellCommand(data);
				return;
			}
			if (data[0].equals(this.commandNames[21])) {
				// Turns on the clock display at scoreX, scoreY. In two-clock mode, drawScreen
				// places the second avatar half of scoreGap to the right.
				this.showScore = true;
				this.scoreX = Integer.parseInt(data[1]);
				this.scoreY = Integer.parseInt(data[2]);
				this.scoreGap = Integer.parseInt(data[3]);
				return;
			}
			if (data[0].equals(this.commandNames[7])) {
				if (data.length < 6) {
					return;
				}
				// Actions arrive as triples from index 3: the id at offset 0 and the label at
				// offset 2 of each triple. For example, 9 elements give (9 - 3) / 3 = 2 actions,
				// with ids at 3 and 6 and labels at 5 and 8.
				int count = (data.length - 3) / 3;
				this.menuActionIds = new int[count];
				this.menuActionLabels = new String[count];
				for (int index = count - 1; index >= 0; index--) {
					this.menuActionIds[index] = Integer.parseInt(data[(index * 3) + 3]);
					this.menuActionLabels[index] = data[(index * 3) + 5];
				}
				return;
			}
			if (data[0].equals(this.commandNames[10])) {
				handleSelection(data);
				return;
			}
			if (data[0].equals(this.commandNames[12])) {
				// In timed mode 1, boardMode 0 resets both clocks to the full limit.
				this.boardMode = Integer.parseInt(data[1]);
				if (this.boardMode == 0 && this.roomMode == 1) {
					this.opponentTimer = this.ownTimer = this.timeLimit;
					this.opponentTimeText = (this.ownTimeText = formatTime(this.ownTimer));
				} else if (this.boardMode == 1) {

				}
				return;
			}
			if (data[0].equals(this.commandNames[8])) {
				drawBoardCommand(data);
				return;
			}
			if (data[0].equals(this.commandNames[24])) {
				// Handled only on screens 3 and 6. "0" in data[2] is a draw request and sets
				// chessState 5; anything else is an undo request and sets chessState 4.
				// handleGameKey then answers it.
				if ("1".equals(data[1])
						&& ((GameCanvas.screenId == 3) || (GameCanvas.screenId == 6))) {
					if ("0".equals(data[2])) {
						setDialog(1, "提 示", "对方请求和棋，您是否同意？", "同 意", null, "拒 绝", 0);

						chessState = 5;
					} else {
						setDialog(1, "提 示", "对方请求悔棋，您是否同意？", "同 意", null, "拒 绝", 0);

						chessState = 4;
					}
				}
				this.canvas.refresh();
				return;
			}
			if (data[0].equals(this.commandNames[25])) {
				this.challengeAvatarA = (PackedSprite) getResource(Integer.parseInt(data[1]));
				this.challengeAvatarB = (PackedSprite) getResource(Integer.parseInt(data[2]));
				return;
			}
			if (data[0].equals(this.commandNames[14])) {
				return;
			}
			if (data[0].equals(this.commandNames[6])) {
				return;
			}
			if (data[0].equals(this.commandNames[23])) {
				// "0" fills the next of four section slots: the title is at index 2, followed by
				// triples of sprite id, label and flags. A sprite id of 0 makes a text item from
				// the label; any other id uses the cached sprite and drops the label. Any other
				// data[1] opens section screen 16.
				if ("0".equals(data[1])) {
					sectionTitles[slotIndex] = data[2];
					int count = (data.length - 3) / 3;
					sectionSizes[slotIndex] = count;
					sectionLabels[slotIndex] = new String[count];
					sectionSprites[slotIndex] = new PackedSprite[count];
					sectionFlags[slotIndex] = new int[count];
					for (int index = 0; index < count; index++) {
						int spriteId = Integer.parseInt(data[(index * 3) + 3]);
						if (spriteId == 0) {
							sectionSprites[slotIndex][index] = null;
							sectionLabels[slotIndex][index] = data[(index * 3) + 4];
						} else {
							sectionSprites[slotIndex][index] = (PackedSprite) getResource(spriteId);
							sectionLabels[slotIndex][index] = null;
						}
						sectionFlags[slotIndex][index] = Integer.parseInt(data[(index * 3) + 5]);
					}
					// The slot index wraps after 3, so a fifth section overwrites the first.
					if (slotIndex == 3) {
						slotIndex = 0;
					} else {
						slotIndex++;
					}
					scrollOffset = 0;
				} else {
					this.canvas.switchScreen(16);
					if (this.boardMode < 0) {
						this.boardMode = 1;
					}
				}
				return;
			}
			if (data[0].equals(this.commandNames[17])) {
				// With connectMode 0 the connection object is closed and dropped; otherwise only
				// its mode is reset to 0. Either way the current session becomes the active
				// connection again, and screen 0 is shown.
				if (this.canvas.connectMode == 0) {
					if (this.canvas.connection != null) {
						this.canvas.connection.close();
						this.canvas.connection = null;
					}
				} else {
					this.canvas.connection.mode = 0;
				}
				this.inRoom = false;
				this.canvas.activeConnection = this.canvas.currentSession;
				this.canvas.switchScreen(0);
				showErrorMessage("服务器中断了连接");
				return;
			}
			if (data[0].equals(this.commandNames[18])) {
				this.panelInfo.setText(data[2]);
				this.uiState = 8;
				repaintScreen();
				return;
			}
			if (data[0].equals(this.commandNames[20])) {
				if ((GameCanvas.screenId == 3) || (GameCanvas.screenId == 2)) {
					this.canvas.connection.mode = 0;
					this.canvas.switchScreen(1);
					showErrorMessage("服务器超时");
				}
				return;
			}
			if (data[0].equals(this.commandNames[16])) {
				// Value 2 starts a 14-frame shake of images2[17] in drawScreen.
				if (Integer.parseInt(data[1]) == 2) {
					this.blinkCounter = 14;
				}
				return;
			}
			if (data[0].equals(this.commandNames[26])) {
				handleSocialMessage(data);
				return;
			}
			this.canvas.handleCommand(data);
		} catch (NumberFormatException ex) {
			showErrorMessage("收到非法数据（数字格式错）");
		} catch (ArrayIndexOutOfBoundsException ex) {
			showErrorMessage("收到非法数据（数组越界）");
		}
	}

	/**
	 * Checks a count read from a message against the number of fields left, before an array of
	 * that size is allocated. A negative or too-large count throws ArrayIndexOutOfBoundsException,
	 * which onMessage turns into an error dialog.
	 */
	private static int checkCount(int count, int limit) {
		if (count < 0 || count > limit) {
			throw new ArrayIndexOutOfBoundsException(count);
		}
		return count;
	}

	/**
	 * Returns a copy one element shorter, without the element at index. For {4, 7, 9} and index 1
	 * it gives {4, 9}.
	 */
	private static int[] removeIndex(int[] array, int index) {
		int[] result = new int[array.length - 1];
		if (index > 0) {
			System.arraycopy(array, 0, result, 0, index);
		}
		if (index < array.length - 1) {
			System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		}
		return result;
	}

	/**
	 * 处理玩家间的互动交流操作
	 */
	private void handleSocialMessage(String[] data) {
		// data[1] picks the operation: 1 reports the result of a sent request, 2 a friend removal,
		// 7 a player search, 8 incoming player requests and 9 feedback texts. Other values are
		// ignored.
		int operationType = Integer.parseInt(data[1]);

		if (operationType == 1) {
			busy = false;
			// data[2] equal to 0 means failure, with the reason text in data[3]. Any other value
			// shows the request-sent notice.
			if (Integer.parseInt(data[2]) == 0) {
				setDialog(1, "提 示", data[3], null, "确 定", null, 0);

			} else {
				setDialog(1, "提 示", "请求已成功发送，需要对方确认", null, "确 定", null, 0);

			}
			this.uiState = 7;
			repaintScreen();
		} else if (operationType == 2) {
			if (Integer.parseInt(data[2]) == 1) {
				this.listFriends.removeItem(this.pendingCount + 1);
				this.friendIds = removeIndex(this.friendIds, this.pendingCount);
				setDialog(1, "提 示", "删除成功", null, "确 定", null, 0);

			} else {
				setDialog(1, "提 示", data[3], null, "确 定", null, 0);

			}
			this.uiState = 7;
			repaintScreen();
		} else if (operationType == 7) {
			busy = false;
			this.listPlayers.clear();
			if (data.length == 2) {
				setDialog(1, "提 示", "没有满足条件的用户", null, "确 定", null, 0);

				this.uiState = 7;
				repaintScreen();
			} else {
				this.matchId = Integer.parseInt(data[2]);
				this.seatNo = Integer.parseInt(data[3]);
				// Players arrive in groups of four from index 4: id, name, avatar number and a
				// flag. For example, 12 elements give (12 - 4) >> 2 = 2 players. A zero flag uses
				// defaultAvatar; otherwise the icon is sprite 20000 plus the avatar number.
				int count = data.length - 4 >> 2;
				this.seatUserIds = new int[count];
				for (int index = 0; index < count; index++) {
					int offset = (index << 2) + 4;
					this.seatUserIds[index] = Integer.parseInt(data[offset]);
					Object icon = Integer.parseInt(data[offset + 3]) == 0 ? this.defaultAvatar : getResource(20000 + Integer.parseInt(data[offset + 2]));
					this.listPlayers.addItem(new StringBuffer().append(data[offset + 1]).append('(').append(this.seatUserIds[index]).append(')').toString(), icon);
				}
				this.canvas.switchScreen(22);
			}
		} else if (operationType == 8) {
			if (data.length > 2) {
				this.quickReply = false;
				this.pendingIndex = 0;
				// Requests arrive as triples from index 2, with the inviter id at offset 0 and the
				// name at offset 2. The dialog appears now only when nothing else is open.
				// Otherwise handleDialogKey or handleTextPanelKey shows it when the current
				// overlay closes.
				int count = (data.length - 2) / 3;
				this.inviterIds = new int[count];
				this.inviteNames = new String[count];
				for (int index = 0; index < count; index++) {
					int offset = (index * 3) + 2;
					this.inviterIds[index] = Integer.parseInt(data[offset]);
					this.inviteNames[index] = data[offset + 2];
				}
				if (this.uiState == 0) {
					showInviteDialog();
				}
			}
		} else if (operationType == 9) {
			if (data.length > 2) {
				this.feedbackIndex = 0;
				int count = data.length - 2;
				this.feedbackMessages = new String[count];
				System.arraycopy(data, 2, this.feedbackMessages, 0, count);
				if (this.uiState == 0) {
					showFeedbackDialog();
				}
			}
		}
	}

	/**
	 * Shows one feedback message per call and advances feedbackIndex. After the last message it
	 * drops the list, so the feedbackMessages checks in the key handlers stop calling back here.
	 */
	private void showFeedbackDialog() {
		setDialog(1, "玩家反馈", this.feedbackMessages[this.feedbackIndex++], null, "确 定", null, 0);
		if (this.feedbackIndex == this.feedbackMessages.length) {
			this.feedbackIndex = 0;
			this.feedbackMessages = null;
		}

		uiState = 7;
		repaintScreen();
	}

	/**
	 * Shows the request at pendingIndex as a dialog of type 4. handleDialogKey routes its keys:
	 * left soft accepts, right soft refuses and FIRE asks for the inviter's details.
	 */
	private void showInviteDialog() {
		setDialog(1,
				"玩家请求",
				new StringBuffer().append(this.inviteNames[this.pendingIndex]).append(" 导航键查看").toString(),
				"同 意", "查 看", "拒 绝",
				4);
		this.uiState = 7;
		repaintScreen();
	}

	/**
	 * Sends the answer code for the current inviter and moves on to the next one. After the last,
	 * it drops the invite arrays and sends one extra message if any request was accepted with the
	 * left soft key. It then shows pending feedback or closes the overlay.
	 */
	private void sendInviteResponse(String code) {
		this.canvas.currentSession.enqueue(new String[] {
				new StringBuffer().append(this.commandNames[26]).append(" 8").toString(),
				code,
				Integer.toString(this.inviterIds[this.pendingIndex]),
				this.playerName });
		this.pendingIndex++;
		if (this.pendingIndex == this.inviterIds.length) {
			this.pendingIndex = 0;
			this.inviterIds = null;
			this.inviteNames = null;
			if (this.quickReply) {
				this.canvas.currentSession.enqueue(new String[] {
						new StringBuffer().append(this.commandNames[15]).append(" 2").toString(),
						this.playerName });
			}
			if (this.feedbackMessages != null) {
				showFeedbackDialog();
			} else {
				this.uiState = 0;
			}
		} else {
			showInviteDialog();
		}
	}

	/**
	 * Every field after data[0] must be an integer. params[0] picks the action: 0 requests garbage
	 * collection, 6 redraws the board image for board type params[1], and 1 draws a background set
	 * and stores the board offset from params[2] and params[3].
	 */
	private void drawBoardCommand(String[] data) throws NumberFormatException, ArrayIndexOutOfBoundsException {
		int[] params = new int[data.length - 1];
		for (int index = params.length - 1; index >= 0; index--) {
			params[index] = Integer.parseInt(data[index + 1]);
		}
		switch (params[0]) {
		case 0:
			Runtime.getRuntime().gc();
			break;

		case 6:
			// Dropping the old references first lets the previous buffer be collected before the
			// new one is allocated.
			this.boardImage = null;
			this.boardGraphics = null;
			this.boardImage = Image.createImage(screenWidth, screenHeight);
			this.boardGraphics = this.boardImage.getGraphics();
			this.boardGraphics.setFont(GameCanvas.smallFont);
			if (params[1] == 10001) {
				// 象棋棋盘
				this.boardGraphics.drawImage(images2[22], 0, 0, 0);
				// Each background strip is drawn once as its left half and then mirrored at x 88,
				// so 88-pixel halves cover the 176-pixel width.
				drawMirroredImage(this.boardGraphics, 88, 0, images2[22], 0, 0, 88, 21);
				this.boardGraphics.drawImage(images2[23], 0, 21, 0);
				drawMirroredImage(this.boardGraphics, 163, 21, images2[23], 0, 0, 13, 176);
				this.boardGraphics.drawImage(images2[24], 0, 197, 0);
				drawMirroredImage(this.boardGraphics, 88, 197, images2[24], 0, 0, 88, 11);
				// With the 176 by 208 layout, cellWidth is 17 and cellHeight is 208 * 4 / 45 = 18.
				// left is 22 and top is 20 + fontHeight / 2 + 1, so the 8 by 9 grid spans 136 by
				// 162 pixels.
				int left = (screenWidth / 10) + 5;
				int top = (screenHeight / 10) + (GameCanvas.fontHeight >> 1) + 1;
				int cellWidth = screenWidth / 10;
				int cellHeight = (screenHeight * 4) / 45;
				this.boardGraphics.setColor(16312496);
				this.boardGraphics.fillRect(left - 6, top - 6, (cellWidth * 8) + 12, (cellHeight * 9) + 12);
				this.boardGraphics.setColor(8076288);
				this.boardGraphics.drawLine(left - 3, top - 3, left - 3, top + 3 + (cellHeight * 9));
				this.boardGraphics.drawLine(left - 3, top - 3, left + 3 + (cellWidth * 8), top - 3);
				this.boardGraphics.drawLine(left + 3 + (cellWidth * 8), top - 3, left + 3 + (cellWidth * 8), top + 3 + (cellHeight * 9));
				this.boardGraphics.drawLine(left - 3, top + 3 + (cellHeight * 9), left + 3 + (cellWidth * 8), top + 3 + (cellHeight * 9));
				this.boardGraphics.drawLine(left, top, left, top + (cellHeight * 9));
				this.boardGraphics.drawLine(left, top, left + (cellWidth * 8), top);
				this.boardGraphics.drawLine(left + (cellWidth * 8), top, left + (cellWidth * 8), top + (cellHeight * 9));
				this.boardGraphics.drawLine(left, top + (cellHeight * 9), left + (cellWidth * 8), top + (cellHeight * 9));
				// Inner vertical lines stop at row 4 and restart at row 5, which leaves the middle
				// row open.
				for (int k = 1; k < 8; k++) {
					this.boardGraphics.drawLine(left + (k * cellWidth), top, left + (k * cellWidth), top + (cellHeight * 4));
					this.boardGraphics.drawLine(left + (k * cellWidth), top + (cellHeight * 5), left + (k * cellWidth), top + (cellHeight * 9));
				}
				for (int k = 1; k < 9; k++) {
					this.boardGraphics.drawLine(left, top + (cellHeight * k), left + (cellWidth * 8), top + (cellHeight * k));
				}
				// The two diagonal crosses span columns 3 to 5, over rows 0 to 2 and over rows 7
				// to 9.
				this.boardGraphics.drawLine(left + (cellWidth * 3), top, left + (cellWidth * 5), top + (cellHeight * 2));
				this.boardGraphics.drawLine(left + (cellWidth * 3), top + (cellHeight * 2), left + (cellWidth * 5), top);
				this.boardGraphics.drawLine(left + (cellWidth * 3), top + (cellHeight * 7), left + (cellWidth * 5), top + (cellHeight * 9));
				this.boardGraphics.drawLine(left + (cellWidth * 3), top + (cellHeight * 9), left + (cellWidth * 5), top + (cellHeight * 7));
				// Point marks at rows 3 and 6 on every second column. The left half of a mark is
				// skipped on column 0 and the right half on column 8, so nothing is drawn outside
				// the grid.
				for (int k = 0; k < 9; k += 2) {
					if (k != 0) {
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 6, top + (cellHeight * 3) - 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 3) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 6, top + (cellHeight * 3) + 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 3) + 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 3, top + (cellHeight * 3) - 6, (left + (k * cellWidth)) - 3, top + (cellHeight * 3) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 3, top + (cellHeight * 3) + 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 3) + 6);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 6, top + (cellHeight * 6) - 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 6) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 6, top + (cellHeight * 6) + 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 6) + 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 3, top + (cellHeight * 6) - 6, (left + (k * cellWidth)) - 3, top + (cellHeight * 6) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) - 3, top + (cellHeight * 6) + 3, (left + (k * cellWidth)) - 3, top + (cellHeight * 6) + 6);
					}
					if (k != 8) {
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 3) - 3, (left + (k * cellWidth)) + 6, top + (cellHeight * 3) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 3) + 3, (left + (k * cellWidth)) + 6, top + (cellHeight * 3) + 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 3) - 6, (left + (k * cellWidth)) + 3, top + (cellHeight * 3) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 3) + 3, (left + (k * cellWidth)) + 3, top + (cellHeight * 3) + 6);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 6) - 3, (left + (k * cellWidth)) + 6, top + (cellHeight * 6) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 6) + 3, (left + (k * cellWidth)) + 6, top + (cellHeight * 6) + 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 6) - 6, (left + (k * cellWidth)) + 3, top + (cellHeight * 6) - 3);
						this.boardGraphics.drawLine((left + (k * cellWidth)) + 3, top + (cellHeight * 6) + 3, (left + (k * cellWidth)) + 3, top + (cellHeight * 6) + 6);
					}
				}
				// The same marks at columns 1 and 7 on rows 2 and 7, drawn one corner group at a
				// time.
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 2) - 3, (left + cellWidth) + 6, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 2) + 3, (left + cellWidth) + 6, top + (cellHeight * 2) + 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 2) - 6, (left + cellWidth) + 3, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 2) + 3, (left + cellWidth) + 3, top + (cellHeight * 2) + 6);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 2) - 3, (left + (7 * cellWidth)) + 6, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 2) + 3, (left + (7 * cellWidth)) + 6, top + (cellHeight * 2) + 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 2) - 6, (left + (7 * cellWidth)) + 3, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 2) + 3, (left + (7 * cellWidth)) + 3, top + (cellHeight * 2) + 6);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 7) - 3, (left + cellWidth) + 6, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 7) + 3, (left + cellWidth) + 6, top + (cellHeight * 7) + 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 7) - 6, (left + cellWidth) + 3, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + cellWidth) + 3, top + (cellHeight * 7) + 3, (left + cellWidth) + 3, top + (cellHeight * 7) + 6);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 7) - 3, (left + (7 * cellWidth)) + 6, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 7) + 3, (left + (7 * cellWidth)) + 6, top + (cellHeight * 7) + 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 7) - 6, (left + (7 * cellWidth)) + 3, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) + 3, top + (cellHeight * 7) + 3, (left + (7 * cellWidth)) + 3, top + (cellHeight * 7) + 6);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 2) - 3, (left + cellWidth) - 6, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 2) + 3, (left + cellWidth) - 6, top + (cellHeight * 2) + 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 2) - 6, (left + cellWidth) - 3, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 2) + 3, (left + cellWidth) - 3, top + (cellHeight * 2) + 6);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 2) - 3, (left + (7 * cellWidth)) - 6, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 2) + 3, (left + (7 * cellWidth)) - 6, top + (cellHeight * 2) + 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 2) - 6, (left + (7 * cellWidth)) - 3, top + (cellHeight * 2) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 2) + 3, (left + (7 * cellWidth)) - 3, top + (cellHeight * 2) + 6);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 7) - 3, (left + cellWidth) - 6, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 7) + 3, (left + cellWidth) - 6, top + (cellHeight * 7) + 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 7) - 6, (left + cellWidth) - 3, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + cellWidth) - 3, top + (cellHeight * 7) + 3, (left + cellWidth) - 3, top + (cellHeight * 7) + 6);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 7) - 3, (left + (7 * cellWidth)) - 6, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 7) + 3, (left + (7 * cellWidth)) - 6, top + (cellHeight * 7) + 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 7) - 6, (left + (7 * cellWidth)) - 3, top + (cellHeight * 7) - 3);
				this.boardGraphics.drawLine((left + (7 * cellWidth)) - 3, top + (cellHeight * 7) + 3, (left + (7 * cellWidth)) - 3, top + (cellHeight * 7) + 6);
				// Anchor 17 centres the text horizontally on the grid middle, inside the open row.
				this.boardGraphics.drawString("楚河      汉界", left + (cellWidth << 2), top + (cellHeight << 2) + ((cellHeight - GameCanvas.fontHeight) >> 1), 17);
			} else {
				this.boardGraphics.drawImage(images2[25], 0, 0, 0);
				drawMirroredImage(this.boardGraphics, 88, 0, images2[25], 0, 0, 88, 29);
				this.boardGraphics.drawImage(images2[26], 0, 29, 0);
				drawMirroredImage(this.boardGraphics, 162, 29, images2[26], 0, 0, 14, 149);
				this.boardGraphics.drawImage(images2[27], 0, 178, 0);
				drawMirroredImage(this.boardGraphics, 88, 178, images2[27], 0, 0, 88, 30);
				int size;
				int startX, startY, cellWidth, cellHeight;
				// Type 10003 uses a 10 by 10 grid with cells of 352 / 25 = 14 by 416 / 25 = 16
				// pixels, starting at x 19. Other types use an 8 by 8 grid of square cells of
				// min(176, 208) / 10 = 17 pixels, centred at (176 - 136) >> 1 = 20 and (208 - 136)
				// >> 1 = 36.
				if (params[1] == 10003) {
					size = 10;
					startX = (screenWidth / size) + 2;
					startY = (screenHeight / size) + (GameCanvas.fontHeight >> 1) - 1;
					cellWidth = (screenWidth << 1) / 25;
					cellHeight = (screenHeight << 1) / 25;
				} else {
					size = 8;
					cellWidth = cellHeight = (screenWidth < screenHeight ? screenWidth : screenHeight) / 10;
					startX = screenWidth - (cellWidth * 8) >> 1;
					startY = screenHeight - (cellHeight * 8) >> 1;
				}
				this.boardGraphics.setColor(16312496);
				this.boardGraphics.fillRect(startX - 6, startY - 6, (cellWidth * size) + 13, (cellHeight * size) + 13);
				this.boardGraphics.setColor(8076288);
				for (int k = 0; k < size + 1; k++) {
					this.boardGraphics.drawLine(startX, startY + (k * cellHeight), startX + (size * cellWidth), startY + (k * cellHeight));
					this.boardGraphics.drawLine(startX + (k * cellWidth), startY, startX + (k * cellWidth), startY + (size * cellHeight));
				}
				this.boardGraphics.drawLine(startX - 3, startY - 3, startX + (size * cellWidth) + 3, startY - 3);
				this.boardGraphics.drawLine(startX - 3, startY - 3, startX - 3, startY + (size * cellHeight) + 3);
				this.boardGraphics.drawLine(startX + (size * cellWidth) + 3, startY - 3, startX + (size * cellWidth) + 3, startY + (size * cellHeight) + 3);
				this.boardGraphics.drawLine(startX - 3, startY + (size * cellHeight) + 3, startX + (size * cellWidth) + 3, startY + (size * cellHeight) + 3);
				// 棋盘右侧和下方的阴影
				this.boardGraphics.setColor(0);
				// The shadow is a third of a cell thick. It is drawn to the right of and below the
				// board, plus the corner square where the two meet.
				int width = cellWidth * size + 7;
				int height = cellHeight * size + 7;
				this.boardGraphics.fillRect(startX + width, startY + cellHeight / 4, cellHeight / 3, height);
				this.boardGraphics.fillRect(startX + cellWidth / 4, startY + height, width, cellHeight / 3);
				this.boardGraphics.fillRect(startX + width, startY + height, cellHeight / 3, cellHeight / 3);
				// A single dot at the grid centre: point (5, 5) for type 10003 and point (4, 4)
				// for type 10004.
				if (params[1] == 10003) {
					this.boardGraphics.fillArc((startX + (5 * cellWidth)) - 2, (startY + (5 * cellHeight)) - 2, 5, 5, 0, 360);
				} else if (params[1] == 10004) {
					this.boardGraphics.fillArc((startX + (cellWidth << 2)) - 2, (startY + (cellHeight << 2)) - 2, 5, 5, 0, 360);

				}
			}
			break;

		case 1:
			this.boardImage = null;
			this.boardGraphics = null;
			this.boardImage = Image.createImage(screenWidth, screenHeight);
			this.boardGraphics = this.boardImage.getGraphics();
			this.boardGraphics.setFont(GameCanvas.smallFont);

			// The background is built from three images, each drawn as a left half plus its
			// mirror, at rows 158, 0 and 74.
			this.boardGraphics.drawImage(images2[28], 0, 158, 0);
			drawMirroredImage(this.boardGraphics, 88, 158, images2[28], 0, 0, 88, 50);
			this.boardGraphics.drawImage(images2[29], 0, 0, 0);
			drawMirroredImage(this.boardGraphics, 88, 0, images2[29], 0, 0, 88, 74);
			this.boardGraphics.drawImage(images2[30], 0, 74, 0);
			drawMirroredImage(this.boardGraphics, 88, 74, images2[30], 0, 0, 88, 84);
			this.boardX = params[2];
			this.boardY = params[3];
			break;
		default:
			break;
		}
	}

	/**
	 * data[1] equal to 3 asks for confirmation with dialog type 3, which handleDialogKey answers.
	 * Otherwise a plain notice is shown; before that, 1 hands key input to the board, and 2 marks
	 * the room as joined and opens screen 2.
	 */
	private void handleNotice(String[] data) {
		int statusCode = Integer.parseInt(data[1]);
		String title = data[2];
		String message = data[3];

		if (statusCode != 3) {
			if (statusCode == 1) {
				this.boardMode = 1;
			} else if (statusCode == 2) {
				this.dialogPending = 0;
				this.joinedRoom = true;

				this.canvas.switchScreen(2);
			}

			setDialog(1, title, message, null, "确 定", null, 0);

		} else {
			setDialog(1, title, message, "确 定", null, "取 消", 3);
		}

		uiState = 7;
		repaintScreen();
	}

	/**
	 * Handles only data[1] equal to 4. Layout: data[2] is the room count, then per room a short
	 * type, a title, an icon number, max players and a player count, followed by eight fields per
	 * player: name, level, label, address, port, status, count and capacity. Type 18000 carries an
	 * icon field too, but it is skipped. Counts are checked against the fields left before any
	 * arrays are allocated.
	 */
	private void handleRoomList(String[] data) throws NumberFormatException, ArrayIndexOutOfBoundsException {
		if (Integer.parseInt(data[1]) != 4) {
			return;
		}
		int roomCount = checkCount(Integer.parseInt(data[2]), data.length - 3);
		this.roomTypesList = new short[roomCount];
		this.roomTitles = new String[roomCount];
		this.roomIcons = new int[roomCount];
		this.roomMaxPlayers = new int[roomCount];
		this.playerNamesByRoom = new String[roomCount][];
		this.playerLevels = new String[roomCount][];
		this.playerKeys = new byte[roomCount][][];
		this.playerCounts = new int[roomCount][];
		this.playerCapacities = new int[roomCount][];
		this.playerStatus = new String[roomCount][];
		this.playerLabels = new String[roomCount][];
		int pos = 3;
		for (int index = 0; index < roomCount; index++) {
			short roomType = Short.parseShort(data[pos++]);
			this.roomTypesList[index] = roomType;
			// If no room matches the saved id, savedRoomIndex keeps its old value, which is -1
			// until a match has been seen. The notify prompt below then starts.
			if (this.savedRoomId == roomType) {
				this.savedRoomIndex = index;
			}
			this.roomTitles[index] = data[pos++];
			if (roomType == 18000) {
				this.selfRoomIndex = index;
				this.roomIcons[index] = 13;
				pos++;
			} else {
				// Icon numbers are offset by 35, and results above 12 map to 14. For example, 40
				// gives 5 and 50 gives 14.
				int iconId = Integer.parseInt(data[pos++]) - 35;
				this.roomIcons[index] = iconId > 12 ? 14 : iconId;
			}
			this.roomMaxPlayers[index] = Integer.parseInt(data[pos++]);
			int playerCount = Integer.parseInt(data[pos++]);
			// Rejects a negative player count or one larger than the number of fields left.
			checkCount(playerCount, data.length - pos);
			this.playerNamesByRoom[index] = new String[playerCount];
			this.playerLevels[index] = new String[playerCount];
			this.playerLabels[index] = new String[playerCount];
			this.playerKeys[index] = new byte[playerCount][];
			this.playerStatus[index] = new String[playerCount];
			this.playerCounts[index] = new int[playerCount];
			this.playerCapacities[index] = new int[playerCount];
			for (int p = 0; p < playerCount; p++) {
				this.playerNamesByRoom[index][p] = data[pos++];
				this.playerLevels[index][p] = data[pos++];
				this.playerLabels[index][p] = data[pos++];
				this.playerKeys[index][p] = parseAddress(data[pos++], data[pos++]);
				this.playerStatus[index][p] = data[pos++];
				this.playerCounts[index][p] = Integer.parseInt(data[pos++]);
				this.playerCapacities[index][p] = Integer.parseInt(data[pos++]);
			}
		}
		if (this.savedRoomIndex < 0) {
			this.notifyMode = true;
			this.roomPromptState = 1;
		}
	}

	/**
	 * data[1] equal to 0 clears the selection, 1 sets pendingRequest, and 2 moves the selection to
	 * cell data[2]. The previous cell is deselected first, so only one cell carries the selected
	 * bit.
	 */
	private void handleSelection(String[] data) throws NumberFormatException, ArrayIndexOutOfBoundsException {
		int actionType = Integer.parseInt(data[1]);
		if (actionType == 0) {
			if (this.selectedCell >= 0) {
				setCellSelected(false, this.selectedCell);
				this.selectedCell = -1;
			}
		} else if (actionType == 1) {
			this.pendingRequest = "0".equals(data[2]);
		} else if (actionType == 2) {
			if (this.selectedCell >= 0) {
				setCellSelected(false, this.selectedCell);
			}
			this.selectedCell = Integer.parseInt(data[2]);
			setCellSelected(true, this.selectedCell);
		}
	}

	/**
	 * params holds data[1] onward as integers, and params[0] picks the action. 0 allocates
	 * params[1] empty cells and must come before the others. 1 applies per-cell property lists, 2
	 * applies properties to a range of cells, 3 lays cells out on a grid, 4 inserts cells and 5
	 * removes them by shifting neighbours.
	 */
	private void handleCellCommand(String[] data) throws NumberFormatException, ArrayIndexOutOfBoundsException {
		int[] params = new int[data.length - 1];
		for (int index = params.length - 1; index >= 0; index--) {
			params[index] = Integer.parseInt(data[index + 1]);
		}
		switch (params[0]) {
		case 0:
			if (params[1] < 0) {
				throw new ArrayIndexOutOfBoundsException(params[1]);
			}
			this.cellFlags = new int[params[1]];
			this.cellData = new int[params[1]];
			this.cellImages = new Image[params[1]];
			this.cellSprites = new PackedSprite[params[1]];
			this.selectedCell = -1;
			break;
		case 1:
			// Layout for action 1: a count, then for each cell its index, its number of
			// operations, and that many op code and value pairs. Op 3 carries a value that is
			// stepped over.
			int pos = 2;
			for (int index = 0; index < params[1]; index++) {
				int cell = params[pos++];
				int actionType = params[pos++];
				for (int j = 0; j < actionType; j++) {
					switch (params[pos++]) {
					case 1:
						setCellImage(cell, params[pos++]);
						break;
					case 2:
						// Op 2 packs the position as x * 1000 + y, so 45123 places the cell at x
						// 45, y 123.
						setCellX(params[pos] / 1000, cell);
						setCellY(params[pos++] % 1000, cell);
						break;
					case 3:
						pos++;
						break;
					case 4:
						setCellAnimated(params[pos++] > 0, cell);
						break;
					case 5:
						setCellMarked(params[pos++] == 1, cell);
						break;
					case 6:
						setCellType(params[pos++], cell);
						break;
					case 7:
						// Op 7 packs group * 100 + column, so 305 gives group 3, column 5.
						setCellGroup(params[pos] / 100, cell);
						setCellColumn(params[pos++] % 100, cell);
						break;
					case 8:
						setCellEnabled(params[pos++] == 1, cell);
						break;
					case 9:
						// Op 9 makes a number cell and stores the number plus one. drawCell draws
						// only cells whose value is above zero and prints value - 1, so the number
						// 0 is kept as 1.
						setCellType(6, cell);
						setCellValue(params[pos++] + 1, cell);
						break;
					default:
						break;
					}
				}
			}
			break;

		case 2:
			int from = params[1];
			int to = params[2];
			// Pairs of op and value follow from params index 3. data.length - 4 equals
			// params.length - 3, so the shift gives the pair count, and the pairs are applied last
			// to first.
			int actionGroupSize = (data.length - 4) >> 1;
			for (int index = actionGroupSize - 1; index >= 0; index--) {
				int value = params[4 + (index << 1)];
				switch (params[3 + (index << 1)]) {
				case 1:
					for (int cell = from; cell <= to; cell++) {
						setCellImage(cell, value);
					}
					break;
				case 4:
					for (int cell = from; cell <= to; cell++) {
						setCellAnimated(value > 0, cell);
					}
					break;
				case 5:
					for (int cell = from; cell <= to; cell++) {
						setCellMarked(value == 1, cell);
					}
					break;
				case 6:
					for (int cell = from; cell <= to; cell++) {
						setCellType(value, cell);
					}
					break;
				case 8:
					for (int cell = from; cell <= to; cell++) {
						setCellEnabled(value == 1, cell);
					}
					break;
				case 9:
					for (int cell = from; cell <= to; cell++) {
						setCellType(6, cell);
						setCellValue(value + 1, cell);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			boolean flag = params[1] == 1;
			// Fields: params[1] says whether group and column are set, params[2] is the first
			// group, params[3] and params[4] the cell range, params[5] and params[6] the first x
			// and y, params[7] the last x, params[9] the x step and params[10] the row step.
			// Example: x from 10 to 130 in steps of 20 gives 7 columns, and every 7th cell wraps
			// to x 10 on the next row with the group increased by one.
			int columns = (params[7] - params[5]) / params[9] + 1;
			int group = params[2];
			int colIndex = 1;
			int px = params[5];
			int py = params[6];
			for (int k = params[3]; k <= params[4]; k++) {
				setCellX(px, k);
				setCellY(py, k);
				if (flag) {
					setCellGroup(group, k);
					setCellColumn(colIndex, k);
				}
				if (++colIndex > columns) {
					px = params[5];
					py += params[10];
					group++;
					colIndex = 1;
				} else {
					px += params[9];
				}
			}
			break;
		case 4:
			// 插入新格子，后面已启用的格子依次后移
			int pairs = params.length - 2 >> 1;
			// Arguments after index 1 are pairs of cell index and image id. Example: cells 3 and 4
			// enabled and 5 free; inserting at 3 enables 5, copies 4 to 5 and 3 to 4, then puts
			// the new image at 3. A disabled cell must exist at or after the insertion point.
			for (int index = 1; index <= pairs; index++) {
				int cell = params[index << 1];
				int sprite = params[(index << 1) + 1];
				int slot = cell;
				for (; isCellEnabled(slot); slot++) {
				}
				setCellEnabled(true, slot);
				for (; slot > cell; slot--) {
					this.cellSprites[slot] = this.cellSprites[slot - 1];
					setCellValue(getCellValue(slot - 1), slot);
				}
				setCellImage(cell, sprite);
			}
			break;
		case 5:
			// 删除格子，后面的同类格子依次前移
			for (int index = 2; index < params.length; index++) {
				// Only following cells of type 2 or 5 are pulled left, and the last cell of that
				// run is disabled. params[index] is advanced in place while the run is walked.
				int cell = params[index];
				while (isCellEnabled(cell + 1)
						&& (getCellType(cell + 1) == 2 || getCellType(cell + 1) == 5)) {
					this.cellSprites[cell] = this.cellSprites[cell + 1];
					setCellValue(getCellValue(cell + 1), cell);
					cell = ++params[index];
				}
				setCellEnabled(false, cell);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * data[1] equal to 5 starts a game: it sets the time mode and the limit (seconds times 10, so
	 * tenths), lets the canvas process the map and switches to screen 3. When a slot is held, it
	 * also builds cellGrid. 6 starts a backdrop animation, and any other value goes straight to
	 * the canvas.
	 */
	private void handleGameState(String[] data) throws NumberFormatException, ArrayIndexOutOfBoundsException {
		switch (Integer.parseInt(data[1])) {
		case 5:
			this.roomMode = Integer.parseInt(data[3]);
			this.timeLimit = Integer.parseInt(data[4]) * 10;
			this.ownTimer = this.opponentTimer = this.timeLimit;
			this.ownTimeText = formatTime(this.ownTimer);
			this.opponentTimeText = formatTime(this.opponentTimer);
			this.backgroundType = -1;
			this.canvas.handleMapCommand(data);
			GameCanvas.screenId = 3;
			if (this.canvas.currentSlot >= 0) {
				// 按分组和列号建立格子索引表
				int maxDepth = 0;
				int maxWidth = 0;
				// Needs cellFlags and cellData from an earlier allocate action. Rows are groups 1
				// to maxDepth, and each row's width is the largest column found in it; cells in
				// group 0 stay out. Example: cells with (group, column) of (1,1), (1,3) and (2,2)
				// give rows {c0, -1, c1} and {-1, c2}.
				for (int index = this.cellFlags.length - 1; index >= 0; index--) {
					int depth = getCellGroup(index);
					if (depth > maxDepth) {
						maxDepth = depth;
					}
				}
				this.cellGrid = new int[maxDepth][];
				for (int index = maxDepth - 1; index >= 0; index--) {
					int width = 0;
					for (int k = this.cellFlags.length - 1; k >= 0; k--) {
						if (getCellGroup(k) == index + 1) {
							int column = getCellColumn(k);
							if (column > width) {
								width = column;
							}
						}
					}
					if (width > 0) {
						this.cellGrid[index] = new int[width];
						for (int k = width - 1; k >= 0; k--) {
							this.cellGrid[index][k] = -1;
						}
					}
				}
				for (int index = this.cellFlags.length - 1; index >= 0; index--) {
					int depth = getCellGroup(index);
					if (depth > 0) {
						this.cellGrid[depth - 1][getCellColumn(index) - 1] = index;
					}
				}
			}
			break;
		case 6:
			this.backgroundType = Integer.parseInt(data[2]);
			// Types 0 and 1 start the animation. For any other value, only the frame is reset,
			// although the soft-key menus stay closed while backgroundType is not negative.
			if (this.backgroundType == 0) {
				this.flashing = true;
			} else if (this.backgroundType == 1) {
				this.flashing = true;
			}
			backdropFrame = 0;
			break;
		default:
			this.canvas.handleMapCommand(data);
			break;
		}
	}

	/**
	 * Input is taken only when dialogState is not 5, unless the screen is 3, 7, 21 or 22, and
	 * never while paused or busy. The star key on screens 0 to 2 with nothing open sends a request
	 * for roomTypes[currentIndex], plus a login message when not in a room. Other keys go to the
	 * dialog, the action menu, the text panels or the current screen's handler, in that order, and
	 * then a redraw is requested.
	 */
	public void handleKey(int keyCode) {
		try {
			if (this.dialogState != 5 || GameCanvas.screenId == 3
					|| GameCanvas.screenId == 7
					|| GameCanvas.screenId == 21
					|| GameCanvas.screenId == 22) {
				if (!this.paused && !busy) {
					if (keyCode == Canvas.KEY_STAR && this.uiState == 0
							&& (GameCanvas.screenId == 0
									|| GameCanvas.screenId == 1
									|| GameCanvas.screenId == 2)) {
						this.selectedIndex = this.currentIndex;
						this.canvas.activeConnection.enqueue(new String[] {
								new StringBuffer().append(this.commandNames[18]).append(" 1").toString(),
								Integer.toString(this.roomTypes[this.currentIndex]),
								this.playerName });
						if (!this.inRoom) {
							this.canvas.currentSession.enqueue(new String[] {
									new StringBuffer().append(this.commandNames[15]).append(" 11").toString(),
									"1",
									this.playerName,
									this.playerId });
						}
						repaintScreen();
						return;
					}
					int key = 0;
					// The left soft key acts as FIRE. The right soft key gets game action 0, so
					// handlers compare keyCode with softRight directly.
					if (keyCode == softLeft) {
						key = Canvas.FIRE;
					} else if (keyCode != softRight) {
						key = this.canvas.getGameAction(keyCode);
					}
					if (this.uiState == 7) {
						handleDialogKey(keyCode, key);
					} else if (GameCanvas.nextScreen > 0 && GameCanvas.nextScreen < 7) {
						handleActionMenuKey(keyCode, key);
					} else if (this.uiState > 7) {
						handleTextPanelKey(keyCode, key);
					} else {
						switch (GameCanvas.screenId) {
						case 1:
							handleRoomSelectKey(keyCode, key);
							break;
						case 3:
							handleGameKey(keyCode, key);
							break;
						case 4:
						case 5:
							answerChessRequest(keyCode);
							break;
						case 6:
						case 7:
							handleInfoScreenKey(keyCode, key);
							break;
						case 11:
							this.waitingReply = true;
							break;
						case 12:
							this.canvas.handleKey(key);
							break;
						case 14:
							if (keyCode == softRight) {
								this.canvas.switchScreen(12);
								break;
							}
							if (key == Canvas.FIRE) {
								this.canvas.currentSession.enqueue(new String[] {
										new StringBuffer().append(this.commandNames[4]).append(' ').append(this.playerName).toString(),
										this.playerId });
							}
							break;
						case 16:
							if (keyCode != softLeft && keyCode != softRight) {
								if (key == Canvas.UP) {
									// Scrolls by three quarters of the list height: 188 >> 2 is
									// 47, times 3 is 141 pixels. The offset is kept between 0 and
									// listHeight - scrollExtent.
									scrollOffset += (listHeight >> 2) * 3;
									if (scrollOffset > 0) {
										scrollOffset = 0;
									}
									break;
								}
								if (key == Canvas.DOWN && scrollExtent > listHeight) {
									scrollOffset -= (listHeight >> 2) * 3;
									if (scrollExtent + scrollOffset < listHeight) {
										scrollOffset = listHeight - scrollExtent;
									}
								}
								break;
							}
							this.canvas.switchScreen(3);
							break;
						case 22:
							handlePlayerListKey(keyCode, key);
							break;
						case 24:
							if (keyCode == softRight) {
								this.chessMenuList.clear();
								this.canvas.switchScreen(7);
								break;
							}
							if (key == Canvas.FIRE) {
								// seatMap translates the chosen list row into a seat index.
								this.ownSeatIndex = this.seatMap[this.chessMenuList.getSelected()];
								this.chessMenuList.clear();
								this.canvas.switchScreen(7);
								break;
							}
							if (key != Canvas.UP && key != Canvas.DOWN) {
								break;
							}
							this.chessMenuList.moveSelection(key);
							break;
						default:
							break;
						}
					}
					repaintScreen();
					return;
				}
			}
			// Only the soft-right key leaves the paused blocking state, and it drops queued
			// outgoing messages first.
			if (this.paused && keyCode == softRight && this.dialogState == 5) {
				if (this.canvas.connection == null) {
					this.canvas.currentSession.clearQueue();
				} else {
					this.canvas.connection.clearQueue();
				}
				this.dialogState = 0;
				setPaused(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Soft-right returns to screen 21. On a non-empty list, FIRE opens popup menu state 1 and up
	 * or down moves the selection.
	 */
	private void handlePlayerListKey(int keyCode, int key) {
		if (keyCode == softRight) {
			this.canvas.switchScreen(21);
		} else {
			if (!listPlayers.isEmpty()) {
				if (key == Canvas.FIRE) {
					uiState = 1;
				} else if (key == Canvas.UP | key == Canvas.DOWN) {
					listPlayers.moveSelection(key);
				}
			}
		}
	}

	/**
	 * Handles uiState 8 to 13. Soft-right or FIRE closes the panel, but a waiting invite is shown
	 * instead if there is one. In states 9 to 11 and 13, left and right change tabs and other keys
	 * scroll the panel of the current tab. Leaving state 11 on screen 21 rebuilds the friend tab
	 * strip.
	 */
	private void handleTextPanelKey(int keyCode, int key) {
		if (keyCode == softRight || key == Canvas.FIRE) {
			if (inviterIds != null) {
				showInviteDialog();
			} else {
				if (GameCanvas.screenId == 21 && uiState == 11) {
					setMenuLayout(0, 0, screenWidth,
							screenHeight - images2[7].getHeight(),
							GameText.friendTabs);
					activeLayerStack = activeLayers;
				}
				uiState = 0;
			}
		} else {
			if (uiState == 9) {
				if (key == Canvas.LEFT || key == Canvas.RIGHT) {
					switchTab(key);
				} else if (selectedTab == 0) {
					panelMenu.scroll(key);
				}
			} else if (uiState == 10 || uiState == 11) {
				if (key == Canvas.LEFT || key == Canvas.RIGHT) {
					switchTab(key);
				} else if (selectedTab == 0) {
					panelSetting.scroll(key);
				}
			} else if (uiState == 12 || uiState == 8) {
				panelInfo.scroll(key);
			} else if (uiState == 13) {
				if (key == Canvas.LEFT || key == Canvas.RIGHT) {
					switchTab(key);
				} else {
					if (selectedTab == 0) {
						panelRules.scroll(key);
					} else if (selectedTab == 1) {
						panelHelp.scroll(key);
					} else if (selectedTab == 2) {
						panelAbout.scroll(key);
					}
				}
			}
		}
	}

	/**
	 * Soft-right closes the menu. FIRE, up and down reach handleActionMenuSelect only while
	 * uiState is 4.
	 */
	private void handleActionMenuKey(int keyCode, int key) {
		if (keyCode == softRight) {
			uiState = 0;
			GameCanvas.nextScreen = 0;
		} else if ((key == Canvas.FIRE) | key == Canvas.UP | key == Canvas.DOWN) {
			if (uiState == 4) {
				handleActionMenuSelect(key);
			}
		}
	}

	/**
	 * Action id 2 asks for confirmation with dialog type 2 before it is sent; other ids are queued
	 * at once. An id sharing a bit with 5, such as 1, 3 or 4, also sets boardMode to -1, so moves
	 * stop until the server returns input.
	 */
	private void handleActionMenuSelect(int key) {
		if (key == Canvas.FIRE) {
			int selectedValue = this.menuActionIds[menuSelected];
			if (selectedValue == 2) {
				setDialog(1, "提 示", "您确定要认输吗？", "确 定", null, "取 消", 2);

				uiState = 7;
			} else {
				uiState = 0;
				GameCanvas.nextScreen = 0;
				this.canvas.connection.enqueue(new String[] {
						new StringBuffer().append(this.commandNames[7]).append(' ').append(selectedValue).toString() });
				if ((selectedValue & 5) != 0) {
					this.boardMode = -1;
				}
			}
		} else {
			moveMenuCursor(key);
		}
	}

	/**
	 * dialogType selects the behaviour. Type 0 is informational: it closes, then shows a waiting
	 * invite or feedback, or returns to screen 1 when confirmPending is set. Type 4 answers
	 * invites. Other types are confirm or cancel: on screen 0, FIRE exits the application; on
	 * screen 3, type 1 asks for a seat, 2 sends the resign action and 3 accepts the notice.
	 * Soft-right on type 3 sends the refusal.
	 */
	private void handleDialogKey(int keyCode, int key) {
		if (dialogType == 0) {
			if (keyCode == softRight || key == Canvas.FIRE) {
				if (confirmPending) {
					if (GameCanvas.screenId != 12) {
						this.canvas.switchScreen(1);
					}
					uiState = 0;
					confirmPending = false;
				} else if (this.inviterIds != null) {
					showInviteDialog();
				} else if (this.feedbackMessages != null) {
					showFeedbackDialog();
				} else {
					uiState = 0;
				}
			}
		} else if (dialogType == 4) {
			if (keyCode == softRight) {
				sendInviteResponse("0");
			} else if (keyCode == softLeft) {
				quickReply = true;
				sendInviteResponse("1");
			} else if (key == Canvas.FIRE) {
				this.canvas.currentSession.enqueue(new String[] {
						new StringBuffer().append(this.commandNames[15]).append(" 1").toString(),
						Integer.toString(this.inviterIds[this.pendingIndex]), "0" });
			}
		} else {
			if (keyCode == softRight) {
				uiState = 0;

				if (dialogType == 3) {
					this.canvas
							.currentSession
							.enqueue(new String[] {
							new StringBuffer().append(this.commandNames[3]).append(" 3").toString(),
							"0" });
				}
			} else {
				if (key == Canvas.FIRE) {
					switch (GameCanvas.screenId) {
					case 0:
						MainMidlet.instance.destroyApp(false);
						break;
					case 3:
						if (dialogType == 1) {
							sendSeatRequest();
							joinedRoom = true;
							this.canvas.switchScreen(2);
						} else if (dialogType == 2) {
							this.canvas.currentSession
									.enqueue(new String[] { new StringBuffer().append(this.commandNames[7]).append(
											" 2").toString() });
							this.boardMode = -1;
						} else if (dialogType == 3) {
							this.canvas
									.currentSession
									.enqueue(new String[] {
									new StringBuffer().append(this.commandNames[3]).append(" 3").toString(),
									"1" });
						}
						break;
					default:
					}

					uiState = 0;
					GameCanvas.nextScreen = 0;
				}
			}
		}
	}

	/**
	 * Sends the pending room as a 1-based number together with the canvas slot, then resets both
	 * to -1 so the same request is not sent again.
	 */
	private void sendSeatRequest() {
		dialogPending = 0;
		this.canvas.connection.enqueue(new String[] {
				new StringBuffer().append(this.commandNames[19]).append(" 4").toString(),
				"1",
				Integer.toString(pendingRoomIndex + 1),
				Integer.toString(this.canvas.currentSlot) });
		this.canvas.currentSlot = -1;
		pendingRoomIndex = -1;
	}

	/**
	 * Shared by screens 6 and 7. Soft-right returns to the game from screen 6; on screen 7 it
	 * leaves the room, closing the connection for the special room. Soft-left opens popup state 1,
	 * and up or down scroll scrollOffsetX by three quarters of listHeight.
	 */
	private void handleInfoScreenKey(int keyCode, int key) {
		if (keyCode == softRight) {
			if (GameCanvas.screenId == 6) {
				this.canvas.switchScreen(3);
			} else if (roomSelected == selfRoomIndex) {
				inRoom = false;
				this.canvas.switchScreen(1);
				this.canvas.connection.close();
			} else {
				this.canvas.switchScreen(2);
			}
		} else if (keyCode == softLeft) {
			uiState = 1;
		} else if ((key == Canvas.UP)) {
			scrollOffsetX += (listHeight >> 2) * 3;
			if (scrollOffsetX > 0) {
				scrollOffsetX = 0;
			}
		} else if (key == Canvas.DOWN && contentHeight > listHeight) {
			scrollOffsetX -= (listHeight >> 2) * 3;
			if (contentHeight + scrollOffsetX < listHeight) {
				scrollOffsetX = listHeight - contentHeight;
			}
		}
	}

	/**
	 * Up and down cycle roomScroll around the room list, and the selected room is always the one
	 * after it. For example, with 5 rooms, roomScroll 4 plus down wraps to 0 and selects room 1.
	 * Left and right move cellIndex through that room's players and show the player's label. FIRE
	 * refuses room types from 10301 upward (except 18000) and full entries; otherwise it sets
	 * pendingJoin.
	 */
	private void handleRoomSelectKey(int keyCode, int key) {
		if (keyCode == softRight) {
			this.canvas.switchScreen(0);
		} else {
			switch (key) {
			case Canvas.RIGHT:
				if (cellIndex == 4 && playerLevels[roomSelected].length > 5) {
					cellOffset += 1;
					if (cellOffset > playerLevels.length - 1) {
						cellOffset = playerLevels.length - 1;
					}
				} else {
					if (cellIndex < playerLevels[roomSelected].length - 1) {
						cellIndex += 1;
					}
				}
				panelChat.setText(playerLabels[roomSelected][cellIndex]);
				break;
			case Canvas.LEFT:
				if (cellIndex == 0 && playerLevels[roomSelected].length > 4) {
					cellOffset -= 1;
					if (cellOffset < 0) {
						cellOffset = 0;
					}
				} else {
					if (cellIndex != 0) {
						cellIndex -= 1;
					}
				}

				panelChat.setText(playerLabels[roomSelected][cellIndex]);
				break;
			case Canvas.DOWN:
				roomScroll += 1;
				if (roomScroll > roomTitles.length - 1) {
					roomScroll = 0;
				}
				roomSelected = (roomScroll + 1) % roomTitles.length;
				menuPulse = 0;
				scrollDown = true;
				cellIndex = 0;
				cellOffset = 0;
				panelChat.setText(playerLabels[roomSelected][cellIndex]);
				break;
			case Canvas.UP:
				roomScroll -= 1;
				if (roomScroll < 0) {
					roomScroll = roomTitles.length - 1;
				}
				roomSelected = (roomScroll + 1) % roomTitles.length;
				menuPulse = 0;
				scrollDown = false;
				cellIndex = 0;
				cellOffset = 0;
				panelChat.setText(playerLabels[roomSelected][cellIndex]);
				break;
			case Canvas.FIRE:
				if (roomTypesList[roomSelected] >= 10301
						&& roomTypesList[roomSelected] != 18000) {
					setDialog(1, "提 示", "请下载该游戏对应的程序", null, "确 定", null, 0);

					uiState = 7;
				} else if (playerCounts[roomSelected][cellIndex] >= playerCapacities[roomSelected][cellIndex]) {
					setDialog(1, "提 示", "对不起!此房间已满,请选择其他房间进入!", null, "确 定", null, 0);

					uiState = 7;
				} else {
					dialogPending = 0;
					pendingJoin = true;

				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Answers the request held in chessState. requestType is 0 for a draw (state 5) and 1 for an
	 * undo; accepted is 1 on soft-left and 0 on soft-right. Other keys leave the request waiting.
	 * Afterwards it returns to screen 3 and clears chessState.
	 */
	private void answerChessRequest(int keyCode) {
		if (keyCode == softLeft || keyCode == softRight) {
			int requestType = chessState == 5 ? 0 : 1;
			int accepted = keyCode == softLeft ? 1 : 0;
			this.canvas.connection.enqueue(new String[] {
					new StringBuffer().append(this.commandNames[24]).append(" 2").toString(),
					Integer.toString(requestType),
					Integer.toString(accepted) });
			this.canvas.switchScreen(3);

			chessState = 0;
		}
	}

	/**
	 * A waiting draw or undo request takes priority over all other keys. Soft-left opens the
	 * system menu, or confirms the action menu when it is open. Soft-right opens the action menu,
	 * but only when no backdrop runs and actions have been received. Key 9 opens screen 6. Arrow
	 * keys and FIRE act only while boardMode is 1.
	 */
	private void handleGameKey(int keyCode, int key) {
		switch (chessState) {
		case 4:
		case 5:
			answerChessRequest(keyCode);
			return;
		default:
			if (keyCode == softLeft) {
				if (uiState == 4) {
					handleActionMenuSelect(Canvas.FIRE);
				} else {
					if (backgroundType < 0) {
						GameCanvas.setMenuItems(new String[] {
								"聊 天", "个人信息", "对手信息", "离 开" }, true);

						GameCanvas.nextScreen = 1;
					}
				}
			} else if (keyCode == softRight) {
				if (backgroundType < 0 && this.menuActionIds != null) {
					setMenuEntries(this.menuActionLabels, false);

					GameCanvas.nextScreen = 4;
					uiState = 4;
				}
			} else if (keyCode == Canvas.KEY_NUM9) {
				this.canvas.switchScreen(6);
			} else if (this.boardMode == 1) {
				// Needs a selected cell whose group and column are above zero, as set through
				// handleSelection or trySelectCell.
				int group = getCellGroup(selectedCell) - 1;
				int column = getCellColumn(selectedCell) - 1;
				int type = getCellType(selectedCell);
				switch (key) {
				case Canvas.UP:
					// Up searches the rows above, nearest first, then wraps from the bottom row. A
					// row shorter than the current column falls back to column 0. Down mirrors
					// this.
					for (int index = group - 1; index >= 0; index--) {
						if (this.cellGrid[index] != null
								&& placeInGroup(index,
										(column >= this.cellGrid[index].length) ? 0
												: column, type)) {
							return;
						}
					}
					for (int index = this.cellGrid.length - 1; index > group; index--) {
						if (this.cellGrid[index] != null
								&& placeInGroup(index,
										column >= this.cellGrid[index].length ? 0
												: column, type)) {
							return;
						}
					}
					break;
				case Canvas.LEFT:
					// Left and right search the same row outward from the current column and wrap
					// around, skipping cells that trySelectCell refuses.
					for (int index = column - 1; index >= 0; index--) {
						if (trySelectCell(this.cellGrid[group][index])) {
							return;
						}
					}
					for (int index = this.cellGrid[group].length - 1; index > column; index--) {
						if (trySelectCell(this.cellGrid[group][index])) {
							return;
						}
					}
					break;
				case Canvas.RIGHT:
					for (int index = column + 1; index < this.cellGrid[group].length; index++) {
						if (trySelectCell(this.cellGrid[group][index])) {
							return;
						}
					}
					for (int index = 0; index < column; index++) {
						if (trySelectCell(this.cellGrid[group][index])) {
							return;
						}
					}
					break;
				case Canvas.DOWN:
					for (int index = group + 1; index < this.cellGrid.length; index++) {
						if (this.cellGrid[index] != null
								&& placeInGroup(index,
										(column >= this.cellGrid[index].length) ? 0
												: column, type)) {
							return;
						}
					}
					for (int index = 0; index < group; index++) {
						if (this.cellGrid[index] != null
								&& placeInGroup(index,
										column >= this.cellGrid[index].length ? 0
												: column, type)) {
							return;
						}
					}
					break;
				case Canvas.FIRE:
					switch (type) {
					// Types 1 and 5 send the cell at once. boardMode becomes -1 only if enqueue
					// accepted the message.
					case 1:
					case 5:
						if (this.canvas.connection.enqueue(new String[] {
								new StringBuffer().append(this.commandNames[13]).append(' ').append(selectedCell).toString() })) {
							this.boardMode = -1;
						}
						break;
					case 2:
						// Type 2 toggles the mark and reselects the cell, so setCellSelected moves
						// the highlight 5 pixels up or back down.
						setCellMarked(!isCellMarked(selectedCell),
								selectedCell);
						setCellSelected(true, selectedCell);
						break;

					case 3:
						// Type 3 is a two-step move. The first FIRE marks an enabled source, FIRE
						// on the same cell cancels, and FIRE on another cell sends source and
						// target.
						if (this.markedCell < 0) {
							if (isCellEnabled(selectedCell)) {
								this.markedCell = selectedCell;
								setCellMarked(true, selectedCell);
							}
							break;
						}
						if (this.markedCell == selectedCell) {
							this.markedCell = -1;
							setCellMarked(false, selectedCell);
							break;
						}
						if (this.canvas.connection.enqueue(new String[] {
								new StringBuffer().append(this.commandNames[13]).append(' ').append(this.markedCell).toString(),
								Integer.toString(selectedCell) })) {
							this.boardMode = -1;
							this.markedCell = -1;
						}
						break;
					case 4: {
						// Type 4 sends the selected cell followed by every marked cell, from the
						// highest index down. For example, marks on 2 and 7 with 5 selected send
						// 5, 7, 2.
						int flagged = 0;
						for (int index = this.cellFlags.length - 1; index >= 0; index--) {
							if (isCellMarked(index)) {
								flagged++;
							}
						}
						String[] message = new String[flagged + 1];
						message[0] = new StringBuffer().append(this.commandNames[13]).append(' ').append(selectedCell).toString();
						int at = 0;
						for (int index = this.cellFlags.length - 1; index >= 0; index--) {
							if (isCellMarked(index)) {
								at++;
								message[at] = Integer.toString(index);
							}
						}
						if (this.canvas.connection.enqueue(message)) {
							this.boardMode = -1;
						}
						break;
					}
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * Tries the given column of row groupIndex first, but only when it holds a cell of the same
	 * type. Otherwise it takes the first selectable cell of the row from the left. Returns whether
	 * the selection moved.
	 */
	private boolean placeInGroup(int groupIndex, int column, int type) {
		boolean result = false;
		int cellNum = cellGrid[groupIndex][column];
		if (cellNum != -1 && type == getCellType(cellNum)
				&& trySelectCell(cellNum)) {
			result = true;
		} else {
			for (int index = 0; index < cellGrid[groupIndex].length; index++) {
				if (trySelectCell(cellGrid[groupIndex][index])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Moves the selection to cellIndex when it is a real cell (not -1), its type is neither 0 nor
	 * 6, and it is enabled or pendingRequest allows disabled cells. selectedCell must already be a
	 * valid index, because it is deselected first.
	 */
	private boolean trySelectCell(int cellIndex) {
		boolean result = false;
		if (cellIndex >= 0) {
			int type = getCellType(cellIndex);
			if (type != 0 && type != 6) {
				if (isCellEnabled(cellIndex) || pendingRequest) {
					result = true;
					setCellSelected(false, selectedCell);
					selectedCell = cellIndex;
					setCellSelected(true, selectedCell);
				}
			}
		}
		return result;
	}

	/**
	 * One frame tick, reached through nextFrame. It advances per-screen timers and effects, and
	 * repaints when nothing overlays the screen or when paused. It then sleeps so the frame takes
	 * at least 100 ms; a frame that already took longer only yields. Any exception ends the tick
	 * silently.
	 */
	public void updateFrame() {
		try {
			long startTime = System.currentTimeMillis();
			if (this.canvas.isShown()) {
				switch (GameCanvas.screenId) {
				case 0:
				case 2:
					if (notifyMode && uiState == 0) {
						effectFrame++;
						// On screens 0 and 2, effectFrame cycles 0..99 while notifyMode is set and
						// nothing is open.
						if (effectFrame >= 100) {
							effectFrame = 0;
						}
					}
					break;

				case 1:
					if (busy) {
						Thread.sleep(3000);
						busy = false;
						repaintScreen();
					}
					// After a switch to screen 1, menuPulse counts up to 15 and requests a redraw
					// on each of those frames.
					if (this.menuPulse < 15) {
						this.frameState = this.highFps ? 2 : 1;
						this.menuPulse++;
					}
					break;
				case 3:
				case 6:
				case 16:
					if ((roomMode == 0 || roomMode == 1) && backgroundType < 0) {
						if (boardMode == 1) {
							// The own clock loses one tenth per frame and its text is refreshed on
							// whole seconds. For example, 600 tenths shows "01:00", and 10 frames
							// later "00:59".
							if (ownTimer > 0) {
								ownTimer--;
								if (ownTimer % 10 == 0) {
									this.ownTimeText = formatTime(this.ownTimer);
								}
							}
							// At zero a timeout is sent, and input stops if enqueue accepts it.
							// ownTimer is set to 9, so a refused enqueue is retried nine frames
							// later.
							if (ownTimer == 0) {
								if (this.canvas.connection.enqueue(new String[] {
										new StringBuffer().append(this.commandNames[20]).append(' ').append(roomMode).toString() })) {
									boardMode = -1;
								}
								ownTimer = 9;
							}
						} else if (boardMode == 0) {
							if (opponentTimer > 0) {
								opponentTimer--;
							}
							if (opponentTimer % 10 == 0) {
								this.opponentTimeText = formatTime(this.opponentTimer);
							}
						}
					}
					if (blinkEnabled) {
						effectFrame++;
						if (effectFrame == 6) {
							effectFrame = 0;
						}
					}
					break;

				case 7:
					if (effectFrame == 0) {
						// On screen 7 a message is sent at frame 0 of each 40-frame cycle, roughly
						// every 4 seconds at the minimum frame time.
						this.canvas.connection.enqueue(new String[] { new StringBuffer().append(this.commandNames[14]).append(" 1").toString() });
					}
					effectFrame++;
					if (effectFrame == 40) {
						effectFrame = 0;
					}
					break;

				case 12:
					if (busy) {
						Thread.sleep(3000);
						busy = false;
						repaintScreen();
					}
					break;
				case 17:
				case 18:
					effectFrame++;
					// Transition screens last 8 frames: screen 17 leads to screen 20 and screen 18
					// to screen 3.
					if (effectFrame == 8) {
						if (GameCanvas.screenId == 17) {
							GameCanvas.screenId = 20;
							break;
						}
						GameCanvas.screenId = 3;
					}
					break;
				case 19:
					this.canvas.switchScreen(0);
					break;
				default:
					break;
				}
				if (!this.paused) {
					// When not paused, it repaints only with no overlay and off screens 6, 7, 10,
					// 12 and 16. Those screens are redrawn by handleKey after each key instead.
					if (uiState == 0 && GameCanvas.screenId != 12
							&& GameCanvas.screenId != 6
							&& GameCanvas.screenId != 7
							&& GameCanvas.screenId != 10
							&& GameCanvas.screenId != 16) {
						this.canvas.repaint();
					}
				} else {
					this.canvas.repaint();
				}
			}
			// 每帧至少 100 毫秒
			long duration = System.currentTimeMillis() - startTime;
			if (duration < 100) {
				try {
					Thread.sleep(100 - duration);
				} catch (InterruptedException ex) {
				}
			} else {
				Thread.yield();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Changes the pause flag and requests a redraw. handleKey reads the flag to decide which keys
	 * it accepts.
	 */
	private void setPaused(boolean b) {
		this.paused = b;
		this.frameState = this.highFps ? 2 : 1;
		this.canvas.repaint();
	}

	/**
	 * Marks the frame as needing a redraw, with the same frameState rule as setPaused, and asks
	 * the canvas to repaint. Handlers call it after changing state outside a frame tick.
	 */
	private void repaintScreen() {
		this.frameState = this.highFps ? 2 : 1;
		this.canvas.repaint();
	}

	/**
	 * Id 0 means no resource and returns null. Otherwise the cache is tried first. A miss loads
	 * the raw image from /qpb, which comes back as an Image rather than a PackedSprite, so callers
	 * that cast to PackedSprite need the id registered first.
	 */
	public Object getResource(int id) {
		if (id == 0) {
			return null;
		}

		Short key = new Short((short) id);
		Object resource = imageCache.get(key);
		if (resource == null) {
			resource = loadImage(id);
		}
		return resource;
	}

	/**
	 * Cuts images into PackedSprite frames and caches them by id. data[1] is the base id and
	 * data[3] the image count, followed by pairs of image id and frame count from index 4. Id 35
	 * and ids already cached are skipped. Ids 10000 and 15001 have fixed layouts. Any other id
	 * gives one sprite per frame, or with two images a frame-by-overlay grid keyed base + row *
	 * columns + column.
	 */
	private void registerSprites(String[] data) {
		short spriteId = Short.parseShort(data[1]);
		if (spriteId == 35) {

			return;
		}

		if (imageCache.get(new Short(spriteId)) != null) {
			return;
		}
		int count = checkCount(Integer.parseInt(data[3]), (data.length - 4) >> 1);
		int[] ids = new int[count];
		int[] parts = new int[count];

		for (int index = count - 1; index >= 0; index--) {
			ids[index] = Integer.parseInt(data[(index << 1) + 4]);
			parts[index] = Integer.parseInt(data[(index << 1) + 5]);
		}

		Image[] images = new Image[count];
		for (int index = 0; index < count; index++) {
			images[index] = loadImage(ids[index]);
		}

		if (spriteId == 10000) {
			// Id 10000 needs three images: the first holds the frames, the second the overlay
			// strip, and the third the badge columns.
			int frameW = images[0].getWidth() / parts[0];
			int frameH = images[0].getHeight();
			int overlayW = images[1].getWidth() / parts[1];
			int overlayH = images[1].getHeight();
			int badgeW = images[2].getWidth() / parts[2];

			// Three plain frames, taken at frame positions 1, 2 and 3, are stored under ids 10000,
			// 10053 and 10054.
			PackedSprite first = new PackedSprite();
			first.mainImage = images[0];
			first.setSourceX(frameW);
			first.setWidth(frameW);
			first.setHeight(frameH);
			imageCache.put(new Short((short) 10000), first);

			PackedSprite second = new PackedSprite();
			second.mainImage = images[0];
			second.setSourceX(frameW * 2);
			second.setWidth(frameW);
			second.setHeight(frameH);
			imageCache.put(new Short((short) 10053), second);

			PackedSprite third = new PackedSprite();
			third.mainImage = images[0];
			third.setSourceX(frameW * 3);
			third.setWidth(frameW);
			third.setHeight(frameH);
			imageCache.put(new Short((short) 10054), third);

			int frameId = 1;

			// 52 composites follow at ids 10001 to 10052: four badge columns of 13 each. Badge
			// columns 1 and 3 take overlay frames 13 to 25, and columns 0 and 2 take frames 0 to
			// 12. For example, id 10014 is badge 1 with overlay frame 13.
			for (int i = 0; i < 4; i++) {
				int offset;
				if (i != 0 && i != 2) {
					offset = 13;
				} else {
					offset = 0;
				}

				for (int j = 0; j < 13; j++) {
					PackedSprite sprite = new PackedSprite();
					sprite.mainImage = images[0];
					sprite.setWidth(frameW);
					sprite.setHeight(frameH);
					sprite.setOverlayX(2);
					sprite.setOverlayY(2);
					sprite.overlayImage = images[1];
					sprite.setOverlaySourceX((j + offset) * overlayW);
					sprite.setOverlayWidth(overlayW);
					sprite.setOverlayHeight(overlayH);
					sprite.badgeImage = images[2];
					sprite.setBadgeSourceX(i * badgeW);

					imageCache.put(new Short((short) (10000 + frameId)), sprite);
					frameId++;
				}
			}

		} else if (spriteId == 15001) {
			// The main image holds four frames and the overlay image 34. Frames 2 and 3 become ids
			// 15045 and 15046. The 34 composites use frame 1 with a vertically centred overlay and
			// become ids 15001 to 15034. drawCell relies on these composites having a source x of
			// one frame width.
			int frameW = images[0].getWidth() >> 2;
			int frameH = images[0].getHeight();

			int overlayW = images[1].getWidth() / 34;
			int overlayH = images[1].getHeight();

			for (int i = 0; i < 2; i++) {
				PackedSprite sprite = new PackedSprite();
				sprite.mainImage = images[0];
				sprite.setSourceX((frameW << 1) + frameW * i);
				sprite.setWidth(frameW);
				sprite.setHeight(frameH);
				imageCache.put(new Short((short) (15045 + i)), sprite);
			}
			for (int i = 0; i < 34; i++) {
				PackedSprite sprite = new PackedSprite();
				sprite.mainImage = images[0];
				sprite.overlayImage = images[1];

				sprite.setOverlayY((frameH - overlayH) >> 1);
				sprite.setSourceX(frameW);
				sprite.setOverlaySourceX(overlayW * i);
				sprite.setWidth(frameW);
				sprite.setOverlayWidth(overlayW);
				sprite.setHeight(frameH);
				sprite.setOverlayHeight(overlayH);

				imageCache.put(new Short((short) (15001 + i)), sprite);
			}

		} else {

			// One image: for example, base 20001 with 12 frames in a 240-pixel-wide image gives
			// 20-pixel frames at ids 20001 to 20012.
			if (count == 1) {
				int frameW = images[0].getWidth() / parts[0];
				int frameH = images[0].getHeight();
				for (int i = parts[0] - 1; i >= 0; i--) {
					PackedSprite sprite = new PackedSprite();
					sprite.mainImage = images[0];
					sprite.setSourceX(frameW * i);
					sprite.setWidth(frameW);
					sprite.setHeight(frameH);
					imageCache.put(new Short((short) (i + spriteId)), sprite);
				}
			} else {

				int frameW = images[0].getWidth() / parts[0];
				int frameH = images[0].getHeight();
				// overlayW is computed from the received frame count before id 11001 forces 7
				// columns. Its overlays therefore keep their width, while its row 1 uses overlay
				// frames 7 to 13.
				int overlayW = images[1].getWidth() / parts[1];
				int overlayH = images[1].getHeight();
				if (spriteId == 11001) {
					parts[1] = 7;
				}

				for (int row = parts[0] - 1; row >= 0; row--) {
					for (int col = parts[1] - 1; col >= 0; col--) {
						PackedSprite sprite = new PackedSprite();
						sprite.mainImage = images[0];
						sprite.setSourceX(frameW * row);
						sprite.setWidth(frameW);
						sprite.setHeight(frameH);

						int frame = col;

						if (spriteId == 11001 && row == 1) {
							frame += 7;
						}

						sprite.setOverlayX((frameW - overlayW) >> 1);
						sprite.setOverlayY((frameH - overlayH) >> 1);

						sprite.overlayImage = images[1];
						sprite.setOverlaySourceX(overlayW * frame);
						sprite.setOverlayWidth(overlayW);
						sprite.setOverlayHeight(overlayH);
						// Key layout example: base 12001 with 2 rows and 4 columns gives ids 12001
						// to 12008, with row 1, column 2 at 12001 + 4 + 2 = 12007.
						imageCache.put(new Short((short) (spriteId
								+ row * parts[1] + col)), sprite);
					}
				}

			}

		}

	}

	/**
	 * Points the cell at the cached Image or PackedSprite for value and clears the other slot.
	 * value is stored in the cell flags in every case; an id that resolves to nothing keeps the
	 * old picture but still changes the stored value.
	 */
	private void setCellImage(int index, int value) {
		Object sprite = getResource(value);
		if (sprite instanceof Image) {
			if (this.cellImages[index] != null) {
				this.cellImages[index] = null;
			}
			this.cellImages[index] = (Image) sprite;
			this.cellSprites[index] = null;
		} else if (sprite instanceof PackedSprite) {
			if (this.cellSprites[index] != null) {
				this.cellSprites[index] = null;
			}
			this.cellSprites[index] = (PackedSprite) sprite;
			this.cellImages[index] = null;
		}
		setCellValue(value, index);
	}

	/**
	 * uiState 1 to 6 draw the popup menu and 7 draws the dialog. Other states draw nothing here.
	 */
	private void drawCurrentPanel(Graphics graphics) {
		switch (this.uiState) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			drawMenu(graphics);
			break;
		case 7:
			drawDialog(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Given the off-screen buffer, it draws the game layer: board image, cells, selection outline,
	 * clocks, indicators and the backdrop animation on top. Given any other Graphics, it draws
	 * only overlays: the current panel and a waiting draw or undo dialog.
	 */
	private void drawScreen(Graphics graphics) {
		if (graphics == GameCanvas.offscreenGraphics) {
			graphics.drawImage(this.boardImage, boardX, boardY, 20);
			int length = this.cellFlags.length;
			for (int index = 0; index < length; index++) {
				drawCell(graphics, index);
			}
			if (boardMode == 1) {
				drawHighlight(graphics);
			}
			if (this.showScore) {
				graphics.setColor(16776960);
				if (roomMode == 1) {
					// Mode 1 shows a single clock: the opponent's while boardMode is 0, otherwise
					// the player's own.
					graphics.drawString(boardMode == 0 ? this.opponentTimeText : this.ownTimeText, this.scoreX, this.scoreY, 20);
				} else if (roomMode == 0) {
					this.challengeAvatarA.draw(
							graphics,
							this.scoreX + 8,
							this.scoreY);
					graphics.drawString(
							this.ownTimeText,
							this.scoreX + this.challengeAvatarA.getWidth() + 8,
							this.scoreY, 20);
					// Mode 0 shows both avatars with their clocks, the second pair starting half
					// of scoreGap to the right.
					int secondX = this.scoreX + (this.scoreGap >> 1) + 8;
					this.challengeAvatarB.draw(graphics, secondX, this.scoreY);
					graphics.drawString(
							this.opponentTimeText,
							secondX + this.challengeAvatarB.getWidth(),
							this.scoreY, 20);

				}
			}
			if (blinkEnabled && effectFrame < 3) {
				drawImageClipped(graphics, screenWidth - 16, 0, images2[0], 0, 12, 15, 12);
			}
			if (blinkCounter > 0) {
				// Each frame the image sits 3 pixels below or above the centre, alternating, until
				// blinkCounter reaches 0. That is 14 frames after the message sets it.
				int offsetY = blinkCounter % 2 == 0 ? 3 : -3;
				graphics.drawImage(images2[17], (screenWidth >> 1), (screenHeight >> 1) + offsetY, 3);
				blinkCounter--;
			}
			if(flashing) {
				drawBackdrop(graphics);
			}
		} else {
			if (this.uiState != 0) {
				drawCurrentPanel(graphics);
			}
			switch (chessState) {
			case 4:
			case 5:
				if(frameState > 0) {
					drawDialog(graphics);
				}
				break;
			default:
				break;
			}
		}
	}
    
    /**
     * Runs for 40 frames after a state 6 message, then clears flashing. Each frame starts by
     * blanking the screen. Type 1 draws one of three ray patterns chosen by frame modulo 3 and
     * drops images2[19] with a bounce. Type 0 drops images2[20] from frame 7 on.
     */
    private void drawBackdrop(Graphics graphics)
    {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth >> 1;

        int dx = 0;
        int dy = 0;

        if (backgroundType == 1) {
            int frameModulus = backdropFrame % 3;
            graphics.setColor(-15421);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (frameModulus) {
            case 0:
            	
            	for(int i = 0; i < 3; i++) {
            		int x1 = 120 - 5 * i;
            		int y1 = 210 - 15 * i;
            		int x2 = 176;
            		int y2 = 220 - 60 * i;
            		int x3 = 176;
            		int y3 = y2 - 20 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 2; i++) {
            		int x1 = 100 - 15 * i;
            		int y1 = 155;
            		int x2 = 175 - 80 * i;
            		int y2 = 0;
            		int x3 = 135 - 80 * i;
            		int y3 = 0;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 3; i++) {
            		int x1 = 60 + 5 * i;
            		int y1 = 200 - 15 * i;
            		int x2 = 0;
            		int y2 = 210 - 90 * i;
            		int x3 = 0;
            		int y3 = y2 - 30 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

                break;
            case 1:
            	for(int i = 0; i < 3; i++) {
            		int x1 = 118 - 5 * i;
            		int y1 = 205 - 15 * i;
            		int x2 = 176;
            		int y2 = 215 - 75 * i;
            		int x3 = 176;
            		int y3 = y2 - 25 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 2; i++) {
            		int x1 = 95 - 15 * i;
            		int y1 = 150;
            		int x2 = 160 - 80 * i;
            		int y2 = 0;
            		int x3 = 115 - 80 * i;
            		int y3 = 0;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 3; i++) {
            		int x1 = 58 + 5 * i;
            		int y1 = 205 - 15 * i;
            		int x2 = 0;
            		int y2 = 215 - 75 * i;
            		int x3 = 0;
            		int y3 = y2 - 25 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

                break;
            case 2:
            	for(int i = 0; i < 3; i++) {
            		int x1 = 116 - 5 * i;
            		int y1 = 200 - 15 * i;
            		int x2 = 176;
            		int y2 = 210 - 90 * i;
            		int x3 = 176;
            		int y3 = y2 - 30 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 2; i++) {
            		int x1 = 90 - 15 * i;
            		int y1 = 155;
            		int x2 = 140 - 80 * i;
            		int y2 = 0;
            		int x3 = 95 - 80 * i;
            		int y3 = 0;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

            	for(int i = 0; i < 3; i++) {
            		int x1 = 56 + 5 * i;
            		int y1 = 210 - 15 * i;
            		int x2 = 0;
            		int y2 = 220 - 60 * i;
            		int x3 = 0;
            		int y3 = y2 - 20 - 10 * i;
                    fillTriangle(x1, y1, x2, y2, x3, y3, -15363072, graphics);
            	}

                break;
            default:
                break;
            }

            if(backdropFrame < 8) {
            	// Drop curve for type 1: frames 0 to 7 give 2, 4, 10 up to 100; frames 8 to 14
            	// bounce from 88 back to 100; frames 15 to 17 give 95, 94 and 97. Frame 19 gives
            	// 99 and every other frame 100. Anchor 3 centres the image on that point.
            	dy = (backdropFrame * backdropFrame << 1) + 2;
            } else if(backdropFrame < 15) {
            	int t = backdropFrame - 7;
            	dy = (t * t << 1) + 100 - 14 * t;
            } else if(backdropFrame < 18) {
            	int t = backdropFrame - 14;
            	dy = (t * t << 1) + 100 - 7 * t;
            } else if(backdropFrame == 19) {
            	dy = 100- 1;
            } else {
            	dy = 100;
            }
            graphics.drawImage(images2[19], x, dy, 3);
        } else if (backgroundType == 0) {
            if (backdropFrame < 6) {
                dx = 23 * backdropFrame;
            } else if (backdropFrame < 13) {
                if (backdropFrame % 2 == 0) {
                    dx = 113;
                } else {
                    dx = 115;
                }
            } else {
                dx = 115;
            }
            
            dx -= 33;

            if (backdropFrame > 6)
            {
                if (backdropFrame < 12) {
                    // Type 0: frames 7 to 11 give 0, 20 up to 80, frames 12 to 18 alternate
                    // between 98 and 100, and later frames stay at 100. The image is drawn 40
                    // pixels lower, with anchor 33 putting its bottom centre at that point.
                    dy = 20 * (backdropFrame - 7);
                } else if (backdropFrame < 19) {
                    if (backdropFrame % 2 == 0) {
                        dy = 98;
                    } else {
                        dy = 100;
                    }
                } else {
                    dy = 100;
                }

                graphics.drawImage(images2[20], x, dy + 40, 33);

            }
        } else if (backgroundType == 2) {
            int left;
            int right;

            if (backdropFrame < 6) {
                dx = 23 * backdropFrame;
            } else if (backdropFrame < 13) {
                if (backdropFrame % 2 == 0) {
                    dx = 113;
                } else {
                    dx = 115;
                }
            } else {
                dx = 115;
            }

            dx -= 33;

            if (backdropFrame > 6)
            {
                if (backdropFrame < 12) {
                    dy = (20 * (backdropFrame - 7));
                } else if (backdropFrame < 19) {
                    if (backdropFrame % 2 == 0) {
                        dy = 98;
                    } else {
                        dy = 100;
                    }
                } else {
                    dy = 100;
                }

                left = x - 20;
                right = x + 20;

                if (backdropFrame > 20 && backdropFrame < 30)
                {
                    left -= 20;
                    right += 20;
                }

            }
        }
        
        backdropFrame++;
        // Stops at frame 40. backdropFrame is reset to 0 only by the next state 6 message.
        if(backdropFrame == 40) {
        	flashing = false;
        }

    }

	/**
	 * Lays out a tab strip. Each tab is its text width plus 10 and starts where the previous one
	 * ends, and the tab row height (font height plus 10) is taken off the content height. The
	 * selection returns to tab 0.
	 */
	public void setMenuLayout(int x, int y, int width, int height,
			String[] menuItems) {
		this.menuX = x;
		this.menuY = y;
		this.menuWidth = width;
		this.menuHeightRaw = height;
		this.tabLabels = menuItems;
		this.menuItemWidths = new int[menuItems.length];
		this.menuItemOffsets = new int[menuItems.length];
		this.menuItemHeight = GameCanvas.fontHeight + 10;
		for (int index = 0; index < menuItems.length; index++) {
			this.menuItemWidths[index] = GameCanvas.smallFont.stringWidth(menuItems[index]) + 10;
			if (index != 0) {
				this.menuItemOffsets[index] = this.menuItemOffsets[index - 1] + this.menuItemWidths[index - 1];
			}
		}
		this.menuHeightRaw -= this.menuItemHeight;
		this.selectedTab = 0;
	}

	/**
	 * Moves one tab left or right and stops at both ends instead of wrapping.
	 */
	public void switchTab(int key) {
		if (key == Canvas.LEFT && this.selectedTab > 0) {
			this.selectedTab--;
		} else {
			if (key == Canvas.RIGHT && this.selectedTab < this.tabLabels.length - 1) {
				this.selectedTab++;
			}
		}
	}

	/**
	 * Only stores the texts and kinds. The caller must set uiState to 7 for keys and drawing to
	 * reach the dialog, and dialogType selects how handleDialogKey reacts.
	 */
	public void setDialog(int dialogKind, String dialogTitle, String dialogBody,
			String okLabel, String middleLabel, String cancelLabel,
			int dialogType) {
		this.dialogKind = dialogKind;
		this.dialogTitle = dialogTitle;
		this.dialogBody = dialogBody;
		this.dialogOkLabel = okLabel;
		this.dialogCancelLabel = cancelLabel;
		this.dialogMiddleLabel = middleLabel;
		this.dialogType = dialogType;
	}

	/**
	 * Draws the dialog box centred on the screen, with the body text 24 pixels narrower than the
	 * box, starting 26 pixels below boardTop. The title and button labels stored by setDialog are
	 * not drawn here.
	 */
	public void drawDialog(Graphics graphics) {
		GameCanvas.drawBackground(graphics, ((GameCanvas.screenWidth - GameCanvas.boxWidth) / 2), (GameCanvas.screenHeight - GameCanvas.boxHeight) / 2);
		graphics.setColor(206, 255, 255);
		ScrollText.drawOutlinedText(graphics, GameCanvas.boxWidth - 24, ((-(GameCanvas.boxWidth - 24) + GameCanvas.screenWidth) / 2), boardTop + 26, 0, '\n', this.dialogBody);
	}

	/**
	 * Sizes the popup to its entries: itemHeight per entry plus 12 high, widest text plus 16 wide,
	 * with its bottom 25 pixels above the screen bottom. For example, 4 entries with font height
	 * 12 give itemHeight 16, a height of 76 and a top of 208 - 76 - 25 = 107. The menu sits at the
	 * right edge unless leftAligned is true.
	 */
	public void setMenuEntries(String[] entries, boolean leftAligned) {
		this.menuSelected = 0;
		this.menuEntries = entries;
		this.menuTextY = this.itemHeight + 2;
		this.menuPanelH = this.itemHeight * entries.length + 12;
		int maxWidth = 0;
		for (int index = entries.length - 1; index >= 0; index--) {
			int stringWidth = GameCanvas.smallFont.stringWidth(entries[index]);
			if (stringWidth > maxWidth) {
				maxWidth = stringWidth;
			}
		}
		this.menuPanelWidth = 16 + maxWidth;
		this.menuPanelW = this.menuPanelWidth;
		this.menuDrawY = screenHeight - this.menuPanelH - 25;
		this.menuDrawX = leftAligned ? 0 : screenWidth - this.menuPanelW;
	}

	/**
	 * Draws relative to the menu origin and translates back at the end, so the caller's origin is
	 * unchanged. The selected row gets a filled bar and different outline colours.
	 */
	public void drawMenu(Graphics graphics) {
		System.out.println(new StringBuffer().append(graphics.getClipX())
				.append("-").append(graphics.getClipY()).append("-")
				.append(graphics.getClipWidth()).append("-")
				.append(graphics.getClipHeight()).append("-")
				.append(this.menuDrawX).append("-").append(this.menuDrawY)
				.toString());
		graphics.translate(this.menuDrawX, this.menuDrawY);
		GameCanvas.drawFramedBox(graphics, 0, 0, this.menuPanelW, this.menuPanelH);
		for (int index = menuEntries.length - 1; index >= 0; index--) {
			if (index == this.menuSelected) {
				graphics.setColor(15372068);
				graphics.fillRect(4, 6 + index * itemHeight, menuPanelWidth - 8, itemHeight);
				GameCanvas.drawOutlinedText(graphics, menuEntries[index], 8, index * itemHeight + 9, 20, 15241252, 6042640);
			} else {
				GameCanvas.drawOutlinedText(graphics, menuEntries[index], 8, index * itemHeight + 9, 20, 12168358, 4729100);
			}
		}
		graphics.translate(-this.menuDrawX, -this.menuDrawY);
	}

	/**
	 * Up and down wrap between the first and last entry. Other keys leave the selection unchanged.
	 */
	public void moveMenuCursor(int key) {
		if (key == Canvas.UP) {
			if (this.menuSelected == 0) {
				this.menuSelected = this.menuEntries.length - 1;
			} else {
				this.menuSelected--;
			}
		} else if (key == Canvas.DOWN) {
			if (this.menuSelected == this.menuEntries.length - 1) {
				this.menuSelected = 0;
			} else {
				this.menuSelected++;
			}
		}
	}

	// 以下方法读写 cellFlags / cellData 中按位打包的格子属性
	private boolean isCellMarked(int cellIndex) {
		// Each getter shifts its field to the top of the int and then unsigned-shifts it back
		// down. Here, shifting left by 30 puts bit 1 at bit 31, and shifting right by 31 leaves
		// just that bit.
		return ((cellFlags[cellIndex] << 30) >>> 31) == 1;
	}

	private boolean isCellEnabled(int cellIndex) {
		return ((this.cellFlags[cellIndex] << 29) >>> 31) == 1;
	}

	private int getCellValue(int cellIndex) {
		// The value sits in bits 4 to 19: shifting left by 12 drops bits 20 and up, and shifting
		// right by 16 drops bits 0 to 3.
		return ((this.cellFlags[cellIndex] << 12) >>> 16);
	}

	private int getCellX(int cellIndex) {
		return ((this.cellData[cellIndex] << 23) >>> 23);
	}

	private int getCellY(int cellIndex) {
		// Y sits in bits 9 to 17: shifting left by 14 drops bits 18 and up, and shifting right by
		// 23 keeps 9 bits.
		return ((this.cellData[cellIndex] << 14) >>> 23);
	}

	private int getCellGroup(int cellIndex) {
		return ((this.cellData[cellIndex] << 9) >>> 27);
	}

	private int getCellColumn(int cellIndex) {
		return ((this.cellData[cellIndex] << 4) >>> 27);
	}

	private int getCellType(int cellIndex) {
		// Type sits in bits 28 to 30, three bits, so its range is 0 to 7.
		return ((this.cellData[cellIndex] << 1) >>> 29);
	}

	/**
	 * Sets bit 0. When selecting, it also copies the cell's bounds into the static highlight box.
	 * Raised cells (type 5, or type 2 when marked) get the box 5 pixels higher, matching where
	 * drawCell draws them. The size comes from the sprite, or from the image when there is no
	 * sprite.
	 */
	private void setCellSelected(boolean selected, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(cellFlags[cellIndex],
				selected ? 1 : 0, 0, 1);
		if (selected) {
			int type = getCellType(cellIndex);
			int x = getCellX(cellIndex);
			int y = getCellY(cellIndex);
			if (type == 5 || (type == 2 && isCellMarked(cellIndex))) {
				highlightX = x;
				highlightY = y - 5;
			} else {
				highlightX = x;
				highlightY = y;
			}
			if (this.cellSprites[cellIndex] != null) {
				highlightW = this.cellSprites[cellIndex].getWidth();
				highlightH = this.cellSprites[cellIndex].getHeight();
			} else {
				if (this.cellImages[cellIndex] != null) {
					highlightW = this.cellImages[cellIndex].getWidth();
					highlightH = this.cellImages[cellIndex].getHeight();
				}
			}
		}
	}

	private void setCellMarked(boolean marked, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(this.cellFlags[cellIndex],
				marked ? 1 : 0, 1, 1);
	}

	private void setCellEnabled(boolean enabled, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(this.cellFlags[cellIndex],
				enabled ? 1 : 0, 2, 1);
	}

	private void setCellAnimated(boolean animated, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(this.cellFlags[cellIndex],
				animated ? 1 : 0, 3, 1);
	}

	private void setCellValue(int value, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(this.cellFlags[cellIndex], value,
				4, 16);
	}

	private void setCellX(int value, int cellIndex) {
		this.cellData[cellIndex] = PackedSprite.packBits(this.cellData[cellIndex], value, 0,
				9);
	}

	private void setCellY(int value, int cellIndex) {
		this.cellData[cellIndex] = PackedSprite.packBits(this.cellData[cellIndex], value, 9,
				9);
	}

	private void setCellGroup(int value, int cellIndex) {
		this.cellData[cellIndex] = PackedSprite.packBits(this.cellData[cellIndex], value,
				18, 5);
	}

	private void setCellColumn(int value, int cellIndex) {
		this.cellData[cellIndex] = PackedSprite.packBits(this.cellData[cellIndex], value, 23,
				5);
	}

	private void setCellType(int type, int cellIndex) {
		this.cellData[cellIndex] = PackedSprite.packBits(this.cellData[cellIndex], type, 28,
				3);
	}

	/**
	 * Writes the three-bit frame counter at bit 20 that tickCellAnimation reads back.
	 */
	private void setCellAnimFrame(int value, int cellIndex) {
		this.cellFlags[cellIndex] = PackedSprite.packBits(this.cellFlags[cellIndex], value,
				20, 3);
	}

	/**
	 * Draws only enabled cells whose value is above zero, by type. Type 2 is animated and raised 5
	 * pixels when marked. Type 5 is raised when selected. Type 6 prints the digits of value - 1.
	 * Any other type is drawn plain, with a red outline when marked (except type 0).
	 */
	private void drawCell(Graphics graphics, int cellIndex) {
		int value = getCellValue(cellIndex);
		int type = getCellType(cellIndex);
		int cellX = getCellX(cellIndex);
		int cellY = getCellY(cellIndex);
		boolean marked = isCellMarked(cellIndex);
		if (isCellEnabled(cellIndex) && value > 0) {
			if (type == 2) {
				if (tickCellAnimation(cellIndex)) {
					if (marked) {
						drawCellSprite(graphics, cellX, cellY - 5, cellIndex);
					} else {
						drawCellSprite(graphics, cellX, cellY, cellIndex);
					}
				}
			} else if (type == 5) {
				if (tickCellAnimation(cellIndex)) {
					int overlayY = 0;
					// Sprites 15001 to 15044 are shared cache entries, so the temporary frame 0
					// and the 3-pixel overlay shift are undone right after drawing. Source x goes
					// back to one frame width, the value registerSprites gave them.
					boolean flag = value >= 15001 && value <= 15044;
					if (flag) {
						this.cellSprites[cellIndex].setSourceX(0);
						overlayY = this.cellSprites[cellIndex].getOverlayY();
						this.cellSprites[cellIndex].setOverlayY(overlayY + 3);
					}
					if (((this.cellFlags[cellIndex] << 31) >>> 31) == 1) {
						drawCellSprite(graphics, cellX, cellY - 5, cellIndex);
					} else {
						drawCellSprite(graphics, cellX, cellY, cellIndex);
					}
					if (flag) {
						this.cellSprites[cellIndex].setSourceX(this.cellSprites[cellIndex].getWidth());
						this.cellSprites[cellIndex].setOverlayY(overlayY);
					}
				}
			} else {
				if (type == 6) {
					// 用数字图片绘制数值
					char[] chars = Integer.toString(value - 1).toCharArray();
					for (int index = 0; index < chars.length; index++) {
						// Digits come from images2[10], 5 pixels wide each, so '7' is taken from x
						// 35.
						drawImageClipped(graphics, cellX, cellY, images2[10], 5 * (chars[index] - '0'), 0, 5, 8);
						cellX += 5;
					}
				} else {
					if (tickCellAnimation(cellIndex)) {
						drawCellSprite(graphics, cellX, cellY, cellIndex);
						if (marked && type != 0) {
							graphics.setColor(16711680);
							if (this.cellImages[cellIndex] == null) {
								graphics.drawRect(cellX - 1, cellY - 1, this.cellSprites[cellIndex].getWidth() + 1, this.cellSprites[cellIndex].getHeight() + 1);
							} else {
								graphics.drawRect(cellX - 1, cellY - 1, this.cellImages[cellIndex].getWidth(), this.cellImages[cellIndex].getHeight());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For animated cells the frame counter runs 0 to 5 and back to 0. Frames 0 to 2 hide the cell
	 * and 3 to 5 show it, so it blinks with a six-frame period. Cells that are not animated always
	 * draw. The counter advances on every draw call.
	 */
	private boolean tickCellAnimation(int cellIndex) {
		boolean result = true;
		if (((this.cellFlags[cellIndex] << 28) >>> 31) == 1) {
			int animFrame = this.cellFlags[cellIndex] >>> 20;
			if (animFrame < 3) {
				result = false;
			}
			if (animFrame == 5) {
				setCellAnimFrame(0, cellIndex);
			} else {
				animFrame++;
				setCellAnimFrame(animFrame, cellIndex);
			}
		}
		return result;
	}

	/**
	 * Uses the image when the cell has one, otherwise the sprite. A cell with neither must not
	 * reach this method.
	 */
	private void drawCellSprite(Graphics graphics, int cellX, int cellY,
			int cellIndex) {
		if (this.cellImages[cellIndex] == null) {
			this.cellSprites[cellIndex].draw(graphics, cellX, cellY);
		} else {
			graphics.drawImage(this.cellImages[cellIndex], cellX, cellY, 20);
		}
	}

	/**
	 * Draws two rounded outlines around the highlight box: white inside and blue outside for three
	 * frames, then swapped for the next three.
	 */
	private static void drawHighlight(Graphics graphics) {
		if (flashPhase < 3) {
			graphics.setColor(16777215);
			graphics.drawRoundRect(highlightX - 1, highlightY - 1, highlightW + 1, highlightH + 1, 5, 5);
			graphics.setColor(255);
			graphics.drawRoundRect(highlightX - 2, highlightY - 2, highlightW + 3, highlightH + 3, 7, 7);

		} else {
			graphics.setColor(255);
			graphics.drawRoundRect(highlightX - 1, highlightY - 1, highlightW + 1, highlightH + 1, 5, 5);
			graphics.setColor(16777215);
			graphics.drawRoundRect(highlightX - 2, highlightY - 2, highlightW + 3, highlightH + 3, 7, 7);

		}
		flashPhase++;
		flashPhase %= 6;
	}

	/**
	 * Takes tenths of a second and shows mm:ss, with both parts zero-padded. For example, 1234
	 * becomes 123 seconds, "02:03". Minutes are not capped.
	 */
	public static String formatTime(int value) {
		StringBuffer buffer = new StringBuffer();
		int time = value / 10;
		int min = time / 60;
		int sec = time % 60;
		if (min < 10) {
			buffer.append('0');
		}
		buffer.append(min).append(':');
		if (sec < 10) {
			buffer.append('0');
		}
		return buffer.append(sec).toString();
	}

	/**
	 * Turns a four-part dotted address and a port into 6 bytes: one byte per part, then the port
	 * high byte and low byte. Each part is parsed as a short and narrowed, so 200 is stored as
	 * (byte) 200. A port above 32767 makes Short.parseShort throw NumberFormatException, which
	 * onMessage reports.
	 */
	public static byte[] parseAddress(String ipAddress, String port) {
		byte[] data = new byte[6];
		int dotIndex = 0;
		for (int index = 0; index < 3; index++) {
			int nextDot = ipAddress.indexOf('.', dotIndex);
			data[index] = (byte) Short.parseShort(ipAddress.substring(dotIndex, nextDot));
			dotIndex = nextDot + 1;
		}
		data[3] = (byte) Short.parseShort(ipAddress.substring(dotIndex));
		short portValue = Short.parseShort(port);
		data[4] = (byte) (portValue >> 8);
		data[5] = (byte) portValue;
		return data;
	}

	/**
	 * Draws the clipWidth by clipHeight region at clipX, clipY of image at x, y, by narrowing the
	 * clip to the target and offsetting the image. The previous clip is restored afterwards.
	 */
	public static void drawImageClipped(Graphics graphics, int x, int y,
			Image image, int clipX, int clipY, int clipWidth, int clipHeight) {
		int prevX = graphics.getClipX();
		int prevY = graphics.getClipY();
		int prevW = graphics.getClipWidth();
		int prevH = graphics.getClipHeight();
		graphics.clipRect(x, y, clipWidth, clipHeight);
		graphics.drawImage(image, x - clipX, y - clipY, 20);
		graphics.setClip(prevX, prevY, prevW, prevH);
	}

	/**
	 * Lays out the four sections top to bottom in content coordinates, shifted by scrollOffset.
	 * Text items flow left to right. Sprite items wrap to a new 25-pixel line when the next would
	 * pass the right edge, and flag bit 0 forces a line break. Items outside 0..listHeight on
	 * screen are skipped. scrollExtent is updated after the scroll arrows are drawn, so the arrows
	 * use the height measured on the previous call.
	 */
	public static void drawSectionList(Graphics graphics) {
		Font font = graphics.getFont();
		int itemHeight = font.getHeight();
		graphics.translate(0, scrollOffset);
		graphics.setColor(16777215);
		scrollMaxY = 0;

		for (int section = 0; section < 4; section++) {
			int itemX = 0;
			int lastX = 0;

			// 绘制分节标题
			int titleHeight = ScrollText.drawOutlinedText(graphics, screenWidth, 0, scrollMaxY, 1, '\n', sectionTitles[section]);
			// The title may span several lines, each taking the font height plus 1. A 12-pixel gap
			// separates it from the items.
			scrollMaxY += titleHeight * (itemHeight + 1) + 12;

			itemX = 12;
			int index = 0;

			while (index < sectionSizes[section]) {
				// itemY is the on-screen position, used only for the visibility test. Drawing uses
				// content coordinates because the graphics is already translated.
				int itemY = scrollMaxY + scrollOffset;

				if (sectionSprites[section][index] == null) {
					// 绘制文字项
					if ((itemY + itemHeight) > 0 && itemY < listHeight) {
						graphics.drawString(sectionLabels[section][index], itemX, scrollMaxY, 20);
					}

					itemX += font.stringWidth(sectionLabels[section][index]);
					lastX = itemX;
				} else {
					// 绘制图片项
					int spriteHeight = (sectionSprites[section][index]).getHeight();
					// Sprites are drawn 6 pixels above the row position, so the visibility test
					// uses that shifted box.
					if ((itemY - 6 + spriteHeight) > 0 && itemY - 6 < listHeight) {
						(sectionSprites[section][index]).draw(graphics, itemX, scrollMaxY - 6);
					}

					int spriteWidth = (sectionSprites[section][index]).getWidth();
					itemX += spriteWidth;

					if (itemX >= screenWidth - (sectionSprites[section][index]).getWidth() - 8) {
						itemX = lastX;
						scrollMaxY += 25;
					}
				}

				if ((sectionFlags[section][index] & 1) > 0) {
					scrollMaxY += 25;
					itemX = 12;
				}

				index++;
			}
		}

		graphics.translate(0, -scrollOffset);

		if (scrollExtent > listHeight) {
			ScrollText.drawScrollTriangles(graphics, screenWidth - 8, 2, 6, listHeight - 4, scrollExtent, -scrollOffset, listHeight);
		}

		scrollExtent = scrollMaxY;
	}

	/**
	 * Draws with GameCanvas's shared DirectGraphics rather than the Graphics argument. The colour
	 * value is passed unchanged.
	 */
	private void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
			int color, Graphics graphics) {
		GameCanvas.directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, color);
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	/**
	 * Key presses reach handleKey through this callback, and key releases are ignored.
	 */
	public void keyPressed(int keyCode, int gameAction) {
		handleKey(keyCode);
	}

	public void nextFrame() {
		updateFrame();
	}

	public void paint(Graphics g) {
		drawScreen(g);
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public Image[] getImages() {
		return images2;
	}
}
