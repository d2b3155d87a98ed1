package unnamed;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener
{
    public static int baseOffset = 136;
    public long lastTime;
    private int frameCount;
    private static boolean started;
    public int keyState;
    public GameModule activeGame;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = GameCanvas.smallFont.getHeight();
    public int connectMode = 1;
    private String socketUrl = "socket://203.0.113.10:10000";
    private String proxyHost = "203.0.113.10:9339";
    private String proxyDll = "MGSProxy.dll";
    public ServerConnection connection;
    public ServerConnection currentSession;
    public ServerConnection activeSession;
    public static Image[] images;
    private AvatarImage[] avatars = new AvatarImage[12];
    private boolean busy3;
    private boolean dirty;
    public static int screenId;
    public static int nextScreen;
    private int titleWidth;
    private TextPanel chatList;
    private TextPanel messageView;
    private TextPanel bookList;
    private Vector[] listBuckets = new Vector[2];
    private ItemList friendList;
    private ItemList searchList;
    private String[] resp;
    private String[] menuLabels;
    private String[] menuTexts;
    private int menuIndex;
    private String[] textLines;
    private boolean autoRefresh = true;
    public boolean guestMode = false;
    public boolean forceRefresh = false;
    private boolean isFemale;
    public int currentValue;
    public String userId = "";
    private String nickname = "";
    private String nickname2;
    private String originalMessage;
    private String city;
    private Calendar birthCalendar;
    private boolean premium;
    private int pendingValue;
    private String newPassword;
    private String newPassword2;
    private String statusText;
    private String city2;
    private Calendar pendingBirthDate;
    private int requestMode;
    private int rank;
    private String inputText;
    public String coins;
    private String lastMessage;
    private String onlineUnit;
    private int selectedIndex;
    private boolean hasInvites;
    private int inviteIndex;
    private int[] inviterIds;
    private String[] inviteNames;
    private int feedbackIndex;
    private String[] feedbackTexts;
    private int[] friendIds;
    private int[] cachedIds;
    private int pageCount;
    private int pageIndex;
    private int[] petCosts;
    private int avatarIndex;
    private short[] avatarCodes;
    private String[] cachedFields = new String[4];
    private int dayOfMonth;
    public static boolean menuOpen;
    public String errorMessage = "";
    private int listOffset;
    private Vector[] activeLists;

    // Dispatches a server message by its command word (args[0]).
    public void handleCommand(String[] args) {
        // NumberFormatException and ArrayIndexOutOfBoundsException from a malformed message end as
        // an alert here. Other runtime exceptions, such as StringIndexOutOfBoundsException from
        // substring, pass on to the caller.
        try {
            if (args[0].equals(resp[1])) {
                handleAccountCommand(args);
            } else if (args[0].equals(resp[4])) {
                handleRoomCommand(args);
            } else if (args[0].equals(resp[2])) {
                parseCellTable(args);
            } else if (args[0].equals(resp[5])) {
                handleRegister(args);
            } else if (args[0].equals(resp[9])) {
                handleProfile(args);
            } else if (args[0].equals(resp[3])) {
                showMessage(args);
            } else if (args[0].equals(resp[12])) {
                handleMapCommand(args);
            } else if (args[0].equals(resp[8])) {
                handleServerCommand(args);
            } else if (args[0].equals(resp[6])) {
                handleSaveResult(args);
            } else if (args[0].equals(resp[10])) {
                // In connectMode 0 the connection is closed and dropped. In any other mode it is
                // kept and only its retry counter is reset.
                if(this.connectMode == 0){
                    if(this.connection != null){
                        this.connection.close();
                        this.connection = null;
                    }
                }
                else{
                    this.connection.retryCount = 0;
                }
                this.busy3 = false;
                // The session is restored before the screen switch.
                this.activeSession = this.currentSession;
                this.switchScreen(0);
                this.showAlert("服务器中断了连接");
            } else if (args[0].equals(resp[11])) {
                this.bookList.setText(args[2]);
                nextScreen = 8;
                this.refresh();
            } else if (args[0].equals(resp[13])) {
                this.connection.retryCount = 0;
                this.switchScreen(1);
                this.showAlert("服务器超时");
            } else if (args[0].equals(resp[14])) {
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
        // Requires 0 <= index < arr.length and a non-empty array; an empty one makes new int[-1]
        // throw. Example: {5,6,7} with index 1 copies {5} and then {7}, giving {5,7}.
        int[] arr2 = new int[arr.length - 1];
        if (index > 0) {
            System.arraycopy(arr, 0, arr2, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, arr2, index, arr.length - index - 1);
        }
        return arr2;
    }
    
    private static boolean[] removeBooleanAt(boolean[] arr, int index) {
        boolean[] arr2 = new boolean[arr.length - 1];
        if (index > 0) {
            System.arraycopy(arr, 0, arr2, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, arr2, index, arr.length - index - 1);
        }
        return arr2;
    }
    
    private static char[][] removeCharRowAt(char[][] arr, int index) {
        // Only row references are copied into the shorter array; the char rows themselves are
        // shared with arr.
        char[][] arr2 = new char[arr.length - 1][];
        if (index > 0) {
            System.arraycopy(arr, 0, arr2, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, arr2, index, arr.length - index - 1);
        }
        return arr2;
    }
    
    private static Vector[] removeVectorAt(Vector[] arr, int index) {
        Vector[] lst = new Vector[arr.length - 1];
        if (index > 0) {
            System.arraycopy(arr, 0, lst, 0, index);
        }
        if (index < arr.length - 1) {
            System.arraycopy(arr, index + 1, lst, index, arr.length - index - 1);
        }
        return lst;
    }
    
    private void handleResponse(String[] args) {
        int num = Integer.parseInt(args[1]);
        if (num == 1) {
            GameCanvas.menuOpen = false;
            if (Integer.parseInt(args[2]) == 0) {
                this.setProfile(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
            } else {
                this.setProfile(1, "\u63d0 \u793a", "\u8bf7\u6c42\u5df2\u6210\u529f\u53d1\u9001\uff0c\u9700\u8981\u5bf9\u65b9\u786e\u8ba4", null, "\u786e \u5b9a", null, 0);
            }
            nextScreen = 7;
            this.refresh();
        } else if (num == 2) {
            if (Integer.parseInt(args[2]) == 1) {
                // list row 0 is the "add friend" entry, so rows are shifted by one
                this.friendList.removeItem(this.selectedIndex + 1);
                // friendIds has no "add friend" entry, so it is indexed by selectedIndex directly
                // while the list row is selectedIndex + 1.
                friendIds = removeIntAt(friendIds, this.selectedIndex);
                this.setProfile(1, "\u63d0 \u793a", "\u5220\u9664\u6210\u529f", null, "\u786e \u5b9a", null, 0);
            } else {
                this.setProfile(1, "\u63d0 \u793a", args[3], null, "\u786e \u5b9a", null, 0);
            }
            nextScreen = 7;
            this.refresh();
        } else if (num == 7) {
            GameCanvas.menuOpen = false;
            this.searchList.clear();
            if (args.length == 2) {
                this.setProfile(1, "\u63d0 \u793a", "没有满足条件的用户", null, "\u786e \u5b9a", null, 0);
                nextScreen = 7;
                this.refresh();
            } else {
                this.pageCount = Integer.parseInt(args[2]);
                this.pageIndex = Integer.parseInt(args[3]);
                // Shift binds looser than minus, so this is (length - 4) / 4. Each record is 4
                // fields starting at index 4: value, name, avatar number, online flag. Example:
                // length 12 gives n = 2 records at 4 and 8. A trailing partial record is ignored.
                int n = args.length - 4 >> 2;
                this.petCosts = new int[n];
                for (int i = 0; i < n; i++) {
                    int idx = (i << 2) + 4;
                    this.petCosts[i] = Integer.parseInt(args[idx]);
                    Object img;
                    if (Integer.parseInt(args[idx + 3]) == 0) {
                        img = GameCanvas.images[43];
                    } else {
                        int scrId = Integer.parseInt(args[idx + 2]);
                        // Capping at 10 keeps scrId - 1 at most 9. An avatar number of 0 or less
                        // gives a negative index, which handleCommand reports as an alert.
                        if (scrId > 10) {
                            scrId = 10;
                        }
                        img = this.avatars[scrId - 1];
                    }
                    this.searchList.addItem(args[idx + 1], img);
                }
                this.switchScreen(22);
            }
        } else if (num == 8 && args.length > 2) {
            this.hasInvites = false;
            this.inviteIndex = 0;
            // Records are triples starting at index 2, with the id first and the name last.
            // Example: length 8 gives n = 2 at indexes 2 and 5.
            int n = (args.length - 2) / 3;
            inviterIds = new int[n];
            inviteNames = new String[n];
            for (int i = 0; i < n; i++) {
                int idx = i * 3 + 2;
                inviterIds[i] = Integer.parseInt(args[idx]);
                inviteNames[i] = args[idx + 2];
            }
            // The dialog opens now only when no other overlay is pending (nextScreen 0).
            if (nextScreen == 0) {
                this.showInviteDialog();
            }
        } else if (num == 9 && args.length > 2) {
            this.feedbackIndex = 0;
            int n = args.length - 2;
            feedbackTexts = new String[n];
            System.arraycopy(args, 2, feedbackTexts, 0, n);
            if (nextScreen == 0) {
                this.showFeedbackDialog();
            }
        }
    }
    
    private void showFeedbackDialog() {
        this.setProfile(1, "\u73a9\u5bb6\u53cd\u9988", feedbackTexts[this.feedbackIndex], null, "\u786e \u5b9a", null, 0);
        nextScreen = 7;
        this.refresh();
    }
    
    private void showInviteDialog() {
        this.setProfile(1, "\u73a9\u5bb6\u8bf7\u6c42", inviteNames[this.inviteIndex] + "(\u5bfc\u822a\u952e\u67e5\u770b)", "\u540c \u610f", "\u67e5 \u770b", "\u62d2 \u7edd", 4);
        nextScreen = 7;
        this.refresh();
    }
    
    // Sends the answer to the current invite and moves on to the next one.
    private void sendNextInvite(String answer) {
        // inviterIds must still hold the current invite; inviteIndex is advanced only after the
        // answer is sent.
        this.currentSession.send(new String[] { this.resp[14] + " 8", answer, Integer.toString(inviterIds[this.inviteIndex]), this.userId });
        ++this.inviteIndex;
        // After the last invite, both arrays are cleared. A pending feedback dialog is shown next;
        // otherwise the overlay closes.
        if (this.inviteIndex == inviterIds.length) {
            this.inviteIndex = 0;
            inviterIds = null;
            inviteNames = null;
            if (this.hasInvites) {
                this.currentSession.send(new String[] { this.resp[9] + " 2", this.userId });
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
    
    private void showMessage(String[] args) {
        this.setProfile(1, args[2], args[3], null, "\u786e \u5b9a", null, 0);
        nextScreen = 7;
        this.refresh();
    }
    
    private void handleSaveResult(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int num = Integer.parseInt(args[1]);
        if (num == 3) {
            // Pending edits are committed only on a success result (3). requestMode selects which
            // group: 0 is the profile fields, 1 is the status text, any other value is
            // pendingValue.
            if (this.requestMode == 0) {
                this.nickname2 = this.newPassword2;
                measureTitle();
                this.isFemale = this.premium;
                this.birthCalendar = this.pendingBirthDate;
                this.city = this.city2;
                // An empty newPassword leaves nickname unchanged, and saveAndPing is skipped.
                if (this.newPassword.length() > 0) {
                    this.nickname = this.newPassword;
                    if (autoRefresh) {
                        saveAndPing();
                    }
                }
            } else if (this.requestMode == 1) {
                this.originalMessage = this.statusText;
            } else {
                this.currentValue = this.pendingValue;
            }
            this.setProfile(1, "\u6210 \u529f", "\u8d44\u6599\u66f4\u65b0\u6210\u529f", null, "\u786e \u5b9a", null, 0);
        } else if (num == 4) {
            this.setProfile(1, "\u7f51\u7edc\u5fd9", args[2], null, "\u786e \u5b9a", null, 0);
        }
        nextScreen = 7;
        this.refresh();
    }
    
    private void handleProfile(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        int num = Integer.parseInt(args[1]);
        if (num == 1) {
            // On screen 12 a profile reply is ignored unless dirty is set.
            if (this.dirty || GameCanvas.screenId != 12) {
                GameCanvas.menuOpen = false;
                // A 16-field reply carries a profile. On screens 12, 14, 30 and 0 it updates this
                // user; on other screens it is shown as another player's card. A 20-field reply
                // adds win, loss, draw and score fields.
                if (args.length == 16) {
                    if (GameCanvas.screenId == 12 || GameCanvas.screenId == 14 || GameCanvas.screenId == 30 || GameCanvas.screenId == 0) {
                        this.currentValue = Integer.parseInt(args[4]);
                        if (this.currentValue > 10) {
                            this.currentValue = 10;
                        }
                        this.isFemale = "1".equals(args[5]);
                        this.city = args[6];
                        this.originalMessage = args[7];
                        this.rank = Integer.parseInt(args[8]);
                        this.inputText = args[9];
                        // args[11] is in seconds and rounded up to whole minutes. Example: 3600
                        // gives 61 minutes; that is 1 hour, which is not over 8, so it shows as 61
                        // minutes. 36000 gives 601 minutes and shows as 10 hours.
                        int minutes = Integer.parseInt(args[11]) / 60 + 1;
                        int hours = minutes / 60;
                        if (hours > 8) {
                            this.lastMessage = Integer.toString(hours);
                            this.onlineUnit = "\u5c0f\u65f6";
                        } else {
                            this.lastMessage = Integer.toString(minutes);
                            this.onlineUnit = "\u5206\u949f";
                        }
                        this.coins = args[13];
                        measureTitle();
                        this.birthCalendar = parseBirthDate(args[14]);
                        // Records are loaded only once, while cachedIds is still null.
                        if (this.cachedIds == null) {
                            this.loadRecords();
                        }
                        this.updateInfo();
                        if (GameCanvas.screenId == 30) {
                            // avatarIndex 18 starts no game. If creation fails, the message is
                            // kept in errorMessage and finishLoad still runs.
                            if (this.avatarIndex != 18) {
                                try {
                                    this.activeGame = this.createScreen(this.avatarCodes[this.avatarIndex]);
                                    // The image cache is cleared after the screen is created and
                                    // before it starts.
                                    this.clearImageCache();
                                    this.activeGame.start();
                                } catch (Exception e) {
                                    this.errorMessage = e.getMessage();
                                }
                            }
                            this.finishLoad();
                        } else if (GameCanvas.screenId == 0) {
                            this.switchScreen(0);
                        }
                    } else {
                        String sex = "1".equals(args[5]) ? "\u7537" : "\u5973";
                        int petId = Integer.parseInt(args[4]) - 1;
                        // Here 1 is subtracted before the cap, so the index can reach 10, which
                        // still fits the 12-entry avatars array.
                        if (petId > 10) {
                            petId = 10;
                        }
                        AvatarImage avatar = this.avatars[petId];
                        // args[14] is read as yyyymmdd, e.g. "20010203" becomes "2001/02/03". It
                        // needs at least 6 characters.
                        String birthDate = new StringBuffer().append(args[14].substring(0, 4)).append('/').append(args[14].substring(4, 6)).append('/').append(args[14].substring(6)).toString();
                        this.chatList.setText(args[7]);
                        this.setupItems(0, 0, 176, 188, new int[] { 4 }, new Image[] { GameCanvas.images[65] });
                        this.activeLists = new Vector[1];
                        this.activeLists[0] = new Vector();
                        this.activeLists[0].addElement(new StringBuffer().append("PK\u53f7:").append(args[2]).toString());
                        this.activeLists[0].addElement(this.buildLabel(new StringBuffer().append("\u6635\u79f0:").append(args[3]).toString(), smallFont, 116));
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
                    AvatarImage avatar = this.avatars[Integer.parseInt(args[4]) - 1];
                    String birthDate = new StringBuffer().append(args[18].substring(0, 4)).append('/').append(args[18].substring(4, 6)).append('/').append(args[18].substring(6)).toString();
                    // The same rounding as above, then split into hours and minutes. Example: 3700
                    // seconds gives 62 minutes, shown as 1 hour 2 minutes.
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
                    this.setupItems(0, 0, 176, 188, new int[] { 3, 2 }, new Image[] { GameCanvas.images[65], GameCanvas.images[56] });
                    this.activeLists = new Vector[2];
                    this.activeLists[0] = new Vector();
                    this.activeLists[1] = new Vector();
                    this.activeLists[0].addElement(new StringBuffer().append("PK\u53f7:").append(args[2]).toString());
                    this.activeLists[0].addElement(this.buildLabel(new StringBuffer().append("\u6635\u79f0:").append(args[3]).toString(), smallFont, 116));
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
            if (this.dirty || GameCanvas.screenId != 12) {
                this.friendList.clear();
                this.friendList.addItem("\u6dfb\u52a0\u597d\u53cb", null);
                // Records are 4 fields starting at index 2: id, avatar number, name, online flag.
                // Row i + 1 of friendList matches friendIds[i].
                int n = args.length - 2 >> 2;
                this.friendIds = new int[n];
                for (int i = 0; i < n; ++i) {
                    int idx = (i << 2) + 2;
                    this.friendIds[i] = Integer.parseInt(args[idx]);
                    Object img;
                    if (args[idx + 3].equals("1")) {
                        int scrId = Integer.parseInt(args[idx + 1]);
                        if (scrId > 10) {
                            scrId = 10;
                        }
                        img = this.avatars[scrId - 1];
                    } else {
                        img = GameCanvas.images[43];
                    }
                    this.friendList.addItem(new StringBuffer().append(args[idx + 2]).append(" (").append(args[idx]).append(")").toString(), img);
                }
            }
        } else if (num == 10) {
            // Triples starting at index 2. cachedFields has room for 4, so a fifth option throws
            // ArrayIndexOutOfBoundsException.
            int n = (args.length - 2) / 3;
            if (n > 1) {
                String[] options = new String[n];
                for (int j = 0; j < n; j++) {
                    options[j] = new StringBuffer().append(args[j * 3 + 2]).append(args[j * 3 + 4]).toString();
                    this.cachedFields[j] = args[j * 3 + 3];
                }
                this.setMenuItems(options, true);
                nextScreen = 6;
                this.refresh();
            } else {
                this.connection.send(new String[] { this.resp[9] + " 1", args[3], Integer.toString(this.avatarCodes[this.avatarIndex]) });
            }
        } else if (num == 11) {
            if ("1".equals(args[2])) {
                this.coins = args[4];
                measureTitle();
            }
        } else if (num == 12) {
            // Calendar field 5 is DAY_OF_MONTH.
            this.dayOfMonth = Calendar.getInstance().get(5);
            for (int j = 0; j < this.listBuckets.length; ++j) {
                this.listBuckets[j].removeAllElements();
            }
            // Only the text after the first newline (char 10) of args[7] is shown. With no
            // newline, indexOf gives -1 and the whole text is kept.
            int nlIdx = args[7].indexOf(10);
            this.messageView.setText(args[7].substring(nlIdx + 1));
            // args[3] must contain a newline; it is split into two lines at the first one.
            int nlIdx2 = args[3].indexOf(10);
            this.listBuckets[0].addElement(args[3].substring(0, nlIdx2));
            this.listBuckets[0].addElement(args[3].substring(nlIdx2 + 1));
            this.listBuckets[0].addElement(this.messageView);
            // Fields 4 to 10 go to the second bucket, except 7, which was shown above.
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
    
    private void handleRegister(String[] args) throws NumberFormatException, ArrayIndexOutOfBoundsException {
        // On success the ids and names are stored before saveAndPing is called.
        if (Integer.parseInt(args[1]) == 1) {
            this.userId = args[2];
            this.nickname2 = args[3];
            this.nickname = args[4];
            this.saveAndPing();
            if (this.guestMode) {
                this.forceRefresh = true;
            }
            this.switchScreen(14);
        } else {
            // On failure the screen is switched first, so the error dialog opens over screen 12.
            this.switchScreen(12);
            this.setProfile(1, "\u6ce8\u518c\u5931\u8d25", args[2], null, "\u786e \u5b9a", null, 0);
            nextScreen = 7;
            this.refresh();
        }
    }
}
