package unnamed;
import AIM.pkon.AppDisplayHolder;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public long elapsedTime = 0;
    /**
     * 72000 ms is 72 seconds.
     */
    public long timeoutMillis = 72000;

    public long lastTime;
    public long elapsed;
    public int frameCounter;

    /**
     * Both fonts are created with the same arguments, and fontHeight is fixed from smallFont when
     * the class loads.
     */
    public final static Font smallFont = Font.getFont(0, 1, 8);
    public static final Font boldFont = Font.getFont(0, 1, 8); //bold
    public final static int fontHeight = smallFont.getHeight();

    private static String clientVersion = "USP15";

    private boolean hasMore;

    public int connectMode = 1;

    private String serverUrl2 = "socket://203.0.113.1:10000";
    private String serverAddress = "203.0.113.1:9339";
    private String proxyLibrary = "MGSProxy.dll";

    public CommandSender connection; // 连接
    public CommandSender currentSession;
    public CommandSender activeConnection; // 在线连接

    private boolean busy3;

    public int alertState;
    public static int screenId, nextScreen;
    private int menuIndex;
    private int cursorIndex;
    private int animTick;
    private int editMode;
    private ListView bookList;

    private Form editForm;

    private TextBox chatBox; //消息内容的输入框

    private Vector[] screenLists = new Vector[3];
    private String[] labels;
    //平台id
    private String deviceId;
    private String loginPacket;
    private int pendingAction;
    private String[] extraFields;
    public int chargeLevel;
    /**
     * Sent as the port field of the login packet.
     */
    public int clientPort = 10003;
    private boolean isFemale;
    public String userId = "";
    private String nickname = "";
    private String nickname2;
    private String originalMessage;

    private String city;
    private boolean premium;
    private String newPassword;
    private String newPassword2;
    private String statusText;
    private String city2;
    private int requestMode;

    public String coins;

    private int currentIndex;

    private String[] confirmOptions;

    private int currentCell;

    private String[] cachedFields = new String[4];

    private StringBuffer packetBuffer = new StringBuffer();

    private boolean titleWidthFlag;

    private String wrappedTitle;

    private String chatFlag = "0";
    public static boolean menuOpen;
    public boolean busy;

    public static int currentTab;

    private Vector[] activeLists;
    /**
     * Static, so the sound choice lasts as long as the class stays loaded. The saved copy is in
     * record 10.
     */
    private static boolean musicOn = true;

    public void handleKey(int keyCode) {
        // Records the time of the last key press.
        lastTime = System.currentTimeMillis();
        switch (keyCode) {
            case Canvas.UP: // 1按键的上
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case Canvas.DOWN:  // 6 按键的下
                // menuIndex stays within 0..4, matching the five menu entries.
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
                                    int port = clientPort;
                                    packetBuffer.setLength(0);
                                    // Login packet fields are separated by U+001C and the packet
                                    // ends with '\r'. It runs labels[0] and the port, then 4, then
                                    // deviceId, with 'W' added in HTTP modes. Then come 2, 176,
                                    // 208, the width of one CJK glyph, the font height and the
                                    // client version.
                                    packetBuffer.append(labels[0]).append(' ').append(port).append('\u001c').append(4).append('\u001c').append(deviceId);
                                    if (connectMode > 0) {
                                        packetBuffer.append('W');
                                    }
                                    // toString copies the packet out of packetBuffer, so the
                                    // buffer can be cleared below to build the mode-2 URL without
                                    // changing loginPacket.
                                    loginPacket = packetBuffer.append('\u001c').append(2).append('\u001c').append(176).append('\u001c').append(208).append('\u001c').append(smallFont.charWidth('\u52c7')).append('\u001c').append(fontHeight).append('\u001c').append(clientVersion).append('\r').toString();
                                    setOverlay(true);
                                    // Any earlier session is closed before a new one replaces
                                    // currentSession.
                                    if (currentSession != null) {
                                        currentSession.close();
                                    }
                                    // connectMode 0 uses a socket to serverUrl2. Mode 1 uses HTTP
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
                                        currentSession = new HttpChatSession(url, proxy, loginPacket, this, secure);
                                        activeConnection = connection = currentSession;
                                        // Inside one element, '\r' joins a second labelled
                                        // command, so one request carries both the game name and
                                        // the guest registration.
                                        currentSession.send(new String[]{labels[1] + ' ' + "PKZoo_Nokia_Series60_Chs", deviceId + '\r' + labels[5] + ' ' + "游客", "123456", "女", "", "", "", "1", "中国", ""});
                                    } else if (serverUrl2.equals("") && !syncKeyRecord()) {
                                        setOverlay(false);
                                        showNotice("网络繁忙，请稍后再试");
                                    } else {
                                        openDefaultSession();
                                    }
                                }
                                // Set after every attempt; because the branch needs !busy,
                                // repeated FIRE presses do not open a second session.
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
                        // Screen 13 reads its data through activeLists.
                        activeLists = screenLists;
                        nextScreen = 13;
                        break;
                    case 3:
                        nextScreen = 14;
                        break;
                    case 4: // 退出
                        AppDisplayHolder.midlet.destroyApp(false);
                        break;
                    default:
                        try {
                            AppDisplayHolder.midlet.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                        } catch (Exception ex1) {
                        }
                        AppDisplayHolder.midlet.destroyApp(false);
                }
                break;
            default:
                break;
        }
    }


    private void openDefaultSession() {
        currentSession = new SocketChatSession(0, 0, serverUrl2, loginPacket, this);
        activeConnection = currentSession;
        String gameName = "PKZoo_Nokia_Series60_Chs";
        setOverlay(true);
        // With chargeLevel 0, only screens 12 (guest registration) and 30 (login with the stored
        // userId) send anything. Any other screen opens the session without a request.
        if (chargeLevel == 0) {
            if (screenId == 12) {
                currentSession.send(new String[]{labels[1] + ' ' + gameName, deviceId + '\r' + labels[5] + ' ' + "游客", "123456", "女", "", "", "", "1", "中国", ""});
            } else if (screenId == 30) {
                currentSession.send(new String[]{labels[4] + ' ' + userId, nickname + '\r' + labels[9] + " 2", userId + '\r' + labels[9] + " 1", userId, "0"});
            }
        } else {
            // With a nonzero chargeLevel, the game name and the login are sent together in one
            // request.
            currentSession.send(new String[]{labels[1] + ' ' + gameName, deviceId + '\r' + labels[4] + ' ' + userId, nickname + '\r' + labels[9] + " 2", userId + '\r' + labels[9] + " 1", userId, "0"});
        }
    }


    // 判定标题是否需要换行
    private void measureTitle() {
        // Wraps when the bold text plus a 70-pixel margin exceeds 176. For example, a 120-pixel
        // name and coin string gives 190 > 176, so nickname2 is cut to 121 pixels.
        titleWidthFlag = (boldFont.stringWidth(nickname2 + coins) + 70 > 176);
        if (titleWidthFlag) {
            wrappedTitle = fitToWidth(nickname2, boldFont, 121);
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
            // Sized one byte above available() so that a full buffer is seen before read() returns
            // -1. The buffer then grows by 256 bytes at a time.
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
                // Java bytes are signed; adding 256 turns -1 into 255 before the byte is shifted
                // or added.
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
        // On IOException this returns whatever was decoded before the failure, which may be empty.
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
        AppDisplayHolder.display.setCurrent(editForm);
    }

    // 窗口命令响应：设置、登录、注册、查找、修改资料、消息输入
    public void commandAction(Command cmd, Displayable subdisplay) {
        String maxAge, minAge;
        byte[] bs = new byte[1];
        if (subdisplay instanceof Form) {
            Form form = (Form) subdisplay;
            int size = form.size();
            // Forms are told apart by item count first and title second. Three-item forms are
            // settings or login.
            if (size == 3) {
                if (form.getTitle().equals("设 置")) {
                    if (cmd.getCommandType() == Command.SCREEN) {
                        musicOn = ((ChoiceGroup) form.get(0)).isSelected(0);
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore("a", false);
                            // Record 10 stores the sound flag inverted: 0 means sound on, 1 means
                            // off. Record 9 stores the connection mode and record 3 the remembered
                            // password. openRecordStore(..., false) throws if store "a" is
                            // missing, and that failure is ignored.
                            recordStore.setRecord(10, new byte[]{musicOn ? (byte) 0 : (byte) 1}, 0, 1);
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        connectMode = 1;
                        bs[0] = (byte) connectMode;
                        try {
                            RecordStore recordStore = RecordStore.openRecordStore("a", false);
                            recordStore.setRecord(9, bs, 0, 1);
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                    }
                    // Both OK and cancel return to the canvas with the menu cursor reset to the
                    // first entry.
                    AppDisplayHolder.display.setCurrent(GameCanvas.this);
                    menuIndex = 0;
                    refresh();
                    editForm = null;
                } else {
                    // 用输入的帐号登录
                    if (cmd.getCommandType() == Command.SCREEN) {
                        switchScreen(12);
                        setOverlay(true);
                        AppDisplayHolder.display.setCurrent(GameCanvas.this);
                        // With a session already open, only the login request is sent. Otherwise a
                        // fresh login packet and session are built, as in handleKey.
                        if (hasMore) {
                            currentSession.send(new String[]{labels[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + labels[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + labels[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                        } else {
                            int port = clientPort;
                            packetBuffer.setLength(0);
                            packetBuffer.append(labels[0]).append(' ').append(port).append('\u001c').append(4).append('\u001c').append(deviceId);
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
                                currentSession = new HttpChatSession(url, proxy, loginPacket, this, secure);
                                activeConnection = connection = currentSession;
                                String gameName = "PKZoo_Nokia_Series60_Chs";
                                setOverlay(true);
                                currentSession.send(new String[]{labels[1] + ' ' + gameName, deviceId + '\r' + labels[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + labels[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + labels[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                            } else if (serverUrl2.equals("") && !syncKeyRecord()) {
                                setOverlay(false);
                                showNotice("网络繁忙，请稍后再试");
                            } else {
                                currentSession = new SocketChatSession(0, 0, serverUrl2, loginPacket, this);
                                activeConnection = currentSession;
                                String gameName = "PKZoo_Nokia_Series60_Chs";
                                setOverlay(true);
                                currentSession.send(new String[]{labels[1] + ' ' + gameName, deviceId + '\r' + labels[4] + ' ' + ((TextField) form.get(0)).getString(), ((TextField) form.get(1)).getString() + '\r' + labels[9] + " 2", ((TextField) form.get(0)).getString() + '\r' + labels[9] + " 1", ((TextField) form.get(0)).getString(), "0"});
                            }
                        }
                    } else {
                        switchScreen(0);
                        AppDisplayHolder.display.setCurrent(GameCanvas.this);
                    }
                    editForm = null;
                }
            } else if (form.getTitle().equals("注 册")) {
                if (cmd.getCommandType() == Command.SCREEN) {
                    String nickname = ((TextField) form.get(0)).getString();
                    String password = ((TextField) form.get(1)).getString();
                    String userId = ((TextField) form.get(4)).getString();
                    // Checks run in order, so only the first failing field is reported. Item 4
                    // must be non-empty, and its alert names the city. Passwords need at least 6
                    // characters.
                    if (nickname != null && nickname.length() != 0) {
                        if (password != null && password.length() >= 6) {
                            if (userId != null && userId.length() != 0) {
                                switchScreen(13);
                                AppDisplayHolder.display.setCurrent(GameCanvas.this);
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
                    AppDisplayHolder.display.setCurrent(GameCanvas.this);
                    editForm = null;

                }
            } else if (form.getTitle().equals(GameConstants.titles[0])) {
                if (cmd.getCommandType() == Command.SCREEN) {
                    String nickname = ((TextField) form.get(0)).getString();
                    // An empty exact-search entry shows a message and keeps the form open.
                    if (nickname.equals("")) {
                        showMessage("精确查找的输入不能为空!", AppDisplayHolder.display.getCurrent());
                    } else {
                        // 使用精确查找功能
                        menuOpen = true;
                        // Search requests always have 9 fields: the command, fuzzy name, exact
                        // name, gender, minimum age, maximum age, city, online filter and "0".
                        // Unused fields stay empty strings.
                        confirmOptions = new String[]{labels[14] + " 7", "", nickname, "", "", "", "", "", "0"};
                        activeConnection.send(confirmOptions);
                        editForm = null;
                        AppDisplayHolder.display.setCurrent(GameCanvas.this);
                    }
                } else {
                    editForm = null;
                    AppDisplayHolder.display.setCurrent(GameCanvas.this);

                }
            } else if (form.getTitle().equals(GameConstants.titles[2])) {
                // 高级查询
                if (cmd.getCommandType() == Command.SCREEN) {
                    String palName = ((TextField) form.get(0)).getString();
                    if (palName == null) {
                        palName = "";
                    }
                    int index = ((ChoiceGroup) form.get(1)).getSelectedIndex();
                    String gender;
                    // Choice index 0 means any gender and is sent as "".
                    if (index == 1) {
                        gender = "0";
                    } else if (index == 2) {
                        gender = "1";
                    } else {
                        gender = "";
                    }
                    index = ((ChoiceGroup) form.get(2)).getSelectedIndex();
                    // Age bands are indexed by choice - 1; choice 0 means no limit. For example,
                    // choice 2 gives 16..22 and choice 5 gives 41..100. The two arrays must stay
                    // the same length.
                    int[] a1 = new int[]{0, 16, 23, 31, 41};
                    int[] a2 = new int[]{15, 22, 30, 40, 100};
                    minAge = "";
                    maxAge = "";
                    if (index > 0) {
                        index--;
                        minAge = Integer.toString(a1[index]);
                        maxAge = Integer.toString(a2[index]);
                    }
                    String city = ((TextField) form.get(3)).getString();
                    if (city == null) {
                        city = "";
                    }
                    index = ((ChoiceGroup) form.get(4)).getSelectedIndex();
                    String onlineMode = "";
                    // Choice 1 sends "1" and choice 2 sends "0", the reverse of their order in the
                    // list.
                    if (index == 1) {
                        onlineMode = "1";
                    } else if (index == 2) {
                        onlineMode = "0";
                    }
                    menuOpen = true;
                    confirmOptions = new String[]{labels[14] + " 7", palName, "", gender, minAge, maxAge, city, onlineMode, "0"};
                    activeConnection.send(confirmOptions);
                }
                editForm = null;
                AppDisplayHolder.display.setCurrent(GameCanvas.this);
            } else if (size == 4) {
                // 修改个人资料
                if (cmd.getCommandType() == Command.OK) {
                    // size2 becomes 1 when anything has changed, and only then is the update sent.
                    int size2 = 0;
                    if (form.size() == 7) {
                        // 验证口令是否正确
                        String password = ((TextField) form.get(5)).getString();
                        if (password == null || !password.equals(nickname)) {
                            showAlert("旧口令不正确");
                            return;
                        }
                        newPassword = ((TextField) form.get(6)).getString();
                        if (newPassword == null || newPassword.length() < 6) {
                            showAlert("新口令至少6位");
                            return;
                        }
                        size2 = 1;
                    } else {
                        // 不修改口令
                        newPassword = "";
                    }
                    newPassword2 = ((TextField) form.get(0)).getString();
                    if (newPassword2.length() == 0) {
                        showAlert("昵称必须填写");
                        return;
                    }
                    premium = ((ChoiceGroup) form.get(1)).isSelected(1);
                    String s2 = premium ? "1" : "0";
                    city2 = ((TextField) form.get(2)).getString();
                    if (city2.length() == 0) {
                        showAlert("所在城市必须填写");
                        return;
                    }
                    if (size2 == 0) {
                        // Changes are found by comparing the new nickname, flag and city with the
                        // stored values.
                        size2 = (nickname2.equals(newPassword2) && premium == isFemale && city.equals(city2)) ? 0 : 1;
                    }
                    if (size2 != 0) {
                        currentSession.send(new String[]{labels[6] + " 2", userId, newPassword2, nickname, newPassword, s2, "", "", "", "", city2, ""});
                        // requestMode 0 marks a profile update; the status-text update below sets
                        // 1.
                        requestMode = 0;
                    }
                }
                if (cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.BACK) {
                    switchScreen(0);
                    AppDisplayHolder.display.setCurrent(GameCanvas.this);
                    editForm = null;
                }
            }
        } else if (subdisplay == chatBox) {
            int type = cmd.getCommandType();
            // TextBox screen(chat screen)
            if (type == Command.OK) {
                // Empty messages are rejected through the in-canvas prompt on screen 7 instead of
                // being sent.
                if (chatBox.getString().length() == 0) {
                    setProfile(1, "提 示", "发送信息不能为空!", null, "确 定", null, 0);
                    nextScreen = 7;
                } else { // 发送消息
                    // editMode above 2 sends to the channel on connection with chatFlag. Otherwise
                    // a message goes to currentIndex through connection when busy3 is set, or
                    // through currentSession when it is not.
                    if (editMode > 2) {
                        connection.send(new String[]{labels[8] + " 3", chatFlag, "1", chatBox.getString()});
                        nextScreen = 0;
                    } else {
                        String[] values2 = new String[]{labels[8] + " 7", userId, Integer.toString(currentIndex), "", chatBox.getString()};
                        if (busy3) {
                            connection.send(values2);
                        } else {
                            currentSession.send(values2);
                        }
                    }
                    returnToMenu();
                }
            } else if (type == Command.BACK) {
                returnToMenu();
            } else if (type == Command.ITEM) {
                switchScreen(9);
            }
            AppDisplayHolder.display.setCurrent(GameCanvas.this);
        } else {
            // 状态文字编辑窗口
            switchScreen(0);
            AppDisplayHolder.display.setCurrent(GameCanvas.this);
            if (cmd.getCommandType() == Command.OK) {
                statusText = ((TextBox) subdisplay).getString();
                // The status is sent only when it differs from originalMessage.
                if (!originalMessage.equals(statusText)) {
                    currentSession.send(new String[]{labels[6] + " 2", userId, "", nickname, "", "", "", "", "", "", "", statusText});
                    requestMode = 1;
                }
            }
        }
    }

    private void showMessage(String msg, Displayable nextDisplay) {
        // While the canvas is showing, the message is drawn on screen 7. Otherwise a system Alert
        // is used, returning to nextDisplay when one is given.
        if (AppDisplayHolder.display.getCurrent() == this) {
            setProfile(1, "提示", msg, null, "确 定", null, 0);
            nextScreen = 7;
            alertState = 1;
        } else {
            Alert alert = new Alert(null, msg, null, AlertType.INFO);
            if (nextDisplay == null) {
                AppDisplayHolder.display.setCurrent(alert);
            } else {
                AppDisplayHolder.display.setCurrent(alert, nextDisplay);
            }
        }
    }

    // 返回聊天界面
    private void returnToMenu() {
        // Cleared first so that a later command from a stale box no longer matches chatBox.
        chatBox = null;
        // Maps editMode to the screen to return to. No switch is made when that screen is already
        // current.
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
        AppDisplayHolder.display.setCurrent(GameCanvas.this);
    }

    // 表单选项变化：清除记住的口令，或增减修改口令的输入框
    public void itemStateChanged(Item item) {
        // Only unlabelled items react: the remember-password choice and the change-password
        // checkbox.
        if (item.getLabel() == null) {
            if (editForm.size() == 3) {
                if (!((ChoiceGroup) editForm.get(2)).isSelected(0)) {
                    nickname = "";
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("a", false);
                        // Unchecking remember-password clears the stored value by overwriting
                        // record 3 with two zero bytes.
                        recordStore.setRecord(3, new byte[]{(byte) 0, (byte) 0}, 0, 2);
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException ex) { // ignore
                    }
                }
            } else if (editForm.size() == 5) {
                // Five items grow to seven with the old and new password fields, each up to 18
                // characters.
                editForm.append(new TextField("旧口令", null, 18, TextField.ANY));
                editForm.append(new TextField("新口令(6-18位)", null, 18, TextField.ANY));
            } else {
                // Index 5 is deleted twice because the second field moves to 5 after the first one
                // is removed.
                editForm.delete(5);
                editForm.delete(5);
            }
        }
    }

}
