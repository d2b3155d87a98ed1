package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that turns key and touch input into actions. A base screen is chosen by screenId, and the
 * layer above it by nextScreen, where 0 means no layer.
 */
public class GameCanvas extends Canvas implements CommandListener, ItemStateListener,
        Runnable, GameConstants, PlayerListener {
    public static int panelWidth = 160;
    public static int screenHeight = 136;
    public static Player2 painter = null;
    public long idleTimeout = 72000L;
    public byte selectedEntry;
    public long timestamp;
    public long lastTimestamp;
    private static boolean busy2;
    public int cursorY;
    public int frameCounter;
    public GameView activeGame;
    public static final int fontHeight = GameCanvas.smallFont.getHeight();
    private static String[] menuLabels = {"\u767b \u9646", "\u6ce8 \u518c", "\u8bbe \u7f6e", "\u5e2e \u52a9", "\u79bb \u5f00"};
    private boolean hasMore;
    private int menuState;
    public int connectMode = 1;
    private String serverUrl = "socket://203.0.113.10:10000";
    private String proxyAddress = "203.0.113.10:9339";
    private String proxyLibrary = "MGSProxy.dll";
    public NetClient connection;
    public NetClient currentSession;
    public NetClient activeConnection;
    public static Image[] images;
    private Image backgroundImage;
    private short[] itemCodes;
    private AvatarImage readIcon;
    private boolean busy3;
    private boolean dirty;
    public int alertState;
    public static int screenId;
    public static int nextScreen;
    private int rowIndex;
    private int editMode;
    private ScrollView chatList;
    private ScrollView messageView;
    private ScrollView bookList;
    private Vector[] pageVectors = new Vector[2];
    private SelectList friendList;
    private SelectList messageList;
    private SelectList searchList;
    private SelectList activityList;
    private String[] labels;
    private String inputText;
    private String[] replyFields;
    private String[] infoTexts;
    private int pendingAction;
    private int accountSlot;
    private short[] itemIds2;
    private String[] statusTexts;
    public int clientPort = 10003;
    private int noteStep;
    private int browseMode;
    public String userId = "";
    private String nickname = "";
    private String deviceId;
    private String serverName;
    private String statusText;
    private int currentIndex;
    private int[] inviteIds;
    private int[] friendIds2;
    private boolean flag;
    private boolean[] readFlags;
    private int[] messageTimes;
    private char[][] friendNames;
    private int[] cachedIds;
    private int[] messageTypes;
    private char[][] messageTexts;
    private Vector[] messageLists;
    private int pageCount;
    private int pageIndex;
    private String[] confirmOptions;
    private int[] petCosts;
    private int avatarIndex;
    private short[] avatarCodes;
    private String[] extraTexts;
    private int avatarIndex2;
    private String[] cachedFields = new String[4];
    private boolean connected;
    public static int listHeight = 188;
    private String countText = "0";
    public static boolean menuOpen;
    private static final String[] chatNames = {"聊天室", "宠物", "书城", "活动", "宠物"};
    private static final String[] friendMenu = {"我的好友", "我的资料", "我的宝箱",
            "短信好友", "公告栏"};
    public static int currentTab;
    private Vector[] activeLists;
    private int entryCount;
    public static int commandStep;
    public boolean soundOn = true;
    private static boolean musicOn = true;
    private static int listScrollY;
    private static Vector messages = new Vector(10);
    private static Vector messageSpans = new Vector(10);
    public boolean exitRequested;
    public boolean touchMode = false;

    /**
     * Clears the shared static message lists and scroll position, which persist across instances.
     */
    private void resetState() { listScrollY = 0; busy2 = false; messages.removeAllElements(); messageSpans.removeAllElements(); }

    public void setScreenState(int val) {
        menuState = val;
        refresh();
    }

    public void handleSoftKey(int key, int type) {
        if (type == 0) {
            // With connectMode 0, key 0, or key 6 on screen 12, opens the default session when
            // syncKeyRecord succeeds. Any other case closes the overlay and shows the label for
            // that key.
            if (connectMode == 0 && (key == 0 || key == 6 && screenId == 12) && syncKeyRecord()) {
                openDefaultSession();
            } else {
                menuState = 0;
                setOverlay(false);
                showNotice(GameConstants.menuLabels2[key]);
            }
        } else if (type == 1) {
            if (key == 9) {
                connection.send(infoTexts);
            } else {
                menuState = 0;
                // connectMode 0 drops the connection object entirely. Other modes keep it and only
                // reset its login state.
                if (connectMode == 0) {
                    connection = null;
                } else {
                    connection.loginState = 0;
                }
                resetSession();
                switchScreen(1);
                showNotice(GameConstants.menuLabels2[key]);
            }
        }
    }

    public boolean isInside(int px, int py, int x, int y, int w, int h) {
        // The bounds are exclusive, so a touch exactly on a region's edge misses it.
        return px > x && px < x + w && py > y && py < y + h;
    }

    public int findRegion(int px, int py) {
        int result = -1;
        // Regions are tested in table order and the first match wins. With -1 the pointer handlers
        // send no key at all.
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
        // Outside touchMode, presses and releases both go through the same region table, so each
        // tap becomes a matching keyPressed/keyReleased pair.
        if (touchMode) { touchDown(px, py); return; }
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
            case 17: code = -999; break;
            case 18: code = -998; break;
            default: return;
        }
        keyPressed(code);
    }

    public void pointerReleased(int px, int py) {
        if (touchMode) { touchUp(px, py); return; }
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
        if (touchMode) { touchKeyDown(key); return; }
        // Only the game screen reacts on press. Every other screen acts in keyReleased, so a key
        // is not handled twice.
        if (screenId == 3) {
            int action = 0;
            if (key == -999) action = FIRE;
            else if (key == -998) action = 0;
            else action = getGameAction(key);
            activeGame.onKeyPressed(key, action);
        }
    }

    public int getGameAction(int key) {
        // These five codes equal Canvas UP, LEFT, RIGHT, DOWN and FIRE. The touch handlers already
        // send them as game actions, so they are returned unchanged rather than read as key codes.
        if (key == 1 || key == 6 || key == 2 || key == 5 || key == 8) {
            return key;
        }
        try {
            // MIDP throws IllegalArgumentException for a key code the device does not know. The
            // key itself is then returned as its action.
            return super.getGameAction(key);
        } catch (Exception ex) {
            return key;
        }
    }

    public void keyReleased(int key) {
        if (touchMode) { touchKeyUp(key); return; }
        try {
            // Keys are handled for screens 3, 7, 21 and 22 whatever menuState is, and for other
            // screens only when menuState is not 5. In every case nothing gets through while dirty
            // or menuOpen is set, so anything that sets menuOpen must also clear it, or input
            // stays blocked.
            if ((menuState != 5 && screenId != 7 && screenId != 21 && screenId != 22 || screenId == 3
                    || screenId == 7 || screenId == 21 || screenId == 22) && !dirty && !menuOpen) {
                // Star on screens 0 to 2, with no layer open, sends the labels[11] request for the
                // item at pendingAction. accountSlot remembers that index for the reply. The
                // second request goes out only when busy3 is false.
                if (key == KEY_STAR && nextScreen == 0 &&
                        (screenId == 0 || screenId == 1 || screenId == 2)) {
                    accountSlot = pendingAction;
                    activeConnection.send(new String[]{
                            new StringBuffer().append(labels[11]).append(" 1").toString(),
                            Integer.toString(itemIds2[pendingAction]),
                            userId
                    });
                    if (!busy3) {
                        currentSession.send(new String[]{
                                new StringBuffer().append(labels[9]).append(" 11").toString(),
                                "1", userId, nickname
                        });
                    }
                } else {
                    int action = 0;
                    // -999 and -998 come from touch regions 17 and 18. -999 counts as FIRE and
                    // -998 as no action, and handlers test the raw key to treat -998 as back.
                    if (key == -999) action = FIRE;
                    else if (key == -998) action = 0;
                    else action = getGameAction(key);

                    // A nonzero nextScreen is a layer over the current screen and takes its keys
                    // first. The range 1..6 except 4 goes to handleSubKey, 7 to handleSelectKey
                    // and above 7 to handleMainKey. Only at 0 does screenId decide.
                    if (nextScreen > 0 && nextScreen < 7 && nextScreen != 4) {
                        handleSubKey(key, action);
                    } else if (nextScreen == 7) {
                        handleSelectKey(key, action);
                    } else if (nextScreen > 7) {
                        handleMainKey(key, action);
                    } else {
                        switch (screenId) {
                            case 0: handleGameMenuKey(key, action); break;
                            case 1: handleMainKey2(key, action); break;
                            case 2: handleSeatKey(key, action); break;
                            case 3:
                                // 0 toggles the sound and stores the choice
                                if (key == KEY_NUM0) {
                                    if (soundOn) { stopSound(); musicOn = false; }
                                    else { startSound(); musicOn = true; }
                                    try {
                                        RecordStore rs = RecordStore.openRecordStore("a", false);
                                        byte[] data = new byte[1];
                                        // The stored byte is inverted: 0 means music on and 1
                                        // means off. Store "a" and record 10 must already exist.
                                        // Otherwise the exception is swallowed and the choice is
                                        // lost.
                                        data[0] = musicOn ? (byte) 0 : (byte) 1;
                                        rs.setRecord(10, data, 0, data.length);
                                        rs.closeRecordStore();
                                    } catch (RecordStoreException ex) {
                                    }
                                }
                                activeGame.onKeyReleased(key, action);
                                break;
                            case 6: case 7: handleScrollKey(key, action); break;
                            case 8: handleCodeKey(key, action); break;
                            case 9: handleGridKey(key, action); break;
                            case 10: handleListKey2(key, action); break;
                            case 11:
                                connected = true;
                                // notify() must run while holding backgroundImage's monitor, or it
                                // throws IllegalMonitorStateException. It wakes a thread waiting
                                // on that object after connected is set.
                                synchronized (backgroundImage) { backgroundImage.notify(); }
                                break;
                            case 12: handleKey(action); break;
                            case 13:
                            case 15:
                                handleEditKey(key, action); break;
                            case 14:
                                if (key == -998) { switchScreen(0); }
                                else if (action == FIRE) {
                                    if (noteStep == 0) { noteStep = 1; switchScreen(0); }
                                    else if (noteStep == 1) { switchScreen(0); }
                                }
                                break;
                            case 16:
                                if (key != -999 && key != -998) {
                                    if (action == UP) {
                                        // Each step moves three quarters of a view. With
                                        // listHeight 188 that is 47 * 3 = 141 pixels. offset is
                                        // kept between listHeight - height and 0, so the text
                                        // never scrolls past either end.
                                        TextPage.offset += (listHeight >> 2) * 3;
                                        if (TextPage.offset > 0) {
                                            TextPage.offset = 0;
                                        }
                                    } else if (action == DOWN && TextPage.height > listHeight) {
                                        TextPage.offset -= (listHeight >> 2) * 3;
                                        if (TextPage.height + TextPage.offset < listHeight) {
                                            TextPage.offset = listHeight - TextPage.height;
                                        }
                                    }
                                } else {
                                    switchScreen(3);
                                }
                                break;
                            case 21: handleMessageKey(key, action); break;
                            case 22: handleListKey(key, action); break;
                            case 23: handleFriendKey(key, action); break;
                            case 25: handleDetailKey(key, action); break;
                            case 26: handleRoomMenuKey(key, action); break;
                            case 27: handleFriendMenuKey(key, action); break;
                            case 28: handleShopMenuKey(key, action); break;
                            case 29: handleHelpMenuKey(key, action); break;
                            case 30: handleBrowseKey(key, action); break;
                            case 31:
                                if (key == -999) {
                                    // This assigns screenId directly instead of calling
                                    // switchScreen, so whatever switchScreen does on entry is
                                    // skipped.
                                    screenId = 32;
                                    break;
                                }
                                switch (selectedEntry) {
                                    case 0:
                                        avatarIndex = 18;
                                        avatarIndex2 = 0;
                                        switchScreen(30);
                                        break;
                                    case 1:
                                        openPage(new StringBuffer().append(serviceTexts[10]).append(userId).toString(),
                                                (String) null, (String) null);
                                        break;
                                    case 2:
                                        switchScreen(21);
                                        break;
                                    case 3:
                                        new ServiceTask(this);
                                        break;
                                    case 4:
                                        switchScreen(30);
                                        browseMode = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                if (key == -999) {
                                    if (confirmExit()) exitRequested = false;
                                } else {
                                    switchScreen(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                refresh();
            } else if (dirty && key == -998 && menuState == 5) {
                if (connection == null) {
                    currentSession.cancel();
                } else {
                    connection.cancel();
                }
                menuState = 0;
                setOverlay(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleListKey(int key, int action) {
        if (key == -998) {
            switchScreen(21);
            return;
        }
        if (!searchList.isEmpty()) {
            if (action == FIRE) {
                nextScreen = 1;
            } else if (action == UP | action == DOWN) {
                searchList.move(action);
            }
        }
    }

    private void handleDetailKey(int key, int action) {
        if (key == -998) {
            switchScreen(7);
        } else if (action == FIRE) {
            switchScreen(7);
        } else if (action == UP | action == DOWN) {
            activityList.move(action);
        }
    }

    private void handleFriendKey(int key, int action) {
        if (key == -999) {
            nextScreen = 1;
        } else {
            if (key == -998 || action == FIRE) {
                switchScreen(21);
                currentTab = 1;
            }
        }
    }

    private void handleMessageKey(int key, int action) {
        if (key == -998) {
            switchScreen(busy3 ? 2 : 0);
            return;
        }
        if (action == FIRE) {
            if (currentTab == 0) {
                if (friendList.getSelectedIndex() == 0) {
                    setMenuItems(GameConstants.friendOptions, true);
                    nextScreen = 1;
                } else {
                    setMenuItems(new String[] { "发送消息", "详细信息", "删除好友" }, true);
                    nextScreen = 1;
                }
            } else {
                if (messageList.isEmpty()) {
                    return;
                }
                // -999 opens the note options and does not mark the note as read.
                if (key == -999) {
                    setMenuItems(new String[] { "留言时间", "回 复", "删 除", "全部删除" }, true);
                    nextScreen = 1;
                    return;
                }
                int idx = messageList.getSelectedIndex();
                // Mark the message as read in the list and in the store
                if (!readFlags[idx]) {
                    readFlags[idx] = true;
                    messageList.setIcon(idx, readIcon);
                    try {
                        RecordStore rs = RecordStore.openRecordStore("c", false);
                        byte[] data = rs.getRecord(messageTimes[idx]);
                        data[0] = 1;
                        rs.setRecord(messageTimes[idx], data, 0, data.length);
                        rs.closeRecordStore();
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
                switchScreen(23);
            }
        } else if (action == LEFT || action == RIGHT) {
            changeTab(action);
            flag = false;
        } else if (action == UP || action == DOWN) {
            if (currentTab == 0) {
                friendList.move(action);
            } else {
                messageList.move(action);
            }
        }
    }

    private void handleMainKey(int key, int action) {
        // Settings: the first row toggles the sound, the others pick the connection mode
        if (key == -999 && nextScreen == 15) {
            if (cursorY == 0) {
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
            if (cursorY > 0) {
                connectMode = cursorY - 1;
            }
            byte[] data2 = new byte[1];
            data2[0] = (byte) connectMode;
            try {
                RecordStore rs = RecordStore.openRecordStore("a", false);
                rs.setRecord(9, data2, 0, data2.length);
                rs.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
        } else if (key == -998 || action == FIRE) {
            // A pending invite takes priority, and the layer stays open until the invite dialog is
            // dealt with.
            if (inviteIds != null) {
                showInviteDialog();
            } else {
                // 返回上一级页面
                if (screenId == 21) {
                    // Leaving layer 10 or 11 on screen 21 restores the two-button strip and the
                    // default page lists.
                    if (nextScreen == 11 || nextScreen == 10) {
                        Image[] buttons = new Image[2];
                        buttons[0] = images[65];
                        buttons[1] = images[56];
                        setupItems(0, 0, 176, 188, new int[] { 0, 1 }, buttons);
                        activeLists = pageVectors;
                    }
                }
                nextScreen = 0;
                frameCounter = 0;
            }
        } else if (nextScreen == 9) {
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
                    if (frameCounter >= 1) {
                        frameCounter--;
                    }
                } else if (action == DOWN) {
                    // The top line stops at helpLines.length - 5. For example, 20 lines allow
                    // frameCounter up to 15.
                    int max = GameConstants.helpLines.length - 1 - 5;
                    if (frameCounter <= max) {
                        frameCounter++;
                    }
                }
            } else if (nextScreen == 14) {
                if (action == UP) {
                    if (frameCounter >= 1) {
                        frameCounter--;
                    }
                } else if (action == DOWN) {
                    // Same limit as help: with 20 aboutLines, frameCounter can reach 15.
                    int max = GameConstants.aboutLines.length - 1 - 5;
                    if (frameCounter <= max) {
                        frameCounter++;
                    }
                }
            } else if (nextScreen == 15) {
                if (action == UP) {
                    if (cursorY > 0) {
                        cursorY--;
                    }
                } else if (action == DOWN) {
                    // The settings cursor covers four rows, 0 to 3, matching the music row plus
                    // three connection modes.
                    if (cursorY < 3) {
                        cursorY++;
                    }
                }
            }
        } else {
            bookList.scroll(action);
        }
    }

    private void handleSubKey(int key, int action) {
        if (key == -998) {
            nextScreen = 0;
        } else if (action == FIRE || action == UP || action == DOWN) {
            // Never true here, because keyReleased does not route nextScreen 4 to this method.
            if (nextScreen == 4) {
                activeGame.onKeyPressed(key, action);
            } else if (nextScreen == 5) {
                handleFireKey(action);
            } else {
                handleMenuKey(action);
            }
        }
    }

    private void handleMenuKey(int action) {
        if (action == FIRE) {
            switch (screenId) {
                case 0: case 1:
                    if (hasMore) showSettingsForm();
                    break;
                case 2: advanceFlow(); break;
                case 3: handleSendMenu(); break;
                case 6: handleEditMenu(); break;
                case 7:
                    if (commandStep == 0) {
                        switchScreen(8);
                    } else if (commandStep == 1) {
                        switchScreen(9);
                    } else if (commandStep == 2) {
                        openTextBox("编辑消息");
                    } else if (commandStep == 3) {
                        connection.send(new String[] {
                                new StringBuffer().append(labels[8]).append(" 2").toString()
                        });
                        menuOpen = true;
                    }
                    break;
                case 21:
                    if (currentTab == 0) handleBoardOption();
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

    private void handleSendMenu() {
        if (commandStep == 0) {
            switchScreen(6);
        } else if (commandStep == 1) {
            connection.send(new String[] {
                    new StringBuffer().append(labels[9]).append(" 1").toString(),
                    userId,
                    Integer.toString(avatarCodes[avatarIndex])
            });
        } else if (commandStep == 2) {
            connection.send(new String[] {
                    new StringBuffer().append(labels[9]).append(" 10").toString()
            });
        } else if (commandStep == 3) {
            setProfile(1, "提 示", "现在退出会扣分，您确定吗？", "确 定", null, "取 消", 1);
            nextScreen = 7;
        }
    }

    private void handleEditMenu() {
        if (commandStep == 0) {
            switchScreen(8);
        } else if (commandStep == 1) {
            switchScreen(9);
        } else if (commandStep == 2) {
            openTextBox("编辑消息");
        } else {
            switchScreen(3);
        }
    }

    public void handleConfirmSelect() {
        int idx = searchList.getSelectedIndex();
        int param = 0;
        if (commandStep < 3) {
            // Pages requested with commandStep 3 skip the petCosts lookup, so that step does not
            // need a selected row.
            param = petCosts[idx];
        }
        if (commandStep == 0) {
            activeConnection.send(new String[] {
                    new StringBuffer().append(labels[9]).append(" 1").toString(),
                    Integer.toString(param),
                    "0"
            });
        } else if (commandStep == 1) {
            if (!isAlreadyFriend(param)) {
                activeConnection.send(new String[] {
                        new StringBuffer().append(labels[14]).append(" 1").toString(),
                        userId,
                        Integer.toString(param)
                });
            }
        } else if (pageCount > 1) {
            // Request the neighbouring page
            if (pageIndex == 0 && commandStep == 2) {
                confirmOptions[8] = Integer.toString(pageIndex + 1);
            } else if (pageIndex == pageCount - 1 && commandStep == 2) {
                confirmOptions[8] = Integer.toString(pageIndex - 1);
            } else {
                if (commandStep == 2) confirmOptions[8] = Integer.toString(pageIndex - 1);
                if (commandStep == 3) confirmOptions[8] = Integer.toString(pageIndex + 1);
            }
            activeConnection.send(confirmOptions);
        } else {
            // With a single page there is nothing to request, so menuOpen stays clear and the
            // layer stays open.
            return;
        }
        // menuOpen stops key handling until it is cleared again.
        menuOpen = true;
        nextScreen = 0;
    }

    private boolean isAlreadyFriend(int id) {
        boolean found = false;
        // Shows the "already a friend" alert on the first match and returns true, so the caller
        // sends no friend request.
        for (int i = 0; i < friendIds2.length; i++) {
            if (id == friendIds2[i]) {
                found = true;
                setProfile(1, "提 示", "该玩家已经是你的好友了", null, "确 定", null, 0);
                nextScreen = 7;
                alertState = 1;
                break;
            }
        }
        return found;
    }

    private void handleNoteMenu() {
        if (commandStep == 0) {
            currentIndex = cachedIds[messageList.getSelectedIndex()];
            editMode = 1;
            openTextBox("编辑留言");
        } else if (commandStep == 1) {
            setProfile(1, "提 示", "删除此留言？", "确 定", null, "取 消", 2);
            nextScreen = 7;
        }
        // Both note options return to screen 21 on the notes tab. The dialog from option 1 sits
        // above it as layer 7.
        switchScreen(21);
        currentTab = 1;
    }

    private void deleteNote() {
        int idx = messageList.getSelectedIndex();
        messageList.remove(idx);
        try {
            RecordStore rs = RecordStore.openRecordStore("c", false);
            // messageTimes holds the record id in store "c" for each row, not a time value. The
            // delete must run while messageTimes still has idx.
            rs.deleteRecord(messageTimes[idx]);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        // These arrays run in parallel with messageList, so each one must drop the same idx or the
        // rows fall out of step. messageTimes is removed after the record delete above because the
        // delete reads messageTimes[idx].
        readFlags = removeBooleanAt(readFlags, idx);
        messageTimes = removeIntAt(messageTimes, idx);
        messageLists = removeVectorAt(messageLists, idx);
        messageTypes = removeIntAt(messageTypes, idx);
        friendNames = removeCharRowAt(friendNames, idx);
        cachedIds = removeIntAt(cachedIds, idx);
        messageTexts = removeCharRowAt(messageTexts, idx);
    }
}
