package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import AIM.pkon.AppDisplayHolder;

public class GameCanvas extends Canvas
        implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static int screenHeight = 136;
    private static String[] menuLabels =
            {"\u767b \u9646", "\u6ce8 \u518c", "\u8bbe \u7f6e", "\u5e2e \u52a9", "\u79bb \u5f00"};
    public static Image[] images;
    public static int screenId;
    public static int nextScreen;

    private static Vector messages = new Vector(10);
    private static Vector messageSpans = new Vector(10);
    private boolean hasMore;
    private ChatPanel messageList;
    private ChatPanel activityList;
    public int connectMode = 1;
    private int pendingCount;
    private String deviceId;
    public ChatSession connection;
    public ChatSession currentSession;
    public ChatSession activeConnection;
    private String proxyLibrary = "MGSProxy.dll";
    private String[] helpTexts;
    private String[] extraFields;
    public String userId = "";
    private String nickname = "";
    private String nickname2;
    private boolean highlightVisible;
    private char[][] friendNames;
    private char[][] messageTexts;
    private Vector[] messageLists;
    private String[] friendNames2;
    private String[] labels;
    private String[] headerFields;
    private boolean[] readFlags;
    private int[] messageTimes;
    private String chatText = "";
    public int frameCounter;
    public int alertState;
    private int menuIndex;
    private int avatarIndex;
    private int specialIndex = -1;
    private AvatarImage[] avatars = new AvatarImage[12];
    private Vector[] listBuckets = new Vector[2];
    private String statusText;
    private int currentCell;
    private String[] itemNames;
    private int dayOfMonth;
    private int[][] cellValues;
    private Form editForm;
    private short[] avatarCodes;
    public long lastTime;
    private ListView inputBox;
    public byte[] slotLevels;
    public int slotTotal;
    public int[][] gridItems;
    private int firstVisibleRow;
    public int currentPage;
    public int[][] levelValues;
    public int[][] slotCosts;
    public int[][] seatLocked;
    private String[][] levelNames;
    private int lastSeatIndex = -1;
    public int lastSeatRow = -1;
    public ListModel listModel;
    private short[] itemIds2;
    private String[] friendLabels;
    private int[] friendLevels;
    private int[] messageTypes;
    private int[] cachedIds;
    public int currentValue;
    private boolean autoRefresh = true;
    private byte[] saveFlags;
    public boolean guestMode = false;
    private AvatarImage unreadIcon;
    private AvatarImage readIcon;
    public int cursorHeight;
    public int cursorWidth;
    private int timeLimit;
    private boolean flag;
    private boolean busy3;
    private int badgeCount;
    private int[]  typeSizes;
    private int[]  typeLevels;
    private int accountSlot;
    private int currentUserId;
    private String serverUrl2 = "socket://203.0.113.10:10000";
    private String serverAddress = "203.0.113.10:9339";
    private String[][] cellNames;
    private String[][] cellLabels;
    private String[][] cellKeys;
    private byte[][][] cellData;
    private int[][] cellCounts;
    private String[][] cellUnits;
    private static boolean busy2;



    private void handleAccountCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        switch (code) {
            case 1:
                setProfile(1, "\u63d0 \u793a",
                        "\u5ba2\u6237\u7aef\u6709\u65b0\u7248\u672c,\u8001\u7248\u672c\u53ef\u4ee5\u7ee7\u7eed\u4f7f\u7528", "\u7ee7 \u7eed", null, "\u53d6 \u6d88", code);
                nextScreen = 7;
                setOverlay(false);
                break;
            case 2:
                showMenu();
                break;
            case 4:
                int count = args.length - 2 >> 1;
                itemIds2 = new short[count];
                helpTexts = new String[count];
                for (int idx = 0; idx < count; idx++) {
                    helpTexts[idx] = args[(idx << 1) + 2];
                    itemIds2[idx] = Short.parseShort(args[(idx << 1) + 3]);
                }

                updateItemList();
                try {
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(stream);
                    dataOut.writeByte(count);
                    for (int idx = 0; idx < count; idx++) {
                        dataOut.writeShort(itemIds2[idx]);
                        dataOut.writeUTF(helpTexts[idx]);
                    }
                    dataOut.close();
                    byte[] bs = stream.toByteArray();
                    store.setRecord(5, bs, 0, bs.length);
                    byte[] record = store.getRecord(1);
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
                int count2 = args.length - 2;
                extraFields = new String[count2];
                for (int idx = 0; idx < count2; idx++) {
                    extraFields[idx] = args[idx + 2];
                }
                try {
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(stream);
                    dataOut.writeByte(count2);
                    for (int idx = 0; idx < count2; idx++) {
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
    private void saveFlag(int index) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("a", false);
        byte[] record = store.getRecord(1);
        record[index] = saveFlags[index - 1];
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        headerFields = new String[]{new StringBuffer().append(labels[1]).append(' ').append("PKZoo_Nokia_Series60_Chs").toString(),
                deviceId, Integer.toString(record[0]), Integer.toString(record[1]), Integer.toString(record[2]),
                Integer.toString(record[3]), Integer.toString(record[4])};
    }

    private void showMenu() {
        hasMore = true;
        if (menuIndex == 1) {
            setOverlay(true);
            AppDisplayHolder.display.setCurrent(this);
            currentSession.send(new String[]{new StringBuffer().append(labels[4]).append(' ').append(userId).toString(), nickname});
        } else if (menuIndex == 0) {
            setOverlay(true);
            String gender = "\u5973";
            guestMode = true;
            nickname = "123456";
            currentSession.send(new String[]{new StringBuffer().append(labels[5]).append(' ').append("\u6e38\u5ba2").toString(), nickname, gender, "", "", "", "1", "\u4e2d\u56fd", ""});
        } else if (menuIndex == 2) {
            editForm = new Form("\u6ce8 \u518c");
            editForm.append(new TextField("\u6635\u79f0\uff08\u4e94\u4e2a\u5b57\u7b26\u4ee5\u5185\uff09:", null, 5, 0));
            editForm.append(new TextField("\u5bc6\u7801\uff086-18\u4f4d\uff09\uff1a", null, 18, 0));
            editForm.append(new ChoiceGroup("\u6027\u522b:", Choice.EXCLUSIVE, new String[]{"\u5973", "\u7537"}, null));
            DateField field = new DateField("\u751f\u65e5\uff1a", DateField.DATE);
            field.setDate(Calendar.getInstance().getTime());
            editForm.append(field);
            editForm.append(new TextField("\u6240\u5728\u57ce\u5e02:", null, 10, 0));
            editForm.append(new TextField("\u63a8\u8350\u4ebaPK\u53f7\uff1a", null, 11, 2));
            editForm.addCommand(new Command("\u4e0b\u4e00\u6b65", Command.SCREEN, 1));
            editForm.addCommand(new Command("\u8fd4 \u56de", Command.BACK, 1));
            editForm.setCommandListener(this);
            AppDisplayHolder.display.setCurrent(editForm);
        }
    }

    private void handleServerCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        if (code == 1) {
            int msgCount = (args.length - 2) / 6;
            if (msgCount > 0) {
                for (int idx = 0; idx < msgCount; idx++) {
                    if (messages.size() >= 10) {
                        messages.removeElementAt(0);
                        messageSpans.removeElementAt(0);
                    }
                    int off = 6 * idx + 2;
                    messages.addElement(args[off + 1]);
                    if (Integer.parseInt(args[off + 3]) == 0) {
                        messageSpans.addElement(parseList(GameConstants.typeNames[Integer.parseInt(args[off + 4]) - 1]));
                    } else {
                        messageSpans.addElement(parseList(args[off + 4]));
                    }
                }

                showMessages();
                if (screenId == 7 && screenId == 6) {
                    alertState = 2;
                }
            }
        } else if (code == 2) {
            activityList.removeAll();
            int count = (args.length - 2) / 3;
            friendNames2 = new String[count];
            friendLabels = new String[count];
            friendLevels = new int[count];
            for (int idx = 0; idx < count; idx++) {
                int off = idx * 3 + 2;
                friendNames2[idx] = args[off];
                friendLabels[idx] = args[off + 1];
                friendLevels[idx] = Integer.parseInt(args[off + 2]);
                if (friendLevels[idx] > 10) {
                    friendLevels[idx] = 10;
                }

                AvatarImage avatar = avatars[friendLevels[idx] - 1];
                activityList.append(new StringBuffer().append(friendLabels[idx]).append(" (").append(friendNames2[idx]).append(")").toString(), avatar);
            }

            switchScreen(25);
        } else if (code == 3) {
            if (Integer.parseInt(args[2]) == 1) {
                setProfile(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
                nextScreen = 7;
                currentUserId = 0;
            }
        } else if (code == 4) {
            busy2 = true;
            showMessages();
        } else if (code == 7) {
            setProfile(1, "\u63d0 \u793a", Byte.parseByte(args[2]) == 0 ? "\u7559\u8a00\u5931\u8d25" : "\u7559\u8a00\u6210\u529f", null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            refresh();
        } else if (code == 8) {
            int count = args.length - 2 >> 3;
            if (count > 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutput output = new DataOutputStream(stream);
                try {
                    RecordStore store = RecordStore.openRecordStore("c", true);
                    for (int idx = count - 1; idx >= 0; idx--) {
                        int off = 2 + (idx << 3);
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
            
            flag = true;
        }
    }

    private void loadRecords() {
        try {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("c", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int numRecords = enumeration.numRecords();
            readFlags = new boolean[numRecords];
            messageTimes = new int[numRecords];
            messageTypes = new int[numRecords];
            friendNames = new char[numRecords][];
            cachedIds = new int[numRecords];
            messageTexts = new char[numRecords][];
            messageLists = new Vector[numRecords];
            int pos = 0;
            while (pos < numRecords) {
                messageTimes[pos++] = enumeration.nextRecordId();
            }
            enumeration.destroy();
            // sort record ids in descending order
            for (int idx = 1; idx < numRecords; idx++) {
                int key = messageTimes[idx];
                int j;
                for (j = idx - 1; j >= 0; j--) {
                    if (messageTimes[j] >= key) {
                        messageTimes[j + 1] = key;
                        break;
                    }

                    messageTimes[j + 1] = messageTimes[j];
                }

                if (j < 0) {
                    messageTimes[0] = key;
                }
            }

            for (int idx = 0; idx < numRecords; idx++) {
                DataInput input = new DataInputStream(new ByteArrayInputStream(store.getRecord(messageTimes[idx])));
                readFlags[idx] = input.readBoolean();
                friendNames[idx] = input.readUTF().toCharArray();
                cachedIds[idx] = input.readInt();
                messageTypes[idx] = input.readInt();
                messageLists[idx] = parseList(input.readUTF());
                messageTexts[idx] = input.readUTF().toCharArray();
            }

            store.closeRecordStore();
            messageList.removeAll();
            for (int idx = 0; idx < numRecords; idx++) {
                messageList.append(new StringBuffer().append(new String(friendNames[idx])).append(" (").append(cachedIds[idx]).append(")").toString(), readFlags[idx] ? readIcon : unreadIcon);
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    private void handleRoomCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int code = Integer.parseInt(args[1]);
        if (code == 1) {
            if (args.length == 5) {
                nickname2 = args[3];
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
            } else if (avatarIndex == specialIndex) {
                resetState();
                switchScreen(7);
            } else {
                timeLimit = Integer.parseInt(args[5]);
            }
            hasMore = true;
        } else if (code == 2) {
            if (connectMode == 0) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } else {
                connection.state = 0;
            }
            setOverlay(false);
            setProfile(1, "\u63d0 \u793a", args[2], null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            refresh();
        } else if (code == 3) {
            lastSeatIndex = currentPage = Integer.parseInt(args[2]) - 1;
            lastSeatRow = currentCell = Integer.parseInt(args[3]);
            gridItems[lastSeatIndex][lastSeatRow] = Integer.parseInt(userId);
            levelValues[lastSeatIndex][lastSeatRow] = currentValue;
            seatLocked[lastSeatIndex][lastSeatRow] = 1;
            highlightVisible = false;
            cursorHeight = 20;
            cursorWidth = 20;
            moveCursorTo(currentCell * 20 + 4, 14);
        }
    }

    private void parseCellTable(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        if (Integer.parseInt(args[1]) == 4) {
            int count = Integer.parseInt(args[2]);
            if (count < 0 || count > (args.length - 3) / 5) {
                throw new ArrayIndexOutOfBoundsException(count);
            }
            avatarCodes = new short[count];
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
                avatarCodes[row] = itemCode;
                itemNames[row] = args[pos++];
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
                    int level = Integer.parseInt(args[pos++]) - 35;
                    typeLevels[row] = level;
                }

                typeSizes[row] = Integer.parseInt(args[pos++]);
                int cellCount = Integer.parseInt(args[pos++]);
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
                    cellData[row][cell] = parseBytes(args[pos++], args[pos++]);
                    cellUnits[row][cell] = args[pos++];
                    cellCounts[row][cell] = Integer.parseInt(args[pos++]);
                    cellValues[row][cell] = Integer.parseInt(args[pos++]);
                }
            }
        }
    }

    public void handleMapCommand(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        switch (Integer.parseInt(args[1])) {
            case 1:
                int rows = Integer.parseInt(args[2]);
                int columns = Integer.parseInt(args[3]);
                if (rows < 0 || columns < 0) {
                    throw new ArrayIndexOutOfBoundsException(rows < 0 ? rows : columns);
                }
                listModel.rows = rows;
                listModel.columns = columns;
                slotTotal = Integer.parseInt(args[4]);
                slotLevels = new byte[listModel.rows];
                gridItems = new int[listModel.rows][listModel.columns];
                for (int row = listModel.rows - 1; row >= 0; row--) {
                    for (int col = listModel.columns - 1; col >= 0; col--) {
                        gridItems[row][col] = -1;
                    }
                }

                levelValues = new int[listModel.rows][listModel.columns];
                slotCosts = new int[listModel.rows][listModel.columns];
                seatLocked = new int[listModel.rows][listModel.columns];
                levelNames = new String[listModel.rows][listModel.columns];
                firstVisibleRow = 0;
                currentPage = 0;
                currentCell = 0;
                setLabelText(itemNames[avatarIndex], cellLabels[avatarIndex][badgeCount], smallFont);
                busy3 = true;
                highlightVisible = true;
                activeConnection = connection;
                resetState();
                switchScreen(2);
                break;
            case 2:
                int slot = Integer.parseInt(args[2]) - 1;
                slotLevels[slot] = Byte.parseByte(args[3]);
                int count = (args.length - 4) / 6;
                for (int idx = 0; idx < count; idx++) {
                    int seat = Integer.parseInt(args[idx * 6 + 7]);
                    gridItems[slot][seat] = Integer.parseInt(args[idx * 6 + 4]);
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
                int slot2 = Integer.parseInt(args[6]) - 1;
                int seat = Integer.parseInt(args[7]);
                int action = Integer.parseInt(args[2]);
                if (action == 1) {
                    gridItems[slot2][seat] = -1;
                } else {
                    gridItems[slot2][seat] = Integer.parseInt(args[3]);
                    int level = Integer.parseInt(args[4]);
                    if (level > 10) {
                        level = 10;
                    }

                    levelValues[slot2][seat] = level;
                    slotCosts[slot2][seat] = Integer.parseInt(args[5]);
                    if (action == 3) {
                        seatLocked[slot2][seat] = 1;
                    } else {
                        seatLocked[slot2][seat] = 0;
                    }

                    levelNames[slot2][seat] = args[8];
                }

                refresh();
                break;
            case 4:
                if ("0".equals(args[2])) {
                    lastSeatIndex = -1;
                    lastSeatRow = -1;
                    setProfile(1, "\u656c\u544a", "\u65e0\u6cd5\u8fdb\u5165\u8be5\u5ea7\u4f4d\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u4f4d\u7f6e", null, "\u786e \u5b9a", null, 0);
                    nextScreen = 7;
                } else if (lastSeatRow >= 0) {
                }
                break;
            case 5:
                if (lastSeatRow >= 0) {
                    resetState();
                    switchScreen(3);
                    initInputBox();
                    slotLevels[lastSeatIndex] = 0;
                    for (int row = 0; row < gridItems.length; row++) {
                        for (int col = 0; col < gridItems[row].length; col++) {
                            gridItems[row][col] = -1;
                        }
                    }
                }
                break;
            case 7:
                if (screenId == 3) {
                    inputBox = new ListView(144, 138, 0, 176, 208);
                    inputBox.setText(args[2]);
                    switchScreen(10);
                    refreshInputDisplay();
                }
                break;
            default:
                break;
        }
    }
}
