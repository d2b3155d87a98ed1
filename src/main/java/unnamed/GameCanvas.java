package unnamed;

import AIM.pkon.AppDisplayHolder;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameCallback, PlayerListener {

    public final String[] musicFiles = {"/xqwq.MID", "/hbq.MID", "/xqwq.MID", "/hbq.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/qp.MID", "/elsfk.MID", "/ppl.MID", "/llk.MID", "/dwy.mid", "/zdxz.MID", "/zdmq.MID"};
    public static int panelWidth = 160;
    public static int screenHeight = 136;
    public static GameState painter = null;
    public static final String[] serverUrls = {"http://203.0.113.10:8422/wml2xmb/12/phbindex.wml", "http://203.0.113.10:8422/wml2xmb/12/cjindex.wml", "http://203.0.113.10:8422/wml2xmb/12/hdindex.wml", "http://203.0.113.10:8422/wml2xmb/3/index.wml", "http://203.0.113.10:8422/wml2xmb/3/bx.wml", "http://203.0.113.10:8422/wml2xmb/3/gg.wml", "http://203.0.113.10:8422/wml2xmb/12/schindex.wml", "http://203.0.113.10:8422/wml2xmb/12/czindex.wml", "http://203.0.113.10:8422/wml2xmb/4/index.wml", "http://203.0.113.10:8422/wml2xmb/4/kefu.wml", "http://203.0.113.10/qzy/pet/pet_index.php?pk=", "http://tx.com.cn/books/forward.do?z=PARTNER_ID&url=/books/bookCategoryIndex.jsp", "http://3g.sina.com.cn/3g/news/index.php?did=1&tid=110&vid=414&pos=Err403", "http://wap.sohu.com", "http://waptt.com/tupian.wml"};
    public long elapsedTime = 0L;
    public long timeoutMillis = 72000L;
    public byte flags;
    public long lastTime;
    public long elapsed;
    public byte pendingAction2 = 0;
    private int currentUserId;
    private static boolean busy2;
    private static int flashTick = 0;

    public int cursorPos;
    public int musicSetting;
    public int frameCounter;
    public ActivityChat activeGame;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = smallFont.getHeight();

    private static String[] menuLabels = {"登 陆",
        "注 册",
        "设 置",
        "帮 助",
        "离 开"
    };
    private static String clientVersion = "USP15";
    private boolean hasMore;
    private int menuState;
    public int loginMode = 1;
    private String serverUrl = "http://127.0.0.1:8081/lgsip";
    private String serverUrl2 = "socket://203.0.113.10:10000";
    private String serverAddress = "203.0.113.10:9339";
    private String proxyLibrary = "MGSProxy.dll";
    public CommandSender connection;
    public CommandSender currentSession;
    public CommandSender activeConnection;
    public static Image[] images;
    private Image backgroundImage;
    private short[] itemIds;
    private SaveData readIcon, unreadIcon;
    private SaveData avatars[] = new SaveData[12];
    private boolean busy3;
    private boolean isInGame;
    private boolean dirty;
    public int alertState;
    public static int screenId, nextScreen;
    private int menuIndex;
    private int cursorIndex;
    public int selectedOption;
    private int animTick;
    private int editMode;
    private Dialog listPanel, chatList, messageView, bookList, introDialog, helpDialog, aboutDialog;
    private Form editForm;
    private TextBox chatBox;
    private Vector screenLists[] = new Vector[3], listBuckets[] = new Vector[2];
    private Vector pageVectors[] = new Vector[2];
    private ListView friendList, messageList, searchList, activityList;
    private Dialog inputBox, infoDialog;
    private ListBox marquee;
    private String[] labels;
    private String deviceId, loginPacket;
    private String[] headerFields;
    private String infoTexts[];
    private byte[] saveFlags;
    private int pendingAction;
    private int accountSlot;
    private short[] itemIds2;
    private String helpTexts[], extraFields[];
    private boolean autoRefresh = true;
    public boolean guestMode = false, forceRefresh = false;
    public int chargeLevel;
    public int clientPort = 10003;
    private int noteStep;
    private int contactMode;
    private String clientTag = "QKG";
    private boolean isFemale;
    public int currentValue;
    public String userId = "";
    private String nickname = "", nickname2, originalMessage;
    private String city;
    private Calendar birthCalendar;
    private boolean premium;
    private int rank;
    private String newPassword, newPassword2, statusText, city2;
    private Calendar pendingBirthDate;
    private int requestMode;
    private int sceneCount;
    private String inputText;
    public String coins;
    private String lastMessage;
    private String onlineUnit;
    private int selectedIndex,currentIndex;
    private boolean hasInvites;
    private int inviteIndex;
    private int[] friendIds;
    private String[] inviteNames;
    private int feedbackIndex;
    private String[] feedbackTexts;
    private int[] friendIds2;
    private String[] friendNames2, friendLabels;
    private int[] friendLevels;
    private boolean flag;
    private boolean[] readFlags;
    private int[] messageTimes;
    private char[][] cellNameChars;
    private int[] cachedIds;
    private int[] messageTypes;
    private char[][] messageTexts;
    private Vector[] messageLists;
    private int pageCount, pageIndex;
    private String[] confirmOptions;
    private int[] petCosts;
    private int avatarIndex;
    private int pageStart;
    private int specialIndex = -1;
    private short[] avatarCodes;
    private String[] itemNames;
    private int[] typeSizes;
    private int[] typeLevels;
    private int badgeCount;
    private int cursorX;
    private String[][] cellNames, cellLabels;
    private byte[][][] cellData;
    private int[][] cellCounts, cellValues;
    private String[][] cellUnits, cellKeys;
    private boolean isStoreOpened;
    public byte[] slotLevels;
    public int[][] gridItems, levelValues, slotCosts, seatLocked;
    private String[][] levelNames;
    public int slotTotal;
    private boolean highlightVisible;
    private int firstVisibleRow;
    public int currentPage;
    private int currentCell;
    private int previousCell = -1;
    public int lastSeatRow = -1;
    private long lastDigitTime;
    private int pendingDigits;
    private String[] cachedFields = new String[4];
    private boolean notified;
    private int dayOfMonth;
    private Thread loopThread;
    private StringBuffer packetBuffer = new StringBuffer();
    private InputStream resourceStream;
    private String chatText = "";
    private static byte[] keyBytes = new byte[30];
    private byte introTicks;
    private boolean animating;
    private String wrappedTitle;
    private int timeLimit;
    public static int listHeight = 188;
    private Image canvasImage;
    private Graphics canvasGraphics;
    private int defaultRow;
    private String defaultValue = "0";
    public static boolean menuOpen = false;

    public Loader listModel;
    public static byte[][] imageData;
    public static int sessionCount = 0;
    public Image buttonSheet;
    private static final int[][] hitBoxes = {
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
    public boolean busy;
    public String errorMessage = "";
    private static final String[] networkNames = {"CMNET", "CMWAP(代理)", "CMWAP(直连)"};
    private static final String[] chatNames = {"聊天室", "宠物", "书城", "活动", "宠物"};
    private static final String[] friendMenu = {"我的好友", "我的资料", "我的宝箱", "短信好友", "公告栏"};
    private static final String[] shopMenu = {"商城", "冲值"};
    private static final String[] helpMenu = {"新手教学", "官方网站", "联系客服"};
    private int itemCount;
    public static int iconSize;
    private int pendingCount;
    private int viewY;
    private int contentW;
    private int contentHeight;
    private int headerW;
    private int itemXs[], itemYs[], itemStates[];
    private Image itemIcons[];
    private Vector activeLists[];
    public boolean textOverflows;
    private int dialogState;
    private String labelText;
    private String labelSubText;
    private ListBox textScroller;
    public int profileLevel;
    private int profileId;
    private int titleX = 15, titleY = 29;
    private String profileName;
    private String profileSignature;
    private String profileLocation;
    private String profileGuild;
    private String profileTag;
    public static int cursorX2;
    public static int layoutY;
    private static int menuWidth;
    private static int menuRowHeight = fontHeight + 6;
    public static int listOffset;
    public static int listWidth;
    private static int menuFirstRowY;
    public static String[] menuItems;
    public static int commandStep;
    private static char[] digitKeys = {'1', '2', '3', '4', '5', '6', '7', '8'};
    private int visibleOptions, optionStart, optionSelection;
    private int optionTextWidth;
    private String optionItems[];
    private int optionTextX, optionScrollX;
    private Player musicPlayer;
    public static byte keyBlockA[] = new byte[17];
    public static byte keyBlockB[] = new byte[33];
    public static byte keyBlockC[] = new byte[54];
    public static byte keyBlockD[] = new byte[256];
    private static final byte[] boolBytes = {0, 1};
    private static RecordStore recordStore = null;
    private int idleFrames = 0;
    private int scrollStep;
    public boolean soundOn = true;
    private static boolean musicOn = true;
    private int cursorLimit;
    private int mainTab;
    private int subTab;
    public int touchDownX, touchDownY, touchLastX, touchLastY;
    private static int listScrollY, lineY, lastLineY;
    private static Vector messages = new Vector<String>(10),
            messageSpans = new Vector<Integer>(10);
    private static short sessionTicks;
    public boolean exitRequested;
    public static boolean paused = false;
    public static String lastAlert = "";
    public GameLogic menu;
    public boolean touchMode = false;
    public boolean fullScreen = false;
    public String alertText = null;
    private boolean confirmPending;

    /** 绘制面板背景和边框 */
    public static void drawPanel(Graphics g, int y, int height) {
        g.setColor(243, 229, 216);
        // (176 - width) >> 1 centres the panel on the 176 px screen, because minus binds tighter
        // than shift; a 160 px wide images[72] gives x = 8.
        g.fillRect(176 - images[72].getWidth() >> 1, y, images[72].getWidth(), height);
        g.drawImage(images[72], 88, y, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(images[74], 88, y + images[72].getHeight(), Graphics.HCENTER | Graphics.TOP);
        // Side edges are tiled in 10 px steps below the top cap, so a height of 100 draws (100 -
        // 20) / 10 = 8 tiles on each side.
        for (int i = 0; i < (height - 20) / 10; i++) {
            g.drawImage(images[73], 176 - images[72].getWidth() >> 1, y + images[72].getHeight() + i * 10, Graphics.LEFT | Graphics.TOP);
            g.drawImage(images[73], 176 + images[72].getWidth() >> 1, y + images[72].getHeight() + i * 10, Graphics.RIGHT | Graphics.TOP);
        }
        // The bottom cap reuses images[72] anchored by its bottom edge, with images[75] stacked
        // directly above it.
        g.drawImage(images[72], 88, y + height, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(images[75], 88, y + height - images[72].getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**构造函数*/
    public GameCanvas() {
        try {
            buttonSheet = Image.createImage("/num.png");
        } catch (IOException ex1) {
        }
        setFullScreenMode(true); //全屏显示
        try {
            screenId = 11;
            backgroundImage = Image.createImage("/logo.png");
            resourceStream = getClass().getResourceAsStream("/b");
            DataInput input = new DataInputStream(resourceStream); //从外层过滤输入流读入 数据
            // These five reads must stay in this order and these sizes (30, 17, 33, 54 and 256
            // bytes), since they consume "/b" sequentially. A short file throws and ends the app
            // below.
            input.readFully(keyBytes);   //30个字节放在keyBytes
            input.readFully(keyBlockA);  //17
            input.readFully(keyBlockB);  //33
            input.readFully(keyBlockC);  //54
            input.readFully(keyBlockD);  //256
            resourceStream.close();
            resourceStream = getClass().getResourceAsStream("/pub");
            DataInput input1 = new DataInputStream(resourceStream);
            String str = input1.readUTF();
            // Each label is a 3-character slice of the string, so label i covers characters 3i to
            // 3i+2.
            labels = new String[str.length() / 3 + 1]; // 每3个字符一个字符串
            for (int i = 0; i < labels.length; i++) {
                // Slot 14 is always "OPR", whatever the string holds at that position.
                if (i != 14) {
                    labels[i] = str.substring(3 * i, 3 * i + 3);
                } else {
                    labels[i] = "OPR";
                }
            }
            // The command code comes from the labels, so labels must be built before any
            // CommandSender use.
            CommandSender.commandCode = labels[7];

            int read = resourceStream.read();   //read()方法读取一个字节
            // The image count also sizes imageData and itemIds, so every per-image array shares
            // one index space.
            images = new Image[read];
            imageData = new byte[read][];
            itemIds = new short[read];
            for (int j = 0; j < read; j++) {
                itemIds[j] = input1.readShort(); // 每张图片数据的长度
            }
            // Only images 0 to 2 are built here. loadResources continues reading the same open
            // stream from image 3 on, so it must run after this constructor and only once.
            for (int k = 0; k < 3; k++) {// 前3个写入byte数组
                // 用 keyBytes 的前18字节和后12字节补全图片数据
                byte[] imgData = new byte[itemIds[k] + 30];
                System.arraycopy(keyBytes, 0, imgData, 0, 18);
                System.arraycopy(keyBytes, 18, imgData, imgData.length - 12, 12);
                input1.readFully(imgData, 18, itemIds[k]);
                images[k] = Image.createImage(imgData, 0, imgData.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or decode failure ends the application, because later code indexes images
            // without checks.
            AppDisplayHolder.midlet.destroyApp(false);
        }
        deviceId = System.getProperty("microedition.platform");
        // Some devices return null for this property, and headerFields[1] is copied from it.
        if (deviceId == null) {
            deviceId = "unknown";
        }
    }

    public void loadResources() {
        listModel = new Loader(this);
        long startTime = System.currentTimeMillis();
        try {
            AppDisplayHolder.log("size=" + itemIds);
            AppDisplayHolder.log("imgArray=" + images.length);
            DataInput input = new DataInputStream(resourceStream);
            // Continues from index 3 on the stream left open by the constructor, using the same 18
            // + 12 byte framing.
            for (int i = 3; i < images.length; i++) {
                imageData[i] = new byte[itemIds[i] + 30];
                System.arraycopy(keyBytes, 0, imageData[i], 0, 18);
                System.arraycopy(keyBytes, 18, imageData[i], imageData[i].length - 12, 12);
                input.readFully(imageData[i], 18, itemIds[i]);
                AppDisplayHolder.log(i + "===================\r\n");
                images[i] = Image.createImage(imageData[i], 0, imageData[i].length); //创建一个Image对象指定起始偏移量和长度的 PNG（可移植）图像数据。
            }
            resourceStream.close();
            // The stream is nulled once fully consumed, so a second call to this method fails on
            // the null stream.
            resourceStream = null;
            readIcon = new SaveData();
            // images[44] holds 16 px frames: read uses the frame at x 0, unread the one at x 16.
            readIcon.image = images[44];
            readIcon.frameX = 0;
            readIcon.setWidth(16);
            readIcon.setHeight(16);
            unreadIcon = new SaveData();
            unreadIcon.image = images[44];
            unreadIcon.frameX = 16;
            unreadIcon.setWidth(16);
            unreadIcon.setHeight(16);
            // images[55] holds 12 avatar frames 16 px apart, so avatar i starts at x = i * 16 and
            // the sheet must be at least 192 px wide.
            for (int i = 0; i < 12; i++) {
                avatars[i] = new SaveData();
                avatars[i].image = images[55];
                avatars[i].setWidth(16);
                avatars[i].setHeight(16);
                avatars[i].setFrame(i * 16);
            }
            if (!notified) {
                long loadDuration = System.currentTimeMillis() - startTime;
                // Keeps the first splash up for at least 1500 ms in total; a 400 ms load waits the
                // remaining 1100 ms. Setting notified skips both waits.
                long sleepDuration = 1500L - loadDuration;
                if (sleepDuration > 0L) {
                    synchronized (backgroundImage) {
                        backgroundImage.wait(sleepDuration);
                    }
                }
            }
            if (!notified) {
                backgroundImage = images[49];
                repaint();
                // This locks the new backgroundImage (images[49]), not the logo, so a notify meant
                // to end this wait must use that object.
                synchronized (backgroundImage) {
                    backgroundImage.wait(1500L);
                }
            }
            // headerFields must exist before loadSaveData, which fills indices 2 to 6.
            headerFields = new String[7];
            headerFields[0] = new StringBuffer().append(labels[1]).append(' ').append("PKBoy_Nokia_Series60_Chs").toString();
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
            friendList = new ListView(156, 208 - fontHeight - 90, 20, smallFont);
            messageList = new ListView(166, 208 - fontHeight - 70, 20, smallFont);
            searchList = new ListView(166, 128, 20, smallFont);
            activityList = new ListView(166, 140, 20, smallFont);
            pageVectors[0].addElement(friendList);
            pageVectors[1].addElement(messageList);
            listPanel = new Dialog(156, 44, 0, 176, 208);
            chatList = new Dialog(136, 208 - fontHeight * 6 - 48, 0, 176, 208);
            messageView = new Dialog(136, 208 - fontHeight * 3 - 70, 0, 176, 208);
            bookList = new Dialog(136, 127, 2, 176, 208);
            infoDialog = new Dialog(132, 208 - fontHeight * 6 - 20, 0, 176, 208);
            introDialog = new Dialog(136, 208 - fontHeight - 50, 2, 176, 208);
            helpDialog = new Dialog(136, 208 - fontHeight - 50, 2, 176, 208);
            aboutDialog = new Dialog(136, 208 - fontHeight - 50, 2, 176, 208);
            helpDialog.setText("操作说明:\n2/上键：向上移动\n8/下键：向下移动\n4/左键：向左移动\n6/右键：向右移动\n5/确认/接听键：选中\n1/2/3/4：激活道具栏使用道具栏7键激活、关闭道具栏\n9键：取消、返回");
            screenLists[0].addElement(introDialog);
            screenLists[1].addElement(helpDialog);
            screenLists[2].addElement(aboutDialog);
            switchScreen(12);
            // Dropping the splash image reference lets it be reclaimed once the first screen is
            // set.
            backgroundImage = null;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } catch (InterruptedException e) {
        }
        // These exceptions are swallowed, so after a failure the remaining setup is skipped but
        // the 176x208 off-screen buffer is still created.
        canvasImage = Image.createImage(176, 208);
        canvasGraphics = canvasImage.getGraphics();
    }

    public Image[] getImages() {
        return images;
    }

    /* 从记录库 a 读取保存的设置 */
    private void loadSaveData() throws RecordStoreException, IOException {
        int recordLength = 0;
        RecordStore openRecordStore = RecordStore.openRecordStore("a", true);
        // An empty store is seeded with 10 records in a fixed order, so record IDs 1 to 10 keep
        // fixed meanings for the read branch below.
        if (openRecordStore.getNumRecords() == 0) {
            byte[] tmp = {0, 0};
            // Bytes 0 to 4 feed headerFields[2..6]. Byte 5 is a format marker that the read branch
            // checks against recordLength.
            byte[] lengthFlags = {
                5, 3, 1, 1, 1, (byte) recordLength
            };
            for (int i = 2; i < headerFields.length; i++) {
                headerFields[i] = Integer.toString(lengthFlags[i - 2]);
            }
            openRecordStore.addRecord(lengthFlags, 0, lengthFlags.length);
            // The zero-filled defaults read back as empty values: record 5 gives a count of 0 and
            // so no help texts, record 7 gives an empty extraFields, and record 4 leaves
            // isStoreOpened false.
            openRecordStore.addRecord(tmp, 0, 2);
            openRecordStore.addRecord(tmp, 0, 2);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 2);
            // Record 8 is seeded with 1 byte, so the 6-byte address check below fails and the
            // built-in serverUrl2 stays until a full address is saved.
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            openRecordStore.addRecord(tmp, 0, 1);
            musicOn = true;
            openRecordStore.closeRecordStore();
        } // if (openRecordStore.getNumRecords() == 0)
        else {
            byte[] recordData = openRecordStore.getRecord(1); //将recordID指定的记录读入到字节数组中并返回此记录的内容
            // A record of the wrong size or marker makes the whole store be deleted and rebuilt by
            // the recursive call, discarding all saved settings.
            if (recordData.length == 6 && recordData[5] == recordLength) {
                for (int i = 2; i < headerFields.length; i++) {
                    headerFields[i] = Integer.toString(recordData[i - 2]);
                }
                DataInput input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(2)));
                userId = input.readUTF();
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(3)));
                nickname = input.readUTF();
                // Only when both saved values are non-empty is chargeLevel 1 and the saved login
                // applied.
                if (!userId.equals("") && !nickname.equals("")) {
                    chargeLevel = 1;
                    applySavedLogin();
                } else {
                    chargeLevel = 0;
                }
                isStoreOpened = openRecordStore.getRecord(4)[0] > 0;
                input = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(5)));
                byte len = input.readByte();
                // initListBox reads helpTexts[0], so it is only called when at least one entry
                // exists.
                if (len > 0) {
                    helpTexts = new String[len];
                    itemIds2 = new short[len];
                    for (int i = 0; i < len; i++) {
                        itemIds2[i] = input.readShort();
                        helpTexts[i] = input.readUTF();
                    }
                    initListBox();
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
                    serverUrl2 = toSocketUrl(addr);
                }
                loginMode = 1;
                // A 0 in record 10 means music on, which matches the zero-filled default.
                musicOn = openRecordStore.getRecord(10)[0] == 0;
                openRecordStore.closeRecordStore();
            } else {
                openRecordStore.closeRecordStore();
                RecordStore.deleteRecordStore("a");
                loadSaveData();
            }
        }
    }

    public static String toSocketUrl(byte[] addr) {
        short port = toShort(addr[4], addr[5]);
        StringBuffer url = new StringBuffer("socket://");
        for (int i = 0; i < 3; i++) {
            // Masking with 0xFF prints bytes above 127 as 128 to 255 instead of negative numbers.
            url.append(addr[i] & 0xFF).append('.');
        }
        return url.append(addr[3] & 0xff).append(':').append(port).toString();
    }

    public static short toShort(byte hi, byte lo) {
        // Both bytes are masked before combining, so the sign of lo cannot leak into the high
        // byte. For hi=0x1F and lo=0x90 (-112 as a byte), the result is 0x1F90 = 8080.
        return (short) (((hi & 0xff) << 8) + (int) (lo & 0xff));
    }

    private void showErrorMessage(String msg) {
        setProfile(0, "错 误", msg, null, "确 定", null, 0);
        nextScreen = 7;
        refresh();
    }

    private void initListBox() {
        int h = smallFont.getHeight();
        // Centres the marquee vertically on y = 202; with a 12 px font it starts at y = 196.
        marquee = new ListBox(50, 202 - (h >> 1), 76, h);
        marquee.setText(helpTexts[0], smallFont.stringWidth(helpTexts[0]), false);
        pendingAction = 0;
    }

    private void connectSelected() {
        setOverlay(true);
        // The selected entry uses the same 6-byte layout as toSocketUrl: four address octets, then
        // a big-endian port.
        byte[] ip = cellData[avatarIndex][badgeCount];
        // packetBuffer is shared scratch space, so it is cleared before each use here.
        packetBuffer.setLength(0);
        for (int i = 0; i < 3; i++) {
            packetBuffer.append(ip[i] & 0xff).append('.');
        }
        String ipStr = packetBuffer.append(ip[3] & 0xFF).toString();
        short port = toShort(ip[4], ip[5]);
        // When loginMode is positive, the existing connection is asked to switch servers.
        // Otherwise a new socket connection replaces connection directly.
        if (loginMode > 0) {
            packetBuffer.setLength(0);
            packetBuffer.append("GAM ");
            connection.send(new String[]{new StringBuffer().append("GAM ").append(ipStr).toString(), Integer.toString(port), Integer.toString(avatarCodes[avatarIndex])});
        } else {
            packetBuffer.setLength(0);
            String url = packetBuffer.append("socket://").append(ipStr).append(':').append(port).toString();
            connection = new SocketConnection(1, 1, url, loginPacket, this);
        }
        // The user info is sent in both branches, always through whatever connection holds after
        // the branch above.
        infoTexts = new String[]{new StringBuffer().append(labels[4]).append(' ').append(userId).toString(), nickname, "0", "1"};
        connection.send(infoTexts);
    }

    public void dispatchCommand(String[] args) {
        // While a game is active it receives every command first. Only commands whose first field
        // equals labels[8] are also passed to handleServerCommand.
        if (activeGame != null) {
            activeGame.handleCommand(args);
            if (args[0].equals(labels[8])) {
                handleServerCommand(args);
            }
        } else {
            handleCommand(args);
        }
    }
}
