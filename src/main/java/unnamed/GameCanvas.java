/*
 * Runs a MIDP phone game client's lobby from one full-screen canvas. It unpacks images and
 * three-letter command words from bundled resources, keeps settings, notices and notes in record
 * stores, and draws and handles every menu, list, dialog and seat screen. Server replies reach
 * dispatchCommand as string arrays and are routed by their first field to handlers that update
 * shared fields and set screenId and nextScreen. keyReleased routes input by the nextScreen layer
 * first and then by screenId, and queues requests on whichever NetworkTask connectMode and the
 * room state select. The run loop ticks animations, repaints, opens queued web pages and charges
 * paid play time.
 */
package unnamed;
import AIM.pkon.MainMidlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;


/**
 * Implements CommandListener for the Forms and TextBoxes it opens, ItemStateListener for the
 * unlabelled check boxes of the login and profile forms, Runnable for the frame loop and
 * PlayerListener for MIDI playback events.
 */
public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameText, PlayerListener {

    /**
     * Indexed by gameIndex in playLoopMusic. Its 18 entries cover grid positions 0 to 17, the
     * range handleGameChoiceKey allows.
     */
    public final String[] musicFiles = {"/xqwq.MID", "/hbq.MID", "/xqwq.MID", "/hbq.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/elsfk.MID", "/ppl.MID", "/llk.MID", "/dwy.mid", "/zdxz.MID", "/zdmq.MID"};
    /**
     * Nominal game area. Drawing code uses the literals 176 and 208 and resets its clip to that
     * rectangle; only the touch buttons and the full-screen panels draw outside it.
     */
    public static final int screenWidth = 176, screenHeight = 208;
    /**
     * Width and height of the standard panel. drawDialog centres on them: with 136 the dialog top
     * is (208 - 136) / 2 = 36, and drawBackground draws panels boxHeight tall.
     */
    public static int boxWidth = 160;
    public static int boxHeight = 136;
    /**
     * Fetched again from the current Graphics at the start of every paint. Static helpers such as
     * drawFramedBox and drawClippedImage draw through it, so they work only during or after a
     * paint.
     */
    public static DirectGraphics directGraphics = null;
    /**
     * Only entry 10 is read here: userId is appended and the result is handed to openPage as the
     * page name.
     */
    public static final String[] serverUrls = {"http://203.0.113.10:8422/wml2xmb/12/phbindex.wml", "http://203.0.113.10:8422/wml2xmb/12/cjindex.wml", "http://203.0.113.10:8422/wml2xmb/12/hdindex.wml", "http://203.0.113.10:8422/wml2xmb/3/index.wml", "http://203.0.113.10:8422/wml2xmb/3/bx.wml", "http://203.0.113.10:8422/wml2xmb/3/gg.wml", "http://203.0.113.10:8422/wml2xmb/12/schindex.wml", "http://203.0.113.10:8422/wml2xmb/12/czindex.wml", "http://203.0.113.10:8422/wml2xmb/4/index.wml", "http://203.0.113.10:8422/wml2xmb/4/kefu.wml", "http://203.0.113.10/qzy/pet/pet_index.php?pk=", "http://tx.com.cn/books/forward.do?z=PARTNER_ID&url=/books/bookCategoryIndex.jsp", "http://3g.sina.com.cn/3g/news/index.php?did=1&tid=110&vid=414&pos=Err403", "http://wap.sohu.com", "http://waptt.com/tupian.wml"};
    /**
     * Paid play time left, in seconds. updateElapsed subtracts whole elapsed seconds, the menus
     * compare it with 1800 (30 minutes), and it is kept in record store BESTTIME.
     */
    public long elapsedTime = 0L;
    /**
     * Seconds added by each successful purchase SMS; 72000 seconds is 20 hours.
     */
    public long timePerPurchase = 72000L;
    /**
     * Feature the player picked before the time check (0 chat room, 1 page, 2 friends, 3 SMS
     * invite, 4 game rooms), so warning screen 31 can continue into it.
     */
    public byte selectedEntry;
    /**
     * Wall-clock time in milliseconds up to which play time has been charged.
     */
    public long lastTime;
    public long elapsed;
    /**
     * Set to 1 by the purchase SMS thread. The next handleSeatKey call sends the bonus request for
     * 2000, adds 2000 to coins and clears it.
     */
    public byte pendingAction2 = 0;
    /**
     * Chat target id for emoticons sent straight from the grid; set back to 0 when a message reply
     * of code 3 reports success.
     */
    private int currentUserId;
    /**
     * Set when a message reply of code 4 arrives. Screen 3 blinks images[42] while it is set, and
     * both resetState and the chat list paint clear it.
     */
    private static boolean unreadChat;
    /**
     * Blink counter for images[42] on screen 3, running 0 to 99.
     */
    private static int flashTick = 0;

    /**
     * Table row whose seat avatars drawTablePanel shows; a value above 0 also draws the upper
     * scroll arrow. UP and DOWN in table mode set it to currentTable.
     */
    public int cursorPos;
    /**
     * Row on settings layer 15: 0 is the sound switch and rows 1 to 3 choose connectMode row - 1.
     */
    public int settingsRow;
    /**
     * First line shown on help layer 13 or about layer 14; reset to 0 when a layer closes.
     */
    public int topLine;
    /**
     * Running game. While it is non-null dispatchCommand hands it every server command first, and
     * screen 3 forwards keys and paint to it.
     */
    public SpriteCanvas activeGame;
    /**
     * Both fonts are requested with the same face, style and size, so they measure text
     * identically.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Base line height for menu rows, list steps and the font field of the login packet.
     */
    public static final int fontHeight = smallFont.getHeight();

    private static String[] menuLabels = {"登 陆",
        "注 册",
        "设 置",
        "帮 助",
        "离 开"
    };
    /**
     * Sent as the last field of every login packet.
     */
    private static String clientVersion = "USP15";
    /**
     * Becomes true once showMenu has run or a room join reply arrives. Until then FIRE on the
     * login menu and the room screen builds a fresh connection and login packet instead of acting
     * on a menu.
     */
    private boolean hasMore;
    /**
     * Set through setScreenState. The value 5 blocks keys on most screens, shows the busy image
     * images[78] and lets -998 cancel queued requests while the overlay is up.
     */
    private int menuState;
    /**
     * 0 opens a socket to socketUrl, 1 polls HTTP through proxyLibrary with the secure flag set, 2
     * polls a plain HTTP URL with no proxy. Stored in record 9 and chosen by index in the settings
     * form and on layer 15.
     */
    public int connectMode = 1;
    /**
     * Read by syncKeyRecord, which downloads a host:port answer from it to refresh the socket
     * address.
     */
    private String serverUrl = "http://" + MainMidlet.address("Server-Host", "127.0.0.1") + ":8081/lgsip";
    /**
     * Socket address for connectMode 0; replaced by the six-byte address of record 8 at load time
     * or by syncKeyRecord.
     */
    private String socketUrl = "socket://" + MainMidlet.address("Server-Host", "203.0.113.10") + ":10000";
    /**
     * host:port used directly by connectMode 1 and inside an http URL by mode 2.
     */
    private String serverAddress = MainMidlet.address("Server-Host", "203.0.113.10") + ":9339";
    private String proxyLibrary = "MGSProxy.dll";
    /**
     * Room or game connection. In HTTP modes it is the same object as currentSession; in socket
     * mode connectSelected opens a separate one, and socket-mode teardown sets it to null.
     */
    public NetworkTask connection;
    /**
     * Lobby session opened at login; each new login closes the previous one first.
     */
    public NetworkTask currentSession;
    /**
     * Target for requests that go to whichever link is current: the room connection from the room
     * layout reply on, currentSession again after leaving.
     */
    public NetworkTask activeConnection;
    /**
     * Decoded images by resource index. Slots 0 to 2 come from the constructor and the rest from
     * loadResources; clearImageCache empties some slots while a game runs and loadImages rebuilds
     * them from imageData.
     */
    public static Image[] images;
    /**
     * Logo for splash screen 11, later images[49]. It also serves as the monitor loadResources
     * waits on and a key on screen 11 notifies.
     */
    private Image backgroundImage;
    /**
     * Payload byte count of each image in /pub, all read before any payload.
     */
    private short[] imageSizes;
    /**
     * The left and right 16-pixel cells of images[44], marking read and unread notes in
     * messageList.
     */
    private PackedSprite readIcon, unreadIcon;
    /**
     * Twelve 16-pixel cells of images[55]. Avatar number n maps to index n - 1 once the number is
     * capped at 10.
     */
    private PackedSprite avatars[] = new PackedSprite[12];
    /**
     * True from the room layout reply until the player leaves or the server drops the room. It
     * decides which link carries notes and where back keys return.
     */
    private boolean inRoom;
    /**
     * True only while paint runs.
     */
    private boolean painting;
    /**
     * Shows the full-screen connecting panel instead of the screen and blocks input; switchScreen
     * clears it.
     */
    private boolean overlayShown;
    /**
     * Full-redraw counter read by paint; the paint comment says how it counts down.
     */
    public int fullRedraws;
    /**
     * screenId is the base screen. nextScreen is the layer over it: 0 none, 1 to 6 pop-up menus, 7
     * a dialog, and 8 and up full panels such as help, notices and profile cards.
     */
    public static int screenId, nextScreen;
    /**
     * Row on login menu 12 and cell in the avatar grid. switchScreen resets it to 0, except that
     * screen 15 starts it at the current avatar.
     */
    private int menuIndex;
    /**
     * Selected emoticon, 0 to 27, in the grid of screen 9.
     */
    private int cursorIndex;
    /**
     * Selected star slot 0 to 4 on main screen 0; it chooses which section drawMainState shows and
     * FIRE opens.
     */
    public int selectedOption;
    /**
     * Shared frame counter: chat polling on screen 7, the title animation on screens 0 and 2 and
     * the progress bar of the connecting panel.
     */
    private int animTick;
    /**
     * Where text entry returns and how it sends: 0 a note to a friend, 1 a reply from the note
     * view, 2 a reply from the note list, 3 in-game chat, 4 chat room. Values above 2 send to the
     * chat channel.
     */
    private int editMode;
    private ScrollText listPanel, chatList, messageView, bookList, introDialog, helpDialog, aboutDialog;
    private Form editForm;
    /**
     * Open message TextBox, or null. handleGridKey inserts an emoticon into it when set and sends
     * the emoticon directly when it is null.
     */
    private TextBox chatBox;
    /**
     * screenLists holds the three text pages of the intro, help and about layers, listBuckets the
     * two pages of a notice detail, pageVectors the friend and note pages of screen 21.
     */
    private Vector screenLists[] = new Vector[3], listBuckets[] = new Vector[2];
    private Vector pageVectors[] = new Vector[2];
    private ListMenu friendList, messageList, searchList, activityList;
    private ScrollText inputBox, infoDialog;
    private TextScroller marquee;
    /**
     * Three-letter command words read from /pub. Requests start with one of them, and replies are
     * routed by comparing their first field with them.
     */
    private String[] commandNames;
    /**
     * loginPacket is built just before each new connection and passed to its constructor, so it
     * reflects connectMode at that moment.
     */
    private String deviceId, loginPacket;
    /**
     * [0] the login command and channel, [1] deviceId, [2] to [6] the five version bytes of record
     * 1.
     */
    private String[] headerFields;
    /**
     * Last room join request, kept so handleSoftKey can resend it on connection error 9.
     */
    private String infoTexts[];
    /**
     * Four version bytes from account reply code 7; saveFlag copies saveFlags[i - 1] into byte i
     * of record 1.
     */
    private byte[] saveFlags;
    /**
     * Notice shown on the marquee, advanced each time the marquee finishes a pass.
     */
    private int noticeIndex;
    /**
     * Notice whose detail the star key requested; drawMessageBox titles the reply with its text.
     */
    private int openedNotice;
    private short[] noticeIds;
    /**
     * noticeTexts are the marquee notices of record 5; extraFields are the tips of record 7, one
     * of which fills the main screen panel.
     */
    private String noticeTexts[], extraFields[];
    /**
     * Starts true and is never changed in this class, so the password is always saved together
     * with userId.
     */
    private boolean autoRefresh = true;
    /**
     * guestMode marks a guest registration; forceRefresh is then set when the registration
     * succeeds.
     */
    public boolean guestMode = false, forceRefresh = false;
    /**
     * 1 when a saved id and password were loaded, 0 otherwise. It picks between guest registration
     * and the full login chain, and between the two texts of charge screen 32.
     */
    public int chargeLevel;
    /**
     * Sent in every login packet and in the purchase SMS text.
     */
    public int clientPort = 10003;
    /**
     * Step of the prompt on screen 14: 0 asks, 1 thanks.
     */
    private int noteStep;
    /**
     * Which text the connecting panel shows: 0 the contact numbers, anything else the web and mail
     * contacts.
     */
    private int contactMode;
    private String clientTag = "QKG";
    /**
     * Profile fields: isMale, level (avatar 1 to 10), userId, nickname, displayName and signature.
     * nickname holds the account password: it fills the login form's password field, is compared
     * with the old password on a change and is stored in record 3. displayName is the name shown
     * to others.
     */
    private boolean isMale;
    public int level;
    public String userId = "";
    private String nickname = "", displayName, signature;
    private String city;
    private Calendar birthCalendar;
    private boolean newIsMale;
    /**
     * Avatar number sent in an avatar change and applied to level when the save reply succeeds.
     */
    private int pendingValue;
    /**
     * Edits waiting for the save reply of code 3; requestMode says which of them the reply
     * applies.
     */
    private String newPassword, newDisplayName, newSignature, newCity;
    private Calendar pendingBirthDate;
    /**
     * 0 for a profile edit, 1 for a signature edit, 2 for an avatar change.
     */
    private int requestMode;
    private int rank;
    private String inputText;
    /**
     * Coin balance as text; measureTitle uses it to decide whether the title must be cut.
     */
    public String coins;
    private String onlineAmount;
    private String onlineUnit;
    /**
     * selectedIndex is the friend being deleted, as a friendIds index. recipientId is the id a
     * note or reply goes to.
     */
    private int selectedIndex,recipientId;
    /**
     * Set once any invite of the current batch is accepted, so the friend list is requested again
     * after the last one.
     */
    private boolean hasInvites;
    /**
     * inviteIndex walks inviterIds and inviteNames, which stay non-null while invites remain;
     * handleDialogKey and handleLayerKey show the next invite before closing.
     */
    private int inviteIndex;
    private int[] inviterIds;
    private String[] inviteNames;
    /**
     * feedbackIndex walks feedbackTexts, which is nulled after its last entry.
     */
    private int feedbackIndex;
    private String[] feedbackTexts;
    /**
     * Ids of the friend rows. Friend list row n belongs to friendIds[n - 1] because row 0 is the
     * add-friend entry.
     */
    private int[] friendIds;
    /**
     * Users listed on screen 25: id text, name and avatar level per row.
     */
    private String[] friendIdTexts, friendLabels;
    private int[] friendLevels;
    /**
     * Set when a notes reply arrives, cleared when the player opens the notes.
     */
    private boolean newNotes;
    /**
     * Parallel arrays, one entry per note in messageList order, newest record first; each of them
     * must drop or keep the same index together.
     */
    private boolean[] readFlags;
    private int[] noteRecordIds;
    private char[][] senderNames;
    private int[] senderIds;
    private int[] messageTypes;
    private char[][] noteTimes;
    private Vector[] messageLists;
    /**
     * Search result paging as reported by the server; pageIndex is 0-based.
     */
    private int pageCount, pageIndex;
    /**
     * Last search request. Element 8 is the page number that handleConfirmSelect rewrites to fetch
     * another page.
     */
    private String[] confirmOptions;
    /**
     * Ids of the search rows, one per searchList row.
     */
    private int[] resultIds;
    /**
     * Selected game, 0 to 17 on the game grid; 18 stands for the chat room entry, which starts no
     * game.
     */
    private int gameIndex;
    /**
     * First grid index shown; always a multiple of 4.
     */
    private int pageStart;
    /**
     * Game list row whose code is 18000, or -1. A room join for that row leads to chat screen 7.
     */
    private int specialIndex = -1;
    /**
     * Per-game arrays from parseGameList, indexed [game] and, for the cell fields, [game][room].
     */
    private short[] gameCodes;
    private String[] itemNames;
    private int[] typeSizes;
    private int[] typeLevels;
    private int roomIndex;
    private int roomStart;
    private String[][] cellNames, cellLabels;
    private byte[][][] cellData;
    private int[][] cellCounts, cellValues;
    private String[][] cellUnits, cellKeys;
    /**
     * Whether the table help has been shown; kept in the first byte of record 4.
     */
    private boolean helpShown;
    /**
     * Per table and seat, from map replies: seatUserIds is -1 for an empty seat, levelValues the
     * avatar number, slotCosts a third number, seatLocked 1 for a ready seat, levelNames the name
     * shown under the cursor.
     */
    public byte[] slotLevels;
    public int[][] seatUserIds, levelValues, slotCosts, seatLocked;
    private String[][] levelNames;
    /**
     * Fifth field of the room layout reply.
     */
    public int mapType;
    /**
     * True while the cursor picks a table row, false while it picks a seat in that row.
     */
    private boolean highlightVisible;
    /**
     * First of the 8 table rows drawn; always a multiple of 8.
     */
    private int firstVisibleRow;
    /**
     * currentTable and currentSeat are the cursor. ownTable and currentSlot are the seat the
     * player holds, both -1 when none.
     */
    public int currentTable;
    private int currentSeat;
    private int ownTable = -1;
    public int currentSlot = -1;
    /**
     * Time and tens value of the first digit of a two-digit table number.
     */
    private long lastDigitTime;
    private int pendingDigits;
    /**
     * Middle field of each entry of a profile reply of code 10; holds at most 4.
     */
    private String[] cachedFields = new String[4];
    /**
     * Set by a key on splash screen 11 to cut the loading pauses short.
     */
    private boolean notified;
    /**
     * Day of month recorded when a notice detail arrives; a login as another user clears the
     * detail pages when it is above 0.
     */
    private int dayOfMonth;
    /**
     * The loop runs while this holds the loop's own thread; stopLoop ends it by nulling the field.
     */
    private Thread loopThread;
    /**
     * Scratch buffer shared by many methods. Each use resets it first, and readResourceText
     * returns its content, so a result must be turned into a String before the next use.
     */
    private StringBuffer packetBuffer = new StringBuffer();
    /**
     * Stream over /pub, left open by the constructor so loadResources continues reading the
     * remaining images where the first three ended.
     */
    private InputStream resourceStream;
    private String chatText = "";
    /**
     * First 30 bytes of /b. Every image payload gets its first 18 bytes in front and its last 12
     * bytes behind before decoding.
     */
    private static byte[] keyBytes = new byte[30];
    /**
     * Frames of forced full redraw after a move on game screen 1, counted up to 15 by the run
     * loop.
     */
    private byte introTicks;
    /**
     * animating is true when the title is too wide; wrappedTitle then holds the shortened name.
     */
    private boolean animating;
    private String wrappedTitle;
    /**
     * Sixth field of a room join reply that is not a login reply.
     */
    private int timeLimit;
    /**
     * Visible height of the scrolling chat and section lists; one scroll step is three quarters of
     * it.
     */
    public static int listHeight = 188;
    /**
     * 176 by 208 off-screen buffer; the board game paints into it before it is copied to the
     * screen.
     */
    private Image canvasImage;
    public static Graphics offscreenGraphics;
    private int savedGameIndex;
    /**
     * Channel field sent with chat box messages.
     */
    private String chatFlag = "0";
    /**
     * Waiting flag: blocks keys and shows images[78]. Several replies, the screen 25 paint and, on
     * screens 1 and 12, a 3-second timeout in the run loop clear it.
     */
    public static boolean menuOpen = false;

    /**
     * Draws table rows and moves the table and seat cursor frame on screen 2.
     */
    public HudPainter board;
    /**
     * Framed bytes of each image from loadResources, kept so loadImages can rebuild the slots
     * clearImageCache emptied.
     */
    public static byte[][] imageData;
    /**
     * Cursor on the community, friend, shop and help icon grids, four icons per row.
     */
    public static int menuCursor = 0;
    /**
     * Touch button sheet, 48 by 25 pixels per button.
     */
    public Image buttonSheet;
    /**
     * x, y, width and height of the 19 touch buttons: 0 to 11 stack in the column right of the
     * game area, 25 pixels apart from y 10, and 12 to 18 form the pad below it. Example: a touch
     * at (200, 40) lies in entry 1, y 35 to 60, and becomes KEY_NUM2.
     */
    private static final int[][] hitRegions = {
        {168 + 16, 10, 48, 25},
        {168 + 16, 10 + 25, 48, 25},
        {168 + 16, 10 + 25 * 2, 48, 25},
        {168 + 16, 10 + 25 * 3, 48, 25},
        {168 + 16, 10 + 25 * 4, 48, 25},
        {168 + 16, 10 + 25 * 5, 48, 25},
        {168 + 16, 10 + 25 * 6, 48, 25},
        {168 + 16, 10 + 25 * 7, 48, 25},
        {168 + 16, 10 + 25 * 8, 48, 25},
        {168 + 16, 10 + 25 * 9, 48, 25},
        {168 + 16, 10 + 25 * 10, 48, 25},
        {168 + 16, 10 + 25 * 11, 48, 25},
        {64, 10 + 225, 48, 25},
        {64, 10 + 275, 48, 25},
        {16, 10 + 250, 48, 25},
        {112, 10 + 250, 48, 25},
        {64, 10 + 250, 48, 25},
        {0, 10 + 200, 48, 25},
        {128, 10 + 200, 48, 25}
    };
    /**
     * Set after the login menu starts its first connection, so repeated FIRE presses open no more.
     */
    public boolean busy;
    /**
     * Message of the last failure to create or start a game.
     */
    public String errorMessage = "";
    /**
     * Labels drawn on settings layer 15, in connectMode order.
     */
    private static final String[] networkNames = {"CMNET", "CMWAP(代理)", "CMWAP(直连)"};
    private static final String[] communityMenu = {"聊天室", "宠物", "书城", "活动", "宠物"};
    private static final String[] friendMenu = {"我的好友", "我的资料", "我的宝箱", "短信好友", "公告栏"};
    private static final String[] shopMenu = {"商城", "冲值"};
    private static final String[] helpMenu = {"新手教学", "官方网站", "联系客服"};
    /**
     * Number of room entries of the current game; set by drawRoomList and bounding roomIndex.
     */
    private int itemCount;
    /**
     * Page selected on a tabbed view; setupTabs resets it to 0.
     */
    public static int currentTab;
    /**
     * Origin, content size and header height of the tabbed view set by setupTabs; itemStates picks
     * each tab's label row, itemIcons its icon and activeLists the content of each page.
     */
    private int viewX;
    private int viewY;
    private int contentWidth;
    private int contentHeight;
    private int headerHeight;
    private int itemXs[], itemYs[], itemStates[];
    private Image itemIcons[];
    private Vector activeLists[];
    /**
     * Whether the room label is too wide and scrolls through textScroller.
     */
    public boolean textOverflows;
    private int labelScrollX;
    private String labelText;
    private String labelSubText;
    private TextScroller textScroller;
    /**
     * 0 a plain notice, 4 an invite, 1 and 2 confirmations whose meaning depends on screenId and,
     * on screen 21, on the tab.
     */
    public int dialogKind;
    private int dialogId;
    private int titleX = 15, titleY = 29;
    private String dialogTitle;
    private String dialogText;
    private String dialogLeftLabel;
    private String dialogCentreLabel;
    private String dialogRightLabel;
    /**
     * Position and size of the pop-up menu layer; setMenuItems computes them and showPlayerOptions
     * may move it.
     */
    public static int menuX;
    public static int menuY;
    private static int menuWidth;
    private static int menuRowHeight = fontHeight + 6;
    public static int menuBoxWidth;
    public static int menuBoxHeight;
    private static int menuFirstRowY;
    public static String[] menuItems;
    public static int menuSelection;
    private static char[] digitKeys = {'1', '2', '3', '4', '5', '6', '7', '8'};
    /**
     * Option list of screen 8: visibleOptions rows shown, optionStart the first item,
     * optionSelection the highlighted row, optionScrollX the scroll position of a long selected
     * item.
     */
    private int visibleOptions, optionStart, optionSelection;
    private int optionTextWidth;
    private String optionItems[];
    private int optionTextX, optionScrollX;
    private Player player;
    /**
     * Read from /b right after keyBytes; each readFully must consume exactly these lengths for the
     * file layout to line up.
     */
    public static byte keyTableB[] = new byte[17];
    public static byte keyTableC[] = new byte[33];
    public static byte keyTableD[] = new byte[54];
    public static byte keyTableE[] = new byte[256];
    /**
     * Source of the single byte 1 written when record 9 is first created.
     */
    private static final byte[] boolBytes = {0, 1};
    private static RecordStore recordStore = null;
    private int idleFrames = 0;
    /**
     * 5 makes the track loop and restart; 1 plays it once.
     */
    private int musicMode;
    /**
     * soundOn is whether a player is running; musicOn is the user's setting, stored in record 10
     * as 0 for on and 1 for off.
     */
    public boolean soundOn = true;
    private static boolean musicOn = true;
    /**
     * Phase of drawSelectionFrame, 0 to 5.
     */
    private int frameTick;
    private int colorA;
    private int colorB;
    /**
     * Cursor frame position and size in game-area pixels.
     */
    public int cursorX, cursorY, frameWidth, frameHeight;
    /**
     * listScrollY is the chat list offset, 0 or negative. lineY and lastLineY are the content
     * bottom of the current and the last paint, which bound scrolling.
     */
    private static int listScrollY, lineY, lastLineY;
    /**
     * Last 10 chat lines: messages holds the heading line drawn above each text and messageSpans
     * the parsed text, kept in step.
     */
    private static Vector messages = new Vector(10),
            messageSpans = new Vector(10);
    /**
     * Code of the last screen createScreen built.
     */
    private static short lastGameCode;
    public boolean exitRequested;
    public static boolean smsSent = false;
    /**
     * Monitor that sendActivationSms waits on until its sending thread notifies.
     */
    public static String lockStr = "";
    /**
     * Page runner used while touchMode is set.
     */
    public GameScreen2 menu;
    /**
     * While true, keys, pointer events and paint go to menu instead of this canvas.
     */
    public boolean touchMode = false;
    /**
     * Key pressed on this canvas, so keyReleased can tell its own presses from releases left over
     * from a Form.
     */
    private int keyDown;
    /**
     * Page name queued by openPage for the run loop to open.
     */
    public boolean pendingLoad = false;
    public String pendingSceneName = null;
    /**
     * Whether the last loadBestTime call read a value.
     */
    private boolean bestTimeLoaded;

    /** 绘制面板背景和边框 */
    public static void drawPanel(Graphics g, int y, int height) {
        g.setColor(243, 229, 216);
        // Shift binds looser than minus, so x is (176 - width) / 2, the left edge of the centred
        // frame; a 150-pixel frame starts at 13.
        g.fillRect(176 - images[72].getWidth() >> 1, y, images[72].getWidth(), height);
        g.drawImage(images[72], 88, y, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(images[74], 88, y + images[72].getHeight(), Graphics.HCENTER | Graphics.TOP);
        // (height - 20) / 10 side tiles; a height of 190 gives 17.
        for (int i = 0; i < (height - 20) / 10; i++) {
            g.drawImage(images[73], 176 - images[72].getWidth() >> 1, y + images[72].getHeight() + i * 10, Graphics.LEFT | Graphics.TOP);
            // (176 + width) / 2 with a RIGHT anchor puts the tile's right edge on the frame's
            // right edge, 163 for a 150-pixel frame.
            g.drawImage(images[73], 176 + images[72].getWidth() >> 1, y + images[72].getHeight() + i * 10, Graphics.RIGHT | Graphics.TOP);
        }
        g.drawImage(images[72], 88, y + height, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(images[75], 88, y + height - images[72].getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**构造函数*/
    public GameCanvas() {
        try {
            // A failure leaves buttonSheet null and does not stop start-up.
            buttonSheet = Image.createImage("/num.png");
        } catch (IOException ex1) {
        }
        setFullScreenMode(true); //全屏显示
        try {
            // Screen 11 is the press-any-key splash that draws backgroundImage.
            screenId = 11;
            backgroundImage = Image.createImage("/logo.png");
            resourceStream = getClass().getResourceAsStream("/b");
            DataInput input = new DataInputStream(resourceStream); //从外层过滤输入流读入 数据
            // Each readFully needs its whole length, so a shorter /b ends in an EOFException and
            // the application is destroyed below.
            input.readFully(keyBytes);   //30个字节放在keyBytes
            input.readFully(keyTableB);  //17
            input.readFully(keyTableC);  //33
            input.readFully(keyTableD);  //54
            input.readFully(keyTableE);  //256
            resourceStream.close();
            resourceStream = getClass().getResourceAsStream("/pub");
            DataInput pubInput = new DataInputStream(resourceStream);
            // /pub starts with one UTF string holding all command words back to back.
            String names = pubInput.readUTF();
            // Each command name is a 3-character slice of the string, so name i covers characters 3i
            // to 3i+2.
            commandNames = new String[names.length() / 3 + 1]; // 每3个字符一个字符串
            for (int i = 0; i < commandNames.length; i++) {
                // Slot 14 is not taken from the string; it is always OPR, the word handleCommand
                // routes to handleResponse.
                if (i != 14) {
                    commandNames[i] = names.substring(3 * i, 3 * i + 3);
                } else {
                    commandNames[i] = "OPR";
                }
            }
            // The command code comes from commandNames, so it must be built before any
            // NetworkTask use.
            NetworkTask.ignoredTag = commandNames[7];

            // DataInputStream does not buffer, so this raw read takes the byte right after the UTF
            // string.
            int read = resourceStream.read();   //read()方法读取一个字节
            // The image count also sizes imageData and imageSizes, so every per-image array shares
            // one index space.
            images = new Image[read];
            imageData = new byte[read][];
            imageSizes = new short[read];
            // One size per image comes before any payload, so every size is known before the first
            // image is decoded.
            for (int j = 0; j < read; j++) {
                imageSizes[j] = pubInput.readShort(); // 每张图片数据的长度
            }
            for (int k = 0; k < 3; k++) {// 前3个写入byte数组
                // 用 keyBytes 的前18字节和后12字节补全图片数据
                byte[] imgData = new byte[imageSizes[k] + 30];
                // Example: a 1000-byte payload makes a 1030-byte array with keyBytes 0 to 17 at 0
                // to 17, the payload at 18 to 1017 and keyBytes 18 to 29 at 1018 to 1029.
                System.arraycopy(keyBytes, 0, imgData, 0, 18);
                System.arraycopy(keyBytes, 18, imgData, imgData.length - 12, 12);
                pubInput.readFully(imgData, 18, imageSizes[k]);
                images[k] = Image.createImage(imgData, 0, imgData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or decode failure ends the application.
            MainMidlet.instance.destroyApp(false);
        }
        // Sent in login packets; a null property becomes unknown.
        deviceId = System.getProperty("microedition.platform");
        if (deviceId == null) {
            deviceId = "unknown";
        }
    }

    /**
     * Finishes start-up after the constructor: decodes the remaining images from the open /pub
     * stream, cuts sprites, keeps each splash image up for about 1.5 seconds unless a key sets
     * notified, loads the saved settings and builds lists and panels. It then shows login menu 12
     * and creates the off-screen buffer. It can run only once, after the constructor, because it
     * reads resourceStream from where the constructor stopped and then closes and nulls it.
     */
    public void loadResources() {
        board = new HudPainter(this);
        long startTime = System.currentTimeMillis();
        try {
            MainMidlet.log("size=" + imageSizes);
            MainMidlet.log("imgArray=" + images.length);
            DataInput input = new DataInputStream(resourceStream);
            for (int i = 3; i < images.length; i++) {
                // Same 18-byte prefix and 12-byte suffix framing as the first three images; the
                // framed bytes stay in imageData for loadImages.
                imageData[i] = new byte[imageSizes[i] + 30];
                System.arraycopy(keyBytes, 0, imageData[i], 0, 18);
                System.arraycopy(keyBytes, 18, imageData[i], imageData[i].length - 12, 12);
                input.readFully(imageData[i], 18, imageSizes[i]);
                MainMidlet.log(i + "===================\r\n");
                images[i] = Image.createImage(imageData[i], 0, imageData[i].length); //创建一个Image对象指定起始偏移量和长度的 PNG（可移植）图像数据。
            }
            resourceStream.close();
            // Nulled so nothing reads the closed stream again.
            resourceStream = null;
            // Sprites are cut from images[44] and images[55], so they must follow the decode loop.
            readIcon = new PackedSprite();
            readIcon.mainImage = images[44];
            readIcon.setSourceX(0);
            readIcon.setWidth(16);
            readIcon.setHeight(16);
            unreadIcon = new PackedSprite();
            unreadIcon.mainImage = images[44];
            unreadIcon.setSourceX(16);
            unreadIcon.setWidth(16);
            unreadIcon.setHeight(16);
            for (int i = 0; i < 12; i++) {
                avatars[i] = new PackedSprite();
                avatars[i].mainImage = images[55];
                avatars[i].setWidth(16);
                avatars[i].setHeight(16);
                avatars[i].setSourceX(i * 16);
            }
            // Waits out the rest of 1.5 seconds since this method began; 600 ms of loading leaves
            // 900 ms. A key on screen 11 sets notified and notifies backgroundImage, ending the
            // wait at once.
            if (!notified) {
                long loadDuration = System.currentTimeMillis() - startTime;
                long sleepDuration = 1500L - loadDuration;
                if (sleepDuration > 0L) {
                    synchronized (backgroundImage) {
                        backgroundImage.wait(sleepDuration);
                    }
                }
            }
            // Second splash: images[49] stays for up to 1.5 seconds. The key handler notifies
            // whatever backgroundImage holds, which is now this image.
            if (!notified) {
                backgroundImage = images[49];
                repaint();
                synchronized (backgroundImage) {
                    backgroundImage.wait(1500L);
                }
            }
            // Must exist before loadSaveData, which fills entries 2 to 6.
            headerFields = new String[7];
            headerFields[0] = new StringBuffer().append(commandNames[1]).append(' ').append("PKBoy_Nokia_Series60_Chs").toString();
            headerFields[1] = deviceId;
            loadSaveData();
            for (int i = 0; i < listBuckets.length; i++) {
                listBuckets[i] = new Vector();
            }
            for (int i = 0; i < screenLists.length; i++) {
                screenLists[i] = new Vector();
            }
            for (int i = 0; i < pageVectors.length; i++) {
                pageVectors[i] = new Vector();
            }
            // List heights come from fontHeight; the friend and note lists become the two pages of
            // screen 21.
            friendList = new ListMenu(156, 208 - fontHeight - 90, 20, smallFont);
            messageList = new ListMenu(166, 208 - fontHeight - 70, 20, smallFont);
            searchList = new ListMenu(166, 128, 20, smallFont);
            activityList = new ListMenu(166, 140, 20, smallFont);
            pageVectors[0].addElement(friendList);
            pageVectors[1].addElement(messageList);
            listPanel = new ScrollText(156, 44, 0, 176, 208);
            chatList = new ScrollText(136, 208 - fontHeight * 6 - 48, 0, 176, 208);
            messageView = new ScrollText(136, 208 - fontHeight * 3 - 70, 0, 176, 208);
            bookList = new ScrollText(136, 127, 2, 176, 208);
            infoDialog = new ScrollText(132, 208 - fontHeight * 6 - 20, 0, 176, 208);
            introDialog = new ScrollText(136, 208 - fontHeight - 50, 2, 176, 208);
            helpDialog = new ScrollText(136, 208 - fontHeight - 50, 2, 176, 208);
            aboutDialog = new ScrollText(136, 208 - fontHeight - 50, 2, 176, 208);
            helpDialog.setText("操作说明:\n2/上键：向上移动\n8/下键：向下移动\n4/左键：向左移动\n6/右键：向右移动\n5/确认/接听键：选中\n1/2/3/4：激活道具栏使用道具栏7键激活、关闭道具栏\n9键：取消、返回");
            screenLists[0].addElement(introDialog);
            screenLists[1].addElement(helpDialog);
            screenLists[2].addElement(aboutDialog);
            // Login menu. backgroundImage is nulled next, so drawPressAnyKey no longer draws a
            // logo.
            switchScreen(12);
            backgroundImage = null;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } catch (InterruptedException e) {
        }
        // Reached even when a failure above skipped the rest of the setup, so the off-screen
        // buffer always exists afterwards.
        canvasImage = Image.createImage(176, 208);
        offscreenGraphics = canvasImage.getGraphics();
    }

    public Image[] getImages() {
        return images;
    }

    /* 从记录库 a 读取保存的设置 */
    private void loadSaveData() throws RecordStoreException, IOException {
        // Record store a holds ten records: 1 five version bytes plus a format byte 0, 2 userId, 3
        // the password, 4 the help-shown flag, 5 notices, 6 chat text, 7 tips, 8 a six-byte server
        // address, 9 connectMode, 10 the music flag. Text records are DataOutput UTF strings.
        int recordLength = 0;
        RecordStore openRecordStore = RecordStore.openRecordStore("a", true);
        // A new store gets every record with default bytes in id order, so each addRecord returns
        // the id the rest of the class uses.
        if (openRecordStore.getNumRecords() == 0) {
            byte[] tmp = {0, 0};
            byte[] lengthFlags = {
                5, 3, 1, 1, 1, (byte) recordLength
            };
            // On a fresh store the version fields are 5, 3, 1, 1 and 1.
            for (int i = 2; i < headerFields.length; i++) {
                headerFields[i] = Integer.toString(lengthFlags[i - 2]);
            }
            openRecordStore.addRecord(lengthFlags, 0, lengthFlags.length);
            // The zero-filled defaults read back as empty values: record 5 gives a count of 0 and
            // so no notices, record 7 gives an empty extraFields, and record 4 leaves
            // helpShown false.
            openRecordStore.addRecord(tmp, 0, 2);
            openRecordStore.addRecord(tmp, 0, 2);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 2);
            // Record 8 is seeded with 1 byte, so the 6-byte address check below fails and the
            // built-in socketUrl stays until a full address is saved.
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            // Record 9 (connect mode) starts at 1, the mode connectMode has before any setting.
            openRecordStore.addRecord(boolBytes, 1, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            // The fresh path leaves userId, nickname and connectMode at their field values and
            // chargeLevel at 0.
            musicOn = true;
            openRecordStore.closeRecordStore();
        } // if (openRecordStore.getNumRecords() == 0)
        else {
            byte[] recordData = openRecordStore.getRecord(1); //将recordID指定的记录读入到字节数组中并返回此记录的内容
            // A record 1 that is not six bytes ending in 0 marks an unknown layout; the store is
            // then deleted and rebuilt.
            if (recordData.length == 6 && recordData[5] == recordLength) {
                for (int i = 2; i < headerFields.length; i++) {
                    headerFields[i] = Integer.toString(recordData[i - 2]);
                }
                DataInput input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(2)));
                // The two zero bytes of a fresh record read back as an empty string.
                userId = input.readUTF();
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(3)));
                nickname = input.readUTF();
                // Only when both saved values are non-empty is chargeLevel 1 and the saved play
                // time loaded.
                if (!userId.equals("") && !nickname.equals("")) {
                    chargeLevel = 1;
                    loadBestTime();
                } else {
                    chargeLevel = 0;
                }
                helpShown = openRecordStore.getRecord(4)[0] > 0;
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(5)));
                byte len = input.readByte();
                // initMarquee reads noticeTexts[0], so it is only called when at least one entry
                // exists.
                if (len > 0) {
                    noticeTexts = new String[len];
                    noticeIds = new short[len];
                    for (int i = 0; i < len; i++) {
                        noticeIds[i] = input.readShort();
                        noticeTexts[i] = input.readUTF();
                    }
                    initMarquee();
                }
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(6)));
                chatText = input.readUTF();
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(7)));
                extraFields = new String[input.readByte()];
                for (int i = 0; i < extraFields.length; i++) {
                    extraFields[i] = input.readUTF();
                }
                byte[] addr = openRecordStore.getRecord(8);
                if (addr.length == 6) {
                    socketUrl = toSocketUrl(addr);
                }
                // First byte of record 9.
                connectMode = openRecordStore.getRecord(9)[0];
                // Stored inverted: 0 means music on.
                musicOn = openRecordStore.getRecord(10)[0] == 0;
                openRecordStore.closeRecordStore();
            } else {
                openRecordStore.closeRecordStore();
                RecordStore.deleteRecordStore("a");
                // The store is gone, so this call creates it empty, takes the fresh-store branch
                // and recurses only once.
                loadSaveData();
            }
        }
    }

    public static String toSocketUrl(byte[] addr) {
        int port = toShort(addr[4], addr[5]) & 0xffff;
        StringBuffer url = new StringBuffer("socket://");
        for (int i = 0; i < 3; i++) {
            url.append(addr[i] & 0xFF).append('.');
        }
        return url.append(addr[3] & 0xff).append(':').append(port).toString();
    }

    public static short toShort(byte hi, byte lo) {
        // Masking keeps negative bytes from sign-extending. Example: hi -1 and lo -1 make 0xFFFF,
        // which as a short is -1, so callers mask again with 0xffff to get 65535.
        return (short) (((hi & 0xff) << 8) + (lo & 0xff));
    }

    private void showErrorMessage(String msg) {
        // Kind 0 shows a single confirm label; handleDialogKey closes it or moves on to pending
        // invites or feedback.
        setDialog(0, "错 误", msg, null, "确 定", null, 0);
        nextScreen = 7;
        refresh();
    }

    private void initMarquee() {
        int h = smallFont.getHeight();
        // 76 pixels wide from x 50, vertically centred on y 202 in the bottom bar. noticeTexts
        // must hold at least one entry.
        marquee = new TextScroller(50, 202 - (h >> 1), 76, h);
        marquee.setText(noticeTexts[0], smallFont.stringWidth(noticeTexts[0]), false);
        noticeIndex = 0;
    }

    /**
     * Joins the room picked by gameIndex and roomIndex: shows the connecting panel, turns the
     * stored six-byte address into dotted text and a port, and either asks the current connection
     * to switch servers or opens a new socket connection, then queues the join request.
     */
    private void connectSelected() {
        setOverlay(true);
        byte[] ip = cellData[gameIndex][roomIndex];
        packetBuffer.setLength(0);
        for (int i = 0; i < 3; i++) {
            packetBuffer.append(ip[i] & 0xff).append('.');
        }
        String ipStr = packetBuffer.append(ip[3] & 0xFF).toString();
        int port = toShort(ip[4], ip[5]) & 0xffff;
        // When connectMode is positive, the existing connection is asked to switch servers.
        // Otherwise a new socket connection replaces connection directly.
        if (connectMode > 0) {
            packetBuffer.setLength(0);
            packetBuffer.append("GAM ");
            // The GAM request carries host, port and game code; the current connection performs
            // the switch.
            connection.enqueue(new String[]{new StringBuffer().append("GAM ").append(ipStr).toString(), Integer.toString(port), Integer.toString(gameCodes[gameIndex])});
        } else {
            packetBuffer.setLength(0);
            String url = packetBuffer.append("socket://").append(ipStr).append(':').append(port).toString();
            // In socket mode the new connection gets the last loginPacket and replaces connection
            // outright.
            connection = new NetworkConnection(1, 1, url, loginPacket, this);
        }
        // Join request: commandNames[4] with userId, then the password and two fixed fields; kept
        // in infoTexts for a resend.
        infoTexts = new String[]{new StringBuffer().append(commandNames[4]).append(' ').append(userId).toString(), nickname, "0", "1"};
        connection.enqueue(infoTexts);
    }

    public void dispatchCommand(String[] args) {
        // While a game is active it receives every command first. Only commands whose first field
        // equals commandNames[8] are also passed to handleMessageCommand.
        if (activeGame != null) {
            activeGame.onMessage(args);
            if (args[0].equals(commandNames[8])) {
                handleMessageCommand(args);
            }
        } else {
            handleCommand(args);
        }
    }


    // Dispatches a server message by its command word (args[0]).
    public void handleCommand(String[] args) {
        // Malformed replies surface as NumberFormatException or ArrayIndexOutOfBoundsException
        // from any handler below and end in an alert instead of escaping.
        try {
            if (args[0].equals(commandNames[1])) {
                handleAccountCommand(args);
            } else if (args[0].equals(commandNames[4])) {
                handleRoomCommand(args);
            } else if (args[0].equals(commandNames[2])) {
                // commandNames[2] carries the game and room list.
                parseGameList(args);
            } else if (args[0].equals(commandNames[5])) {
                handleRegister(args);
            } else if (args[0].equals(commandNames[9])) {
                handleProfile(args);
            } else if (args[0].equals(commandNames[3])) {
                showMessage(args);
            } else if (args[0].equals(commandNames[12])) {
                handleMapCommand(args);
            } else if (args[0].equals(commandNames[8])) {
                // While a game runs, dispatchCommand has given chat lines to handleMessageCommand
                // already; the game hands every line it does not know on to here.
                if (activeGame == null) {
                    handleMessageCommand(args);
                }
            } else if (args[0].equals(commandNames[6])) {
                // commandNames[6] carries the result of a profile save.
                handleSaveResult(args);
            } else if (args[0].equals(commandNames[10])) {
                // In connectMode 0 the connection is closed and dropped. In any other mode it is
                // kept and only its mode is reset to 0.
                if(this.connectMode == 0){
                    if(this.connection != null){
                        this.connection.close();
                        this.connection = null;
                    }
                }
                else{
                    this.connection.mode = 0;
                }
                this.inRoom = false;
                this.activeConnection = this.currentSession;
                this.switchScreen(0);
                this.showAlert("服务器中断了连接");
            } else if (args[0].equals(commandNames[11])) {
                // commandNames[11] answers the star key's notice request; layer 8 shows the text
                // under the notice's title.
                this.bookList.setText(args[2]);
                nextScreen = 8;
                this.refresh();
            } else if (args[0].equals(commandNames[13])) {
                // commandNames[13] is a timeout: the connection mode is reset to 0 and game choice
                // screen 1 returns.
                this.connection.mode = 0;
                this.switchScreen(1);
                this.showAlert("服务器超时");
            } else if (args[0].equals(commandNames[14])) {
                this.handleResponse(args);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.showAlert("收到非法数据（数字格式错）");
        } catch (ArrayIndexOutOfBoundsException e2) {
            e2.printStackTrace();
            this.showAlert("收到非法数据（数组越界）");
        }
    }
    
    // Returns a copy of the array without the element at index.
    private static int[] removeIntAt(int[] arr, int index) {
        int[] result = new int[arr.length - 1];
        // Example: {5, 6, 7} without index 1 copies 5, then 7, giving {5, 7}. index must lie in 0
        // to length - 1; a one-element array gives an empty one.
        if (index > 0) {
            System.arraycopy(arr, 0, result, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, result, index, arr.length - index - 1);
        }
        return result;
    }
    
    /**
     * Same two-copy removal as removeIntAt, used for the read flags of the parallel note arrays.
     */
    private static boolean[] removeBooleanAt(boolean[] arr, int index) {
        boolean[] result = new boolean[arr.length - 1];
        if (index > 0) {
            System.arraycopy(arr, 0, result, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, result, index, arr.length - index - 1);
        }
        return result;
    }
    
    /**
     * Same removal for the name and time rows of the note arrays; only row references are copied.
     */
    private static char[][] removeCharRowAt(char[][] arr, int index) {
        char[][] result = new char[arr.length - 1][];
        if (index > 0) {
            System.arraycopy(arr, 0, result, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, result, index, arr.length - index - 1);
        }
        return result;
    }
    
    /**
     * Same removal for the parsed note texts.
     */
    private static Vector[] removeVectorAt(Vector[] arr, int index) {
        Vector[] result = new Vector[arr.length - 1];
        if (index > 0) {
            System.arraycopy(arr, 0, result, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, result, index, arr.length - index - 1);
        }
        return result;
    }
    
    /**
     * Handles commandNames[14] replies by args[1]: 1 an add-friend result, 2 a delete-friend
     * result, 7 search results, 8 pending invites, 9 player feedback.
     */
    private void handleResponse(String[] args) {
        int num = Integer.parseInt(args[1]);
        if (num == 1) {
            GameCanvas.menuOpen = false;
            // args[2] 0 means the request failed and args[3] gives the reason.
            if (Integer.parseInt(args[2]) == 0) {
                this.setDialog(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
            } else {
                this.setDialog(1, "\u63d0 \u793a", "\u8bf7\u6c42\u5df2\u6210\u529f\u53d1\u9001\uff0c\u9700\u8981\u5bf9\u65b9\u786e\u8ba4", null, "\u786e \u5b9a", null, 0);
            }
            nextScreen = 7;
            this.refresh();
        } else if (num == 2) {
            // args[2] 1 means the server deleted the friend picked in handleDialogKey.
            if (Integer.parseInt(args[2]) == 1) {
                // list row 0 is the "add friend" entry, so rows are shifted by one
                this.friendList.removeItem(this.selectedIndex + 1);
                // Dropping the same selectedIndex keeps friendIds aligned with the list rows.
                friendIds = removeIntAt(friendIds, this.selectedIndex);
                this.setDialog(1, "\u63d0 \u793a", "\u5220\u9664\u6210\u529f", null, "\u786e \u5b9a", null, 0);
            } else {
                this.setDialog(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
            }
            nextScreen = 7;
            this.refresh();
        } else if (num == 7) {
            GameCanvas.menuOpen = false;
            this.searchList.clear();
            // Only the reply code and subtype: nothing matched.
            if (args.length == 2) {
                this.setDialog(1, "\u63d0 \u793a", "没有满足条件的用户", null, "\u786e \u5b9a", null, 0);
                nextScreen = 7;
                this.refresh();
            } else {
                this.pageCount = Integer.parseInt(args[2]);
                this.pageIndex = Integer.parseInt(args[3]);
                // Shift binds looser than minus, so this is (length - 4) / 4. Each record is 4
                // fields starting at index 4: id, name, avatar number, online flag. Example:
                // length 12 gives n = 2 records at 4 and 8. A trailing partial record is ignored.
                int n = args.length - 4 >> 2;
                this.resultIds = new int[n];
                for (int i = 0; i < n; i++) {
                    int idx = (i << 2) + 4;
                    this.resultIds[i] = Integer.parseInt(args[idx]);
                    Object img;
                    if (Integer.parseInt(args[idx + 3]) == 0) {
                        img = GameCanvas.images[43];
                    } else {
                        int avatarNo = Integer.parseInt(args[idx + 2]);
                        // Capping at 10 keeps avatarNo - 1 at most 9. An avatar number of 0 or less
                        // gives a negative index, which handleCommand reports as an alert.
                        if (avatarNo > 10) {
                            avatarNo = 10;
                        }
                        img = this.avatars[avatarNo - 1];
                    }
                    this.searchList.addItem(args[idx + 1], img);
                }
                // switchScreen(22) builds the paging menu from pageCount and pageIndex, so both
                // must be set first.
                this.switchScreen(22);
            }
        } else if (num == 8 && args.length > 2) {
            this.hasInvites = false;
            this.inviteIndex = 0;
            // Three fields per invite from index 2: inviter id, a field not read here, and name.
            // Example: 8 fields give 2 invites at 2 and 5.
            int n = (args.length - 2) / 3;
            inviterIds = new int[n];
            inviteNames = new String[n];
            for (int i = 0; i < n; i++) {
                int idx = i * 3 + 2;
                inviterIds[i] = Integer.parseInt(args[idx]);
                inviteNames[i] = args[idx + 2];
            }
            // Shown now only with no layer open; otherwise the dialog or layer handler shows it
            // when the current one closes.
            if (nextScreen == 0) {
                this.showInviteDialog();
            }
        } else if (num == 9 && args.length > 2) {
            this.feedbackIndex = 0;
            // Every field after the code and subtype is one feedback text.
            int n = args.length - 2;
            feedbackTexts = new String[n];
            System.arraycopy(args, 2, feedbackTexts, 0, n);
            if (nextScreen == 0) {
                this.showFeedbackDialog();
            }
        }
    }
    
    /**
     * Shows the next feedback text and nulls the array after the last, so dialogs stop offering
     * it.
     */
    private void showFeedbackDialog() {
        this.setDialog(1, "\u73a9\u5bb6\u53cd\u9988", feedbackTexts[this.feedbackIndex++], null, "\u786e \u5b9a", null, 0);
        if (this.feedbackIndex == feedbackTexts.length) {
            this.feedbackIndex = 0;
            feedbackTexts = null;
        }
        nextScreen = 7;
        this.refresh();
    }
    
    /**
     * Kind 4 dialog: the left soft key accepts, the right refuses and FIRE asks for the inviter's
     * profile.
     */
    private void showInviteDialog() {
        this.setDialog(1, "\u73a9\u5bb6\u8bf7\u6c42", inviteNames[this.inviteIndex] + "(\u5bfc\u822a\u952e\u67e5\u770b)", "\u540c \u610f", "\u67e5 \u770b", "\u62d2 \u7edd", 4);
        nextScreen = 7;
        this.refresh();
    }
    
    // Sends the answer to the current invite and moves on to the next one.
    private void sendNextInvite(String answer) {
        this.currentSession.enqueue(new String[] { this.commandNames[14] + " 8", answer, Integer.toString(inviterIds[this.inviteIndex]), this.userId });
        ++this.inviteIndex;
        if (this.inviteIndex == inviterIds.length) {
            this.inviteIndex = 0;
            inviterIds = null;
            inviteNames = null;
            if (this.hasInvites) {
                // Refreshes the friend list when at least one invite of this batch was accepted.
                this.currentSession.enqueue(new String[] { this.commandNames[9] + " 2", this.userId });
            }
            if (feedbackTexts != null) {
                this.showFeedbackDialog();
            } else {
                nextScreen = 0;
            }
        } else {
            this.showInviteDialog();
        }
    }
    
    /**
     * Plain notice: args[2] is the title and args[3] the text.
     */
    private void showMessage(String[] args) {
        this.setDialog(1, args[2], args[3], null, "\u786e \u5b9a", null, 0);
        nextScreen = 7;
        this.refresh();
    }
    
    /**
     * Handles a profile save reply. Code 3 applies the edit named by requestMode, code 4 shows the
     * server's busy text, and both open a dialog layer.
     */
    private void handleSaveResult(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int num = Integer.parseInt(args[1]);
        if (num == 3) {
            if (this.requestMode == 0) {
                this.displayName = this.newDisplayName;
                measureTitle();
                this.isMale = this.newIsMale;
                this.birthCalendar = this.pendingBirthDate;
                this.city = this.newCity;
                // The password changes, and is saved, only when a new one was entered; an empty
                // newPassword means the form had no password fields.
                if (this.newPassword.length() > 0) {
                    this.nickname = this.newPassword;
                    if (autoRefresh) {
                        saveAndPing();
                    }
                }
            } else if (this.requestMode == 1) {
                this.signature = this.newSignature;
            } else {
                this.level = this.pendingValue;
            }
            this.setDialog(1, "\u6210 \u529f", "\u8d44\u6599\u66f4\u65b0\u6210\u529f", null, "\u786e \u5b9a", null, 0);
        } else if (num == 4) {
            this.setDialog(1, "\u7f51\u7edc\u5fd9", args[2], null, "\u786e \u5b9a", null, 0);
        }
        nextScreen = 7;
        this.refresh();
    }
    
    /**
     * Handles commandNames[9] replies by args[1]: 1 a profile, 2 the friend list, 10 a list of
     * entries to choose from, 11 a coin update, 12 a notice detail.
     */
    private void handleProfile(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int num = Integer.parseInt(args[1]);
        if (num == 1) {
            // On screen 12 a profile reply is ignored unless overlayShown is set.
            if (this.overlayShown || GameCanvas.screenId != 12) {
                GameCanvas.menuOpen = false;
                // A 16-field profile fills the player's own fields on screens 0, 12, 14 and 30 and
                // is shown as a card on layer 11 anywhere else.
                if (args.length == 16) {
                    if (GameCanvas.screenId == 12 || GameCanvas.screenId == 14 || GameCanvas.screenId == 30 || GameCanvas.screenId == 0) {
                        this.level = Integer.parseInt(args[4]);
                        if (this.level > 10) {
                            this.level = 10;
                        }
                        this.isMale = "1".equals(args[5]);
                        this.city = args[6];
                        this.signature = args[7];
                        this.rank = Integer.parseInt(args[8]);
                        this.inputText = args[9];
                        // args[11] is seconds online; adding 1 rounds up to whole minutes.
                        // Example: 40000 seconds give 667 minutes and 11 hours, and 11 hours is
                        // shown because it exceeds 8.
                        int minutes = Integer.parseInt(args[11]) / 60 + 1;
                        int hours = minutes / 60;
                        if (hours > 8) {
                            this.onlineAmount = Integer.toString(hours);
                            this.onlineUnit = "\u5c0f\u65f6";
                        } else {
                            this.onlineAmount = Integer.toString(minutes);
                            this.onlineUnit = "\u5206\u949f";
                        }
                        this.coins = args[13];
                        measureTitle();
                        // args[14] is yyyyMMdd.
                        this.birthCalendar = parseDate(args[14]);
                        // Records are loaded only once, while senderIds is still null.
                        if (this.senderIds == null) {
                            this.loadRecords();
                        }
                        // Charges play time up to now before any game starts.
                        this.updateElapsed();
                        if (GameCanvas.screenId == 30) {
                            // gameIndex 18 starts no game. If creation fails, the message is
                            // kept in errorMessage and connectSelected still runs.
                            if (this.gameIndex != 18) {
                                try {
                                    this.activeGame = this.createScreen(this.gameCodes[this.gameIndex]);
                                    this.clearImageCache();
                                    this.activeGame.start();
                                } catch (Exception e) {
                                    this.errorMessage = e.getMessage();
                                }
                            }
                            this.connectSelected();
                        } else if (GameCanvas.screenId == 0 || GameCanvas.screenId == 12) {
                            // Screen 12 with the overlay up waits for the login form's reply:
                            // the profile ends that login, and the lobby follows.
                            this.switchScreen(0);
                        }
                    } else {
                        String sex = "1".equals(args[5]) ? "\u7537" : "\u5973";
                        // The index is the avatar number minus one, capped at 10.
                        int avatarIndex = Integer.parseInt(args[4]) - 1;
                        if (avatarIndex > 10) {
                            avatarIndex = 10;
                        }
                        PackedSprite avatar = this.avatars[avatarIndex];
                        // Shows args[14] yyyyMMdd as yyyy/MM/dd, so 19900315 becomes 1990/03/15.
                        String birthDate = new StringBuffer().append(args[14].substring(0, 4)).append('/').append(args[14].substring(4, 6)).append('/').append(args[14].substring(6)).toString();
                        this.chatList.setText(args[7]);
                        // One page with label state 4, which drawTabs draws from images[21].
                        this.setupTabs(0, 0, 176, 188, new int[] { 4 }, new Image[] { GameCanvas.images[65] });
                        this.activeLists = new Vector[1];
                        this.activeLists[0] = new Vector();
                        this.activeLists[0].addElement(new StringBuffer().append("PK\u53f7:").append(args[2]).toString());
                        this.activeLists[0].addElement(truncateText(new StringBuffer().append("\u6635\u79f0:").append(args[3]).toString(), smallFont, 116));
                        this.activeLists[0].addElement(new StringBuffer().append("\u6027\u522b:").append(sex).toString());
                        this.activeLists[0].addElement(new StringBuffer().append("\u751f\u65e5\uff1a").append(birthDate).toString());
                        this.activeLists[0].addElement("\u4e2a\u6027\u7b7e\u540d");
                        this.activeLists[0].addElement(this.chatList);
                        this.activeLists[0].addElement(avatar);
                        nextScreen = 11;
                        this.refresh();
                    }
                } else if (args.length == 20) {
                    String sex = "1".equals(args[5]) ? "\u7537" : "\u5973";
                    PackedSprite avatar = this.avatars[Math.min(Integer.parseInt(args[4]), 10) - 1];
                    String birthDate = new StringBuffer().append(args[18].substring(0, 4)).append('/').append(args[18].substring(4, 6)).append('/').append(args[18].substring(6)).toString();
                    // Example: 4000 seconds give 67 minutes, shown as 1 hour and 7 minutes.
                    int minutes = Integer.parseInt(args[10]) / 60 + 1;
                    int hours = minutes / 60;
                    minutes %= 60;
                    String onlineTime;
                    if (hours > 0) {
                        onlineTime = new StringBuffer().append("\u5728\u7ebf\u65f6\u957f\uff1a").append(hours).append("\u5c0f\u65f6").append(minutes).append("\u5206\u949f").toString();
                    } else {
                        onlineTime = new StringBuffer().append("\u5728\u7ebf\u65f6\u957f\uff1a").append(minutes).append("\u5206\u949f").toString();
                    }
                    this.chatList.setText(args[7]);
                    this.setupTabs(0, 0, 176, 188, new int[] { 3, 2 }, new Image[] { GameCanvas.images[65], GameCanvas.images[56] });
                    this.activeLists = new Vector[2];
                    this.activeLists[0] = new Vector();
                    this.activeLists[1] = new Vector();
                    this.activeLists[0].addElement(new StringBuffer().append("PK\u53f7:").append(args[2]).toString());
                    this.activeLists[0].addElement(truncateText(new StringBuffer().append("\u6635\u79f0:").append(args[3]).toString(), smallFont, 116));
                    this.activeLists[0].addElement(new StringBuffer().append("\u6027\u522b:").append(sex).toString());
                    this.activeLists[0].addElement(new StringBuffer().append("\u751f\u65e5\uff1a").append(birthDate).toString());
                    this.activeLists[0].addElement("\u4e2a\u6027\u7b7e\u540d");
                    this.activeLists[0].addElement(this.chatList);
                    this.activeLists[0].addElement(avatar);
                    this.activeLists[1].addElement(new StringBuffer().append("\u80dc\uff1a").append(args[15]).toString());
                    this.activeLists[1].addElement(new StringBuffer().append("\u8d1f\uff1a").append(args[16]).toString());
                    this.activeLists[1].addElement(new StringBuffer().append("\u5e73\uff1a").append(args[17]).toString());
                    this.activeLists[1].addElement(new StringBuffer().append("\u79ef\u5206\uff1a").append(args[13]).toString());
                    this.activeLists[1].addElement(new StringBuffer().append("\u91d1\u5e01\uff1a").append(this.coins).toString());
                    this.activeLists[1].addElement(new StringBuffer().append("\u6e38\u620f\u7ea7\u522b\uff1a").append(args[12]).toString());
                    this.activeLists[1].addElement(onlineTime);
                    this.activeLists[1].addElement(new StringBuffer().append("\u7b49\u7ea7\uff1a ").append(args[9]).toString());
                    this.activeLists[1].addElement(avatar);
                    nextScreen = 10;
                    this.refresh();
                }
            }
        } else if (num == 2) {
            if (this.overlayShown || GameCanvas.screenId != 12) {
                this.friendList.clear();
                this.friendList.addItem("\u6dfb\u52a0\u597d\u53cb", null);
                // Four fields per friend from index 2: id, avatar number, name and online flag.
                // Example: 10 fields give 2 friends.
                int n = args.length - 2 >> 2;
                this.friendIds = new int[n];
                for (int i = 0; i < n; ++i) {
                    int idx = (i << 2) + 2;
                    this.friendIds[i] = Integer.parseInt(args[idx]);
                    Object img;
                    // Online friends show their avatar, offline ones images[43].
                    if (args[idx + 3].equals("1")) {
                        int avatarNo = Integer.parseInt(args[idx + 1]);
                        if (avatarNo > 10) {
                            avatarNo = 10;
                        }
                        img = this.avatars[avatarNo - 1];
                    } else {
                        img = GameCanvas.images[43];
                    }
                    this.friendList.addItem(new StringBuffer().append(args[idx + 2]).append(" (").append(args[idx]).append(")").toString(), img);
                }
            }
        } else if (num == 10) {
            // Three fields per entry from index 2. With more than one entry a menu of each first
            // and third field joined is offered; with a single entry its profile is requested
            // using args[3].
            int n = (args.length - 2) / 3;
            if (n > 1) {
                String[] options = new String[n];
                for (int j = 0; j < n; j++) {
                    options[j] = new StringBuffer().append(args[j * 3 + 2]).append(args[j * 3 + 4]).toString();
                    // cachedFields holds 4 entries, so no more than 4 entries fit.
                    this.cachedFields[j] = args[j * 3 + 3];
                }
                this.setMenuItems(options, true);
                nextScreen = 6;
                this.refresh();
            } else {
                this.connection.enqueue(new String[] { this.commandNames[9] + " 1", args[3], Integer.toString(this.gameCodes[this.gameIndex]) });
            }
        } else if (num == 11) {
            // args[2] 1 marks a successful coin change, and args[4] is the new balance.
            if ("1".equals(args[2])) {
                this.coins = args[4];
                measureTitle();
            }
        } else if (num == 12) {
            this.dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            for (int j = 0; j < this.listBuckets.length; ++j) {
                this.listBuckets[j].removeAllElements();
            }
            // Char 10 is the newline. args[7] loses its first line, and args[3] is split there
            // into two lines, so it must contain a newline.
            int nlIdx = args[7].indexOf(10);
            this.messageView.setText(args[7].substring(nlIdx + 1));
            int nlIdx2 = args[3].indexOf(10);
            this.listBuckets[0].addElement(args[3].substring(0, nlIdx2));
            this.listBuckets[0].addElement(args[3].substring(nlIdx2 + 1));
            this.listBuckets[0].addElement(this.messageView);
            // Fields 4 to 10 except 7 make the second page.
            for (int j = 4; j < 11; ++j) {
                if (j != 7) {
                    this.listBuckets[1].addElement(args[j]);
                }
            }
            this.activeLists = this.listBuckets;
            nextScreen = 9;
            this.refresh();
        }
    }
    
    /**
     * Registration result: code 1 stores the new id, name and password, saves them and shows
     * screen 14; anything else returns to the login menu with the server's reason.
     */
    private void handleRegister(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(args[1]) == 1) {
            this.userId = args[2];
            this.displayName = args[3];
            this.nickname = args[4];
            this.saveAndPing();
            if (this.guestMode) {
                this.forceRefresh = true;
            }
            this.switchScreen(14);
        } else {
            this.switchScreen(12);
            this.setDialog(1, "\u6ce8\u518c\u5931\u8d25", args[2], null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            this.refresh();
        }
    }




    /**
     * Handles commandNames[1] replies. Code 1 offers a newer version, 2 and 7 accept the client,
     * and 4 to 6 deliver notices, chat text and tips that are saved for the next start. saveFlags
     * is filled only by code 7, so it must have arrived before codes 4 to 6.
     */
    private void handleAccountCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        switch (code) {
            case 1:
                // The kind carries code 1; FIRE on login screen 12 then continues through
                // showMenu.
                setDialog(1, "\u63d0 \u793a",
                        "\u5ba2\u6237\u7aef\u6709\u65b0\u7248\u672c,\u8001\u7248\u672c\u53ef\u4ee5\u7ee7\u7eed\u4f7f\u7528", "\u7ee7 \u7eed", null, "\u53d6 \u6d88", code);
                nextScreen = 7;
                setOverlay(false);
                break;
            case 2:
                showMenu();
                break;
            case 4:
                // Pairs of text and id from index 2; 6 fields give 2 notices.
                int count = args.length - 2 >> 1;
                noticeIds = new short[count];
                noticeTexts = new String[count];
                for (int idx = 0; idx < count; idx++) {
                    noticeTexts[idx] = args[(idx << 1) + 2];
                    noticeIds[idx] = Short.parseShort(args[(idx << 1) + 3]);
                }

                initMarquee();
                try {
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(stream);
                    // The layout loadSaveData reads back: a count byte, then an id short and a UTF
                    // text per notice.
                    dataOut.writeByte(count);
                    for (int idx = 0; idx < count; idx++) {
                        dataOut.writeShort(noticeIds[idx]);
                        dataOut.writeUTF(noticeTexts[idx]);
                    }
                    dataOut.close();
                    byte[] bs = stream.toByteArray();
                    store.setRecord(5, bs, 0, bs.length);
                    byte[] record = store.getRecord(1);
                    // Byte 2 of record 1 takes the new notice version.
                    record[2] = saveFlags[1];
                    store.setRecord(1, record, 0, record.length);
                    store.closeRecordStore();
                    saveFlag(2);
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }
                break;
            case 5:
                chatText = args[2];
                try {
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(stream);
                    dataOut.writeUTF(chatText);
                    dataOut.close();
                    byte[] bs = stream.toByteArray();
                    store.setRecord(6, bs, 0, bs.length);
                    store.closeRecordStore();
                    saveFlag(3);
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }
                break;
            case 6:
                int tipCount = args.length - 2;
                extraFields = new String[tipCount];
                for (int idx = 0; idx < tipCount; idx++) {
                    extraFields[idx] = args[idx + 2];
                }
                try {
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(stream);
                    dataOut.writeByte(tipCount);
                    for (int idx = 0; idx < tipCount; idx++) {
                        dataOut.writeUTF(extraFields[idx]);
                    }
                    dataOut.close();
                    byte[] bs = stream.toByteArray();
                    store.setRecord(7, bs, 0, bs.length);
                    store.closeRecordStore();
                    saveFlag(4);
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }
                break;
            case 7:
                showMenu();
                saveFlags = new byte[4];
                for (int i = 0; i < 4; i++) {
                    saveFlags[i] = Byte.parseByte(args[i + 2]);
                }
        }
    }
    /**
     * Copies version saveFlags[index - 1] into byte index of record 1, then rebuilds headerFields
     * from that record so the next login reports the saved versions.
     */
    private void saveFlag(int index) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("a", false);
        byte[] record = store.getRecord(1);
        record[index] = saveFlags[index - 1];
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        headerFields = new String[]{new StringBuffer().append(commandNames[1]).append(' ').append("PKZoo_Nokia_Series60_Chs").toString(),
                deviceId, Integer.toString(record[0]), Integer.toString(record[1]), Integer.toString(record[2]),
                Integer.toString(record[3]), Integer.toString(record[4])};
    }

    /**
     * Runs once the server accepts the client (account codes 2 and 7) or the new-version prompt is
     * confirmed. menuIndex 1 logs in with the stored id and password, 0 registers a guest with
     * fixed values and sets guestMode, 2 opens the registration form.
     */
    private void showMenu() {
        hasMore = true;
        if (menuIndex == 1) {
            setOverlay(true);
            MainMidlet.display.setCurrent(this);
            currentSession.enqueue(new String[]{new StringBuffer().append(commandNames[4]).append(' ').append(userId).toString(), nickname});
        } else if (menuIndex == 0) {
            setOverlay(true);
            String gender = "\u5973";
            guestMode = true;
            nickname = "123456";
            currentSession.enqueue(new String[]{new StringBuffer().append(commandNames[5]).append(' ').append("\u6e38\u5ba2").toString(), nickname, gender, "", "", "", "1", "\u4e2d\u56fd", ""});
        } else if (menuIndex == 2) {
            // Items are read back by position: 0 nickname, 1 password, 2 gender, 3 birthday, 4
            // city, 5 referrer id.
            editForm = new Form("\u6ce8 \u518c");
            editForm.append(new TextField("\u6635\u79f0\uff08\u4e94\u4e2a\u5b57\u7b26\u4ee5\u5185\uff09:", null, 5, TextField.ANY));
            editForm.append(new TextField("\u5bc6\u7801\uff086-18\u4f4d\uff09\uff1a", null, 18, TextField.ANY));
            editForm.append(new ChoiceGroup("\u6027\u522b:", Choice.EXCLUSIVE, new String[]{"\u5973", "\u7537"}, null));
            DateField field = new DateField("\u751f\u65e5\uff1a", DateField.DATE);
            field.setDate(Calendar.getInstance().getTime());
            editForm.append(field);
            editForm.append(new TextField("\u6240\u5728\u57ce\u5e02:", null, 10, TextField.ANY));
            editForm.append(new TextField("\u63a8\u8350\u4ebaPK\u53f7\uff1a", null, 11, TextField.NUMERIC));
            editForm.addCommand(new Command("\u4e0b\u4e00\u6b65", Command.SCREEN, 1));
            editForm.addCommand(new Command("\u8fd4 \u56de", Command.BACK, 1));
            editForm.setCommandListener(this);
            MainMidlet.display.setCurrent(editForm);
        }
    }

    /**
     * Handles commandNames[8] replies: 1 chat lines, 2 a user list, 3 a send result, 4 new chat, 7
     * a note send result, 8 new notes.
     */
    private void handleMessageCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        if (code == 1) {
            // Six fields per chat line from index 2: field 1 is the heading line, field 3 0 means
            // field 4 is a 1-based quick phrase number, otherwise field 4 is the text itself.
            int msgCount = (args.length - 2) / 6;
            if (msgCount > 0) {
                for (int idx = 0; idx < msgCount; idx++) {
                    // Keeps the newest 10 lines, dropping the oldest from both vectors together.
                    if (messages.size() >= 10) {
                        messages.removeElementAt(0);
                        messageSpans.removeElementAt(0);
                    }
                    int off = 6 * idx + 2;
                    messages.addElement(args[off + 1]);
                    if (Integer.parseInt(args[off + 3]) == 0) {
                        messageSpans.addElement(parseEmoticons(GameText.quickChatPhrases[Integer.parseInt(args[off + 4]) - 1]));
                    } else {
                        messageSpans.addElement(parseEmoticons(args[off + 4]));
                    }
                }

                refresh();
                // Two full redraws on the chat screens, so the new lines also appear after a paint
                // already in progress.
                if (screenId == 7 || screenId == 6) {
                    fullRedraws = 2;
                }
            }
        } else if (code == 2) {
            activityList.clear();
            // Three fields per user from index 2: id, name and avatar level, the level capped at
            // 10.
            int count = (args.length - 2) / 3;
            friendIdTexts = new String[count];
            friendLabels = new String[count];
            friendLevels = new int[count];
            for (int idx = 0; idx < count; idx++) {
                int off = idx * 3 + 2;
                friendIdTexts[idx] = args[off];
                friendLabels[idx] = args[off + 1];
                friendLevels[idx] = Integer.parseInt(args[off + 2]);
                if (friendLevels[idx] > 10) {
                    friendLevels[idx] = 10;
                }

                PackedSprite avatar = avatars[friendLevels[idx] - 1];
                activityList.addItem(new StringBuffer().append(friendLabels[idx]).append(" (").append(friendIdTexts[idx]).append(")").toString(), avatar);
            }

            switchScreen(25);
        } else if (code == 3) {
            if (Integer.parseInt(args[2]) == 1) {
                setDialog(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
                nextScreen = 7;
                currentUserId = 0;
            }
        } else if (code == 4) {
            // Only flags the chat; screen 3 then blinks images[42] until the chat list is painted.
            unreadChat = true;
            refresh();
        } else if (code == 7) {
            setDialog(1, "\u63d0 \u793a", Byte.parseByte(args[2]) == 0 ? "\u7559\u8a00\u5931\u8d25" : "\u7559\u8a00\u6210\u529f", null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            refresh();
        } else if (code == 8) {
            // Eight fields per note from index 2; shift binds looser than minus, so this is
            // (length - 2) / 8.
            int count = args.length - 2 >> 3;
            if (count > 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutput output = new DataOutputStream(stream);
                try {
                    RecordStore store = RecordStore.openRecordStore("c", true);
                    // Stored last to first, so the first note gets the highest record id and
                    // loadRecords, which lists the highest ids first, puts it on top.
                    for (int idx = count - 1; idx >= 0; idx--) {
                        int off = 2 + (idx << 3);
                        // Only notes whose eighth field is 0 are stored. Layout: unread flag,
                        // name, id, type, text and time, the order loadRecords reads.
                        if (Integer.parseInt(args[off + 7]) == 0) {
                            output.writeBoolean(false);
                            output.writeUTF(args[off + 1]);
                            output.writeInt(Integer.parseInt(args[off + 2]));
                            output.writeInt(Integer.parseInt(args[off + 3]));
                            output.writeUTF(args[off + 5]);
                            output.writeUTF(args[off + 6]);
                            byte[] bs = stream.toByteArray();
                            store.addRecord(bs, 0, bs.length);
                            stream.reset();
                        }
                    }
                    store.closeRecordStore();
                    loadRecords();
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }
            }
            
            // Set even when the reply held no notes.
            newNotes = true;
        }
    }

    /**
     * Rebuilds the parallel note arrays and messageList from record store c, newest first. When
     * the store cannot be opened the arrays and list keep their old contents.
     */
    private void loadRecords() {
        try {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("c", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int numRecords = enumeration.numRecords();
            readFlags = new boolean[numRecords];
            noteRecordIds = new int[numRecords];
            messageTypes = new int[numRecords];
            senderNames = new char[numRecords][];
            senderIds = new int[numRecords];
            noteTimes = new char[numRecords][];
            messageLists = new Vector[numRecords];
            int pos = 0;
            while (pos < numRecords) {
                noteRecordIds[pos++] = enumeration.nextRecordId();
            }
            enumeration.destroy();
            // sort record ids in descending order
            for (int idx = 1; idx < numRecords; idx++) {
                // Insertion sort, descending; ids {3, 1, 7} become {7, 3, 1}.
                int key = noteRecordIds[idx];
                int j;
                for (j = idx - 1; j >= 0; j--) {
                    if (noteRecordIds[j] >= key) {
                        noteRecordIds[j + 1] = key;
                        break;
                    }

                    noteRecordIds[j + 1] = noteRecordIds[j];
                }

                if (j < 0) {
                    noteRecordIds[0] = key;
                }
            }

            for (int idx = 0; idx < numRecords; idx++) {
                // Records are read in sorted id order, so index i of every array describes one
                // note.
                DataInput input = new DataInputStream(new ByteArrayInputStream(store.getRecord(noteRecordIds[idx])));
                readFlags[idx] = input.readBoolean();
                senderNames[idx] = input.readUTF().toCharArray();
                senderIds[idx] = input.readInt();
                messageTypes[idx] = input.readInt();
                messageLists[idx] = parseEmoticons(input.readUTF());
                noteTimes[idx] = input.readUTF().toCharArray();
            }

            store.closeRecordStore();
            messageList.clear();
            for (int idx = 0; idx < numRecords; idx++) {
                messageList.addItem(new StringBuffer().append(new String(senderNames[idx])).append(" (").append(senderIds[idx]).append(")").toString(), readFlags[idx] ? readIcon : unreadIcon);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Handles commandNames[4] replies: 1 a join or login reply, 2 a refusal, 3 a seat assignment.
     */
    private void handleRoomCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        if (code == 1) {
            // A five-field reply carries the logged-in id, name and password. The same user only
            // updates a changed password; another user replaces the stored id and password and
            // drops any notice detail pages.
            if (args.length == 5) {
                displayName = args[3];
                if (userId.equals(args[2])) {
                    if (!nickname.equals(args[4])) {
                        nickname = args[4];
                        if (autoRefresh) {
                            saveAndPing();
                        }
                    }
                } else {
                    userId = args[2];
                    nickname = args[4];
                    saveAndPing();
                    if (dayOfMonth > 0) {
                        dayOfMonth = 0;
                        for (int bucket = 0; bucket < listBuckets.length; bucket++) {
                            listBuckets[bucket].removeAllElements();
                        }
                    }
                }
            } else if (gameIndex == specialIndex) {
                resetState();
                switchScreen(7);
            } else {
                // Any other join reply carries the time limit in args[5].
                timeLimit = Integer.parseInt(args[5]);
            }
            hasMore = true;
        } else if (code == 2) {
            if (connectMode == 0) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } else {
                connection.mode = 0;
            }
            setOverlay(false);
            setDialog(1, "\u63d0 \u793a", args[2], null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            refresh();
        } else if (code == 3) {
            // args[2] is the 1-based table and args[3] the 0-based seat; the player becomes its
            // occupant, with userId parsed as a number.
            ownTable = currentTable = Integer.parseInt(args[2]) - 1;
            currentSlot = currentSeat = Integer.parseInt(args[3]);
            seatUserIds[ownTable][currentSlot] = Integer.parseInt(userId);
            levelValues[ownTable][currentSlot] = level;
            seatLocked[ownTable][currentSlot] = 1;
            highlightVisible = false;
            frameHeight = 20;
            frameWidth = 20;
            // Example: seat 2 at table 3 puts the cursor at 18 + 44 = 62 and 46 + 3 * 14 + 14 =
            // 102.
            moveCursorTo(currentSeat * 20 + 4, 14);
        }
    }

    /**
     * Parses a game list reply of code 4: a count, then per game a code, a name, a level field, a
     * size and a room count, followed by eight fields per room.
     */
    private void parseGameList(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(args[1]) == 4) {
            int count = Integer.parseInt(args[2]);
            // Each game takes at least five fields, so a larger count cannot fit and is refused
            // before any array is built.
            if (count < 0 || count > (args.length - 3) / 5) {
                throw new ArrayIndexOutOfBoundsException(count);
            }
            gameCodes = new short[count];
            itemNames = new String[count];
            typeLevels = new int[count];
            typeSizes = new int[count];
            cellNames = new String[count][];
            cellLabels = new String[count][];
            cellData = new byte[count][][];
            cellCounts = new int[count][];
            cellValues = new int[count][];
            cellUnits = new String[count][];
            cellKeys = new String[count][];

            int pos = 3;
            for (int row = 0; row < count; row++) {
                short itemCode = Short.parseShort(args[pos++]);
                gameCodes[row] = itemCode;
                itemNames[row] = args[pos++];
                // These codes get fixed typeLevels 13 to 19, and their level field is skipped.
                if (itemCode == 18000) {
                    specialIndex = row;
                    typeLevels[row] = 19;
                    pos++;
                } else if (itemCode == 10309) {
                    typeLevels[row] = 18;
                    pos++;
                } else if (itemCode == 10308) {
                    typeLevels[row] = 17;
                    pos++;
                } else if (itemCode == 10304) {
                    typeLevels[row] = 16;
                    pos++;
                } else if (itemCode == 10303) {
                    typeLevels[row] = 15;
                    pos++;
                } else if (itemCode == 10302) {
                    typeLevels[row] = 14;
                    pos++;
                } else if (itemCode == 10301) {
                    typeLevels[row] = 13;
                    pos++;
                } else {
                    // Any other game's level field is stored minus 35.
                    int level = Integer.parseInt(args[pos++]) - 35;
                    typeLevels[row] = level;
                }

                typeSizes[row] = Integer.parseInt(args[pos++]);
                int cellCount = Integer.parseInt(args[pos++]);
                // Each room takes eight fields.
                if (cellCount < 0 || cellCount > (args.length - pos) / 8) {
                    throw new ArrayIndexOutOfBoundsException(cellCount);
                }
                cellNames[row] = new String[cellCount];
                cellLabels[row] = new String[cellCount];
                cellKeys[row] = new String[cellCount];
                cellData[row] = new byte[cellCount][];
                cellUnits[row] = new String[cellCount];
                cellCounts[row] = new int[cellCount];
                cellValues[row] = new int[cellCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    cellNames[row][cell] = args[pos++];
                    cellLabels[row][cell] = args[pos++];
                    cellKeys[row][cell] = args[pos++];
                    // Host and port become the six bytes connectSelected reads.
                    cellData[row][cell] = encodeAddress(args[pos++], args[pos++]);
                    cellUnits[row][cell] = args[pos++];
                    cellCounts[row][cell] = Integer.parseInt(args[pos++]);
                    cellValues[row][cell] = Integer.parseInt(args[pos++]);
                }
            }
        }
    }

    /**
     * Handles commandNames[12] replies: 1 a room layout, 2 one table's seats, 3 one seat change, 4
     * a seat request result, 5 a game start, 7 a game result.
     */
    public void handleMapCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        switch (Integer.parseInt(args[1])) {
            case 1:
                int rows = Integer.parseInt(args[2]);
                int columns = Integer.parseInt(args[3]);
                // Negative sizes would throw NegativeArraySizeException, which handleCommand does
                // not catch, so they are raised as the exception it does catch.
                if (rows < 0 || columns < 0) {
                    throw new ArrayIndexOutOfBoundsException(rows < 0 ? rows : columns);
                }
                board.tableCount = rows;
                board.seatCount = columns;
                mapType = Integer.parseInt(args[4]);
                slotLevels = new byte[board.tableCount];
                seatUserIds = new int[board.tableCount][board.seatCount];
                // -1 marks an empty seat.
                for (int row = board.tableCount - 1; row >= 0; row--) {
                    for (int col = board.seatCount - 1; col >= 0; col--) {
                        seatUserIds[row][col] = -1;
                    }
                }

                levelValues = new int[board.tableCount][board.seatCount];
                slotCosts = new int[board.tableCount][board.seatCount];
                seatLocked = new int[board.tableCount][board.seatCount];
                levelNames = new String[board.tableCount][board.seatCount];
                firstVisibleRow = 0;
                currentTable = 0;
                currentSeat = 0;
                // Label of game name and room; setLabelText decides whether the room part scrolls.
                setLabelText(itemNames[gameIndex], cellLabels[gameIndex][roomIndex], smallFont);
                inRoom = true;
                highlightVisible = true;
                // Room requests now go to the room connection.
                activeConnection = connection;
                resetState();
                switchScreen(2);
                break;
            case 2:
                // args[2] is the 1-based table and args[3] its level, then six fields per seated
                // player from index 4: user id, level, cost, seat, locked flag and name.
                int slot = Integer.parseInt(args[2]) - 1;
                slotLevels[slot] = Byte.parseByte(args[3]);
                int count = (args.length - 4) / 6;
                for (int idx = 0; idx < count; idx++) {
                    int seat = Integer.parseInt(args[idx * 6 + 7]);
                    seatUserIds[slot][seat] = Integer.parseInt(args[idx * 6 + 4]);
                    int level = Integer.parseInt(args[idx * 6 + 5]);
                    if (level > 10) {
                        level = 10;
                    }

                    levelValues[slot][seat] = level;
                    slotCosts[slot][seat] = Integer.parseInt(args[idx * 6 + 6]);
                    seatLocked[slot][seat] = Integer.parseInt(args[idx * 6 + 8]);
                    levelNames[slot][seat] = args[idx * 6 + 9];
                }

                refresh();
                break;
            case 3:
                int table = Integer.parseInt(args[6]) - 1;
                int seat = Integer.parseInt(args[7]);
                int action = Integer.parseInt(args[2]);
                // Action 1 empties the seat; any other seats args[3], and action 3 also locks the
                // seat.
                if (action == 1) {
                    seatUserIds[table][seat] = -1;
                } else {
                    seatUserIds[table][seat] = Integer.parseInt(args[3]);
                    int level = Integer.parseInt(args[4]);
                    if (level > 10) {
                        level = 10;
                    }

                    levelValues[table][seat] = level;
                    slotCosts[table][seat] = Integer.parseInt(args[5]);
                    if (action == 3) {
                        seatLocked[table][seat] = 1;
                    } else {
                        seatLocked[table][seat] = 0;
                    }

                    levelNames[table][seat] = args[8];
                }

                refresh();
                break;
            case 4:
                // 0 means the seat request was refused, so the held seat is forgotten.
                if ("0".equals(args[2])) {
                    ownTable = -1;
                    currentSlot = -1;
                    setDialog(1, "\u656c\u544a", "\u65e0\u6cd5\u8fdb\u5165\u8be5\u5ea7\u4f4d\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u4f4d\u7f6e", null, "\u786e \u5b9a", null, 0);
                    nextScreen = 7;
                } else if (currentSlot >= 0) {
                }
                break;
            case 5:
                // The start applies only while the player holds a seat. Every seat is cleared, so
                // the table view is rebuilt from fresh replies after the game.
                if (currentSlot >= 0) {
                    resetState();
                    switchScreen(3);
                    playLoopMusic();
                    slotLevels[ownTable] = 0;
                    for (int row = 0; row < seatUserIds.length; row++) {
                        for (int col = 0; col < seatUserIds[row].length; col++) {
                            seatUserIds[row][col] = -1;
                        }
                    }
                }
                break;
            case 7:
                // The result is shown only while the game screen is up.
                if (screenId == 3) {
                    inputBox = new ScrollText(144, 138, 0, 176, 208);
                    inputBox.setText(args[2]);
                    switchScreen(10);
                    refresh();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Clears the chat log, its scroll position and the unread flag.
     */
    private void resetState() { listScrollY = 0; unreadChat = false; messages.removeAllElements(); messageSpans.removeAllElements(); }

    public void setScreenState(int val) {
        menuState = val;
        refresh();
    }

    /**
     * Handles connection failures, with key indexing GameText.networkErrors. Type 0 concerns the
     * lobby session: in socket mode, error 0, or error 6 on the login menu, reconnects when
     * syncKeyRecord finds a new server address. Type 1 concerns the room link: error 9 resends the
     * join and anything else leaves the room.
     */
    public void handleSoftKey(int key, int type) {
        if (type == 0) {
            if (connectMode == 0 && (key == 0 || key == 6 && screenId == 12) && syncKeyRecord()) {
                openDefaultSession();
            } else {
                menuState = 0;
                setOverlay(false);
                showErrorMessage(GameText.networkErrors[key]);
            }
        } else if (type == 1) {
            if (key == 9) {
                connection.enqueue(infoTexts);
            } else {
                menuState = 0;
                if (connectMode == 0) {
                    connection = null;
                } else {
                    connection.mode = 0;
                }
                resetSession();
                switchScreen(1);
                showErrorMessage(GameText.networkErrors[key]);
            }
        }
    }

    public boolean isInside(int px, int py, int x, int y, int w, int h) {
        // Edges are outside: a point on x or x + w does not match.
        return px > x && px < x + w && py > y && py < y + h;
    }

    public int findRegion(int px, int py) {
        // First matching region, or -1 when none matches.
        int result = -1;
        for (int i = 0; i < hitRegions.length; i++) {
            if (isInside(px, py, hitRegions[i][0], hitRegions[i][1], hitRegions[i][2], hitRegions[i][3])) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Touch regions are translated into key codes
    public void pointerPressed(int px, int py) {
        // Pointer events go to the page runner while it is active.
        if (touchMode) { onPointerPressed(px, py); return; }
        int code = 0;
        switch (findRegion(px, py)) {
            case 0: code = KEY_NUM1; break;
            case 1: code = KEY_NUM2; break;
            case 2: code = KEY_NUM3; break;
            case 3: code = KEY_NUM4; break;
            case 4: code = KEY_NUM5; break;
            case 5: code = KEY_NUM6; break;
            case 6: code = KEY_NUM7; break;
            case 7: code = KEY_NUM8; break;
            case 8: code = KEY_NUM9; break;
            case 9: code = KEY_NUM0; break;
            case 10: code = KEY_STAR; break;
            case 11: code = KEY_POUND; break;
            case 12: code = 1; break;   // up
            case 13: code = 6; break;   // down
            case 14: code = 2; break;   // left
            case 15: code = 5; break;   // right
            case 16: code = 8; break;   // fire
            // -999 and -998 stand for the left and right soft keys throughout the key handlers.
            case 17: code = -999; break;
            case 18: code = -998; break;
            default: return;
        }
        keyPressed(code);
    }

    public void pointerReleased(int px, int py) {
        if (touchMode) { onPointerReleased(px, py); return; }
        int code = 0;
        switch (findRegion(px, py)) {
            case 0: code = KEY_NUM1; break;
            case 1: code = KEY_NUM2; break;
            case 2: code = KEY_NUM3; break;
            case 3: code = KEY_NUM4; break;
            case 4: code = KEY_NUM5; break;
            case 5: code = KEY_NUM6; break;
            case 6: code = KEY_NUM7; break;
            case 7: code = KEY_NUM8; break;
            case 8: code = KEY_NUM9; break;
            case 9: code = KEY_NUM0; break;
            case 10: code = KEY_STAR; break;
            case 11: code = KEY_POUND; break;
            case 12: code = 1; break;
            case 13: code = 6; break;
            case 14: code = 2; break;
            case 15: code = 5; break;
            case 16: code = 8; break;
            case 17: code = -999; break;
            case 18: code = -998; break;
            default: return;
        }
        keyReleased(code);
    }

    public void keyPressed(int key) {
        if (touchMode) { onKeyPressed(key); return; }
        // A soft key that the running game reads on press (screen 3 with no layer open) keeps its
        // own release, even when the press has just opened a layer.
        keyDown = screenId == 3 && nextScreen == 0 && !overlayShown ? 0 : key;
        // The game screen acts on presses; every other screen acts on releases.
        if (screenId == 3) {
            int action = 0;
            if (key == -999) action = FIRE;
            else if (key == -998) action = 0;
            else action = getGameAction(key);
            activeGame.keyPressed(key, action);
        }
    }

    /**
     * 1, 2, 5, 6 and 8 are the MIDP game action values of UP, LEFT, RIGHT, DOWN and FIRE, which
     * the touch pad sends as key codes, so they pass through unchanged. A code the platform
     * rejects is returned as it is.
     */
    public int getGameAction(int key) {
        if (key == 1 || key == 6 || key == 2 || key == 5 || key == 8) {
            return key;
        }
        try {
            return super.getGameAction(key);
        } catch (Exception ex) {
            return key;
        }
    }

    public void keyReleased(int key) {
        if (touchMode) { onKeyReleased(key); return; }
        // The phone's own soft keys (-6 left, -7 right) act as the touch soft keys -999 and -998,
        // except where the running game reads them itself (screen 3 with no layer open), and only
        // when pressed here: a Form's soft key leaves its release on this canvas.
        if ((screenId != 3 || nextScreen != 0 || overlayShown) && key == keyDown) key = key == -6 ? -999 : key == -7 ? -998 : key;
        keyDown = 0;
        try {
            // Keys are handled for screens 3, 7, 21 and 22 whatever menuState is, and for other
            // screens only when menuState is not 5. In every case nothing gets through while overlayShown
            // or menuOpen is set, so anything that sets menuOpen must also clear it, or input
            // stays blocked.
            if ((menuState != 5 && screenId != 7 && screenId != 21 && screenId != 22 || screenId == 3
                    || screenId == 7 || screenId == 21 || screenId == 22) && !overlayShown && !menuOpen) {
                // Star on screens 0 to 2, with no layer open, sends the commandNames[11] request for the
                // item at noticeIndex. openedNotice remembers that index for the reply. The
                // second request goes out only when inRoom is false.
                if (key == KEY_STAR && nextScreen == 0 &&
                        (screenId == 0 || screenId == 1 || screenId == 2)) {
                    openedNotice = noticeIndex;
                    activeConnection.enqueue(new String[]{
                            new StringBuffer().append(commandNames[11]).append(" 1").toString(),
                            Integer.toString(noticeIds[noticeIndex]),
                            userId
                    });
                    if (!inRoom) {
                        currentSession.enqueue(new String[]{
                                new StringBuffer().append(commandNames[9]).append(" 11").toString(),
                                "1", userId, nickname
                        });
                    }
                } else {
                    // -999 acts as FIRE; -998 has action 0 and is matched by its key code alone.
                    int action = 0;
                    if (key == -999) action = FIRE;
                    else if (key == -998) action = 0;
                    else action = getGameAction(key);

                    // A nonzero nextScreen is a layer over the current screen and takes its keys
                    // first. The range 1..6 except 4 goes to handleSubKey, 7 to handleDialogKey
                    // and above 7 to handleLayerKey. Only at 0 does screenId decide.
                    if (nextScreen > 0 && nextScreen < 7 && nextScreen != 4) {
                        handleSubKey(key, action);
                    } else if (nextScreen == 7) {
                        handleDialogKey(key, action);
                    } else if (nextScreen > 7) {
                        handleLayerKey(key, action);
                    } else {
                        switch (screenId) {
                            case 0: handleGameMenuKey(key, action); break;
                            case 1: handleGameChoiceKey(key, action); break;
                            case 2: handleSeatKey(key, action); break;
                            case 3:
                                // 0 toggles the sound and stores the choice
                                if (key == KEY_NUM0) {
                                    if (soundOn) { stopMusic(); musicOn = false; }
                                    else { musicOn = true; playLoopMusic(); }
                                    try {
                                        RecordStore rs = RecordStore.openRecordStore("a", false);
                                        byte[] data = new byte[1];
                                        // Inverted, as record 10 stores it.
                                        data[0] = musicOn ? (byte) 0 : (byte) 1;
                                        rs.setRecord(10, data, 0, data.length);
                                        rs.closeRecordStore();
                                    } catch (RecordStoreException ex) {
                                    }
                                }
                                // The game still receives the 0 key after the toggle.
                                activeGame.keyReleased(key, action);
                                break;
                            case 6: case 7: handleChatKey(key, action); break;
                            case 8: handlePhraseKey(key, action); break;
                            case 9: handleGridKey(key, action); break;
                            case 10: handleResultKey(key, action); break;
                            case 11:
                                notified = true;
                                // notify() must run while holding backgroundImage's monitor, or it
                                // throws IllegalMonitorStateException. It wakes a thread waiting
                                // on that object after notified is set.
                                synchronized (backgroundImage) { backgroundImage.notify(); }
                                break;
                            case 12: handleKey(action); break;
                            case 13:
                            case 15:
                                handleAvatarKey(key, action); break;
                            case 14:
                                // Screen 14 prompt: back or FIRE goes to the main screen, and the
                                // first FIRE moves noteStep on.
                                if (key == -998) { switchScreen(0); }
                                else if (action == FIRE) {
                                    if (noteStep == 0) { noteStep = 1; switchScreen(0); }
                                    else if (noteStep == 1) { switchScreen(0); }
                                }
                                break;
                            case 16:
                                // Screen 16 scrolls the game's section list; a soft key returns to
                                // the game.
                                if (key != -999 && key != -998) {
                                    if (action == UP) {
                                        // Each step moves three quarters of a view. With
                                        // listHeight 188 that is 47 * 3 = 141 pixels. scrollOffset is
                                        // kept between listHeight - scrollExtent and 0, so the text
                                        // never scrolls past either end.
                                        GameScreen.scrollOffset += (listHeight >> 2) * 3;
                                        if (GameScreen.scrollOffset > 0) {
                                            GameScreen.scrollOffset = 0;
                                        }
                                    } else if (action == DOWN && GameScreen.scrollExtent > listHeight) {
                                        GameScreen.scrollOffset -= (listHeight >> 2) * 3;
                                        if (GameScreen.scrollExtent + GameScreen.scrollOffset < listHeight) {
                                            GameScreen.scrollOffset = listHeight - GameScreen.scrollExtent;
                                        }
                                    }
                                } else {
                                    switchScreen(3);
                                }
                                break;
                            case 21: handleMessageKey(key, action); break;
                            case 22: handleListKey(key, action); break;
                            case 23: handleNoteKey(key, action); break;
                            case 25: handleDetailKey(key, action); break;
                            case 26: handleCommunityMenuKey(key, action); break;
                            case 27: handleFriendMenuKey(key, action); break;
                            case 28: handleShopMenuKey(key, action); break;
                            case 29: handleHelpMenuKey(key, action); break;
                            case 30: handleRoomListKey(key, action); break;
                            // Screen 31 warns of low play time: -999 opens charge screen 32, any
                            // other key continues into the feature saved in selectedEntry.
                            case 31:
                                if (key == -999) {
                                    // Set directly, without switchScreen, so layers and counters
                                    // stay as they are.
                                    screenId = 32;
                                    break;
                                }
                                switch (selectedEntry) {
                                    case 0:
                                        gameIndex = 18;
                                        roomIndex = 0;
                                        switchScreen(30);
                                        break;
                                    case 1:
                                        // The page opens on the next loop tick through
                                        // startPendingScene.
                                        openPage(new StringBuffer().append(serverUrls[10]).append(userId).toString(),
                                                (String) null, (String) null);
                                        break;
                                    case 2:
                                        switchScreen(21);
                                        break;
                                    case 3:
                                        new FriendInviteForm(this);
                                        break;
                                    case 4:
                                        switchScreen(30);
                                        contactMode = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                // Charge screen: -999 sends the purchase SMS and waits for its
                                // result; other keys return to the main screen.
                                if (key == -999) {
                                    if (sendActivationSms()) exitRequested = false;
                                } else {
                                    switchScreen(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Every handled key ends in a full redraw.
                refresh();
            } else if (overlayShown && key == -998 && menuState == 5) {
                // -998 on the overlay under menuState 5 cancels the queued requests of whichever
                // link is in use.
                if (connection == null) {
                    currentSession.clearQueue();
                } else {
                    connection.clearQueue();
                }
                menuState = 0;
                setOverlay(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Search results screen 22; its menu items were set by switchScreen(22).
     */
    private void handleListKey(int key, int action) {
        if (key == -998) {
            switchScreen(21);
            return;
        }
        if (!searchList.isEmpty()) {
            if (action == FIRE) {
                nextScreen = 1;
            } else if (action == UP | action == DOWN) {
                searchList.moveSelection(action);
            }
        }
    }

    /**
     * User list screen 25 returns to the chat room.
     */
    private void handleDetailKey(int key, int action) {
        if (key == -998) {
            switchScreen(7);
        } else if (action == FIRE) {
            switchScreen(7);
        } else if (action == UP | action == DOWN) {
            activityList.moveSelection(action);
        }
    }

    /**
     * Note view screen 23: -999 opens the reply and delete menu set by switchScreen(23); back or
     * FIRE returns to the notes tab.
     */
    private void handleNoteKey(int key, int action) {
        if (key == -999) {
            nextScreen = 1;
        } else {
            if (key == -998 || action == FIRE) {
                switchScreen(21);
                currentTab = 1;
            }
        }
    }

    /**
     * Friends and notes screen 21: tab 0 lists friends, tab 1 notes.
     */
    private void handleMessageKey(int key, int action) {
        if (key == -998) {
            switchScreen(inRoom ? 2 : 0);
            return;
        }
        if (action == FIRE) {
            if (currentTab == 0) {
                // Row 0 is the add-friend entry and offers the search modes.
                if (friendList.getSelected() == 0) {
                    setMenuItems(GameText.searchModes, true);
                    nextScreen = 1;
                } else {
                    setMenuItems(new String[] { "发送消息", "详细信息", "删除好友" }, true);
                    nextScreen = 1;
                }
            } else {
                if (messageList.isEmpty()) {
                    return;
                }
                // On the notes tab the left soft key opens the note menu; FIRE opens the note.
                if (key == -999) {
                    setMenuItems(new String[] { "留言时间", "回 复", "删 除", "全部删除" }, true);
                    nextScreen = 1;
                    return;
                }
                int idx = messageList.getSelected();
                // Mark the message as read in the list and in the store
                if (!readFlags[idx]) {
                    readFlags[idx] = true;
                    messageList.setValue(idx, readIcon);
                    try {
                        RecordStore rs = RecordStore.openRecordStore("c", false);
                        byte[] data = rs.getRecord(noteRecordIds[idx]);
                        // Byte 0 is the read flag written by writeBoolean.
                        data[0] = 1;
                        rs.setRecord(noteRecordIds[idx], data, 0, data.length);
                        rs.closeRecordStore();
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
                switchScreen(23);
            }
        } else if (action == LEFT || action == RIGHT) {
            // Landing on tab 1 also requests new notes, through changeTab.
            changeTab(action);
            newNotes = false;
        } else if (action == UP || action == DOWN) {
            if (currentTab == 0) {
                friendList.moveSelection(action);
            } else {
                messageList.moveSelection(action);
            }
        }
    }

    /**
     * Keys for the full-screen layers 8 and up.
     */
    private void handleLayerKey(int key, int action) {
        // Settings: the first row toggles the sound, the others pick the connection mode
        if (key == -999 && nextScreen == 15) {
            // -999 does not close the settings layer: it toggles sound on row 0 or picks a mode on
            // rows 1 to 3, and saves both records.
            if (settingsRow == 0) {
                musicOn = !musicOn;
            }
            try {
                RecordStore rs = RecordStore.openRecordStore("a", false);
                byte[] data = new byte[1];
                data[0] = musicOn ? (byte) 0 : (byte) 1;
                rs.setRecord(10, data, 0, data.length);
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            if (settingsRow > 0) {
                connectMode = settingsRow - 1;
            }
            byte[] modeData = new byte[1];
            modeData[0] = (byte) connectMode;
            try {
                RecordStore rs = RecordStore.openRecordStore("a", false);
                rs.setRecord(9, modeData, 0, modeData.length);
                rs.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
        } else if (key == -998 || action == FIRE) {
            // 返回上一级页面
            if (screenId == 21) {
                // Leaving layer 10 or 11 on screen 21 restores the two-button strip and the
                // default page lists, also when the card was that of a pending invite.
                if (nextScreen == 11 || nextScreen == 10) {
                    Image[] buttons = new Image[2];
                    buttons[0] = images[65];
                    buttons[1] = images[56];
                    setupTabs(0, 0, 176, 188, new int[] { 0, 1 }, buttons);
                    activeLists = pageVectors;
                }
            }
            // A pending invite takes over the layer instead of closing it.
            if (inviterIds != null) {
                showInviteDialog();
            } else {
                nextScreen = 0;
                topLine = 0;
            }
        } else if (nextScreen == 9) {
            // Notice detail: LEFT and RIGHT switch pages, other keys scroll page 0.
            if (action == LEFT || action == RIGHT) {
                changeTab(action);
            } else {
                if (currentTab == 0) {
                    messageView.scroll(action);
                }
            }
        } else if (nextScreen == 10) {
            if (action == LEFT || action == RIGHT) {
                changeTab(action);
            } else {
                if (currentTab == 0) {
                    chatList.scroll(action);
                }
            }
        } else if (nextScreen == 11) {
            if (action == LEFT || action == RIGHT) {
                changeTab(action);
            } else {
                if (currentTab == 0) {
                    chatList.scroll(action);
                }
            }
        } else if (nextScreen != 8 && nextScreen != 12) {
            if (nextScreen == 13) {
                if (action == UP) {
                    if (topLine >= 1) {
                        topLine--;
                    }
                } else if (action == DOWN) {
                    // The top line stops at gameIntroLines.length - 5. For example, 20 lines allow
                    // topLine up to 15.
                    int max = GameText.gameIntroLines.length - 1 - 5;
                    if (topLine <= max) {
                        topLine++;
                    }
                }
            } else if (nextScreen == 14) {
                if (action == UP) {
                    if (topLine >= 1) {
                        topLine--;
                    }
                } else if (action == DOWN) {
                    // Same limit as help: with 20 aboutLines, topLine can reach 15.
                    int max = GameText.aboutLines.length - 1 - 5;
                    if (topLine <= max) {
                        topLine++;
                    }
                }
            } else if (nextScreen == 15) {
                if (action == UP) {
                    if (settingsRow > 0) {
                        settingsRow--;
                    }
                } else if (action == DOWN) {
                    // Rows 0 to 3: sound and the three modes.
                    if (settingsRow < 3) {
                        settingsRow++;
                    }
                }
            }
        } else {
            bookList.scroll(action);
        }
    }

    /**
     * Menu layers 1, 2, 3, 5 and 6: -998 closes; FIRE, UP and DOWN go to the player menu on layer
     * 5 and to handleMenuKey otherwise.
     */
    private void handleSubKey(int key, int action) {
        if (key == -998) {
            nextScreen = 0;
        } else if (action == FIRE || action == UP || action == DOWN) {
            if (nextScreen == 4) {
                activeGame.keyPressed(key, action);
            } else if (nextScreen == 5) {
                handlePlayerMenuKey(action);
            } else {
                handleMenuKey(action);
            }
        }
    }

    /**
     * FIRE acts on the menu of the current screen; UP and DOWN move menuSelection with
     * wrap-around.
     */
    private void handleMenuKey(int action) {
        if (action == FIRE) {
            switch (screenId) {
                case 0: case 1:
                    // The main and game choice menus act only after login.
                    if (hasMore) handleMainMenu();
                    break;
                case 2: handleSeatMenu(); break;
                case 3: handleSendMenu(); break;
                case 6: handleEditMenu(); break;
                case 7:
                    // Chat room menu: phrases, emoticons or free text.
                    if (menuSelection == 0) {
                        switchScreen(8);
                    } else if (menuSelection == 1) {
                        switchScreen(9);
                    } else if (menuSelection == 2) {
                        openTextBox("编辑消息");
                    } else if (menuSelection == 3) {
                        connection.enqueue(new String[] {
                                new StringBuffer().append(commandNames[8]).append(" 2").toString()
                        });
                        menuOpen = true;
                    }
                    break;
                case 21:
                    if (currentTab == 0) handleFriendOption();
                    else handleMessageOption();
                    break;
                case 22: handleConfirmSelect(); break;
                case 23: handleNoteMenu(); break;
                default: break;
            }
        } else {
            moveMenuSelection(action);
        }
    }

    /**
     * In-game menu: 0 chat, 1 own profile, 2 a commandNames[9] 10 request, 3 a quit confirmation
     * that handleDialogKey turns into leaving the seat.
     */
    private void handleSendMenu() {
        if (menuSelection == 0) {
            switchScreen(6);
        } else if (menuSelection == 1) {
            connection.enqueue(new String[] {
                    new StringBuffer().append(commandNames[9]).append(" 1").toString(),
                    userId,
                    Integer.toString(gameCodes[gameIndex])
            });
        } else if (menuSelection == 2) {
            connection.enqueue(new String[] {
                    new StringBuffer().append(commandNames[9]).append(" 10").toString()
            });
        } else if (menuSelection == 3) {
            setDialog(1, "提 示", "现在退出会扣分，您确定吗？", "确 定", null, "取 消", 1);
            nextScreen = 7;
        }
    }

    /**
     * Screen 6 menu: phrases, emoticons, free text, back to the game.
     */
    private void handleEditMenu() {
        if (menuSelection == 0) {
            switchScreen(8);
        } else if (menuSelection == 1) {
            switchScreen(9);
        } else if (menuSelection == 2) {
            openTextBox("编辑消息");
        } else {
            switchScreen(3);
        }
    }

    /**
     * Search result menu on screen 22: 0 view the profile, 1 add as friend, 2 and 3 the page links
     * switchScreen(22) offered.
     */
    public void handleConfirmSelect() {
        int idx = searchList.getSelected();
        int resultId = 0;
        if (menuSelection < 3) {
            // Pages requested with menuSelection 3 skip the resultIds lookup, so that step does not
            // need a selected row.
            resultId = resultIds[idx];
        }
        if (menuSelection == 0) {
            activeConnection.enqueue(new String[] {
                    new StringBuffer().append(commandNames[9]).append(" 1").toString(),
                    Integer.toString(resultId),
                    "0"
            });
        } else if (menuSelection == 1) {
            if (!isAlreadyFriend(resultId)) {
                activeConnection.enqueue(new String[] {
                        new StringBuffer().append(commandNames[14]).append(" 1").toString(),
                        userId,
                        Integer.toString(resultId)
                });
            } else {
                // The alert isAlreadyFriend opened stays up, and no reply will clear menuOpen.
                return;
            }
        } else if (pageCount > 1) {
            // Request the neighbouring page
            if (pageIndex == 0 && menuSelection == 2) {
                // On the first page item 2 is the next page and on the last page the previous one;
                // in between item 2 is previous and item 3 next, matching the labels
                // switchScreen(22) set.
                confirmOptions[8] = Integer.toString(pageIndex + 1);
            } else if (pageIndex == pageCount - 1 && menuSelection == 2) {
                confirmOptions[8] = Integer.toString(pageIndex - 1);
            } else {
                if (menuSelection == 2) confirmOptions[8] = Integer.toString(pageIndex - 1);
                if (menuSelection == 3) confirmOptions[8] = Integer.toString(pageIndex + 1);
            }
            activeConnection.enqueue(confirmOptions);
        } else {
            return;
        }
        // Waits for the reply, which clears menuOpen.
        menuOpen = true;
        nextScreen = 0;
    }

    /**
     * Scans friendIds; on a match it opens the already-friend dialog and returns true. friendIds
     * must have been received first.
     */
    private boolean isAlreadyFriend(int id) {
        boolean found = false;
        for (int i = 0; i < friendIds.length; i++) {
            if (id == friendIds[i]) {
                found = true;
                setDialog(1, "提 示", "该玩家已经是你的好友了", null, "确 定", null, 0);
                nextScreen = 7;
                fullRedraws = 1;
                break;
            }
        }
        return found;
    }

    /**
     * Note view menu: 0 reply, 1 delete after confirmation. switchScreen keeps nextScreen at 7, so
     * the delete dialog set here survives the move to screen 21.
     */
    private void handleNoteMenu() {
        if (menuSelection == 0) {
            recipientId = senderIds[messageList.getSelected()];
            editMode = 1;
            openTextBox("编辑留言");
        } else if (menuSelection == 1) {
            setDialog(1, "提 示", "删除此留言？", "确 定", null, "取 消", 2);
            nextScreen = 7;
        }
        switchScreen(21);
        currentTab = 1;
    }

    /**
     * Deletes the selected note from the list, the store and every parallel array at the same
     * index.
     */
    private void deleteNote() {
        int idx = messageList.getSelected();
        messageList.removeItem(idx);
        try {
            RecordStore rs = RecordStore.openRecordStore("c", false);
            // noteRecordIds holds the record id in store "c" for each row. The
            // delete must run while noteRecordIds still has idx.
            rs.deleteRecord(noteRecordIds[idx]);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        // These arrays run in parallel with messageList, so each one must drop the same idx or the
        // rows fall out of step. noteRecordIds is removed after the record delete above because the
        // delete reads noteRecordIds[idx].
        readFlags = removeBooleanAt(readFlags, idx);
        noteRecordIds = removeIntAt(noteRecordIds, idx);
        messageLists = removeVectorAt(messageLists, idx);
        messageTypes = removeIntAt(messageTypes, idx);
        senderNames = removeCharRowAt(senderNames, idx);
        senderIds = removeIntAt(senderIds, idx);
        noteTimes = removeCharRowAt(noteTimes, idx);
    }

    
    /**
     * Notes tab menu: 0 show the time, 1 reply, 2 delete one (kind 2), 3 delete all (kind 1), 4
     * add the sender as friend.
     */
    private void handleMessageOption() {
    	if(0 == menuSelection) {
            setDialog(1, "留言时间", new String(noteTimes[messageList.getSelected()]), null, "确 定", null, 0);
            nextScreen = 7;
		}
		else if(1 == menuSelection) {
		    recipientId = senderIds[messageList.getSelected()];
		    editMode = 2;
		    openTextBox("编辑留言");
		}
		else if(2 == menuSelection) {
            setDialog(1, "提 示", "删除此留言？", "确 定", null, "取 消", 2);
            nextScreen = 7;
		}
		else if(3 == menuSelection) {
            setDialog(1, "提 示", "删除所有留言？", "确 定", null, "取 消", 1);
            nextScreen = 7;
		}
		else if(4 == menuSelection) {
		    int j = messageList.getSelected();
		    
		    if(!isAlreadyFriend(senderIds[j])) {
		        activeConnection.enqueue(new String[] {
                    commandNames[14] + " 1",
                    userId,
                    Integer.toString(senderIds[j])
		        });
		    }
		    
		    nextScreen = 0;
		}
    }
    
    /**
     * Friend tab menu. On row 0: 0 exact search form, 1 a search for online users with no other
     * filter, 2 advanced search form. On friend rows: 0 write a note, 1 view the profile, 2 delete
     * after confirmation.
     */
    private void handleFriendOption() {
    	if(0 == friendList.getSelected()) {
    		if(0 == menuSelection) {
                editForm = new Form(GameText.searchModes[0]);
                editForm.append(new TextField("PK号", null, 11, TextField.NUMERIC));
			}
			else if(1 == menuSelection) {
			    menuOpen = true;
			    // Same request layout as the advanced search: field 7 1 asks for online users and
			    // field 8 is the page.
			    confirmOptions = new String[] {
                    commandNames[14] + " 7",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "1",
                    "0"
			    };
			    activeConnection.enqueue(confirmOptions);
			}
			else if(2 == menuSelection) {
                editForm = new Form(GameText.searchModes[2]);
                editForm.append(new TextField("昵称", null, 15, TextField.ANY));
                editForm.append(new ChoiceGroup("性别", Choice.EXCLUSIVE, new String[] {"不限", "女", "男"}, null));
                editForm.append(new ChoiceGroup("年龄", Choice.EXCLUSIVE, new String[] {"不限", "0-15", "16-22", "23-30", "31-40", "40以上"}, null));
                editForm.append(new TextField("所在城市", null, 10, TextField.ANY));
                editForm.append(new ChoiceGroup(null, Choice.EXCLUSIVE, new String[] {"全部用户", "仅限在线用户", "仅限离线用户"}, null));
			}

			// Selection 1 built no form.
			if(1 != menuSelection) {
                editForm.addCommand(new Command("确 定", Command.SCREEN, 1));
                editForm.addCommand(new Command("返 回", Command.BACK, 1));
                editForm.setCommandListener(this);
                
                MainMidlet.display.setCurrent(editForm);
			}
		}
		else {
			if(0 == menuSelection) {
                nextScreen = 0;
                // Same one-row offset: list row 0 is the board entry, so friend row n maps to
                // friendIds[n-1].
                recipientId = friendIds[friendList.getSelected() - 1];
                
                editMode = 0;
                openTextBox("编辑留言");
			}
			else if(1 == menuSelection) {
			    nextScreen = 0;
			    menuOpen = true;
			    activeConnection.enqueue(new String[] {
                    commandNames[9] + " 1",
                    Integer.toString(friendIds[friendList.getSelected() - 1]),
                    "0"
                });
			}
			else if(2 == menuSelection) {
                setDialog(1, "提 示", new StringBuffer().append("删 除").append(friendList.getLabel(friendList.getSelected())).append('?').toString(), "确 定", null, "取 消", 1);
                nextScreen = 7;
			}
		}
    }
    
    /**
     * Opens a 70-character message box: OK sends, BACK cancels and ITEM opens emoticon screen 9 to
     * insert one.
     */
    private void openTextBox(String title) {
        chatBox = new TextBox(title, null, 70, TextField.ANY);
        chatBox.addCommand(new Command("发 送", Command.OK, 1));
        chatBox.addCommand(new Command("取 消", Command.BACK, 1));
        chatBox.addCommand(new Command("表 情", Command.ITEM, 1));
        chatBox.setCommandListener(this);
        MainMidlet.display.setCurrent(chatBox);
    }
    
    /**
     * Menu for an occupied seat: 0 view the player's profile, 1 add as friend.
     */
    private void handlePlayerMenuKey(int action) {
    	if(action == Canvas.FIRE) {
    		int playerId = seatUserIds[currentTable][currentSeat];
    		
    		if(0 == menuSelection) {
                connection.enqueue(new String[] {
                    commandNames[9] + " 1",
                    Integer.toString(playerId),
                    Integer.toString(gameCodes[gameIndex])
                });
                nextScreen = 0;
             }
    		else if(!isAlreadyFriend(seatUserIds[currentTable][currentSeat])) {
                connection.enqueue(new String[] {
                    commandNames[14] + " 1",
                    userId,
                    Integer.toString(seatUserIds[currentTable][currentSeat])
                });
                nextScreen = 0;
			}
    	}
    	else {
    		moveMenuSelection(action);
		}
    }

    /**
     * Dialog keys. Kind 0 closes or moves on to a pending invite or feedback; kind 4 answers an
     * invite. Other kinds cancel on -998 and confirm on FIRE, the action depending on screenId.
     */
    private void handleDialogKey(int key, int action) {
		if(0 == dialogKind) {
		    if(-998 == key || Canvas.FIRE == action) {
		        if(null != inviterIds) {
		            showInviteDialog();
		        }
		        else if(feedbackTexts != null) {
		            showFeedbackDialog();
		        }
		        else {
		            nextScreen = 0;
		        }
		    }
		}
	    else if(4 == dialogKind) {
	        if(-998 == key) {
                sendNextInvite("0");
	        }
	        else if(-999 == key) {
	            hasInvites = true;
                sendNextInvite("1");
	        }
            else if(Canvas.FIRE == action) {
                // FIRE on an invite requests the inviter's profile and keeps the dialog.
                currentSession.enqueue(new String[] {
                    commandNames[9] + " 1",
                    Integer.toString(inviterIds[inviteIndex]),
                    "0"
                });
            }
        }
	    else if(-998 == key) {
	        nextScreen = 0;
	    }
		else if(Canvas.FIRE == action) {
            switch(screenId) {
	            case 0:
	                // Charges play time before the application exits.
	                updateElapsed();
	                MainMidlet.instance.destroyApp(false);
	                break;

                case 3:
                    {
                        sendLogoutRequest();
                        highlightVisible = true;
                        switchScreen(2);
                        break;
					}

	            case 12:
	                showMenu();
	                break;
                    
                case 21:
                    {
                    	if(0 == currentTab) {
	                        // Row 0 of friendList holds the board actions, so friend rows start at
	                        // 1 and are shifted down by one to index friendIds.
	                        selectedIndex = friendList.getSelected() - 1;
	                        currentSession.enqueue(new String[] {
	                            commandNames[14] + " 2",
	                            userId,
	                            Integer.toString(friendIds[selectedIndex]) 
	                        });
                    	}
                    	else if(1 == dialogKind) {
                    		// Deleting all notes drops the arrays and the whole store c; the next
                    		// notes reply creates it again.
                    		messageList.clear();
                    		messageLists = null;
                    		noteRecordIds = null;
                    		readFlags = null;
                    		senderIds = null;
                    		messageTypes = null;
                    		senderNames = null;
                    		noteTimes = null;
                    		
                            try {
								RecordStore.deleteRecordStore("c");
							} catch (RecordStoreException e) {
							}
                    	}
                    	else if(2 == dialogKind) {
                    		deleteNote();
                    	}
                    }
                	break;

                default:
                    break;
            }
		    
		    // Every confirmation closes the dialog.
		    nextScreen = 0;
		}
    }

    /**
     * Three seat menus of different lengths share one switch. Layer 3 (ready seat, 5 items) shifts
     * the selection by 1 and layer 1 (no seat, 6 items) by 2, so each index matches the six-item
     * list of layer 2. Example: select on layer 1 is item 0, which becomes 2.
     */
    private void handleSeatMenu() {
    	if(3 == nextScreen) {
            menuSelection++;
		}
		else if(1 == nextScreen) {
	        menuSelection += 2;
		}
  
		switch(menuSelection) {
    		case 0:
                {
                    // Seat action 3 for the held seat marks the player ready.
                    connection.enqueue(new String[] {
                        commandNames[12] + " 4",
                        "3",
                        Integer.toString(ownTable + 1),
                        Integer.toString(currentSlot)
                    });
                    nextScreen = 0;
                    break;
                }
    		
	        case 1:
	            sendLogoutRequest();
	            nextScreen = 0;
	            break;
	            
	        case 2:
	            // In table mode select picks a seat in the row; in seat mode it opens that seat's
	            // options.
	            if(highlightVisible) {
	                resetSeatSelection();
	                nextScreen = 0;
	                break;
	            }
	            
	            showPlayerOptions();
	            break;
	            
	        case 3:
	            resetState();
	            switchScreen(7);
	            break;
	
	        case 4:
	        	// Opens the notes tab of screen 21.
	        	newNotes = false;
	            menuSelection = 1;
	            switchScreen(21);
	            currentTab = 1;
	            break;
	
	        case 5:
	            connection.enqueue(new String[] {
                    commandNames[9] + " 1",
                    userId,
                    Integer.toString(gameCodes[gameIndex])
	            });
	            nextScreen = 0;
	            break;
	            
	        case 6:
	            // Leaving the room charges play time before the main screen returns.
	            resetSession();
	            updateElapsed();
	            switchScreen(0);
	            break;
            
			case 7:
			    MainMidlet.sendCode("00000");
			    loadTextPage("/help");
			    break;
			    
			default:
				break;
    	}
    }
    
    /**
     * Leaves the room link. In socket mode seat action 4 goes out first, then the connection
     * closes and is dropped; in the other modes it is closed but the field keeps the object. Each
     * step has its own catch, so one failure does not skip the next.
     */
    private void resetSession() {
        try {
        	if(0 == connectMode && connection != null) {
        		connection.enqueue(new String[] { 
        			commandNames[12] + " 4",
        			"4"
        	    });
        	}
        }
        catch(Exception e) {
        }
        
        try {
            if(connection != null) {
                connection.close();
            }
        }
        catch(Exception e) {
        }
        
        if(0 == connectMode) {
        	connection = null;
        }
        
        inRoom = false;
        activeGame = null;
        // Asks the VM to reclaim the dropped game.
        System.gc();
        activeConnection = currentSession;
    }
    
    private void handleMainMenu() {
        switch(menuSelection) {
	    	case 0:
		        editForm = new Form(new StringBuffer().append("PK号:").append(userId).toString());
	    	    // Text longer than the field's maximum makes a MIDP TextField throw
	    	    // IllegalArgumentException. Here displayName is cut to the 15-character limit, and
	    	    // the same rule applies to the 50- and 18-character fields below.
	    	    editForm.append(new TextField("昵称:", displayName.length() > 15? displayName.substring(0, 15) : displayName, 15, TextField.ANY));
	    	    
	    	    ChoiceGroup choiceGroup = new ChoiceGroup("性别:", Choice.EXCLUSIVE, new String[] {"女", "男"}, null);
	    	    choiceGroup.setSelectedIndex(isMale ? 1 : 0, true);
	    	    
	    	    editForm.append(choiceGroup);
	    	    editForm.append(new TextField("所在城市:", city, 10, TextField.ANY));
	    	    editForm.append(new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"修改密码"}, null));
	    	    editForm.setCommandListener(this);
	    	    editForm.setItemStateListener(this);
	    	    
	    	    editForm.addCommand(new Command("确 定", Command.OK, 1));
	    	    editForm.addCommand(new Command("取 消", Command.BACK, 1));
	    	    MainMidlet.display.setCurrent(editForm);
	    		break;
	    		
	    	case 1:        
		        String text = signature.length() > 50? signature.substring(0, 50) : signature;

			    TextBox textBox = new TextBox("个性签名", text, 50, TextField.ANY);
			    textBox.addCommand(new Command("确 定", Command.OK, 1));
			    textBox.addCommand(new Command("取 消", Command.BACK, 1));
			    textBox.setCommandListener(this);
			    MainMidlet.display.setCurrent(textBox);
				break;
				
	    	case 2:
		        switchScreen(15);
			    break;
			    
	    	case 3:
			    switchScreen(0);
			    
			    editForm = new Form("登 陆");
			    TextField tfPkNum = new TextField("PK号:", null, 11, TextField.NUMERIC);
			    TextField tfPassword = new TextField("密码：", null, 18, TextField.ANY);
			    ChoiceGroup savePassword = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"保存密码"}, null);
			    
		        tfPkNum.setString(userId);
		        
		        if(nickname.length() > 0) {
		            if(nickname.length() > 18) {
		                tfPassword.setString(nickname.substring(0, 18));
		            }
		            else {
		                tfPassword.setString(nickname);
		            }
		                
		            savePassword.setSelectedIndex(0, true);
		        }

		        editForm.append(tfPkNum);
		        editForm.append(tfPassword);
		        editForm.append(savePassword);
		        editForm.addCommand(new Command("登 陆", Command.SCREEN, 1));
		        editForm.addCommand(new Command("返 回", Command.BACK, 1));
		        editForm.setCommandListener(this);
		        editForm.setItemStateListener(this);
			    MainMidlet.display.setCurrent(editForm);
				break;
				
	    	case 4:
			    nextScreen = 14;
				break;
    	}
    }
    
    private void handleGridKey(int key, int action) {
        if(-998 == key) {
        	if(chatBox == null) {
                switchScreen(4 == editMode? 7 : 6);
        	}
        	else {
                if(0 == editMode) {
                    switchScreen(21);
                }
                else if(1 == editMode) {
                    switchScreen(23);
                }
                else if(2 == editMode){
                	switchScreen(21);
                	currentTab = 1;
                }
                else if(3 == editMode){
                    switchScreen(6);
                }
                else if(4 == editMode) {
                    switchScreen(7);
                }
        		
        		MainMidlet.display.setCurrent(chatBox);
        	}
        }
        else {
            int selection = cursorIndex;

            switch(action) {
                case Canvas.LEFT:                    
                    if(24 == cursorIndex) {
                        cursorIndex = 27;
                    }
                    else if(cursorIndex % 6 == 0) {
                        cursorIndex += 5;
                    }
                    else {
                        cursorIndex--;
                    }
                    break;

                case Canvas.RIGHT:                  
                    if(27 == cursorIndex) {
                        cursorIndex = 24;
                    }
                    else if(cursorIndex % 6 == 5) {
                        cursorIndex -= 5;
                    }
                    else {
                        cursorIndex++;
                    }
                    break;

                case Canvas.UP:                   
                    if(cursorIndex >= 6) {
                        cursorIndex -= 6;
                    }
                    else if(cursorIndex >= 4) {
                        cursorIndex += 18;
                    }
                    else {
                        cursorIndex += 24;
                    }
                    break;

                case Canvas.DOWN:                    
                    if(cursorIndex < 22) {
                        cursorIndex += 6;
                    }
                    else if(cursorIndex < 24) {
                        cursorIndex -= 18;
                    }
                    else {
                        cursorIndex -= 24;
                    }
                    break;

                case Canvas.FIRE:
                    {
                    	String s = (cursorIndex < 10 ? "/0" : "/") + cursorIndex;
                    	
                        if(chatBox == null) {
                            connection.enqueue(new String[] {
                                commandNames[8] + " 3",
                                Integer.toString(currentUserId),
                                "1",
                                s
                            });
                            switchScreen(4 == editMode? 7 : 6);
                        }
                        else {
                        	chatBox.insert(s, chatBox.size());
                        	MainMidlet.display.setCurrent(chatBox);
                        	
                            if(0 == editMode) {
                                switchScreen(21);
                            }
                            else if(1 == editMode) {
                                switchScreen(23);
                            }
                            else if(2 == editMode){
                            	switchScreen(21);
                            	currentTab = 1;
                            }
                            else if(3 == editMode){
                                switchScreen(6);
                            }
                            else if(4 == editMode) {
                                switchScreen(7);
                            }
                        }
                        break;
                    }

                default:
                    break;
            }

            if(cursorIndex != selection) {
                setCursorFromIndex(cursorIndex);
            }
        }
    }

    private void handlePhraseKey(int key, int action) {
        if(-998 == key) {
        	if(3 == editMode) {
                switchScreen(6);
        	}
        	else {
                switchScreen(7);
        	}
		}
		else if((key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM8 && selectByDigit(key)) || Canvas.FIRE == action) {
            connection.enqueue(new String[] {
                commandNames[8] + " 3",
                "0",
                "0",
                Integer.toString(getSelectedOption() + 1),
            });
            resetOptionScroll();
            
            if(3 == editMode) {
                switchScreen(6);
            }
            else {
                switchScreen(7);
            }
			}
		else {
			handleOptionKey(action);
		}
    }
    
    // Grid of 6 columns, 24 pixels per cell, as drawEmoticonGrid draws it
    private void setCursorFromIndex(int i) {
        // Worked example: index 10 gives x = 4*24+18 = 114 and y = 1*24+50 = 74.
        cursorX = (i % 6) * 24 + 18;
        cursorY = (i / 6) * 24 + 50;
    }

    private void handleResultKey(int key, int action) {
        if(key == -999) {
        	connection.enqueue(new String[] {
        	    commandNames[12] + " 4",
        	    "3",
        	    Integer.toString(ownTable + 1), 
        	    Integer.toString(currentSlot)
        	});
        	
            highlightVisible = false;
            switchScreen(2);
        }
        else if(key == -998) {
            sendLogoutRequest();
            highlightVisible = true;
            resetSession();
            switchScreen(0);
        }
        else {
            inputBox.scroll(action);
        }
    }
    
    private void sendLogoutRequest() {
		connection.enqueue(new String[] {
		    commandNames[12] + " 4",
		    "1",
		    Integer.toString(ownTable + 1), 
		    Integer.toString(currentSlot)
		});
		currentSlot = -1;
		ownTable = -1;
	}
	
	private void handleChatKey(int key, int action) {
        if(key == -998) {
            if(screenId == 6) {
                switchScreen(3);
            }
            else if(activeGame != null) {
                switchScreen(2);
            }
            else {
                inRoom = false;
                switchScreen(26);
                connection.close();
            }
        }
        else if(key == -999) {
            nextScreen = 1;
        }
        else if(action == Canvas.UP) {
            listScrollY += (listHeight >> 2) * 3;

            if(listScrollY > 0) {
                listScrollY = 0;
            }
        }
        else if(action == Canvas.DOWN && lastLineY > listHeight) {
            listScrollY -= (listHeight >> 2) * 3;

            if(lastLineY + listScrollY < listHeight) {
                listScrollY = listHeight - lastLineY;
            }
        }
    }
	
	private void handleRoomListKey(int key, int action) {
        if(key == -998) {
            if(gameIndex == 18) {
                switchScreen(26);
            }
            else {
                switchScreen(1);
            }

            return;
        }
        
        if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            return;
        }

        // roomIndex is the selected item, kept within 0..itemCount-1. roomStart is the first item
        // of a window of 8 (roomStart..roomStart+7), and the window shifts by 4 when the selection
        // leaves it. Every move resets introTicks.
        switch(action) {
	        case Canvas.UP:
	            roomIndex -= 4;
	
	            if(roomIndex < 0) {
	                roomIndex = 0;
	            }
	            else if(roomIndex < roomStart) {
	                roomStart -= 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case Canvas.LEFT:
	            roomIndex--;
	
	            if(roomIndex < 0) {
	                roomIndex = 0;
	            }
	            else if(roomIndex < roomStart) {
	                roomStart -= 4;
	                
	                if(roomStart < 0) {
	                    roomStart = 0;
	                }
	            }
	
	            introTicks = 0;
	            break;
	
	        case Canvas.RIGHT:
	            roomIndex++;
	
	            if(roomIndex > itemCount - 1) {
	                roomIndex--;
	            }
	            else if(roomIndex > roomStart + 7) {
	                roomStart += 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case Canvas.DOWN:
	            roomIndex += 4;
	
	            if(roomIndex > itemCount - 1) {
	                roomIndex = itemCount - 1;
	            }
	
	            if(roomIndex > roomStart + 7) {
	                roomStart += 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case Canvas.FIRE:
	        	if(hasMore) {
                    // Entry 18 skips game creation, but the room is still joined. The back
                    // key likewise sends entry 18 to screen 26 instead of screen 1.
                    if(gameIndex != 18) {   
                        try {
                            activeGame = createScreen(gameCodes[gameIndex]);
                            // The menu images are dropped after the game object exists and before
                            // it starts. A failure while creating or starting it is kept in
                            // errorMessage, and connectSelected() still runs.
                            clearImageCache();
                            activeGame.start();
                        }
                        catch(Exception e) {
                            errorMessage = e.getMessage();
                        }
                    }
                    
                    connectSelected();
	        	}
	        	else {
	            // Login packet, fields separated by FS characters
	            packetBuffer.setLength(0);
	            // Layout: command name, space, port, then after each FS: 4, deviceId, 2, 176, 208, the
	            // pixel width of one CJK character in smallFont, fontHeight, clientVersion. The
	            // packet ends with CR.
	            packetBuffer.append(commandNames[0]).append(' ').append(clientPort)
	            .append('\u001c').append(4).append('\u001c').append(deviceId);
	            
	            if(connectMode > 0){
	                packetBuffer.append('W');
	            }
	            
	            loginPacket = packetBuffer.append('\u001c').append(2)
	            .append('\u001c').append(176).append('\u001c')
	            .append(208).append('\u001c').append(smallFont.charWidth('\u52c7'))
	            .append('\u001c').append(fontHeight).append('\u001c').append(clientVersion)
	            .append('\r').toString();
	            
	            setOverlay(true);
	            
	            if(null != currentSession) {
	                currentSession.close();
	            }
	            
            	if(connectMode > 0){
                     boolean secure = true;
                     String url = serverAddress;
                     String proxy = proxyLibrary;
                     if(connectMode == 2)
                     {
                         secure = false;
                         proxy = "";
                         packetBuffer.setLength(0);
                         url = packetBuffer.append("http://").append(serverAddress).append('/').append(proxyLibrary).toString();
                     }
                     
                     currentSession = new PollingTransport(url, proxy, loginPacket, this, secure);
                     activeConnection = connection = currentSession;
                     String channel = "PKZoo_Nokia_Series60_Chs";
                     setOverlay(true);

                     currentSession.enqueue(new String[] {
                         commandNames[1] + ' ' + channel,
                         new StringBuffer().append(deviceId).append('\r').append(commandNames[4])
                         .append(' ').append(userId).toString(),
                         new StringBuffer().append(nickname).append('\r').append(commandNames[9]).append(" 2").toString(),
                         new StringBuffer().append(userId).append('\r').append(commandNames[9]).append(" 1").toString(),
                         userId,
                         "0"
                     });
            	}
            	else{
            		// 如果不需要使用代理
	                if(socketUrl.equals("")) {
		    	        if(syncKeyRecord()) {
		    	            openDefaultSession();
		    	        }
		    	        else {
		    	        	setOverlay(false);
			                showAlert("网络繁忙，请稍后再试");
			                return;
		    	        }
	                }
	                else {
	                	openDefaultSession();
	                }
            	}
	     	}
            
            break;
        }
	}
	
    /**
     * Only these slots are set to null, and images must already be allocated with at least 81
     * entries. Other slots keep their images; 0 to 2 must stay among them, since loadImages
     * rebuilds only slots from 3 on and the login menu screens draw images[1] and images[2].
     */
    private void clearImageCache() {
        images[3] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[14] = null;
        images[22] = null;
        images[24] = null;
        images[25] = null;
        images[26] = null;
        images[66] = null;
        images[67] = null;
        images[76] = null;
        images[80] = null;
    }

	
	
	private void loadImages() {
        for (int i = 3; i < images.length; i++) {
            if (images[i] == null) {
                images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
            }
        } 
    }
	
	private void handleGameChoiceKey(int keyCode, int gameAction) {
        if (keyCode == -999) {
            if (hasMore) {
                nextScreen = 1;
            }
        } else if (keyCode == -998) {
            switchScreen(0);
        } else if ((keyCode < Canvas.KEY_NUM1 || keyCode > Canvas.KEY_NUM9)) {
            switch (gameAction) {
                case Canvas.UP: //向上               
                    // The game grid is 4 wide with indices 0..17, and 12 are visible from
                    // pageStart. UP from the top row leaves the grid.
                    gameIndex -= 4;
                    if (gameIndex < 0) {
                        gameIndex = 0;
                        switchScreen(0);
                    } else if (gameIndex < pageStart) {
                        pageStart -= 4; //移动4个
                    }
                    introTicks = 0;
                    roomIndex = 0;
                    roomStart = 0;
                    break;
                case Canvas.LEFT: //向左
                    gameIndex--;
                    if (gameIndex < 0) {
                        gameIndex = 0;
                    } else if (gameIndex < pageStart) {
                        pageStart -= 4; //移动4个
                        if (pageStart < 0) {
                            pageStart = 0;
                        }
                    }
                    introTicks = 0;
                    roomIndex = 0;
                    roomStart = 0;
                    break;
                case Canvas.RIGHT: //向右
                    gameIndex++;
                    if (gameIndex > 17) {
                        gameIndex--;
                    } else if (gameIndex > pageStart + 11) {
                        pageStart += 4; //移动4个
                    }
                    introTicks = 0;
                    roomIndex = 0;
                    roomStart = 0;
                    break;
                case Canvas.DOWN: //向下
                    gameIndex += 4;
                    if (gameIndex > 17) {
                        gameIndex = 17;
                    }                    
                    if (gameIndex > pageStart + 11) {
                        pageStart += 4; //移动4个
                    }
                    introTicks = 0;
                    roomIndex = 0;
                    roomStart = 0;
                    break;
                case Canvas.FIRE:
                    selectedEntry = 4;
                    if(elapsedTime  > 1800L) {
                        switchScreen(30);
                        contactMode = 1;
                    } else if (elapsedTime > 0L && elapsedTime < 1800L  ) {
                        screenId = 31;
                    } else  screenId = 32;
                    break;
                default:
                    break;
            }
        }
    }
	
	private void handleCommunityMenuKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            switchScreen(0);
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    // Cursor rows are 4 wide, as in the game grid. UP from the first row returns
                    // to the main screen.
                    menuCursor -= 4;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                        switchScreen(0);
                    }
                    break;
                case Canvas.LEFT:
                    menuCursor--;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    menuCursor++;

                    if (menuCursor > communityMenu.length - 1) {
                        menuCursor = communityMenu.length - 1;
                    }
                    break;
                case Canvas.DOWN:
                	menuCursor += 4;

                    if (menuCursor > communityMenu.length - 1) {
                        menuCursor = communityMenu.length - 1;
                    }
                    break;
                case Canvas.FIRE:
                    switch (menuCursor) {
                        case 0: //聊天室
                        	selectedEntry = 0;
                        	if(elapsedTime  >  1800L) {
                           	 // 18 is one past the last game index that handleGameChoiceKey allows.
                           	 gameIndex  = 18;
                           	 roomIndex = 0;
                        		switchScreen(30);
                        	} else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                            break;
                        case 4:
                        	selectedEntry = 1;
                            if(elapsedTime  >  1800L) {
	              	 	    String chatMessage = serverUrls[10]+ userId;
	              	 		openPage(chatMessage, (String)null, (String)null);
                            } else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                            break;
                        default: 
                            break;
                    }
                default:
                    break;
            }
        }
    }

    private void handleFriendMenuKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            switchScreen(0);
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    menuCursor -= 4;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                        switchScreen(0);
                    }
                    break;
                case Canvas.LEFT:
                    menuCursor--;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    menuCursor++;

                    if (menuCursor > 4) {
                        menuCursor = 4;
                    }
                    break;
                case Canvas.DOWN:
                    menuCursor += 4;

                    if (menuCursor > friendMenu.length - 1) {
                        menuCursor = friendMenu.length - 1;
                    }
                    break;
                case Canvas.FIRE:
                    switch (menuCursor) {
                        case 0: //我的好友
                        	selectedEntry = 2;
                        	if(elapsedTime  >  1800L) {
                        		switchScreen(21);                      
                            } else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                        	break;
                        case 3: //短信好友
                        	selectedEntry = 3;
                        	if(elapsedTime  >  1800L) {
                        		new FriendInviteForm(this);
                            } else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                        break;
                        default:
                            break;
                    }
                default:
                    break;
            }
        }
    }

    private void handleShopMenuKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            switchScreen(0);
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    menuCursor -= 4;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                        switchScreen(0);
                    }
                    break;
                case Canvas.LEFT:
                    menuCursor--;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    menuCursor++;

                    if (menuCursor > 1) {
                        menuCursor = 1;
                    }
                    break;
                case Canvas.DOWN:
                    menuCursor += 4;

                    if (menuCursor > shopMenu.length - 1) {
                        menuCursor = shopMenu.length - 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleHelpMenuKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            switchScreen(0);
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    menuCursor -= 4;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                        switchScreen(0);
                    }
                    break;
                case Canvas.LEFT:
                    menuCursor--;

                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    menuCursor++;

                    if (menuCursor > 2) {
                        menuCursor = 2;
                    }
                    break;
                case Canvas.DOWN:
                    menuCursor += 4;

                    if (menuCursor > helpMenu.length - 1) {
                        menuCursor = helpMenu.length - 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

	private void handleGameMenuKey(int keyCode, int gameAction) {
        if (keyCode == -999) {
        	if (hasMore) {
                nextScreen = 1;
            }
        } else if (keyCode == -998) {
            //退出游戏
            setDialog(1, "提 示", "您确定要退出齐战营游戏吗？", "确 定", null, "取 消", 1);
            nextScreen = 7;
        } else {
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.DOWN:
                    listPanel.scroll(gameAction);
                    break;
                case Canvas.LEFT:
                    if (selectedOption > 0) {
                        selectedOption--;
                        placeCursorOnSlot(selectedOption);
                    }
                    break;
                case Canvas.RIGHT:
                    if (selectedOption < 4) {
                        selectedOption++;
                        placeCursorOnSlot(selectedOption);
                    }
                    break;
                case Canvas.FIRE:
                    switch (selectedOption) {
                        case 0:
                        	// Restores the game chosen earlier and scrolls back to the top
                        	// before the game choice screen opens.
                        	gameIndex = savedGameIndex;
                        	pageStart = 0;
                        	switchScreen(1);
                            break;
                        case 1:
                            switchScreen(26);
                            break;
                        case 2:
                            switchScreen(27);
                            break;
                        case 3:
                            switchScreen(28);
                            break;
                        case 4:
                            switchScreen(29);
                            break;
                        default:
                            break;
                    }
                default:
                    break;
            }
        }
    }

	private void showPlayerOptions() {
		
		if (seatUserIds[currentTable][currentSeat] >= 0) {
			
			setMenuItems(new String[] { "查看信息", "加为好友" }, true);
	        nextScreen = 5;
		
	        //固定坐标
		       int px = 27 + currentSeat * 20;
	            int py = 65 + currentTable % 8 * 14;
	            int col = currentTable % 8;
	            if (col == 6 || col == 7) {
	                py -= menuBoxHeight;
	            }
	            menuX = px;
	            menuY = py;
		} else {
			
			 if (currentSlot >= 0 && seatUserIds[ownTable][currentSlot] == Integer.parseInt(userId)) {
	                sendLogoutRequest();
	            }
            ownTable = currentTable;
            currentSlot = currentSeat;
            connection.enqueue(new String[] { commandNames[12] + " 4", "2", Integer.toString(ownTable + 1), Integer.toString(currentSlot) });
            nextScreen = 0;
		}
	}
	
	private void handleSeatKey(int keyCode, int gameAction) {
        String q_enter2;
        if (pendingAction2 == 1) {
            q_enter2 = commandNames[14] + " 12";

        	confirmOptions = new String[] { q_enter2, userId, nickname, "2000" };
            connection.enqueue(confirmOptions);
            coins = Integer.toString(Integer.parseInt(coins) + 2000);
            pendingAction2 = 0;
        }
        if (keyCode == -999) {
            if (currentSlot >= 0 && seatUserIds[ownTable][currentSlot] == Integer.parseInt(userId)) {
                if (seatLocked[ownTable][currentSlot] == 0) {
                    setMenuItems(new String[] { "同意开始", "离开座位", "选 定", "聊天室", "留 言", "个人信息" }, true);
                    nextScreen = 2;
                } else {
                    setMenuItems(new String[] { "离开座位", "选 定", "聊天室", "留 言", "个人信息" }, true);
                    nextScreen = 3;
                }
            } else {
                setMenuItems(new String[] { "选 定", "聊天室", "留 言", "个人信息", "回主界面", "帮 助" }, true);
                nextScreen = 1;
            }
            
        } else if (keyCode == -998) {
            if (highlightVisible) {
                if (currentSlot >= 0 && seatUserIds[ownTable][currentSlot] == Integer.parseInt(userId)) {
                    sendLogoutRequest();
                }
                resetSession();
                // Only the chat room (gameIndex 18) leads back to screen 26. Every other room
                // charges the elapsed time and goes to the main screen.
                if (gameIndex == 18) {
                    switchScreen(26);
                } else {
                    updateElapsed();
                    switchScreen(0);
                }
                
            } else {
                highlightVisible = true;
                board.useTableFrame();
                board.moveToTable();
            }
            
        } else if (highlightVisible) {
            handleSeatNumberInput(keyCode, gameAction);
        } else {
        	handleSeatNav(gameAction);
        }
    }

    private void handleSeatNav(int gameAction) {
        if (gameAction == Canvas.LEFT) {
            if (currentSeat > 0) {
                currentSeat--;
                board.moveToSeat(currentSeat);
            }
        } else if (gameAction == Canvas.RIGHT) {
            // currentSeat stays within 0..seatCount-1.
            if (currentSeat < board.seatCount - 1) {
                currentSeat++;
                board.moveToSeat(currentSeat);
            }
        } else if (gameAction == Canvas.FIRE) {
            showPlayerOptions();
        }
    }

    private void handleSeatNumberInput(int keyCode, int gameAction) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int digit = keyCode - Canvas.KEY_NUM0;
            long currentTime = System.currentTimeMillis();
            // two digits typed within a second select a table number
            if (currentTime - lastDigitTime > 1000L) {
                pendingDigits = digit * 10;
                lastDigitTime = currentTime;
            } else if (pendingDigits != 0 || digit != 0) {
                pendingDigits += digit;
                if (pendingDigits <= board.tableCount) {
                    currentTable = pendingDigits - 1;
                    firstVisibleRow = (currentTable / 8) * 8;
                    moveCursorTo(3, 4);
                }
                lastDigitTime = 0L;
            }
        } else if (gameAction == Canvas.FIRE) {
            resetSeatSelection();
        } else {
            int step = 0;
            if (gameAction == Canvas.UP) {
                step = -1;
            } else if (gameAction == Canvas.DOWN) {
                step = 1;
            }
            if (step != 0) {
                currentTable += step;
                if (currentTable >= board.tableCount) {
                    currentTable = board.tableCount - 1;
                } else if (currentTable < 0) {
                    currentTable = 0;
                }
                firstVisibleRow = (currentTable / 8) * 8;
                board.moveToTable();
                cursorPos = currentTable;
            }
        }
    }

    private void resetSeatSelection() {
        currentSeat = 0;
        int length = seatUserIds[0].length;
        for (int i = 0; i < length; i++) {
            if (seatUserIds[currentTable][i] < 0) {
                currentSeat = i;
                break;
            }
        }
        highlightVisible = false;
        board.useSeatFrame();
        board.moveToSeat(currentSeat);
    }

	public void switchScreen(int screen) {
        if (screenId == 3) {
            stopMusic();
        }

        if (nextScreen != 7) {
            nextScreen = 0;
        }
        menuIndex = 0;
        animTick = 0;

        switch (screen) {
            case 0://游戏主界面
            	loadImages();
                menuCursor = 0;
                if (hasMore) {
                    setMenuItems(new String[]{"个人信息更改", "修改签名", "更新头像", "切换用户", "关于"}, true);
                }
                String scrollText = "";
                if (extraFields != null && extraFields.length > 0) {
                    scrollText = extraFields[(((int) System.currentTimeMillis() >>> 1) % extraFields.length)];
                }
                listPanel.setText(scrollText);
                placeCursorOnSlot(selectedOption);
                frameHeight = frameWidth = images[24].getWidth();
                break;
            case 1:
            	loadImages();
                frameWidth = (fontHeight << 2) + 8;
                frameHeight = fontHeight + 6;
                cursorX = 106 - (fontHeight << 1) - 4;
                cursorY = 68;
                roomIndex = 0;
                roomStart = 0;
                break;
            case 2:
            	stopMusic();
            	if (!helpShown) {
                    helpShown = true;
                    try {
                        RecordStore rs = RecordStore.openRecordStore("a", false);
                        rs.setRecord(4, new byte[] { 1 }, 0, 1);
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                    bookList.setText(readResourceText("/help.txt"));
                    nextScreen = 12;
                }
                if (highlightVisible) {
                    board.useTableFrame();
                    board.moveToTable();
                } else {
                    board.useSeatFrame();
                    board.moveToSeat(currentSeat);
                }
                break;
            case 6:
                editMode = 3;
                setMenuItems(new String[]{"常用语", "表 情", "编 辑", "返回游戏"}, true);
                break;
            case 7:
                animTick = 0;
                editMode = 4;
                setMenuItems(new String[]{"常用语", "表 情", "编 辑"}, true);
                break;
            case 8:
                setOptions(GameText.quickChatPhrases);
                break;
            case 9:
                frameHeight = 20;
                frameWidth = 20;
                setCursorFromIndex(cursorIndex);
                break;
            case 13:
                frameHeight = 38;
                frameWidth = 38;
                placeCursorInGrid(0);
                break;
            case 19:
            	 drawStarRating(offscreenGraphics);
            	 drawBottomBar(offscreenGraphics, true, true);
            	break;
            case 15:
                frameHeight = 38;
                frameWidth = 38;
                // level is 1-based and the grid index 0-based.
                menuIndex = level - 1;
                placeCursorInGrid(menuIndex);
                break;
            case 21:
            	Image[] buttons = new Image[2];
            	buttons[0] = images[65];
            	buttons[1] = images[56];
            	
            	
            	setupTabs(0, 0, 176, 188, new int[]{0, 1}, buttons);
            	activeLists = pageVectors;
            break;
            case 22:
                if (pageCount == 1) {//只有1页
                    setMenuItems(new String[]{"查看详情", "加为好友"}, true);
                } else if (pageIndex == 0 && pageCount > 1) {
                    setMenuItems(new String[]{"查看详情", "加为好友", "下一页"}, true);
                } else if (pageIndex == pageCount - 1 && pageCount > 1) {
                    setMenuItems(new String[]{"查看详情", "加为好友", "上一页"}, true);
                } else {
                    setMenuItems(new String[]{"查看详情", "加为好友", "上一页", "下一页"}, true);
                }
                break;
            case 26:
                gameIndex = 0;
                break;
            case 23:
                setMenuItems(new String[]{"回 复", "删 除"}, true);
                break;
        }
        overlayShown = false;
        screenId = screen;
        fullRedraws = painting ? 2 : 1;
        repaint();
    }

    private void handleAvatarKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            if (screenId == 13 ) {
                MainMidlet.display.setCurrent(editForm);
            } else {
                switchScreen(0);
            }
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    if (menuIndex < 2) {
                        menuIndex += 8;
                    } else if (menuIndex < 4) {
                        menuIndex += 4;
                    } else {
                        menuIndex -= 4;
                    }
                    break;
                case Canvas.LEFT:
                    if (menuIndex % 4 == 0) {
                		if (menuIndex < 8) {
                    		menuIndex += 3;
                		} else {
                			menuIndex++;
                		}
                	} else {
                		menuIndex--;
                	}
                    break;
                case Canvas.RIGHT:
                	if (menuIndex % 4 == 3) {
                		menuIndex -= 3;
                	} else {
                		if ( menuIndex > 8) {
                			menuIndex--;		
                		} else {
                			menuIndex++;
                		}
                	}
                    break;
                case Canvas.DOWN:
                    if (menuIndex > 7) {
                        menuIndex -= 8;
                    } else if (menuIndex > 5) {
                        menuIndex -= 4;
                    } else {
                        menuIndex += 4;
                    }
                    break;
                case Canvas.FIRE:
                    if (screenId == 13) {
                        String command;
                        
                        String sex;
                        if (((ChoiceGroup)editForm.get(2)).isSelected(1)) {
                        	sex = "1";
                        } else {
                        	sex = "0";
                        }                     
                                             
                        birthCalendar = Calendar.getInstance();
                        birthCalendar.setTime(((DateField)editForm.get(3)).getDate());
                        setOverlay(true);
                        command =  commandNames[5]+ ' ' + ((TextField)editForm.get(0)).getString();
                        currentSession.enqueue(new String[] { command, 
                        							((TextField)editForm.get(1)).getString(), sex,
                        							formatDate(birthCalendar), "", 
                        							((TextField)editForm.get(5)).getString(), Integer.toString(menuIndex+1), 
                        							((TextField)editForm.get(4)).getString(), ""});
                        editForm = null;
                    } else {
                        pendingValue = menuIndex + 1;
                        // Sends a request only when the chosen value differs from level.
                        if (level != pendingValue) {
                            currentSession.enqueue(new String[] { commandNames[6]+" 2", userId, "", nickname, "", "", "", "", "", Integer.toString(pendingValue), "", "" });
                            requestMode = 2;
                        }
                        switchScreen(0);
                    }
                    break;
                default:
                    break;
            }
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                placeCursorInGrid(menuIndex);
            }
        }
    }  


    public void handleKey(int keyCode) {
        lastTime = System.currentTimeMillis();
        switch (keyCode) {
            case Canvas.UP: // 1按键的上
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case Canvas.DOWN:  // 6 按键的下
                if (menuIndex < 4) {
                    menuIndex++;
                }
                break;
            case Canvas.FIRE: // 8 决定键
                switch (menuIndex) {
                    case 0:
                        if (chargeLevel == 0) {
                            if (chargeLevel == 0 && !busy) {
                                if (hasMore) {
                                    showMenu();
                                } else {
                                    packetBuffer.setLength(0);
                                    // Login packet fields are separated by U+001C and the packet
                                    // ends with '\r'. It runs commandNames[0] and the port, then 4, then
                                    // deviceId, with 'W' added in HTTP modes. Then come 2, 176,
                                    // 208, the width of one CJK glyph, the font height and the
                                    // client version.
                                    packetBuffer.append(commandNames[0]).append(' ').append(clientPort).append('\u001c').append(4).append('\u001c').append(deviceId);
                                    if (connectMode > 0) {
                                        packetBuffer.append('W');
                                    }
                                    loginPacket = packetBuffer.append('\u001c').append(2).append('\u001c').append(176).append('\u001c').append(208).append('\u001c').append(smallFont.charWidth('\u52c7')).append('\u001c').append(fontHeight).append('\u001c').append(clientVersion).append('\r').toString();
                                    setOverlay(true);
                                    if (currentSession != null) {
                                        currentSession.close();
                                    }
                                    // connectMode 0 uses a socket to socketUrl. Mode 1 uses HTTP
                                    // to serverAddress through proxyLibrary with the secure flag
                                    // set. Mode 2 sends a plain HTTP URL with no proxy and the
                                    // flag cleared. The indexes match the settings choices.
                                    if (connectMode > 0) {
                                        boolean secure = true;
                                        String url = serverAddress;
                                        String proxy = proxyLibrary;
                                        if (connectMode == 2) {
                                            secure = false;
                                            proxy = "";
                                            packetBuffer.setLength(0);
                                            url = packetBuffer.append("http://").append(serverAddress).append('/').append(proxyLibrary).toString();
                                        }
                                        currentSession = new PollingTransport(url, proxy, loginPacket, this, secure);
                                        activeConnection = connection = currentSession;
                                        currentSession.enqueue(new String[]{commandNames[1] + ' ' + "PKZoo_Nokia_Series60_Chs", deviceId + '\r' + commandNames[5] + ' ' + "游客", "123456", "女", "", "", "", "1", "中国", ""});
                                    } else if (socketUrl.equals("") && !syncKeyRecord()) {
                                        setOverlay(false);
                                        showErrorMessage("网络繁忙，请稍后再试");
                                    } else {
                                        openDefaultSession();
                                    }
                                }
                                busy = true;
                            }
                        } else {
                            switchScreen(0);
                        }
                        break;
                    case 1: // 设置
                        showSettings();
                        break;
                    case 2:
                        activeLists = screenLists;
                        nextScreen = 13;
                        break;
                    case 3:
                        nextScreen = 14;
                        break;
                    case 4: // 退出
                        MainMidlet.instance.destroyApp(false);
                        break;
                    default:
                        try {
                            MainMidlet.instance.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                        } catch (Exception ex1) {
                        }
                        MainMidlet.instance.destroyApp(false);
                }
                break;
            default:
                break;
        }
    }


    private void openDefaultSession() {
        currentSession = new NetworkConnection(0, 0, socketUrl, loginPacket, this);
        activeConnection = currentSession;
        String gameName = "PKZoo_Nokia_Series60_Chs";
        setOverlay(true);
        if (chargeLevel == 0) {
            if (screenId == 12) {
                currentSession.enqueue(new String[]{commandNames[1] + ' ' + gameName, deviceId + '\r' + commandNames[5] + ' ' + "游客", "123456", "女", "", "", "", "1", "中国", ""});
            } else if (screenId == 30) {
                currentSession.enqueue(new String[]{commandNames[4] + ' ' + userId, nickname + '\r' + commandNames[9] + " 2", userId + '\r' + commandNames[9] + " 1", userId, "0"});
            }
        } else {
            currentSession.enqueue(new String[]{commandNames[1] + ' ' + gameName, deviceId + '\r' + commandNames[4] + ' ' + userId, nickname + '\r' + commandNames[9] + " 2", userId + '\r' + commandNames[9] + " 1", userId, "0"});
        }
    }


    // 判定标题是否需要换行
    private void measureTitle() {
        // Wraps when the bold text plus a 70-pixel margin exceeds 176. For example, a 120-pixel
        // name and coin string gives 190 > 176, so displayName is cut to 121 pixels.
        animating = (boldFont.stringWidth(displayName + coins) + 70 > 176);
        if (animating) {
            wrappedTitle = truncateText(displayName, boldFont, 121);
        }
    }

    // 载入文本资源并显示
    private void loadTextPage(String name) {
        bookList.setText(readResourceText(name + ".txt"));
        nextScreen = 12;
    }

    // 读取资源文件：跳过两字节文件头，按低字节在前的双字节字符解码
    private String readResourceText(String name) {
        try {
            InputStream inputStream = getClass().getResourceAsStream(name);
            inputStream.skip(2);
            int pending = 256;
            byte data[] = new byte[inputStream.available() + 1];
            int length = 0;
            int len;
            while ((len = inputStream.read(data, length, data.length - length)) != -1) {
                length += len;
                if (length == data.length) {
                    byte currentData[] = new byte[data.length + pending];
                    System.arraycopy(data, 0, currentData, 0, length);
                    data = currentData;
                }
            }
            packetBuffer.setLength(0);
            int d = 0;
            while (d < length) {
                int lo = data[d++];
                if (lo < 0) {
                    lo += 256;
                }
                int hi = data[d++];
                if (hi < 0) {
                    hi += 256;
                }
                packetBuffer.append((char) (lo + (hi << 8)));
            }

        } catch (IOException ex) {
        }
        return packetBuffer.toString();

    }

    // 进入设置界面
    private void showSettings() {
        editForm = new Form("设 置");
        ChoiceGroup choiceGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"声音"}, null);
        choiceGroup.setSelectedIndex(0, musicOn);
        ChoiceGroup modeGroup = new ChoiceGroup("联网方式", Choice.EXCLUSIVE, new String[]{"CMNET", "CMWAP(代理)", "CMWAP(直连)"}, null);
        modeGroup.setSelectedIndex(connectMode, true);
        editForm.append(choiceGroup);
        editForm.append(modeGroup);
        editForm.append("如果连接失败,请尝试重新连接或选择其他方式");
        editForm.addCommand(new Command("确 定", Command.SCREEN, 1));
        editForm.addCommand(new Command("取 消", Command.CANCEL, 1));
        editForm.setCommandListener(this);
        MainMidlet.display.setCurrent(editForm);
    }

    // 窗口命令响应：设置、登录、注册、查找、修改资料、消息输入
    public void commandAction(Command cmd, Displayable subdisplay) {
        String maxAge, minAge;
        byte[] bs = new byte[1];
        if (subdisplay instanceof Form) {
            Form form = (Form) subdisplay;
            int size = form.size();
            if (size == 3) {
                if (form.getTitle().equals("设 置")) {
                    if (cmd.getCommandType() == Command.SCREEN) {
                        musicOn = ((ChoiceGroup) form.get(0)).isSelected(0);
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore("a", false);
                            recordStore.setRecord(10, new byte[]{musicOn ? (byte) 0 : (byte) 1}, 0, 1);
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        connectMode = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                        bs[0] = (byte) connectMode;
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore("a", false);
                            recordStore.setRecord(9, bs, 0, 1);
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                    }
                    MainMidlet.display.setCurrent(GameCanvas.this);
                    menuIndex = 0;
                    refresh();
                    editForm = null;
                } else {
                    // 用输入的帐号登录
                    if (cmd.getCommandType() == Command.SCREEN) {
                        switchScreen(12);
                        setOverlay(true);
                        MainMidlet.display.setCurrent(GameCanvas.this);
                        if (hasMore) {
                            currentSession.enqueue(new String[]{commandNames[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + commandNames[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + commandNames[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                        } else {
                            packetBuffer.setLength(0);
                            packetBuffer.append(commandNames[0]).append(' ').append(clientPort).append('\u001c').append(4).append('\u001c').append(deviceId);
                            if (connectMode > 0) {
                                packetBuffer.append('W');
                            }
                            loginPacket = packetBuffer.append('\u001c').append(2).append('\u001c').append(176).append('\u001c').append(208).append('\u001c').append(smallFont.charWidth('\u52c7')).append('\u001c').append(fontHeight).append('\u001c').append(clientVersion).append('\r').toString();
                            setOverlay(true);
                            if (currentSession != null) {
                                currentSession.close();
                            }
                            if (connectMode > 0) {
                                boolean secure = true;
                                String url = serverAddress;
                                String proxy = proxyLibrary;
                                if (connectMode == 2) {
                                    secure = false;
                                    proxy = "";
                                    packetBuffer.setLength(0);
                                    url = packetBuffer.append("http://").append(serverAddress).append('/').append(proxyLibrary).toString();
                                }
                                currentSession = new PollingTransport(url, proxy, loginPacket, this, secure);
                                activeConnection = connection = currentSession;
                                String gameName = "PKZoo_Nokia_Series60_Chs";
                                setOverlay(true);
                                currentSession.enqueue(new String[]{commandNames[1] + ' ' + gameName, deviceId + '\r' + commandNames[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + commandNames[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + commandNames[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                            } else if (socketUrl.equals("") && !syncKeyRecord()) {
                                setOverlay(false);
                                showErrorMessage("网络繁忙，请稍后再试");
                            } else {
                                currentSession = new NetworkConnection(0, 0, socketUrl, loginPacket, this);
                                activeConnection = currentSession;
                                String gameName = "PKZoo_Nokia_Series60_Chs";
                                setOverlay(true);
                                currentSession.enqueue(new String[]{commandNames[1] + ' ' + gameName, deviceId + '\r' + commandNames[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + commandNames[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + commandNames[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                            }
                        }
                    } else {
                        switchScreen(0);
                        MainMidlet.display.setCurrent(GameCanvas.this);
                    }
                    editForm = null;
                }
            } else if (form.getTitle().equals("注 册")) {
                if (cmd.getCommandType() == Command.SCREEN) {
                    String nickname = ((TextField) form.get(0)).getString();
                    String password = ((TextField) form.get(1)).getString();
                    String userId = ((TextField) form.get(4)).getString();
                    if (nickname != null && nickname.length() != 0) {
                        if (password != null && password.length() >= 6) {
                            if (userId != null && userId.length() != 0) {
                                switchScreen(13);
                                MainMidlet.display.setCurrent(GameCanvas.this);
                            } else {
                                showAlert("所在城市必须填写");
                            }
                        } else {
                            showAlert("密码至少6位");
                        }
                    } else {
                        showAlert("昵称必须填写");
                    }
                } else {
                    switchScreen(12);
                    MainMidlet.display.setCurrent(GameCanvas.this);
                    editForm = null;

                }
            } else if (form.getTitle().equals(GameText.searchModes[0])) {
                if (cmd.getCommandType() == Command.SCREEN) {
                    String nickname = ((TextField) form.get(0)).getString();
                    if (nickname.equals("")) {
                        showMessage("精确查找的输入不能为空!", MainMidlet.display.getCurrent());
                    } else {
                        // 使用精确查找功能
                        menuOpen = true;
                        confirmOptions = new String[]{commandNames[14] + " 7", "", nickname, "", "", "", "", "", "0"};
                        activeConnection.enqueue(confirmOptions);
                        editForm = null;
                        MainMidlet.display.setCurrent(GameCanvas.this);
                    }
                } else {
                    editForm = null;
                    MainMidlet.display.setCurrent(GameCanvas.this);

                }
            } else if (form.getTitle().equals(GameText.searchModes[2])) {
                // 高级查询
                if (cmd.getCommandType() == Command.SCREEN) {
                    String palName = ((TextField) form.get(0)).getString();
                    if (palName == null) {
                        palName = "";
                    }
                    int index = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    String gender;
                    if (index == 1) {
                        gender = "0";
                    } else if (index == 2) {
                        gender = "1";
                    } else {
                        gender = "";
                    }
                    index = ((ChoiceGroup) form.get(2)).getSelectedIndex();
                    int[] minAges = new int[]{0, 16, 23, 31, 41};
                    int[] maxAges = new int[]{15, 22, 30, 40, 100};
                    minAge = "";
                    maxAge = "";
                    if (index > 0) {
                        index--;
                        minAge = Integer.toString(minAges[index]);
                        maxAge = Integer.toString(maxAges[index]);
                    }
                    String city = ((TextField) form.get(3)).getString();
                    if (city == null) {
                        city = "";
                    }
                    index = ((ChoiceGroup) form.get(4)).getSelectedIndex();
                    String onlineMode = "";
                    if (index == 1) {
                        onlineMode = "1";
                    } else if (index == 2) {
                        onlineMode = "0";
                    }
                    menuOpen = true;
                    confirmOptions = new String[]{commandNames[14] + " 7", palName, "", gender, minAge, maxAge, city, onlineMode, "0"};
                    activeConnection.enqueue(confirmOptions);
                }
                editForm = null;
                MainMidlet.display.setCurrent(GameCanvas.this);
            } else if (size == 4 || size == 6) {
                // 修改个人资料
                if (cmd.getCommandType() == Command.OK) {
                    // changed becomes 1 when anything has changed, and only then is the update sent.
                    int changed = 0;
                    if (form.size() == 6) {
                        // 验证口令是否正确
                        String password = ((TextField) form.get(4)).getString();
                        if (password == null || !password.equals(nickname)) {
                            showAlert("旧口令不正确");
                            return;
                        }
                        newPassword = ((TextField) form.get(5)).getString();
                        if (newPassword == null || newPassword.length() < 6) {
                            showAlert("新口令至少6位");
                            return;
                        }
                        changed = 1;
                    } else {
                        // 不修改口令
                        newPassword = "";
                    }
                    newDisplayName = ((TextField) form.get(0)).getString();
                    if (newDisplayName.length() == 0) {
                        showAlert("昵称必须填写");
                        return;
                    }
                    newIsMale = ((ChoiceGroup) form.get(1)).isSelected(1);
                    String sex = newIsMale ? "1" : "0";
                    newCity = ((TextField) form.get(2)).getString();
                    if (newCity.length() == 0) {
                        showAlert("所在城市必须填写");
                        return;
                    }
                    if (changed == 0) {
                        // Changes are found by comparing the new nickname, gender and city with the
                        // stored values.
                        changed = (displayName.equals(newDisplayName) && newIsMale == isMale && city.equals(newCity)) ? 0 : 1;
                    }
                    if (changed != 0) {
                        currentSession.enqueue(new String[]{commandNames[6] + " 2", userId, newDisplayName, nickname, newPassword, sex, "", "", "", "", newCity, ""});
                        requestMode = 0;
                    }
                }
                if (cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.BACK) {
                    switchScreen(0);
                    MainMidlet.display.setCurrent(GameCanvas.this);
                    editForm = null;
                }
            }
        } else if (subdisplay == chatBox) {
            int type = cmd.getCommandType();
            // TextBox screen(chat screen)
            if (type == Command.OK) {
                if (chatBox.getString().length() == 0) {
                    setDialog(1, "提 示", "发送信息不能为空!", null, "确 定", null, 0);
                    nextScreen = 7;
                } else { // 发送消息
                    // editMode above 2 sends to the channel on connection with chatFlag. Otherwise
                    // a message goes to recipientId through connection when inRoom is set, or
                    // through currentSession when it is not.
                    if (editMode > 2) {
                        connection.enqueue(new String[]{commandNames[8] + " 3", chatFlag, "1", chatBox.getString()});
                        nextScreen = 0;
                    } else {
                        String[] message = new String[]{commandNames[8] + " 7", userId, Integer.toString(recipientId), "", chatBox.getString()};
                        if (inRoom) {
                            connection.enqueue(message);
                        } else {
                            currentSession.enqueue(message);
                        }
                    }
                    returnToMenu();
                }
            } else if (type == Command.BACK) {
                returnToMenu();
            } else if (type == Command.ITEM) {
                switchScreen(9);
            }
            MainMidlet.display.setCurrent(GameCanvas.this);
        } else {
            // 状态文字编辑窗口
            switchScreen(0);
            MainMidlet.display.setCurrent(GameCanvas.this);
            if (cmd.getCommandType() == Command.OK) {
                newSignature = ((TextBox) subdisplay).getString();
                // The status is sent only when it differs from signature.
                if (!signature.equals(newSignature)) {
                    currentSession.enqueue(new String[]{commandNames[6] + " 2", userId, "", nickname, "", "", "", "", "", "", "", newSignature});
                    requestMode = 1;
                }
            }
        }
    }

    private void showMessage(String msg, Displayable nextDisplay) {
        if (MainMidlet.display.getCurrent() == this) {
            setDialog(1, "提示", msg, null, "确 定", null, 0);
            nextScreen = 7;
            fullRedraws = 1;
        } else {
            Alert alert = new Alert(null, msg, null, AlertType.INFO);
            if (nextDisplay == null) {
                MainMidlet.display.setCurrent(alert);
            } else {
                MainMidlet.display.setCurrent(alert, nextDisplay);
            }
        }
    }

    // 返回聊天界面
    private void returnToMenu() {
        chatBox = null;
        if (editMode == 0 && screenId != 21) {
            switchScreen(21);
        } else if (editMode == 1 && screenId != 23) {
            switchScreen(23);
        } else if (editMode == 2 && screenId != 9) {
            switchScreen(21);
            currentTab = 1;
        } else if (editMode == 3 && screenId != 9) {
            switchScreen(6);
        } else if (editMode == 4 && screenId != 9) {
            switchScreen(7);
        }
        MainMidlet.display.setCurrent(GameCanvas.this);
    }

    // 表单选项变化：清除记住的口令，或增减修改口令的输入框
    public void itemStateChanged(Item item) {
        if (item.getLabel() == null) {
            if (editForm.size() == 3) {
                if (!((ChoiceGroup) editForm.get(2)).isSelected(0)) {
                    nickname = "";
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("a", false);
                        recordStore.setRecord(3, new byte[]{(byte) 0, (byte) 0}, 0, 2);
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException ex) { // ignore
                    }
                }
            } else if (editForm.size() == 4) {
                // Four items grow to six with the old and new password fields, each up to 18
                // characters.
                editForm.append(new TextField("旧口令", null, 18, TextField.ANY));
                editForm.append(new TextField("新口令(6-18位)", null, 18, TextField.ANY));
            } else {
                // Index 4 is deleted twice because the second field moves to 4 after the first one
                // is removed.
                editForm.delete(4);
                editForm.delete(4);
            }
        }
    }


    private void saveAndPing() {
        try {
            RecordStore store = RecordStore.openRecordStore("a", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeUTF(userId);
            byte[] bytes = stream.toByteArray();
            store.setRecord(2, bytes, 0, bytes.length);
            if (autoRefresh) {
                stream.reset();
                dataStream.writeUTF(nickname);
                byte[] nickBytes = stream.toByteArray();
                store.setRecord(3, nickBytes, 0, nickBytes.length);
            }
            store.closeRecordStore();
            HttpConnection connection;
            // Mode 1 goes through the CMWAP gateway, the others connect directly
            if (connectMode == 1) {
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer(
                                "http://" + MainMidlet.address("Gateway", "10.0.0.172:80") + "/mobile.asp?PK=")).append(
                                userId).toString());
                connection.setRequestProperty("X-Online-Host",
                        "game.example:8081");
            } else {
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer(
                                "http://" + MainMidlet.address("Server-Host", "game.example") + ":8081/mobile.asp?PK=")).append(
                                userId).toString());
            }
            connection.getResponseCode();
            connection.close();
        } catch (RecordStoreException e) {

        } catch (IOException e) {

        }
    }

    public void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public void stopLoop() {
        loopThread = null;
    }
    
    public void run() {
        Thread thread = Thread.currentThread();
        // The paid play time left is read from store "BESTTIME" when the loop starts.
        loadBestTime();
        try {
            while (thread == loopThread) {
                long currentTimeMillis = System.currentTimeMillis();
                if (isShown()) {
                    switch (screenId) {
                        case 0:
                        case 2:
                            if (!animating || nextScreen != 0)
                                break;
                            animTick++;
                            if (animTick < 100)
                                break;
                            animTick = 0;
                            break;

                        case 1:
                            if (menuOpen) {
                                Thread.sleep(3000L);
                                menuOpen = false;
                                refresh();
                            }
                            if (introTicks < 15) {
                                fullRedraws = painting ? 2 : 1;
                                introTicks++;
                            }
                            break;

                        case 7:
                            if (animTick == 0) {
                                connection.enqueue(new String[] {(new StringBuffer())
                                        .append(commandNames[8]).append(" 1")
                                      .toString()});
                            }
                            animTick++;
                            if (animTick == 100) {
                                animTick = 0;
                            }

                            break;

                        case 12:
                            if (menuOpen) {
                                Thread.sleep(3000L);
                                menuOpen = false;
                                refresh();
                            }
                            break;

                        case 3:
                        case 6:
                        case 16:
                            activeGame.nextFrame();
                            break;

                        case 19:
                            switchScreen(0);
                            break;
                    }
                    // && binds tighter than ||, so this repaints when overlayShown is set, or when no sub
                    // scene is open and the scene is not one of those listed. The listed scenes
                    // repaint through refresh() or their own panels.
                    if (overlayShown
                            || nextScreen == 0
                            && screenId != 12 && screenId != 6
                            && screenId != 7 && screenId != 10
                            && screenId != 16)
                        repaint();
                }
                serviceRepaints();
                startPendingScene();
                updateScene();
                updateTimers();
                // Keep a frame interval of about 100 ms
                long frameTime = System.currentTimeMillis() - currentTimeMillis;
                if (frameTime < 100L) {
                    Thread.sleep(100L - frameTime);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the paid play time down while logged in and some is left. updateElapsed subtracts
     * whole seconds and drops the rest, so it runs only once a second has passed. Otherwise
     * lastTime just follows the clock, so no time is charged before login or below zero.
     */
    private void updateTimers() {
        if (System.currentTimeMillis() - lastTime >= 1000L) {
            if (hasMore && elapsedTime > 0L) {
                updateElapsed();
            } else {
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * painting is true only while paint() is running. A request made during a paint gets fullRedraws
     * 2, so a full redraw still happens after paint decrements it.
     */
    private void setOverlay(boolean overlay) {
        overlayShown = overlay;
        fullRedraws = painting ? 2 : 1;
        repaint();
    }

    public void refresh() {
        fullRedraws = painting ? 2 : 1;
        repaint();
    }
    
    /**
     * fullRedraws above 0 asks for a full redraw with a black clear, and every paint lowers it by
     * one. It can go below zero, which counts the same as zero.
     */
    public void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if(touchMode){
            paintScene(graphics);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (fullRedraws > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setClip(0, 0, 176, 208);
        painting = true;        
        graphics.setFont(smallFont);
        if (fullRedraws > 0) {                
            if (nextScreen != 8 && nextScreen != 9 && nextScreen != 12
                    && nextScreen != 13 && nextScreen != 10 && nextScreen != 11)
                drawMainState(graphics);                
            if (nextScreen != 0)
                drawSubState(graphics);                
        } else if (nextScreen == 0)
            drawMainState(graphics);                
        else
            drawSubState(graphics);                
        if (menuState == 5 && !overlayShown && screenId != 9
                && screenId != 3
                && screenId != 7 || menuOpen)
            graphics.drawImage(images[78], 88, 104, 3);
        fullRedraws--;
        painting = false;                
        switch (screenId) {

            // Draws the touch buttons in the area right of and below the 176x208 region. The
            // overlay and scene 11 skip them.
            default:
                if(overlayShown){
                    return;
                }                
                graphics.setClip(0, 0, 240, 320);
                for (int i = 0; i < 12; i++) {
                    drawClippedImage(graphics, 184, 10 + i * 25, buttonSheet, i % 4 * 48, i / 4 * 25, 48, 25);
                }                
                drawClippedImage(graphics, 64, 235, buttonSheet, 0, 75, 48, 25);
                drawClippedImage(graphics, 64, 285, buttonSheet, 48, 75, 48, 25);
                drawClippedImage(graphics, 16, 260, buttonSheet, 96, 75, 48, 25);
                drawClippedImage(graphics, 112, 260, buttonSheet, 144, 75, 48, 25);                
                drawClippedImage(graphics, 64, 260, buttonSheet, 0, 100, 48, 25);
                drawClippedImage(graphics, 0, 210, buttonSheet, 48, 100, 48, 25);
                drawClippedImage(graphics, 128, 210, buttonSheet, 48, 100, 48, 25);
                return;                
            case 11:    
                return;
        }
    }
    
    public void showNotify() {
        fullRedraws = 1;
    }
    
    private void drawSubState(Graphics graphics) {
        switch (nextScreen) {

            default:
                break;

            case 8:
            case 12:
                drawMessageBox(graphics);
                break;

            case 13:
                drawGameIntro(graphics);
                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                drawMenuList(graphics);
                break;

            case 9:
            case 10:
            case 11:
                drawBackdrop(graphics);
                drawTabs(graphics);
                drawBottomBar(graphics, false, false);
                break;

            case 7:
                drawDialog(graphics);
                break;

            case 14:
                drawHeader(graphics);
                drawClippedImage(graphics, 74, 70, images[7], 28, 64, 28, 15);
                for (int i = 0; i < 5; i++) {
                    // Reads aboutLines from topLine through topLine+4, so topLine
                    // must stay at least 5 below the array length.
                    drawText(graphics, GameText.aboutLines[i + topLine], 20, 90 + i * 16, 20);
                }
                break;

            case 15:
                drawHeader(graphics);
                graphics.setColor(81, 128, 105);
                // The guide line runs down to the row marked by settingsRow, with rows 20 px apart
                // starting at y=70.
                graphics.drawLine(47, 0, 47, 72 + settingsRow * 20);
                graphics.drawImage(images[1], 42, 69 + settingsRow * 20, 20);
                drawText(graphics, "\u58f0\u97f3", 58, 70, 4 | 0x10);
                if (musicOn) {
                    drawText(graphics, "\u5f00", 88, 70, 4 | 0x10);
                } else {
                    drawText(graphics, "\u5173", 88, 70, 4 | 0x10);
                }
                for (int i = 0; i < 3; i++) {
                    if (connectMode == i) {
                        drawText(graphics, networkNames[i], 58, 90 + i * 20, 4 | 0x10);
                    } else {
                        graphics.setColor(223, 143, 33);
                        graphics.drawString(networkNames[i], 58, 90 + i * 20, 4 | 0x10);
                    }
                }

                break;
        }
    }
    
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawOutlinedText(graphics, text, x, y, anchor, 0xdf8f21, 0);
    }
    
    // Draws the text eight times offset in the outline colour, then once on top in the main colour
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    public void drawHeader(Graphics graphics) {
        drawBackdrop(graphics);
        drawBackground(graphics, (176 - boxWidth) / 2, images[14].getHeight());
        graphics.drawImage(images[14], 88, 10, 0x10 | 8);
        drawClippedImage(graphics, 88, 10, images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 0);
        graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);
        drawBottomBar(graphics, false, false);
    }
    
    private void drawPressAnyKey(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 120, 160, 3);
        }
        graphics.setColor(0xff0000);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 297, 33);
    }
    
    private void drawMainState(Graphics graphics) {
        // The overlay draws across the full screen, and the clip is put back to the game
        // area afterwards.
        if (overlayShown) {
            graphics.setClip(0, 0, 240, 320);
            drawContactInfo(graphics);
            graphics.setClip(0, 0, 176, 208);
        } else
            switch (screenId) {

                case 0:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                    }
                    switch (selectedOption) {

                        case 0:
                            drawGameGrid(graphics);
                            break;

                        case 1:
                            drawMainTabs(graphics);
                            break;

                        case 2:
                            drawFriendTabs(graphics);
                            break;

                        case 3:
                            drawShopTabs(graphics);
                            break;

                        case 4:
                            drawSupportTabs(graphics);
                            break;
                    }
                    drawBottomBar(graphics, true, true);
                    break;

                case 26:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawMainTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 27:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawFriendTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 28:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawShopTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 29:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawSupportTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 30:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawRoomList(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 1:
                    if (fullRedraws > 0) {
                        drawStarRating(graphics);
                        drawGameGrid(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 2:
                    drawTablePanel(graphics);
                    setColors(-14892544, -15363072);
                    drawFocusFrame(graphics);
                    drawBottomBar(graphics, true, true);
                    break;

                case 3:
                    // The board screen draws its board into the off-screen buffer and its
                    // overlays onto the screen; the mini games draw everything onto the screen.
                    if (activeGame instanceof GameScreen) {
                        activeGame.paint(offscreenGraphics);
                        graphics.drawImage(canvasImage, 0, 0, 20);
                    }
                    activeGame.paint(graphics);
                    // Uses the non-short-circuit &. flashTick % 4 / 2 is 0 for counts 0 and 1
                    // and 1 for counts 2 and 3, so image 42 shows for two frames and hides for
                    // two. Wrapping at 100, a multiple of 4, keeps that rhythm.
                    if (unreadChat
                            & flashTick
                                    % 4 / 2 == 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(images[42], 176, 0, 0x10 | 8);
                    }
                    flashTick++;
                    if (flashTick == 100) {
                        flashTick = 0;
                    }
                    break;

                case 16:
                    drawBackdrop(graphics);
                    GameScreen.drawSectionList(graphics);
                    break;

                case 6:
                case 7:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawPanel(graphics, 0, 190);
                        graphics.setColor(212, 203, 196);
                        graphics.fillRect(17, 25, 142, 140);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        graphics.setClip(18, 25, 140, 140);
                        graphics.translate(0, listScrollY);
                        int lineHeight = fontHeight + 1;
                        lineY = 23;
                        // Newest message is drawn first at the top
                        for (int index = messages.size() - 1; index >= 0; index--) {
                            int lines = ScrollText.drawOutlinedText(graphics, 140, 18, lineY, 1, '\n', (String) messages.elementAt(index));
                            lineY += lines * lineHeight;
                            lineY = drawRichText(graphics, 18, 158, lineY, (Vector) messageSpans.elementAt(index), smallFont);
                        }
                        graphics.translate(0, -listScrollY);
                        graphics.setClip(0, 0, 176, 208);
                        if (lastLineY > listHeight) {
                            ScrollText.drawScrollTriangles(graphics, 168, 2, 6, listHeight - 4, lastLineY, -listScrollY, listHeight);
                        }
                        lastLineY = lineY;
                        // Clearing unreadChat stops image 42 from blinking in scene 3 until it is
                        // set again.
                        unreadChat = false;
                        drawBottomBar(graphics, true, false);
                    }
                    break;

                case 8:
                    drawBackdrop(graphics);
                    drawOptionBar(graphics);
                    drawBottomBar(graphics, false, false);
                    break;

                case 11:
                    graphics.setClip(0, 0, 240, 320);
                    drawPressAnyKey(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    break;

                case 12:
                    if (fullRedraws > 0) {
                        drawLoginMenu(graphics);
                    }
                    break;

                case 9:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawEmoticonGrid(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 13:
                case 15:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawAvatarPicker(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 10:
                    if (fullRedraws > 0) {
                        drawResultPanel(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 14:
                    if (fullRedraws > 0) {
                        drawIntroBackground(graphics);                            
                        drawPanel(graphics, 20, 170);
                        if (noteStep == 0) {
                            ScrollText.drawOutlinedText(graphics, 136, 25, 33, 1, '\n', "\u63d0\u793a\uff1a\n\u4e3a\u4e86\u4fdd\u969c\u60a8\u7684\u5e10\u6237\u5b89\u5168\u8bf7\u5411\u670d\u52a1\u5668\u53d1\u9001\u4fe1\u606f\u6765\u8bb0\u5f55\u4f60\u7684\u4fe1\u606f\uff08\u6b64\u4fe1\u606f\u514d\u8d39\uff09");
                        } else {
                            ScrollText.drawOutlinedText(graphics, 136, 25, 33, 1, '\n', "\u63d0\u793a\uff1a\n\u60a8\u7684\u4fe1\u606f\u5df2\u7ecf\u8bb0\u5f55\u5728\u7cfb\u7edf\u4e2d\u4e86\uff01\u975e\u5e38\u611f\u8c22\u60a8\u5bf9\u300a\u68cb\u6218\u8425\u300b\u6e38\u620f\u7684\u652f\u6301\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01");
                        }
                        drawBottomBar(graphics, true, true);
                    }
                    break;

                case 21:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawTabs(graphics);
                        drawBottomBar(graphics, true, false);
                    }
                    break;

                case 25:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawFramedBox(graphics, 6, 5, 80, 25);
                        graphics.drawImage(images[60], 86, 7, 0);
                        graphics.drawImage(images[60], 86, 18, 0);
                        graphics.drawImage(images[65], 14, 11, 0);
                        drawClippedImage(graphics, 30, 10, images[21], 0, 32, 51, 16);
                        drawPanel(graphics, 30, 165);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        activityList.setOrigin(5, 50);
                        activityList.paintList(graphics);
                        drawBottomBar(graphics, false, false);
                        menuOpen = false;
                    }
                    break;
                    
                case 22:
                    if (fullRedraws > 0) {
                        drawBackdrop(graphics);
                        drawFramedBox(graphics, 6, 5, 80, 25);
                        graphics.drawImage(images[60], 86, 7, 0);
                        graphics.drawImage(images[60], 86, 18, 0);
                        graphics.drawImage(images[65], 14, 11, 0);
                        drawClippedImage(graphics, 30, 10, images[21], 0, 0, 51, 16);
                        drawPanel(graphics, 30, 165);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        searchList.setOrigin(5, 50);
                        searchList.paintList(graphics);
                        drawBottomBar(graphics, true, false);
                        graphics.setColor(-15363072);
                        packetBuffer.setLength(0);
                        graphics.drawString(packetBuffer.append(pageIndex + 1).append('/').append(pageCount).toString(), 88, 208, 33);
                    }
                    break;
                    
                case 23:
                    if (fullRedraws > 0) {
                        drawMessageBox(graphics);
                        drawBottomBar(graphics, true, false);
                    }
                    break;
                    
                case 31:
                    drawBackdrop(graphics);
                    drawBackground(graphics, (176 - boxWidth) / 2, images[14]
                            .getHeight());
                    graphics.drawImage(images[14], 88, 10, 0x10 | 8);
                    drawClippedImage(graphics, 88, 10, images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 0);
                    graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
                    graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
                    drawBottomBar(graphics, false, false);
                    graphics.setColor(0xdf8f21);
                    graphics.drawString("\u5bf9\u4e0d\u8d77\u60a8\u7684\u6e38\u620f", 15, 60, 20);
                    graphics.drawString("\u65f6\u95f4\u4e0d\u8db330\u5206\u949f\uff0c", 15, 80, 20);
                    graphics.drawString("\u8bf7\u5c3d\u5feb\u5145\u503c\uff0c\u4ee5\u514d", 15, 100, 20);
                    graphics.drawString("\u5f71\u54cd\u60a8\u7684\u6e38\u620f\u4f53\u9a8c\u3002", 15, 120, 20);
                    break;            
                case 32:
                    drawBackdrop(graphics);
                    drawBackground(graphics, (176 - boxWidth) / 2, images[14].getHeight());
                    graphics.drawImage(images[14], 88, 10, 0x10 | 8);
                    drawClippedImage(graphics, 88, 10, images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 0);
                    graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
                    graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
                    drawBottomBar(graphics, false, false);
                    graphics.setColor(0xdf8f21);
                    if (chargeLevel == 1) {
                        graphics.drawString("1\u5c0f\u65f61\u6bdb\u94b1\uff0b10\u4e2a\u91d1\u5e01\uff0c", 15, 120, 20);
                        graphics.drawString("\u8d85\u4f4e\u4ef7\u683c\uff0c\u8d85\u503c\u4eab\u53d7\uff01", 15, 140, 20);
                    } else {
                        graphics.drawString(" \u5bf9\u6bd4\u8d77\u60a8\u8fd8\u6ca1\u6709", 15, 60, 20);
                        graphics.drawString("\u8fdb\u884c\u5145\u503c\uff0c\u8bf7\u5145", 15, 80, 20);
                        graphics.drawString(" \u503c\u540e\u8fdb\u884c\u6e38\u620f\u3002", 15, 100, 20);
                        graphics.drawString("1\u5c0f\u65f61\u6bdb\u94b1\uff0b10\u4e2a\u91d1\u5e01\uff0c", 15, 120, 20);
                        graphics.drawString("\u8d85\u4f4e\u4ef7\u683c\uff0c\u8d85\u503c\u4eab\u53d7\uff01", 15, 140, 20);
                    }
                    break;            
            }
    }
    


    private void drawMainTabs(Graphics graphics) {
        for (int i = 0; i < communityMenu.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - i * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 37, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - (menuCursor * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawFriendTabs(Graphics graphics) {
        for (int i = 0; i < friendMenu.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 9) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 21, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 9) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawShopTabs(Graphics graphics) {
        for (int i = 0; i < shopMenu.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 14) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 5, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 14) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawSupportTabs(Graphics graphics) {
        for (int i = 0; i < helpMenu.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 16) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, -11, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 16) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawRoomList(Graphics graphics) {
        graphics.setColor(185, 172, 164);
        graphics.fillRect(16, 108, 144, 50);
        // Only these gameIndex values give two entries. Every other value gives one.
        if (this.gameIndex == 0 || this.gameIndex == 1 || this.gameIndex == 3 || this.gameIndex == 4 || this.gameIndex == 5 || this.gameIndex == 6 || this.gameIndex == 7 || this.gameIndex == 8 || this.gameIndex == 11 || this.gameIndex == 12) {
            this.itemCount = 2;
        } else {
            this.itemCount = 1;
        }
        // Shows at most 8 cells (two rows of four, 35px apart) starting at scroll offset roomStart,
        // and stops at itemCount.
        for (int cell = 0; cell < 8 && cell + this.roomStart < this.itemCount; cell++) {
            int x = 18 + 35 * (cell % 4);
            int y = 118 + 25 * (cell / 4);
            graphics.drawImage(images[61], x, y, 0);
            // The entry whose absolute index equals roomIndex gets the highlight overlay and,
            // below, a different line colour.
            if (cell + this.roomStart == this.roomIndex) {
                graphics.drawImage(images[62], x, y, 0);
            }
            int room = cell + this.roomStart;
            graphics.setClip(((x + images[61].getWidth()) - 5) - 1, ((y + images[61].getHeight()) - 5) - 2, 5, 5);
            // The 5x5 clip sits in the cell's bottom-right corner. images[68] is a strip of 5px
            // glyphs shifted by room*5 so that room's glyph shows, e.g. entry 1 shifts 5px left.
            graphics.drawImage(images[68], (((x + images[61].getWidth()) - (room * 5)) - 1) - 5, ((y + images[61].getHeight()) - 2) - 5, 0);
            graphics.setClip(0, 0, 176, 208);
            if (cell + this.roomStart == this.roomIndex) {
                graphics.setColor(156, 77, 8);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawLine(x + images[61].getWidth() + 1, y + 7, x + images[61].getWidth() + 12, y + 7);
        }
        graphics.setColor(13369344);
        if (this.roomStart > 0) {
            directGraphics.fillTriangle(88, 88, 85, 91, 91, 91, 0xFFCC0000);
        }
        if (this.roomStart + 8 < this.itemCount) {
            directGraphics.fillTriangle(88, 166, 85, 163, 91, 163, 0xFFCC0000);
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 53, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(99, 53, 63, 15);
        // Same 16px-row scheme as the tab titles: gameIndex selects the row shown in the clip
        // starting at y=53.
        graphics.drawImage(images[79], 130, 68 - (this.gameIndex * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
        drawClippedImage(graphics, 63, 87, images[21], 0, 16, 51, 16);
        graphics.drawImage(images[71], 15, 103, 36);
        graphics.drawImage(images[71], 161, 103, 40);
    }

    private void drawGameGrid(Graphics graphics) {
        for (int i = 0; i < 12 && i + this.pageStart < 19; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[66], (34 + 30 * (i % 4)) - (i + this.pageStart) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i + this.pageStart == this.gameIndex && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(13369344);
        if (this.pageStart > 0) {
            directGraphics.fillTriangle(88, 88, 85, 91, 91, 91, 0xFFCC0000);
        }
        if (this.pageStart + 11 < 19) {
            directGraphics.fillTriangle(88, 166, 85, 163, 91, 163, 0xFFCC0000);
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 53, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(99, 53, 63, 15);
        graphics.drawImage(images[79], 130, 68 - (this.gameIndex * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawLoginMenu(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.drawImage(images[8], 0, 0, 20);
        graphics.drawImage(images[9], images[8].getWidth(), 25, 20);
        graphics.drawImage(images[10], 0, images[8].getHeight(), 20);
        graphics.drawImage(images[2], 176, (209 - (images[12].getHeight() * 2)) - images[3].getHeight(), 40);
        graphics.drawImage(images[3], 176 - (images[2].getWidth() / 2), ((210 - images[2].getHeight()) - (images[12].getHeight() * 2)) - images[3].getHeight(), 33);
        graphics.drawImage(images[11], 176 - (images[2].getWidth() / 2), ((210 - images[2].getHeight()) - (images[12].getHeight() * 2)) - (images[3].getHeight() * 2), 33);
        graphics.drawImage(images[12], 176 - (images[2].getWidth() / 2), 208, 33);
        graphics.drawImage(images[12], 176 - (images[2].getWidth() / 2), 208 - images[12].getHeight(), 33);
        graphics.drawImage(images[3], 176 - (images[2].getWidth() / 2), 208 - (images[12].getHeight() * 2), 33);
        graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);
        // the sprite sheet skips the row after the first entry
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                drawClippedImage(graphics, 6, 9 + (19 * i), images[7], 0, 16 * i, 28, 15);
            } else {
                drawClippedImage(graphics, 6, 9 + (19 * i), images[7], 0, 16 * (i + 1), 28, 15);
            }
        }
        if (this.menuIndex < 5) {
            if (this.menuIndex == 0) {
                drawClippedImage(graphics, 6, 9 + (19 * this.menuIndex), images[7], 28, 16 * this.menuIndex, 28, 15);
            } else {
                drawClippedImage(graphics, 6, 9 + (19 * this.menuIndex), images[7], 28, 16 * (this.menuIndex + 1), 28, 15);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("copyright:Example Studio", 11, 200, 36);
        graphics.drawString("copyright:Example Studio", 9, 200, 36);
        graphics.drawString("copyright:Example Studio", 10, 201, 36);
        graphics.drawString("copyright:Example Studio", 10, 199, 36);
        graphics.setColor(0);
        graphics.drawString("copyright:Example Studio", 10, 200, 36);
    }

    private void drawContactInfo(Graphics graphics) {
        // The backdrop is redrawn only while fullRedraws is positive. The text and animation below
        // always draw.
        if (this.fullRedraws > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(images[49], 120 - (images[49].getWidth() / 2), 10, 20);
            graphics.drawImage(images[48], 120 - (images[48].getWidth() / 2), 190, 20);
            graphics.drawImage(images[4], 0, 320 - images[4].getHeight(), 20);
            graphics.drawImage(images[5], 240 - images[5].getWidth(), 320 - images[5].getHeight(), 20);
            graphics.drawImage(images[6], 240 - images[6].getWidth(), 53, 20);
            graphics.drawImage(images[53], 0, 0, 20);
            drawClippedImage(graphics, 240 - images[53].getWidth(), 0, images[53], 0, 0, images[53].getWidth(), images[53].getHeight(), 0);
        }
        graphics.drawImage(images[48], 120 - (images[48].getWidth() / 2), 190, 20);
        if (this.contactMode == 0) {
            ScrollText.drawOutlinedText(graphics, 200, 20, 80, 1, '\n', "\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234-300\n\u5ba2\u670dQQ\uff1a123456789");
        } else {
            ScrollText.drawOutlinedText(graphics, 200, 20, 80, 1, '\n', "\u5b98\u65b9\u7f51\u5740\uff1a\ngames.example\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@\ngames.example");
        }
        drawClippedImage(graphics, 89, 218, images[51], 0, 0, this.animTick, 13);
        if (this.animTick < 62) {
            this.animTick += 2;
        } else {
            this.animTick = 0;
        }
    }

    private void drawIntroBackground(Graphics graphics) {
        if (this.fullRedraws > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(images[49], 120 - (images[49].getWidth() / 2), 10, 20);
            graphics.drawImage(images[4], 0, 320 - images[4].getHeight(), 20);
            graphics.drawImage(images[5], 240 - images[5].getWidth(), 320 - images[5].getHeight(), 20);
            graphics.drawImage(images[6], 240 - images[6].getWidth(), 53, 20);
            graphics.drawImage(images[53], 0, 0, 20);
            drawClippedImage(graphics, 240 - images[53].getWidth(), 0, images[53], 0, 0, images[53].getWidth(), images[53].getHeight(), 0);
        }
    }

    // Clears the 176x208 area and draws images[53] in the top corners, the right one mirrored,
    // as drawIntroBackground does on the 240x320 screen.
    private void drawBackdrop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(images[53], 0, 0, 20);
        drawClippedImage(graphics, 176 - images[53].getWidth(), 0, images[53], 0, 0, images[53].getWidth(), images[53].getHeight(), 0);
    }

    private void drawEmoticonGrid(Graphics graphics) {
        if (this.fullRedraws > 0) {
            drawFramedBox(graphics, 6, 5, 80, 25);
            graphics.drawImage(images[60], 86, 7, 0);
            graphics.drawImage(images[60], 86, 18, 0);
            graphics.drawImage(images[77], 14, 11, 0);
            drawClippedImage(graphics, 30, 10, images[21], 0, 64, 51, 16);
            drawPanel(graphics, 30, 165);
            graphics.drawImage(images[4], 0, 208, 36);
            graphics.drawImage(images[5], 176, 208, 40);
            graphics.setColor(144, 77, 7);
            for (int i = 0; i < 28; i++) {
                int x = 18 + ((i % 6) * 24);
                int y = 50 + ((i / 6) * 24);
                graphics.setClip(x + 2, y + 2, 16, 16);
                graphics.drawImage(images[52], (x + 2) - (i * 16), y + 2, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawRect(x, y, 20, 20);
                if (i == this.cursorIndex) {
                    graphics.drawImage(images[23], x - 2, y - 2, 0);
                }
            }
        }
    }

    private void drawResultPanel(Graphics graphics) {
        drawBackdrop(graphics);
        drawPanel(graphics, 0, 190);
        graphics.setColor(212, 203, 196);
        graphics.fillRect(17, 25, 142, 140);
        graphics.drawImage(images[4], 0, 208, 36);
        graphics.drawImage(images[5], 176, 208, 40);
        graphics.setColor(0);
        this.inputBox.paint(graphics, 16, 30);
        graphics.setColor(255);
    }

    private void drawBottomBar(Graphics graphics, boolean z, boolean showStatus) {
        int leftLabel = -1;
        int rightLabel = -1;
        // leftLabel and rightLabel pick the softkey labels. Screens not listed keep -1 and draw
        // neither.
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 12:
            case 13:
            case 15:
            case 19:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                leftLabel = 2;
                rightLabel = 0;
                break;
            case 6:
            case 7:
            case 23:
            case 24:
                leftLabel = 3;
                rightLabel = 0;
                break;
            case 10:
                leftLabel = 4;
                rightLabel = 5;
                break;
            case 14:
                leftLabel = 1;
                rightLabel = 0;
                break;
            default:
                break;
        }
        if (leftLabel >= 0) {
            graphics.drawImage(images[15], 0, 208, 36);
            graphics.setClip(24, 195, 24, 11);
            // images[16] holds softkey labels in 12px rows. The 11px clip shows row leftLabel; 2
            // draws at y=171.
            graphics.drawImage(images[16], 24, 195 - (leftLabel * 12), 20);
        }
        if (rightLabel >= 0) {
            graphics.setClip(0, 0, 176, 208);
            // Flag 8192 (FLIP_HORIZONTAL) is the one drawClippedImage uses to mirror, so the right
            // bar is the left bar flipped.
            directGraphics.drawImage(images[15], 176, 208, 40, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(128, 195, 24, 11);
            graphics.drawImage(images[16], 152, 195 - (rightLabel * 12), 24);
        }
        graphics.setClip(49, 0, 78, 208);
        if (showStatus) {
            graphics.setColor(13056);
            graphics.fillRect(0, 192, 176, 16);
            graphics.setColor(54, 41, 31);
            graphics.drawLine(0, 191, 176, 191);
            graphics.drawLine(0, 190, 176, 190);
            graphics.setColor(166, 155, 148);
            graphics.drawLine(20, 192, 136, 192);
        }
        if (showStatus && this.marquee != null) {
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            if (this.marquee.drawScrolling(graphics)) {
                // move on to the next message, wrapping around
                if (this.noticeIndex == this.noticeIds.length - 1) {
                    this.noticeIndex = 0;
                } else {
                    this.noticeIndex++;
                }
                this.marquee.setText(this.noticeTexts[this.noticeIndex], smallFont.stringWidth(this.noticeTexts[this.noticeIndex]), false);
            } else {
                int textEnd = this.marquee.getScrollEnd() + 3;
                if (textEnd < 156) {
                    graphics.setColor(-15363072);
                    graphics.setClip(textEnd, this.marquee.top, 126 - textEnd, smallFont.getHeight());
                    graphics.drawString("(\u6309*\u952e\u67e5\u770b)", textEnd, this.marquee.top, 20);
                    graphics.setClip(0, 0, 176, 208);
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    // draws a region of the image, mirrored horizontally
    private static void drawClippedImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
        try {
            graphics.setClip(x, y, width, height);
            // Mirroring moves source column srcX to image width minus srcX minus width. For example,
            // image width 100, srcX 10 and width 20 put the region 70px in, so it is drawn at x-70.
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // draws a region of the image, flipped vertically
    private static void drawClippedImageVertical(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
        graphics.setClip(x, y, width, height);
        // Flipping moves source row srcY to image height minus srcY minus height. For example,
        // image height 64, srcY 0 and height 16 give a top of y-48.
        int top = y - (image.getHeight() - srcY - height);
        directGraphics.drawImage(image, x - srcX, top, anchor, DirectGraphics.FLIP_VERTICAL);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawStarRating(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.drawImage(images[22], 3, 180, 36);
        graphics.drawImage(images[33], 44, 208, 36);
        graphics.drawImage(images[34], 44 + images[33].getWidth(), 208, 36);
        graphics.drawImage(images[4], 0, 208, 36);
        drawClippedImage(graphics, ((44 + images[33].getWidth()) + images[34].getWidth()) - 1, 178, images[33], 0, 0, 28, 30, 0);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208, 36);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 94, 36);
        graphics.drawImage(images[25], 3, 41, 36);
        graphics.drawImage(images[25], 160, 41, 36);
        for (int slot = 0; slot < 5; slot++) {
            if (slot < this.selectedOption) {
                graphics.drawImage(images[24], 15 + (images[24].getWidth() * slot), 41, 36);
            } else if (slot == this.selectedOption) {
                graphics.drawImage(images[26], 15 + (images[24].getWidth() * slot), 41, 36);
                graphics.drawImage(images[47], (images[26].getWidth() >> 1) + 15 + (images[24].getWidth() * slot), 35, 33);
            } else {
                // Slots after the current one sit past slot-1 plain stars plus the one images[26]
                // slot. With widths 20 and 30, slot 3 starts at 15+40+30=85. Anchor 0 is top-left,
                // so the top is 41 minus the star height to line up with the bottom-anchored
                // stars.
                drawClippedImage(graphics, 15 + (images[24].getWidth() * (slot - 2)) + images[24].getWidth() + images[26].getWidth(), 41 - images[24].getHeight(), images[24], 0, 0, 28, 34, 0);
            }
        }
    }


    private void drawTablePanel(Graphics g) {
        int badgeX = 108;
        int badgeY = 14;
        if (fullRedraws > 0) {

            drawBackdrop(g);
            g.drawImage(images[35], 3, 1, 20);

            g.setClip(19, 15, 63, 15);

            // The 15-pixel-high clip shows one row of a strip with a 16-pixel pitch. gameIndex 2
            // moves the strip up 32 pixels.
            g.drawImage(images[79], 50, 15 - gameIndex * 16, 1 | 0x10);

            g.setClip(0, 0, 176, 208);
            if (cursorPos > 0) {
                try {
                    drawClippedImageVertical(g, 48, 46, images[27], 0, 0, images[27]
                            .getWidth(), images[27].getHeight(), 0);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            g.drawImage(images[27], 48, 165, 20);

            g.drawImage(images[34], 44 + images[33].getWidth(), 208, 36);
            drawClippedImage(g, 44 + images[33].getWidth() + images[34].getWidth() - 1, 178, images[33], 0, 0, images[33].getWidth(), images[33]
                    .getHeight(), 0);
            g.drawImage(images[33], 44, 208, 36);


            g.drawImage(images[61], badgeX, badgeY, 0);
            g.drawImage(images[62], badgeX, badgeY, 0);
            // This 5x5 clip shows a single 5-pixel cell. The image is shifted left by roomIndex *
            // 5 so cell roomIndex lands in the window.
            g.setClip(badgeX + images[61].getWidth() - 5 - 1, badgeY + images[61].getHeight()
                    - 5 - 2, 5, 5);
            g.drawImage(images[68], badgeX + images[61].getWidth() - roomIndex * 5 - 1 - 5, badgeY
                    + images[61].getHeight() - 2 - 5, 0);
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[42], badgeX + 36, badgeY, 20);
            g.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
            g.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5]
                    .getHeight(), 20);
            g.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);

            // At most 8 rows are drawn. Each row's y is 51 + (k % 8) * 14, so k = 10 draws at 79.
            // The translate is undone right after drawTable.
            for (int k = firstVisibleRow; k < firstVisibleRow + 8
                    && k < board.tableCount; k++) {
                int rowX = 0;
                int rowY = 51 + k % 8 * 14;
                g.translate(rowX, rowY);
                board.drawTable(g, k);
                g.translate(-rowX, -rowY);
            }

            for (int seat = 0; seat < board.seatCount; seat++) {
                if (seatUserIds[cursorPos][seat] >= 0)
                    drawClippedImage(g, 3 + seat * 20 + 77 + 1, 51, getImages()[55], 16 * (levelValues[cursorPos][seat] - 1), 0, 16, 16);
            }

            if (seatUserIds[currentTable][currentSeat] >= 0) {
                String s = levelNames[currentTable][currentSeat];
                g.setColor(0);

                short a6 = gameCodes[0];
                short a2 = gameCodes[1];
                short a3 = gameCodes[2];
                short a1 = gameCodes[3];
                short a4 = gameCodes[4];
                short a5 = gameCodes[5];
                g.setColor(0);

                g.drawString(s, 82, 78, 20);
            }
        }
    }

    private void drawAvatarPicker(Graphics g) {
        drawFramedBox(g, 6, 5, 80, 25);

        g.drawImage(images[60], 86, 7, 0);
        g.drawImage(images[60], 86, 18, 0);

        g.drawImage(images[77], 14, 11, 0);
        drawText(g, "选择头像", 31, 9, 0);
        drawPanel(g, 30, 165);
        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);
        g.setColor(0);
        g.setColor(0xffffff);
        for (int i = 0; i < 10; i++) {
            int x = i % 4 * 28 + 37;
            int y = (i >> 2) * 28 + 66;
            g.drawRect(x, y, 18, 18);
            if (i == menuIndex) {
                g.drawImage(images[23], x - 3, y - 3, 0);
            }
            avatars[i].draw(g, x + 1, y + 1);
        }

    }

    private void placeCursorOnSlot(int slot) {
        cursorX = slot * images[24].getWidth() + 176 - 161;
        cursorY = 41 - images[24].getHeight();
    }

    private void placeCursorInGrid(int cell) {
        // This uses 4 columns on a 42-pixel pitch, so cell = 5 gives (48, 88).
        cursorX = cell % 4 * 42 + 6;
        cursorY = (cell >> 2) * 42 + 46;
    }

    public void moveCursorTo(int dx, int dy) {
        int left = 18;
        // Rows use the same 14-pixel pitch as the list in drawTablePanel, wrapping every 8 pages.
        int top = 46 + currentTable % 8 * 14;
        cursorX = left + dx;
        cursorY = top + dy;
    }

    private static void showAlert(String message) {
        Alert alert = new Alert("提 示", message, null, AlertType.INFO);

        MainMidlet.display.setCurrent(alert);
    }

    // Reads a "host:port" pair, encodes it into 6 bytes and stores it in record 8 when it changed.
    private boolean syncKeyRecord() {
        boolean flag = false;
        byte abyte0[] = downloadBytes(serverUrl);
        if (abyte0 != null) {
            String s = new String(abyte0);
            int i = s.indexOf(':');
            int j = Integer.parseInt(s.substring(0, i));
            int k = Integer.parseInt(s.substring(i + 1));
            int l = j ^ 0x4f1c8d;
            int i1 = k ^ 0x4f1c8d;
            byte abyte1[] = new byte[6];
            abyte1[3] = (byte) (l >>> 24);
            abyte1[2] = (byte) (l >>> 16);
            abyte1[1] = (byte) (l >>> 8);
            abyte1[0] = (byte) l;
            abyte1[4] = (byte) (i1 >>> 8);
            abyte1[5] = (byte) i1;
            try {
                RecordStore recordstore = RecordStore.openRecordStore("a", false);
                byte abyte2[] = recordstore.getRecord(8);
                int j1 = 0;
                if (abyte2.length == 6) {
                    for (; j1 < 6 && abyte2[j1] == abyte1[j1]; j1++)
                        ;
                }
                // The record and socketUrl change, and true is returned, only when the stored
                // bytes differ or have another length.
                if (abyte2.length != 6 || j1 < 6) {
                    recordstore.setRecord(8, abyte1, 0, 6);
                    socketUrl = toSocketUrl(abyte1);
                    flag = true;
                }
                recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception) {
            }
        }
        return flag;
    }

    private void drawMessageBox(Graphics g) {
        int buttonY = 159;
        drawPanel(g, 0, 190);
        g.setColor(0xd4cbc4);
        g.fillRect(17, 25, 142, 140);
        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);
        g.setColor(2, 15, 138);
        g.setFont(boldFont);
        String title;
        // The message screen title takes priority, then help. Otherwise the title is the opened
        // notice'title text.
        if (screenId == 23)
            title = "留 言";
        else if (nextScreen == 12)
            title = "帮 助";
        else
            title = noticeTexts[openedNotice];
        g.drawString(title, 88, 15, 17);
        g.setColor(67, 68, 117);
        g.drawString("确 定", 88, buttonY + 2, 17);
        g.setColor(94, 95, 176);
        g.setFont(smallFont);
        if (screenId == 23)
            drawRichText(g, 20, 156, 25, messageLists[messageList
                    .getSelected()], smallFont);
        else
            bookList.paint(g, 20, 35);
    }

    public void setupTabs(int x, int y, int width, int height, int[] tabStates, Image[] tabIcons) {
        viewX = x;
        viewY = y;
        contentWidth = width;
        contentHeight = height;
        itemStates = tabStates;
        itemIcons = tabIcons;
        // tabStates must be non-null because its length sizes the position arrays.
        itemXs = new int[tabStates.length];
        itemYs = new int[tabStates.length];
        headerHeight = fontHeight + 10;
        if (tabIcons != null) {
            Image image0 = tabIcons[0];
            image0.getWidth();
            image0.getHeight();
        }
        contentHeight -= headerHeight;
        currentTab = 0;

    }

    public void drawGameIntro(Graphics g) {
        drawBackdrop(g);

        drawBackground(g, (176 - boxWidth) / 2, images[14].getHeight());

        g.drawImage(images[14], 88, 10, 0x10 | 8);
        drawClippedImage(g, 88, 10, images[14], 0, 0, images[14]
                .getWidth(), images[14].getHeight(), 0);

        g.setColor(81, 128, 105);
        g.drawLine(47, 0, 47, 72);
        g.drawImage(images[1], 42, 69, 20);
        g.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
        g.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5]
                .getHeight(), 20);
        g.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);
        drawBottomBar(g, false, false);
        drawClippedImage(g, 74, 65, images[7], 28, 48, 28, 15);
        // Five consecutive labels starting at topLine are read, so topLine + 4 must stay
        // inside gameIntroLines.
        for (int i = 0; i < 5; i++)
            drawText(g, GameText.gameIntroLines[i + topLine], 27, 85 + i * 19, 4 | 0x10);

        g.setClip(0, 0, 176, 208);

    }

    public void drawTabs(Graphics g) {
        g.translate(viewX, viewY);

        for (int tab = itemStates.length - 1; tab >= 0; tab--) {
            if (nextScreen == 11) {
                drawFramedBox(g, 6, 5, 80, 25);
                g.drawImage(images[60], 86, 7, 0);
                g.drawImage(images[60], 86, 18, 0);

            } else {
                drawTabFrame(g, tab, false);
            }
            if (itemIcons != null)
                g.drawImage(itemIcons[tab], 10 + tab * 55, 11, 0);
            // State 4 uses a different image. Other states pick row itemStates[tab] * 15, and the
            // current tab uses the right-hand 28-pixel column.
            if (itemStates[tab] == 4)
                drawClippedImage(g, 25 + tab * 55, 10, images[21], 0, 48, 51, 16);
            else
                drawClippedImage(g, 25 + tab * 55, 10, images[20], tab == currentTab ? 28 : 0, itemStates[tab] * 15, 28, 15);
        }

        drawPanel(g, 30, 150);

        g.drawImage(images[33], 44, 208, 36);
        g.drawImage(images[34], 44 + images[33].getWidth(), 208, 36);

        g.drawImage(images[4], 0, 208, 36);
        drawClippedImage(g, 44 + images[33].getWidth() + images[34].getWidth() - 1, 178, images[33], 0, 0, 28, 30, 0);
        g.drawImage(images[5], 176 - images[5].getWidth(), 208, 36);
        g.drawImage(images[6], 176 - images[6].getWidth(), 94, 36);

        if (currentTab == 0 && nextScreen != 10 && nextScreen != 11) {
            g.setClip(90, 48, 16, 16);
            g.drawImage(images[55], 90 - (level - 1) * 16, 48, 0);
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[42], 144, 48, 0);
            g.drawImage(images[72], 3, 68, 0);
        }

        g.setColor(0);
        int y = headerHeight + 18;
        java.util.Enumeration enumeration = activeLists[currentTab].elements();
        do {
            if (!enumeration.hasMoreElements())
                break;
            Object obj = enumeration.nextElement();
            if (obj instanceof String) {
                g.drawString((String) obj, 24, y, 20);
                y += fontHeight - 3;
            } else if (obj instanceof PackedSprite) {
                PackedSprite avatar = (PackedSprite) obj;
                int width = avatar.getWidth();

                avatar.draw(g, contentWidth - width - 27, headerHeight + 8 + 50);
            }  else if (obj instanceof ScrollText) {
                ((ScrollText) obj).paint(g, 25, y + 10);
            } else if (obj instanceof ListMenu) {

                ListMenu list = (ListMenu) obj;
                if (currentTab == 0) {
                    list.setOrigin(10, y + 20);
                } else {
                    list.setOrigin(10, y);
                }
                list.paintCompactList(g);
            }
        } while (true);
        g.translate(-viewX, -viewY);


    }

    private void drawTabFrame(Graphics g, int tab, boolean flag) {
        drawFramedBox(g, 6 + tab * 55, 5, 54, 25);
    }

    public static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(244, 228, 213);

        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.drawImage(images[57], x, y, 0);
        // Edge tiles are laid every 10 pixels between the corners. width = 80 puts top and bottom
        // tiles at x + 10 through x + 70. directGraphics must be set before any box is drawn.
        for (int tile = 1; tile < width / 10; tile++) {
            g.drawImage(images[58], x + tile * 10, y, 0);
            directGraphics.drawImage(images[58], x + tile * 10, y + height, 0x20 | 4, DirectGraphics.FLIP_VERTICAL);
        }

        for (int tile = 1; tile < height / 10; tile++) {
            g.drawImage(images[59], x, y + tile * 10, 0);
            directGraphics.drawImage(images[59], x + width, y + tile * 10, 8 | 0x10, DirectGraphics.FLIP_HORIZONTAL);
        }

        directGraphics.drawImage(images[57], x + width, y, 8 | 0x10, DirectGraphics.FLIP_HORIZONTAL);
        directGraphics.drawImage(images[57], x, y + height, 0x20 | 4, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(images[57], x + width, y + height, 0x20 | 8, DirectGraphics.ROTATE_180);

    }

    public void changeTab(int action) {
        if (action == Canvas.LEFT && currentTab > 0)
            currentTab--;
        else if (action == Canvas.RIGHT && currentTab < itemStates.length - 1)
            currentTab++;
        if (currentTab == 1) {
            currentSession.enqueue(new String[] { commandNames[8] + " 8",
                            userId, "0"});
        }

    }

    public void setLabelText(String text, String subText, Font font) {
        labelText = text;
        labelSubText = subText;
        int textWidth = font.stringWidth(text);
        int subTextWidth = font.stringWidth(subText);
        labelScrollX = 55 + textWidth;
        // The sub text scrolls once both widths together exceed 121 pixels. With widths 40 and
        // 90, the scroller starts at x 95 and is 81 pixels wide.
        textOverflows = subTextWidth + textWidth > 121;
        if (textOverflows) {
            textScroller = new TextScroller(labelScrollX, 1, 121 - textWidth, font.getHeight());
            textScroller.setText(subText, subTextWidth, true);

        }
    }

    public void drawFocusFrame(Graphics g) {
        if (highlightVisible) {
            g.setColor(233, 143, 35);
            g.drawRoundRect(cursorX - 1, cursorY - 1, frameWidth / 2
                    + 1 + 6, frameHeight / 2 + 1 - 4, 5, 5);
        } else {
            g.drawImage(images[23], cursorX + 57, 47, 20);
        }
    }

    public void setDialog(int id, String title, String text, String leftLabel,
                           String centreLabel, String rightLabel, int kind) {
        dialogId = id;
        dialogTitle = title;
        dialogText = text;
        dialogLeftLabel = leftLabel;
        dialogRightLabel = rightLabel;
        dialogCentreLabel = centreLabel;
        dialogKind = kind;
    }

    public void drawDialog(Graphics g) {
        int x = (176 - boxWidth) / 2;
        int y = (208 - boxHeight) / 2;

        drawBackground(g, x, y);

        g.setColor(206, 255, 255);

        ScrollText.drawOutlinedText(g, 146, titleX, titleY + 26, 0, '\n', dialogText);
    }

    public static final void drawBackground(Graphics g, int x, int y) {
        drawPanel(g, y, boxHeight);
    }

    public static void setMenuItems(String items[], boolean leftAligned) {
        menuSelection = 0;
        menuItems = items;
        menuFirstRowY = menuRowHeight + 2;
        // The box is one row per item plus 12 pixels, and 16 pixels wider than the widest label.
        // It ends 16 pixels above the bottom edge. For example, 3 items with a row height of 18
        // give a height of 66 and menuY 126.
        menuBoxHeight = menuRowHeight * items.length + 12;

        int widest = 0;
        for (int j = items.length - 1; j >= 0; j--) {
            int width = smallFont.stringWidth(items[j]);
            if (width > widest) {
                widest = width;
            }
        }

        menuWidth = 16 + widest;
        menuBoxWidth = menuWidth;

        menuY = 208 - menuBoxHeight - 16;
        // leftAligned puts the box at the left edge; otherwise it is right-aligned.
        menuX = leftAligned ? 0 : 176 - menuBoxWidth;
    }

    public void drawMenuList(Graphics g) {
        g.translate(menuX, menuY);
        drawFramedBox(g, 0, 0, menuBoxWidth, menuBoxHeight);

        for (int i = menuItems.length - 1; i >= 0; i--) {
            if (i == menuSelection) {
                g.setColor(15372068);
                g.fillRect(4, 6 + i * menuRowHeight, menuWidth - 8,
                        menuRowHeight);
                drawOutlinedText(g, menuItems[i], 8, i * menuRowHeight + 9,
                        20, 15241252, 6042640);
            } else {
                drawOutlinedText(g, menuItems[i], 8, i * menuRowHeight + 9,
                        20, 12168358, 4729100);
            }
        }

        g.translate(-menuX, -menuY);

    }

    public void moveMenuSelection(int action) {
        if (action == Canvas.UP)
            if (menuSelection == 0)
                menuSelection = menuItems.length - 1;
            else
                menuSelection--;
        else if (action == Canvas.DOWN)
            if (menuSelection == menuItems.length - 1)
                menuSelection = 0;
            else
                menuSelection++;
    }

    public void setOptions(String[] as) {
        optionScrollX = optionTextX = 30;
        optionTextWidth = 126;
        if (optionItems != as)
            optionStart = optionSelection = 0;
        optionItems = as;
        int i = as.length;
        visibleOptions = i > 8 ? 8 : i;

    }

    public void drawOptionBar(Graphics g) {

        int top = 20;

        drawPanel(g, 0, 190);

        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);

        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int item = optionStart;
        for (int row = 0; row < visibleOptions; row++) {
            if (row < 5) {
                int y = row * 25 + top;
                if (row == optionSelection) {
                    drawScrollMark(g, 16, y, row, true, lineHeight);
                    g.setColor(204);
                    if (font.stringWidth(optionItems[item]) < optionTextWidth)
                        g.drawString(optionItems[item], optionTextX, y, 20);
                    else {
                        g.setClip(optionTextX, row * 25 + top, optionTextWidth, lineHeight);
                        g.drawString(optionItems[item], optionScrollX, y, 20);
                        optionScrollX--;
                        if (optionScrollX + optionTextWidth < optionTextX)
                            optionScrollX = 176;
                        g.setClip(0, 0, 176, 208);
                    }
                } else {
                    drawScrollMark(g, 16, y, row, false, lineHeight);
                    g.setClip(optionTextX, row * 25 + top, optionTextWidth, lineHeight);
                    g.setColor(51, 51, 51);
                    g.drawString(optionItems[item], optionTextX, y, 20);
                    g.setClip(0, 0, 176, 208);
                }
            } else {
                g.setColor(51, 51, 51);
                drawScrollMark(g, 16 + (row - 5) * 50, 145, row, false, lineHeight);
                if (optionItems[item].length() < 4)
                    g.drawString(optionItems[item], 30 + (row - 5) * 50, 145, 20);
                else
                    g.drawString(optionItems[item].substring(0, 3), 30 + (row - 5) * 50, 145, 20);
            }
            item++;
            if (item == optionItems.length)
                item = 0;
        }

    }

    private static void drawScrollMark(Graphics g, int x, int y, int index,
                                       boolean selected, int height) {
        y += 5;
        g.setClip(x, y, 5, 8);
        // The 5x8 clip shows the index-th 5-pixel cell of the strip.
        g.drawImage(images[54], x - index * 5, y, 0);
        g.setClip(0, 0, 176, 208);

    }

    public void handleOptionKey(int action) {
        switch (action) {
            case Canvas.DOWN:
                if (visibleOptions > 5)
                    if (optionSelection == 4) {
                        if (optionStart == optionItems.length - 1)
                            optionStart = 0;
                        else
                            optionStart++;
                    } else {
                        optionSelection++;
                    }
                else if (optionSelection != visibleOptions - 1)
                    optionSelection++;
                optionScrollX = optionTextX;
                break;

            case Canvas.UP:
                if (visibleOptions > 5)
                    if (optionSelection == 0) {
                        if (optionStart == 0)
                            optionStart = optionItems.length - 1;
                        else
                            optionStart--;
                    } else {
                        optionSelection--;
                    }
                else if (optionSelection != 0)
                    optionSelection--;
                optionScrollX = optionTextX;
                break;
        }
    }

    public int getSelectedOption() {
        int index = optionStart + optionSelection;
        if (index >= optionItems.length)
            index -= optionItems.length;
        return index;
    }


    /**
     * Key code 49 is the '1' key, so digit 1 selects index 0. visibleOptions is the option
     * count.
     */
    public boolean selectByDigit(int keyCode) {
        boolean selectedOnly = false;
        int digitIndex = keyCode - Canvas.KEY_NUM1;
        if (digitIndex < visibleOptions) {
            optionSelection = digitIndex;
            selectedOnly = true;
        }
        return selectedOnly;
    }
    public void resetOptionScroll() {
        if (optionSelection > 4) {
            optionSelection = 0;
        }
        optionScrollX = optionTextX;
    }
    public void playIntroMusic() {
        musicMode = 1;
        playMidi("/SE_ news.mid");
    }
    public void playLoopMusic() {
    	musicMode = 5;
        // Plays only while screenId is 3, choosing the track by gameIndex.
        if (screenId == 3) {
            playMidi(musicFiles[gameIndex]);
        }
    }
    public void stopMusic() {
        if (player != null) {
            player.close();
        }
        player = null;
        soundOn = false;
    }
    /**
     * In loop mode a finished track is restarted; any other finished track is closed. The CLOSED
     * event that follows clears the field, unless a newer player has taken it since.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event == END_OF_MEDIA) {
            if (musicMode == 5) {
                try {
                    player.start();
                } catch (MediaException mediaex) {
                	mediaex.printStackTrace();
                }
            } else {
                player.close();
            }
        } else if (event == CLOSED && player == this.player) {
            this.player = null;
        }
    }
    private void playMidi(String path) {
        if (musicOn) {
            try {
                player = Manager.createPlayer(getClass()
                        .getResourceAsStream(path), "audio/midi");
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                if (musicMode == 5) {
                    player.setLoopCount(-1);
                }
                player.start();
                soundOn = true;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                if (player != null) {
                    player.close();
                    player = null;
                }
            } catch (MediaException mediaex) {
            	mediaex.printStackTrace();
                if (player != null) {
                    player.close();
                    player = null;
                }
            }
        }
    }
    public void setColors(int i, int j) {
        colorA = i;
        colorB = j;
    }
    public void drawSelectionFrame(Graphics graphics) {
        if (frameTick < 3) {
            graphics.setColor(colorA);
            graphics.drawRoundRect(cursorX - 1, cursorY - 1,
                    frameWidth + 1, frameHeight + 1, 5, 5);
            graphics.setColor(colorB);
            graphics.drawRoundRect(cursorX - 2, cursorY - 2,
                    frameWidth + 3, frameHeight + 3, 7, 7);
        } else {
            graphics.setColor(colorB);
            graphics.drawRoundRect(cursorX - 1, cursorY - 1,
                    frameWidth + 1, frameHeight + 1, 5, 5);
            graphics.setColor(colorA);
            graphics.drawRoundRect(cursorX - 2, cursorY - 2,
                    frameWidth + 3, frameHeight + 3, 7, 7);
        }
        frameTick++;
        frameTick %= 6;
    }
    public static byte[] downloadBytes(String url) {
        byte data[] = null;
        InputStream input = null;
        try {
            HttpConnection httpConnection = (HttpConnection) Connector.open(url);
            if (httpConnection.getResponseCode() == 200) {
                int length = (int) httpConnection.getLength();
                if (length > 0) {
                    data = new byte[length];
                    input = httpConnection.openInputStream();
                    new DataInputStream(input).readFully(data);
                }
            }
            if (input != null) {
                input.close();
            }
            httpConnection.close();
        } catch (IOException ioexception) {
            data = null;
        }
        return data;
    }
    public static Calendar parseDate(String text) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
        String month;
        if (text.charAt(4) == '0') {
            month = text.substring(5, 6);
        } else {
            month = text.substring(4, 6);
        }
        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        String day;
        if (text.charAt(6) == '0') {
            day = text.substring(7);
        } else {
            day = text.substring(6);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        return calendar;
    }
    // Packs a dotted IPv4 address and a port into six bytes (port big-endian)
    public static byte[] encodeAddress(String host, String portText) {
        byte bytes[] = new byte[6];
        for (int start = 0, index = 0; index < 3; index++) {
            int dot = host.indexOf('.', start);
            bytes[index] = (byte) Short.parseShort(host.substring(start, dot));
            start = dot + 1;
        }
        int lastStart = host.lastIndexOf('.') + 1;
        bytes[3] = (byte) Short.parseShort(host.substring(lastStart));
        short port = Short.parseShort(portText);
        bytes[4] = (byte) (port >> 8);
        bytes[5] = (byte) port;
        return bytes;
    }
    public static String formatDate(Calendar calendar) {
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        if (Integer.parseInt(month) < 10) {
            month = (new StringBuffer()).append("0").append(month).toString();
        }
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (Integer.parseInt(day) < 10) {
            day = (new StringBuffer()).append("0").append(day).toString();
        }
        return (new StringBuffer())
                .append(Integer.toString(calendar.get(Calendar.YEAR)))
                .append(month)
                .append(day).toString();
    }
    public static void drawClippedImage(Graphics context, int x, int y, Image image, int srcX, int
                                          srcY, int width, int height) {
        int clipX = context.getClipX();
        int clipY = context.getClipY();
        int clipWidth = context.getClipWidth();
        int clipHeight = context.getClipHeight();
        context.clipRect(x, y, width, height);
        context.drawImage(image, x - srcX, y - srcY, 20);
        context.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static String truncateText(String text, Font font, int maxWidth) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int available = maxWidth - font.stringWidth("...");
        char chars[] = text.toCharArray();
        for (int length = chars.length - 1; length > 0; length--) {
            if (font.charsWidth(chars, 0, length) <= available) {
                return (new StringBuffer()).append(new String(chars, 0, length))
                        .append("...").toString();
            }
        }
        return "";
    }
    // Splits text into plain segments and emoticon codes written as '/' followed by two digits
    private static Vector parseEmoticons(String text) {
        Vector vector = new Vector();
        char c = '/';
        int segmentStart = 0;
        int searchFrom = 0;
        int slash;
        while (searchFrom < text.length() && (slash = text.indexOf(c, searchFrom)) >= 0) {
            searchFrom = slash;
            try {
                if (searchFrom + 3 <= text.length()) {
                    byte emoticon = Byte.parseByte(text.substring(searchFrom + 1, searchFrom + 3));
                    if (searchFrom > segmentStart) {
                        vector.addElement(text.substring(segmentStart, searchFrom));
                    }
                    vector.addElement(new Byte(emoticon));
                    searchFrom += 3;
                    segmentStart = searchFrom;
                    continue;
                }
                searchFrom = text.length();
            } catch (NumberFormatException numberformatexception) {
                searchFrom++;
            }
        }
        if (segmentStart == 0) {
            vector.addElement(text);
        } else if (segmentStart < text.length()) {
            vector.addElement(text.substring(segmentStart));
        }
        return vector;
    }
    private static int drawRichText(Graphics graphics, int left, int right, int y, Vector vector, Font font) {
        int x = left;
        int textHeight = font.getHeight();
        // The emoticon strip holds 28 icons side by side
        int emoticonWidth = images[52].getWidth() / 28;
        int emoticonHeight = images[52].getHeight();
        int lineHeight = emoticonHeight <= textHeight ? textHeight + 1 : emoticonHeight;
        for (Enumeration enumeration = vector.elements(); enumeration
                .hasMoreElements();) {
            Object obj = enumeration.nextElement();
            if (obj instanceof Byte) {
                int emoticon = ((Byte) obj).byteValue();
                if (x + emoticonWidth >= right) {
                    x = left;
                    y += lineHeight;
                }
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, 16, 16);
                graphics.drawImage(images[52], x - 16 * emoticon, y, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                x += emoticonWidth;
                continue;
            }
            char chars[] = ((String) obj).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int charWidth = font.charWidth(chars[index]);
                if (x + charWidth >= right) {
                    x = left;
                    y += lineHeight;
                }
                graphics.drawChar(chars[index], x, y, 20);
                x += charWidth;
            }
            
        }
        return y + lineHeight;
    }
    /**
     * Code 18000 yields no screen, and any code not listed falls through to GameScreen. Any failure
     * while creating the screen returns null as well. The code of each created screen is kept in
     * lastGameCode.
     */
    public SpriteCanvas createScreen(short screenCode) {
        try {
            SpriteCanvas screen = null;
            if (screenCode == 10308) {
                screen = new GameScreen3();
            } else if (screenCode == 10304) {
                screen = new PuzzleGame();
            } else if (screenCode == 10301) {
                screen = new TetrisScreen();
            } else if (screenCode == 10302) {
                screen = new BattleScreen();
            } else if (screenCode == 10303) { 
                screen = new LinkGame();
            } else if (screenCode == 10309) {
                screen = new MatchGame();
            } else if (screenCode != 18000) {
                screen = new GameScreen();
            }
            if (screen == null) {
                return null;
            }
            screen.attach(this);
            screen.setGameCode(screenCode);
            lastGameCode = screenCode;
            return screen;
        } catch (Exception exception) {
            return null;
        }
    }
    private static final void drawSplash(Graphics g) {
        g.drawImage(images[0], 0, 0, 0);
    }
    public boolean sendActivationSms() {
    	
        final GameCanvas canvas = this;
        synchronized (lockStr) {
        new Thread(){
        	public void run(){
                MessageConnection mc = null ;
                InputStream is = null ;
                try{
                	String msg = "DG#APP-ID-PLACEHOLDER-"+userId+"##"+nicknameOf(canvas)+"-"+clientPort ;
                    mc = (MessageConnection)Connector.open("sms://0000");
                    TextMessage sms = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    sms.setPayloadText(msg);
                    mc.send(sms);
                    pendingAction2 = 1;
                    elapsedTime += timePerPurchase;
                    switchScreen(0);
                    saveBestTimeFor(canvas);
        			smsSent = true;
        		}catch(Exception e){
        			smsSent = false;
        		}finally{
        			try {
        				if(mc != null){
        					mc.close();
        					mc = null;
        				}
        			}catch(Exception e2){
        			}
        			try {
        				if( is != null ){
        					is.close();
        					is = null;
        				}
        			}catch(Exception e3){
        			}
        			synchronized (lockStr) {
        				lockStr.notify();
        			}
        			System.gc();
        		}
        	}
        }.start();
        
        try {
			lockStr.wait();
		} catch (InterruptedException e) {
		}
        }
		return smsSent;
    }
    public void onKeyPressed(int keyCode) {
    	if (!touchMode) {
            return;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        menu.keyPressed(gameAction, keyCode);
    }
    public void onKeyReleased(int keyCode) {
    	if (!touchMode) {
            return;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        menu.keyReleased(gameAction, keyCode);
    }
    public void onPointerPressed(int x, int y) {
    	menu.pointerPressed(x, y);
    }
    public void onPointerReleased(int x, int y) {
    	menu.pointerReleased(x, y);
    }
    
public void openPage(String sceneName, String s1, String s2){
	pendingLoad = true;
	pendingSceneName = sceneName;
}
public void startPendingScene(){
	if( ! pendingLoad ){
		return;
	}
	if( menu == null ){
		menu = new GameScreen2(this);
		NetworkHelper.connectionMode = connectMode;
	}
	menu.init();
	touchMode = true;
	menu.showPage( menu.findPage(pendingSceneName) );
	pendingLoad = false;
}
public void updateScene(){
	if( ! touchMode ){
		return;
	}
	menu.tick();
}
/**
 * Checks whether the scene is still running only when no new scene is pending. Once it stops, the
 * runner is released and screen 0 is shown with fullRedraws 1.
 */
public void paintScene(Graphics g ){
	if( ! touchMode ){
		return;
	}
	menu.paint(g);
	if( !pendingLoad ){
		touchMode = menu.isShowing();
	}
	if( !touchMode ){
		menu.destroy();
		menu = null;
		fullRedraws = 1;
		switchScreen(0);
	}
}
private void loadBestTime() {
    bestTimeLoaded = false;
    RecordStore store;
    InputStream byteInput;
    store = null;
    byteInput = null;
    DataInputStream dataInput = null;
    try {
        store = RecordStore.openRecordStore("BESTTIME", false);
        byte[] b = store.getRecord(1);
        byteInput = new ByteArrayInputStream( b );
        dataInput = new DataInputStream(byteInput);
        elapsedTime = dataInput.readLong();
        bestTimeLoaded = true;
    } catch (RecordStoreException e) {
    	e.printStackTrace();
    } catch (IOException e) {
    	e.printStackTrace();
    } finally {
        try {
            if (dataInput != null) {
                dataInput.close();
                dataInput = null;
            }
        } catch (Exception e) {
        }
    }
    try {
        if (byteInput != null) {
            byteInput.close();
            byteInput = null;
        }
    } catch (Exception e) {
    }
    try {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    } catch (Exception e) {
    }
}
public void updateElapsed() {
    elapsed = (System.currentTimeMillis() - lastTime)/1000L;
    lastTime = System.currentTimeMillis();
    elapsedTime -= elapsed;
    saveBestTime();
}
private void saveBestTime() {
    RecordStore store;
    ByteArrayOutputStream byteOutput;
    store = null;
    byteOutput = null;
    DataOutputStream dataOutput = null;
    try {
        store = RecordStore.openRecordStore("BESTTIME", true);
        byteOutput = new ByteArrayOutputStream();
        dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeLong(elapsedTime);
        byte[] b = byteOutput.toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(b, 0, b.length);
        } else {
            store.setRecord(1, b, 0, b.length);
        }
    } catch (Exception exception) {
    } finally {
        try {
            if (dataOutput != null) {
                dataOutput.close();
                dataOutput = null;
            }
        } catch (Exception e) {
        }
    }
    try {
        if (byteOutput != null) {
            byteOutput.close();
            byteOutput = null;
        }
    } catch (Exception e) {
    }
    try {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    } catch (Exception e) {
    }
}
public static String nicknameOf(GameCanvas canvas) {
    return canvas.nickname;
}
public static void saveBestTimeFor(GameCanvas canvas) {
    canvas.saveBestTime();
}

}
