package unnamed;
import AIM.pkon.AppDisplayHolder;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas: it takes key input for each screen, switches between screens through switchScreen,
 * and tracks the player's seat at the game tables.
 */
public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
	
	public static int baseSize = 136;
	public long elapsedTime = 0L;
	public byte flags;
	public long lastTickTime;
	public long lastActionTime;
	public byte pendingAction2 = 0;
	private static boolean initialized;
	private static int frameCounter;
	public int cursorPos;
	public static final int fontHeight = GameCanvas.font.getHeight();
	private static String[] loginMenu = {"登 陆", "注 册", "设 置", "帮 助", "离 开"};
	private boolean optionsMenuEnabled;
	private int connectState;
	private String socketUrl = "socket://203.0.113.1:10000";
	private String serverAddress = "203.0.113.1:9339";
	public NetClient connection;
	public NetClient currentSession;
	public static Image[] images;
	private boolean active;
	private boolean isDirty;
	private boolean dirty;
	public int alertState;
	public static int screenId;
	public static int nextScreen;
	private int menuIndex;
	private int cursorIndex;
	public int selectedOption;
	private int animTick;
	private int editMode;
	private TextPanel listPanel;
	private TextPanel bookList;
	private Form editForm;
	private Vector[] pageVectors = new Vector[2];
	private String[] labels;
	private String[] extraFields;
	private int contactMode;
	public int currentValue;
	public String userId = "";
	private String nickname = "";
	private Calendar birthCalendar;
	private int rank;
	private String statusText;
	private int requestMode;
	private String inputText;
	public String coins;
	private String messageText;
	private int pageCount;
	private int pageIndex;
	private String[] confirmOptions;
	private int avatarIndex;
	private int pageStart;
	private String[] extraLabels;
	private int badgeCount;
	private int cursorX;
	private boolean isStoreOpened;
	/**
	 * Indexed [table][seat]. A negative entry is an empty seat; any other value is compared with
	 * the numeric userId to find the player's own seat.
	 */
	public int[][] gridItems;
	public int[][] seatLocked;
	private boolean highlightVisible;
	private int seatPageStart;
	public int currentPage;
	private int currentCell;
	/**
	 * Both stay at -1 until a seat is taken. Every check tests lastSeatRow >= 0 before indexing
	 * with them or parsing userId.
	 */
	private int lastSeatIndex = -1;
	public int lastSeatRow = -1;
	private long lastDigitTime;
	/**
	 * Two-digit table number being typed: the tens digit, plus the ones digit once it arrives.
	 */
	private int pendingDigits;
	private String[] textSlots = new String[4];
	private byte introTicks;
	private Graphics canvasGraphics;
	private int savedAvatarIndex;
	public SeatListModel listModel;
	public static byte[][] imageData;
	private Vector[] activeLists;
	private int scrollOffset;
	public static int cursorX2;
	public static int cursorY;
	public static int menuBoxHeight;
	public int cursorScreenX;
	public int cursorScreenY;
	public int cursorWidth;
	public int cursorHeight;
	private static short sessionTicks;
	
	private static final String[] chatNames = {"聊天室", "宠物", "书城", "活动", "宠物"};
	private static final String[] friendMenu = {"我的好友", "我的资料", "我的宝箱", "短信好友", "公告栏"};
	private static final String[] shopMenu = {"商城", "冲值"};
	private static final String[] helpMenu = {"新手教学", "官方网站", "联系客服"};
	public static int menuCursor =0;
	
	/**
	 * Decodes only slots that are still null, so it costs nothing after the first call. Entries
	 * below index 3 are never created here.
	 */
	private void loadImages() {
        for (int i = 3; i < images.length; i++) {
            if (images[i] == null) {
                images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
            }
        } 
    }
	
	private void handleMainKey2(int keyCode, int gameAction) {
        // With -999 and -998 handled above, number keys 1 to 9 do nothing on this screen.
        if (keyCode == -999) {
            if (optionsMenuEnabled) {
                nextScreen = 1;
            }
        } else if (keyCode == -998) {
            switchScreen(0);
        } else if ((keyCode < Canvas.KEY_NUM1 || keyCode > Canvas.KEY_NUM9)) {
            switch (gameAction) {
                case Canvas.UP: //向上               
                    // The avatar grid is 4 wide with indices 0..17, and 12 are visible from
                    // pageStart. UP from the top row leaves the grid.
                    avatarIndex -= 4;
                    if (avatarIndex < 0) {
                        avatarIndex = 0;
                        switchScreen(0);
                    } else if (avatarIndex < pageStart) {
                        pageStart -= 4; //移动4个
                    }
                    introTicks = 0;
                    badgeCount = 0;
                    cursorX = 0;
                    break;
                case Canvas.LEFT: //向左
                    avatarIndex--;
                    if (avatarIndex < 0) {
                        avatarIndex = 0;
                    } else if (avatarIndex < pageStart) {
                        pageStart -= 4; //移动4个
                        if (pageStart < 0) {
                            pageStart = 0;
                        }
                    }
                    introTicks = 0;
                    badgeCount = 0;
                    cursorX = 0;
                    break;
                case Canvas.RIGHT: //向右
                    avatarIndex++;
                    if (avatarIndex > 17) {
                        avatarIndex--;
                    } else if (avatarIndex > pageStart + 11) {
                        // Scroll by one row so the cursor stays within pageStart..pageStart+11.
                        pageStart += 4; //移动4个
                    }
                    introTicks = 0;
                    badgeCount = 0;
                    cursorX = 0;
                    break;
                case Canvas.DOWN: //向下
                    avatarIndex += 4;
                    if (avatarIndex > 17) {
                        avatarIndex = 17;
                    }                    
                    if (avatarIndex > pageStart + 11) {
                        pageStart += 4; //移动4个
                    }
                    introTicks = 0;
                    badgeCount = 0;
                    cursorX = 0;
                    break;
                case Canvas.FIRE:
                    flags = 4;
                    // Over 1800 opens screen 30, 1 to 1799 gives screen 31, and anything else
                    // gives 32. Screens 31 and 32 are set directly, so switchScreen's resets are
                    // not run.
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
	
	private void handleRoomMenuKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            switchScreen(0);
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    // Cursor rows are 4 wide, as in the avatar grid. UP from the first row returns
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

                    if (menuCursor > chatNames.length - 1) {
                        menuCursor = chatNames.length - 1;
                    }
                    break;
                case Canvas.DOWN:
                	menuCursor += 4;

                    if (menuCursor > chatNames.length - 1) {
                        menuCursor = chatNames.length - 1;
                    }
                    break;
                case Canvas.FIRE:
                    switch (menuCursor) {
                        case 0: //聊天室
                        	flags = 0;
                        	if(elapsedTime  >  1800L) {
                           	 // 18 is one past the last avatar index that handleMainKey2 allows.
                           	 avatarIndex  = 18;
                           	 badgeCount = 0;
                        		switchScreen(30);
                        	} else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                            break;
                        case 4:
                        	flags = 1;
                            if(elapsedTime  >  1800L) {
	              	 	    String chatMessage = serverUrls[10]+ userId;
	              	 		showNotice(chatMessage, (String)null, (String)null);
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
                        	flags = 2;
                        	if(elapsedTime  >  1800L) {
                        		switchScreen(21);                      
                            } else if(elapsedTime  > 0L && elapsedTime < 1800L) {
                               	 screenId = 31;
                               } else screenId = 32;
                        	break;
                        case 3: //短信好友
                        	flags = 3;
                        	if(elapsedTime  >  1800L) {
                        		new Dialog(this);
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
        	if (optionsMenuEnabled) {
                nextScreen = 1;
            }
        } else if (keyCode == -998) {
            //退出游戏
            showConfirmDialog(1, "提 示", "您确定要退出齐战营游戏吗？", "确 定", null, "取 消", 1);
            // Set after the dialog call. switchScreen keeps a nextScreen of 7, so the pending exit
            // survives a screen change.
            nextScreen = 7;
        } else {
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.DOWN:
                    listPanel.handleInput(gameAction);
                    break;
                case Canvas.LEFT:
                    if (selectedOption > 0) {
                        selectedOption--;
                        placeCursorOnSlot(selectedOption);
                    }
                    break;
                case Canvas.RIGHT:
                    // selectedOption runs 0..4, one slot per FIRE target below.
                    if (selectedOption < 4) {
                        selectedOption++;
                        placeCursorOnSlot(selectedOption);
                    }
                    break;
                case Canvas.FIRE:
                    switch (selectedOption) {
                        case 0:
                        	// Restores the avatar chosen earlier and scrolls back to the top
                        	// before the avatar screen opens.
                        	avatarIndex = savedAvatarIndex;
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
		
		// An occupied seat opens the player menu, while an empty one is a request to sit down.
		if (gridItems[currentPage][currentCell] >= 0) {
			
			setMenuItems(new String[] { "查看信息", "加为好友" }, true);
	        nextScreen = 5;
		
	        //固定坐标
		       int px = 27 + currentCell * 20;
	            int py = 65 + currentPage % 8 * 23;
	            int col = currentPage % 6;
	            if (col == 4 || col == 5) {
	                py -= menuBoxHeight;
	            }
	            cursorX2 = px;
	            cursorY = py;
	        
	        cursorX2 = px;
            cursorY = py;
		} else {
			
			 // The player is first logged out of any seat they already hold before the new one is
			 // requested.
			 if (lastSeatRow >= 0 && gridItems[lastSeatIndex][lastSeatRow] == Integer.parseInt(userId)) {
	                sendLogoutRequest();
	            }
            lastSeatIndex = currentPage;
            lastSeatRow = currentCell;
            // The table number is sent 1-based and the seat number 0-based.
            connection.send(new String[] { labels[12] + " 4", "2", Integer.toString(lastSeatIndex + 1), Integer.toString(lastSeatRow) });
            nextScreen = 0;
		}
	}
	
	private void handleSeatKey(int keyCode, int gameAction) {
        String q_enter2;
        if (pendingAction2 == 1) {
            q_enter2 = labels[14] + " 12";

        	confirmOptions = new String[] { q_enter2, userId, nickname, "2000" };
            connection.send(confirmOptions);
            coins = coins + 2000;
            pendingAction2 = 0;
        }
        if (keyCode == -999) {
            // The option list depends on whether the player holds the last seat they took. Only an
            // unlocked seat (0) offers the agree-to-start entry.
            if (lastSeatRow >= 0 && gridItems[lastSeatIndex][lastSeatRow] == Integer.parseInt(userId)) {
                if (seatLocked[lastSeatIndex][lastSeatRow] == 0) {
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
            // From the table list this leaves the room. From seat view it only returns to the
            // table list.
            if (highlightVisible) {
                if (lastSeatRow >= 0 && gridItems[lastSeatIndex][lastSeatRow] == Integer.parseInt(userId)) {
                    sendLogoutRequest();
                }
                releaseSeat();
                // Only a sessionTicks value of exactly 18000 leads to screen 26. Every other value
                // closes the records and goes to the main screen.
                if (sessionTicks == 18000) {
                    switchScreen(26);
                } else {
                    closeRecords();
                    switchScreen(0);
                }
                
            } else {
                highlightVisible = true;
                listModel.resetView();
                listModel.redraw();
            }
            
        } else if (highlightVisible) {
            handleSeatNumberInput(keyCode, gameAction);
        } else {
        	handleSeatNav(gameAction);
        }
    }

    private void handleSeatNav(int gameAction) {
        if (gameAction == Canvas.LEFT) {
            if (currentCell > 0) {
                currentCell--;
                listModel.setSelected(currentCell);
            }
        } else if (gameAction == Canvas.RIGHT) {
            // currentCell stays within 0..rowCount-1.
            if (currentCell < listModel.rowCount - 1) {
                currentCell++;
                listModel.setSelected(currentCell);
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
                // A number above itemCount is dropped without moving the selection.
                if (pendingDigits <= listModel.itemCount) {
                    currentPage = pendingDigits - 1;
                    // Tables are paged 8 at a time, so the page start is rounded down to a
                    // multiple of 8.
                    seatPageStart = (currentPage / 8) * 8;
                    moveCursorTo(3, 4);
                }
                // Zero ensures the next digit always starts a new number.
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
                currentPage += step;
                // UP and DOWN step one table and stay within 0..itemCount-1.
                if (currentPage >= listModel.itemCount) {
                    currentPage = listModel.itemCount - 1;
                } else if (currentPage < 0) {
                    currentPage = 0;
                }
                seatPageStart = (currentPage / 8) * 8;
                listModel.redraw();
                cursorPos = currentPage;
            }
        }
    }

    private void resetSeatSelection() {
        currentCell = 0;
        // Assumes every table has as many seats as table 0. It picks the first empty seat, or seat
        // 0 if the table is full.
        int length = gridItems[0].length;
        for (int i = 0; i < length; i++) {
            if (gridItems[currentPage][i] < 0) {
                currentCell = i;
                break;
            }
        }
        highlightVisible = false;
        listModel.clearSelection();
        listModel.setSelected(currentCell);
    }

	public void switchScreen(int screen) {
        // screenId still holds the screen being left, because it is only updated at the end.
        if (screenId == 3) {
            clearSession();
        }

        // 7 marks a pending exit confirmation and must not be cleared here.
        if (nextScreen != 7) {
            nextScreen = 0;
        }
        menuIndex = 0;
        animTick = 0;

        switch (screen) {
            case 0://游戏主界面
            	loadImages();
                menuCursor = 0;
                if (optionsMenuEnabled) {
                    setMenuItems(new String[]{"个人信息更改", "修改签名", "更新头像", "切换用户", "关于"}, true);
                }
                String scrollText = "";
                if (extraFields != null && extraFields.length > 0) {
                    // The cast to int can give a negative value, and the unsigned shift makes it
                    // non-negative so the modulo is a valid index. The tip shown therefore changes
                    // with the clock.
                    scrollText = extraFields[(((int) System.currentTimeMillis() >>> 1) % extraFields.length)];
                }
                listPanel.setText(scrollText);
                placeCursorOnSlot(selectedOption);
                // The cursor is a square the size of images[24].
                cursorHeight = cursorWidth = images[24].getWidth();
                break;
            case 1:
            	loadImages();
                // Example: with a fontHeight of 16 the cursor is 72 by 22 at x = 70.
                cursorWidth = (fontHeight << 2) + 8;
                cursorHeight = fontHeight + 6;
                cursorScreenX = 106 - (fontHeight << 1) - 4;
                cursorScreenY = 68;
                badgeCount = 0;
                cursorX = 0;
                break;
            case 2:
            	clearSession();
            	// Runs once per run of the app. Record 4 of store "a" is set to 1, and the help
            	// text is shown. openRecordStore with false does not create the store, so a
            	// missing store or record is skipped silently.
            	if (!isStoreOpened) {
                    isStoreOpened = true;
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
                    listModel.resetView();
                    listModel.redraw();
                } else {
                    listModel.clearSelection();
                    listModel.setSelected(currentCell);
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
                changeTab(defaultTab);
                break;
            case 9:
                cursorHeight = 20;
                cursorWidth = 20;
                setCursorFromIndex(cursorIndex);
                break;
            case 13:
                cursorHeight = 38;
                cursorWidth = 38;
                placeCursorInGrid(0);
                break;
            case 19:
            	 drawStarRating(canvasGraphics);
            	 drawBottomBar(canvasGraphics, true, true);
            	break;
            case 15:
                cursorHeight = 38;
                cursorWidth = 38;
                // currentValue is 1-based and the grid index 0-based.
                menuIndex = currentValue - 1;
                placeCursorInGrid(menuIndex);
                break;
            case 21:
            	Image[] loveIconImage = new Image[2];
            	loveIconImage[0] = images[65];
            	loveIconImage[1] = images[56];
            	
            	
            	setupItems(0, 0, 176, 188, new int[]{0, 1}, loveIconImage);
            	activeLists = pageVectors;
            break;
            case 22:
                // Paging entries appear only where a previous or next page exists.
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
                avatarIndex = 0;
                break;
            case 23:
                setMenuItems(new String[]{"回 复", "删 除"}, true);
                break;
        }
        dirty = false;
        screenId = screen;
        // screenId is assigned before the repaint so that the next paint draws the new screen.
        alertState = isDirty ? 2 : 1;
        repaint();
    }

    private void handleEditKey(int keyCode, int gameAction) {
        if (keyCode == -998) {
            // On screen 13 this returns to the edit form without sending anything.
            if (screenId == 13 ) {
                AppDisplayHolder.display.setCurrent(editForm);
            } else {
                switchScreen(0);
            }
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    // The grid holds 10 cells: rows 0-3 and 4-7, then 8-9. UP from 0 or 1 wraps to
                    // 8 or 9, and UP from 2 or 3 wraps to 6 or 7.
                    if (menuIndex < 2) {
                        menuIndex += 8;
                    } else if (menuIndex < 4) {
                        menuIndex += 4;
                    } else {
                        menuIndex -= 4;
                    }
                    break;
                case Canvas.LEFT:
                    // Column 0 wraps to column 3 on the full rows. On the last row 8 and 9 switch
                    // places.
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
                	// Column 3 wraps to column 0, and 9 goes back to 8.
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
                    // This is the reverse of UP: 8 and 9 go to 0 and 1, and 6 and 7 go to 2 and 3.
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
                        String q_enter;
                        
                        String sex;
                        // Form items are read by position, so changing their order in editForm
                        // changes what is sent.
                        if (((ChoiceGroup)editForm.get(2)).isSelected(1)) {
                        	sex = "1";
                        } else {
                        	sex = "0";
                        }                     
                                             
                        birthCalendar = Calendar.getInstance();
                        birthCalendar.setTime(((DateField)editForm.get(3)).getDate());
                        setOverlay(true);
                        // The chosen grid cell is sent 1-based as the avatar number, and the form
                        // is dropped once the request is sent.
                        q_enter =  labels[5]+ ' ' + ((TextField)editForm.get(0)).getString();
                        currentSession.send(new String[] { q_enter, 
                        							((TextField)editForm.get(1)).getString(), sex,
                        							formatBirthday(birthCalendar), "", 
                        							((TextField)editForm.get(5)).getString(), Integer.toString(menuIndex+1), 
                        							((TextField)editForm.get(4)).getString(), ""});
                        editForm = null;
                    } else {
                        rank = menuIndex + 1;
                        // Sends a request only when the chosen value differs from currentValue.
                        if (currentValue != rank) {
                            currentSession.send(new String[] { labels[6]+" 2", userId, "", nickname, "", "", "", "", "", Integer.toString(rank), "", "" });
                            requestMode = 2;
                        }
                        switchScreen(0);
                    }
                    break;
                default:
                    break;
            }
            // The cursor moves only after a direction key, since FIRE may already have left this
            // screen.
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                placeCursorInGrid(menuIndex);
            }
        }
    }  

}
