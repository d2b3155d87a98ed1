package unnamed;

import AIM.pkon.AppDisplayHolder;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public static int screenWidth = 160;
    public static int screenHeight = 136;
    public static GameState gameState = null;
    
    public long timeoutMillis = 72000L;
    public byte frameCounter;
    public long lastTime;   
    public long elapsed;
    
	private int currentUserId;
	
    private static boolean busy2;
    
    public int clientProfile;

    public GameScreen activeGame;
    
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int fontHeight = smallFont.getHeight();
    
    private static String[] menuLabels = {"登 陆", "注 册", "设 置", "帮 助", "离 开"};
    
    private static String clientVersion = "USP15";
    private boolean hasMore;
    
    private int menuState;
    
	public int connectMode = 1; // 长连接:0; 长连接替代方案:1; 短连接:2
    
    private String serverUrl2 = "socket://203.0.113.10:10000";
    private String serverAddress = "203.0.113.10:9339";
    private String proxyLibrary = "MGSProxy.dll";
    
    public ChatSession connection;
    public ChatSession currentSession;
    public ChatSession activeConnection;
    public static Image[] images;
    private boolean busy3;
    private boolean dirty;
    
    public static int screenId;
    public static int nextScreen;
    
    private int menuIndex;
    private int cursorIndex;
    private int editMode;
    private Form editForm;
    private TextBox chatBox;
    private ListView friendList;
    private ListView messageList;
    private InputPanel inputBox;
    
    private String[] labels;
    private String deviceId;
    private String loginPacket;
    private String[] pageTexts;
    private String[] listTexts;
    private String[] extraTexts;
    public int clientPort = 10003;
    private boolean isFemale;
    public String userId = "";
    private String nickname = "";
    private String nickname2;
    private String originalMessage;
    private String city;
    private String statusText;
    private int selectedIndex;
    private int currentIndex;
    private boolean hasInvites;
    private int inviteIndex;
    
    private int[] friendIds;
    private int feedbackIndex;
    private String[] feedbackTexts;

    private int[] friendIds2;
    private boolean flag;
    
    private boolean[] readFlags;
    private int[] messageTimes;
    
    private char[][] friendNames;
    private int[] cachedIds;
    private int[] messageTypes;
    private char[][] messageTexts;
     
    private Vector[] messageLists;
        
    private String[] confirmOptions;
    
    private int avatarIndex;
    private short[] avatarCodes;
    
    private String[] itemNames;
    private int badgeCount;
    private int cursorX;
    public int[][] gridItems;
    
    private boolean highlightVisible;
    
    public int currentPage;
    private int currentCell;

    private int lastSeatIndex = -1;
    public int lastSeatRow = -1;
    
    private String[] cachedFields = new String[4];
    private StringBuffer packetBuffer = new StringBuffer();
    
    private byte introTicks;
    public static int listHeight = 188;
    private String chatFlag = "0";
    
    public static boolean menuOpen;

    public String errorMessage = "";

    private static final String[] chatNames = {"聊天室", "宠物", "书城", "活动", "宠物"};
    private static final String[] friendMenu = {"我的好友", "我的资料", "我的宝箱", "短信好友", "公告栏"};
    private static final String[] shopMenu = {"商城", "冲值"};

    private int itemCount;
    
    public static int currentTab;
    public int profileLevel;
    
    public static int selectedOption;
    
    public int cursorScreenX;
    public int cursorScreenY;
    private static int listScrollY;
    private static int lastLineY;
    
    private void handleMessageOption() {
    	if(0 == selectedOption) {
            setProfile(1, "留言时间", new String(messageTexts[messageList.getSelectedIndex()]), null, "确 定", null, 0);
            nextScreen = 7;
		}
		else if(1 == selectedOption) {
		    currentIndex = cachedIds[messageList.getSelectedIndex()];
		    editMode = 2;
		    openTextBox("编辑留言");
		}
		else if(2 == selectedOption) {
            setProfile(1, "提 示", "删除此留言？", "确 定", null, "取 消", 2);
            nextScreen = 7;
		}
		else if(3 == selectedOption) {
            setProfile(1, "提 示", "删除所有留言？", "确 定", null, "取 消", 1);
            nextScreen = 7;
		}
		else if(4 == selectedOption) {
		    int j = messageList.getSelectedIndex();
		    
		    // A friend request is sent only for someone who is not already a friend. The screen
		    // closes either way.
		    if(!isAlreadyFriend(cachedIds[j])) {
		        activeConnection.send(new String[] {
                    labels[14] + " 1",
                    userId,
                    Integer.toString(cachedIds[j])
		        });
		    }
		    
		    nextScreen = 0;
		}
    }
    
    private void handleBoardOption() {
    	if(0 == friendList.getSelectedIndex()) {
    		if(0 == selectedOption) {
                editForm = new Form(GameConstants.FORM_TITLES[0]);
                editForm.append(new TextField("PK号", null, 11, TextField.NUMERIC));
			}
			else if(1 == selectedOption) {
			    // This option sends a request directly and builds no form. That is why the form
			    // commands below are skipped for it.
			    menuOpen = true;
			    confirmOptions = new String[] {
                    labels[14] + " 7",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "1",
                    "0"
			    };
			    activeConnection.send(confirmOptions);
			}
			else if(2 == selectedOption) {
                editForm = new Form(GameConstants.FORM_TITLES[2]);
                editForm.append(new TextField("昵称", null, 15, TextField.ANY));
                editForm.append(new ChoiceGroup("性别", Choice.EXCLUSIVE, new String[] {"不限", "女", "男"}, null));
                editForm.append(new ChoiceGroup("年龄", Choice.EXCLUSIVE, new String[] {"不限", "0-15", "16-22", "23-30", "31-40", "40以上"}, null));
                editForm.append(new TextField("所在城市", null, 10, TextField.ANY));
                editForm.append(new ChoiceGroup(null, Choice.EXCLUSIVE, new String[] {"全部用户", "仅限在线用户", "仅限离线用户"}, null));
			}

			if(1 != selectedOption) {
                editForm.addCommand(new Command("确 定", Command.SCREEN, 1));
                editForm.addCommand(new Command("返 回", Command.BACK, 1));
                editForm.setCommandListener(this);
                
                AppDisplayHolder.display.setCurrent(editForm);
			}
		}
		else {
			if(0 == selectedOption) {
                nextScreen = 0;
                // Same one-row offset: list row 0 is the board entry, so friend row n maps to
                // friendIds2[n-1].
                currentIndex = friendIds2[friendList.getSelectedIndex() - 1];
                
                editMode = 0;
                openTextBox("编辑留言");
			}
			else if(1 == selectedOption) {
			    nextScreen = 0;
			    menuOpen = true;
			    activeConnection.send(new String[] {
                    labels[9] + " 1",
                    Integer.toString(friendIds2[friendList.getSelectedIndex() - 1]),
                    "0"
                });
			}
			else if(2 == selectedOption) {
                setProfile(1, "提 示", new StringBuffer().append("删 除").append(friendList.getString(friendList.getSelectedIndex())).append('?').toString(), "确 定", null, "取 消", 1);
                nextScreen = 7;
			}
		}
    }
    
    private void openTextBox(String title) {
        // Messages are limited to 70 characters.
        chatBox = new TextBox(title, null, 70, TextField.ANY);
        chatBox.addCommand(new Command("发 送", Command.OK, 1));
        chatBox.addCommand(new Command("取 消", Command.BACK, 1));
        chatBox.addCommand(new Command("表 情", Command.ITEM, 1));
        chatBox.setCommandListener(this);
        AppDisplayHolder.display.setCurrent(chatBox);
    }
    
    private void handleFireKey(int key) {
    	if(key == Canvas.FIRE) {
    		int i = gridItems[currentPage][currentCell];
    		
    		if(0 == selectedOption) {
                connection.send(new String[] {
                    labels[9] + " 1",
                    Integer.toString(i),
                    Integer.toString(avatarCodes[avatarIndex])
                });
                nextScreen = 0;
             }
    		else if(!isAlreadyFriend(gridItems[currentPage][currentCell])) {
                connection.send(new String[] {
                    labels[14] + " 1",
                    userId,
                    Integer.toString(gridItems[currentPage][currentCell])
                });
                nextScreen = 0;
			}
    	}
    	else {
    		moveMenuSelection(key);
		}
    }

    private void handleSelectKey(int key, int gameWidth) {
		if(0 == profileLevel) {
		    if(-998 == key || Canvas.FIRE == gameWidth) {
		        if(null != friendIds) {
		            showSettings();
		        }
		        else if(feedbackTexts != null) {
		            // Feedback texts are shown one per key press. After the last one (for example
		            // the third of 3), the index returns to 0 and the array is dropped, so the
		            // next press leaves the dialog.
		            showFeedbackDialog();
		            feedbackIndex++;
		            
		            if(feedbackIndex == feedbackTexts.length) {
		                feedbackIndex = 0;
		                feedbackTexts = null;
		            }
		        }
		        else {
		            nextScreen = 0;
		        }
		    }
		}
	    else if(4 == profileLevel) {
	        if(-998 == key) {
                sendNextInvite("0");
	        }
	        else if(-999 == key) {
	            // hasInvites is set before the reply "1" goes out. The reply "0" leaves it
	            // unchanged.
	            hasInvites = true;
                sendNextInvite("1");
	        }
            else if(Canvas.FIRE == gameWidth) {
                currentSession.send(new String[] {
                    labels[9] + " 1",
                    Integer.toString(friendIds[inviteIndex]),
                    "0"
                });
            }
        }
	    else if(-998 == key) {
	        nextScreen = 0;
	    }
		else if(Canvas.FIRE == gameWidth) {
            switch(screenId) {
	            case 0:
	                shutdown();
	                AppDisplayHolder.midlet.destroyApp(false);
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
	                        // 1 and are shifted down by one to index friendIds2.
	                        selectedIndex = friendList.getSelectedIndex() - 1;
	                        currentSession.send(new String[] {
	                            labels[14] + " 2",
	                            userId,
	                            Integer.toString(friendIds2[selectedIndex]) 
	                        });
                    	}
                    	else if(1 == profileLevel) {
                    		// The in-memory message cache is cleared along with record store "c".
                    		// The exception is ignored, which also covers a store that does not
                    		// exist (RecordStoreNotFoundException is a RecordStoreException).
                    		messageList.removeAll();
                    		messageLists = null;
                    		messageTimes = null;
                    		readFlags = null;
                    		cachedIds = null;
                    		messageTypes = null;
                    		friendNames = null;
                    		messageTexts = null;
                    		
                            try {
								RecordStore.deleteRecordStore("c");
							} catch (RecordStoreException e) {
							}
                    	}
                    	else if(2 == profileLevel) {
                    		deleteNote();
                    	}
                    }
                	break;

                default:
                    break;
            }
		    
		    // nextScreen is reset after every case, including the exit case.
		    nextScreen = 0;
		}
    }

    private void advanceFlow() {
    	// nextScreen shifts the option before dispatch: 3 adds 1 and 1 adds 2. For example, option
    	// 0 with nextScreen 1 runs case 2.
    	if(3 == nextScreen) {
            selectedOption++;
		}
		else if(1 == nextScreen) {
	        selectedOption += 2;
		}
  
		switch(selectedOption) {
    		case 0:
                {
                    connection.send(new String[] {
                        labels[12] + " 4",
                        "3",
                        Integer.toString(lastSeatIndex + 1),
                        Integer.toString(lastSeatRow)
                    });
                    nextScreen = 0;
                    break;
                }
    		
	        case 1:
	            sendLogoutRequest();
	            nextScreen = 0;
	            break;
	            
	        case 2:
	            // With highlightVisible set, the seat choice is reset. Otherwise the player
	            // options are shown.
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
	        	flag = false;
	            // The option is forced to 1 before switching to screen 21, and the tab is set to 1
	            // after it.
	            selectedOption = 1;
	            switchScreen(21);
	            currentTab = 1;
	            break;
	
	        case 5:
	            connection.send(new String[] {
                    labels[9] + " 1",
                    userId,
                    Integer.toString(avatarCodes[avatarIndex])
	            });
	            nextScreen = 0;
	            break;
	            
	        case 6:
	            resetSession();
	            clearSettings();
	            switchScreen(0);
	            break;
            
			case 7:
			    AppDisplayHolder.sendCode("00000");
			    loadTextPage("help");
			    break;
			    
			default:
				break;
    	}
    }
    
    /**
     * Each step has its own try, so a failed quit request still lets the close run. Neither step
     * lets an exception escape.
     */
    private void resetSession() {
        try {
        	if(0 == connectMode && connection != null) {
        		connection.send(new String[] { 
        			labels[12] + " 4",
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
        
        // Only the long-connection mode drops the reference. In the HTTP modes the closed object
        // stays in connection.
        if(0 == connectMode) {
        	connection = null;
        }
        
        busy3 = false;
        activeGame = null;
        System.gc();
        // Later sends fall back to the current session.
        activeConnection = currentSession;
    }
    
    private void showSettingsForm() {
        switch(selectedOption) {
	    	case 0:
		        editForm = new Form(new StringBuffer().append("PK号:").append(userId).toString());
	    	    // Text longer than the field's maximum makes a MIDP TextField throw
	    	    // IllegalArgumentException. Here nickname2 is cut to the 15-character limit, and
	    	    // the same rule applies to the 50- and 18-character fields below.
	    	    editForm.append(new TextField("昵称:", nickname2.length() > 15? nickname2.substring(0, 15) : nickname2, 15, TextField.ANY));
	    	    
	    	    ChoiceGroup choiceGroup = new ChoiceGroup("性别:", Choice.EXCLUSIVE, new String[] {"女", "男"}, null);
	    	    choiceGroup.setSelectedIndex(isFemale ? 1 : 0, true);
	    	    
	    	    editForm.append(choiceGroup);
	    	    editForm.append(new TextField("所在城市:", city, 10, TextField.ANY));
	    	    editForm.append(new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"修改密码"}, null));
	    	    editForm.setCommandListener(this);
	    	    editForm.setItemStateListener(this);
	    	    
	    	    editForm.addCommand(new Command("确 定", Command.OK, 1));
	    	    editForm.addCommand(new Command("取 消", Command.BACK, 1));
	    	    AppDisplayHolder.display.setCurrent(editForm);
	    		break;
	    		
	    	case 1:        
		        String s1 = originalMessage.length() > 50? originalMessage.substring(0, 50) : originalMessage;

			    TextBox textBox = new TextBox("个性签名", s1, 50, TextField.ANY);
			    textBox.addCommand(new Command("确 定", Command.OK, 1));
			    textBox.addCommand(new Command("取 消", Command.BACK, 1));
			    textBox.setCommandListener(this);
			    AppDisplayHolder.display.setCurrent(textBox);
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
		        
		        // The value shown in the password field comes from nickname. "Save password" is
		        // pre-checked only when that value is non-empty.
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
			    AppDisplayHolder.display.setCurrent(editForm);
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
        		
        		AppDisplayHolder.display.setCurrent(chatBox);
        	}
        }
        else {
            int selection = cursorIndex;

            switch(action) {
                case 2:                    
                    // Action codes are the MIDP Canvas game actions: 2 LEFT, 5 RIGHT, 1 UP, 6
                    // DOWN, 8 FIRE. The cells form rows of 6 over indices 0..27, and the last row
                    // holds only 24..27. LEFT wraps inside its row: 24 goes to 27, and column 0
                    // goes to column 5 (for example 12 to 17).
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

                case 5:                  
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

                case 1:                   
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

                case 6:                    
                    // DOWN mirrors UP. Cells below 22 move one row down. Cells 22 and 23 go up to
                    // 4 and 5, and 24..27 go up to 0..3.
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

                case 8:
                    {
                    	// The code always has two digits after the slash: 7 becomes "/07" and 15
                    	// becomes "/15".
                    	String s = (cursorIndex < 10 ? "/0" : "/") + cursorIndex;
                    	
                        if(chatBox == null) {
                            connection.send(new String[] {
                                labels[8] + " 3",
                                Integer.toString(currentUserId),
                                "1",
                                s
                            });
                            switchScreen(4 == editMode? 7 : 6);
                        }
                        else {
                        	// The code is appended at the end of the text already typed, and the
                        	// text box is shown again.
                        	chatBox.insert(s, chatBox.size());
                        	AppDisplayHolder.display.setCurrent(chatBox);
                        	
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

            // The screen position is recomputed only when the index actually changed.
            if(cursorIndex != selection) {
                setCursorFromIndex(cursorIndex);
            }
        }
    }

    private void handleCodeKey(int key, int gameHeight) {
        if(-998 == key) {
        	if(3 == editMode) {
                switchScreen(6);
        	}
        	else {
                switchScreen(7);
        	}
		}
		else if((key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM8 && isDigitKey(key)) || Canvas.FIRE == gameHeight) {
            connection.send(new String[] {
                labels[8] + " 3",
                "0",
                "0",
                Integer.toString(getSelectedIndex2() + 1),
            });
            resetInput();
            
            if(3 == editMode) {
                switchScreen(6);
            }
            else {
                switchScreen(7);
            }
			}
		else {
			handleOptionKey(gameHeight);
		}
    }
    
    // Grid of 7 columns, 24 pixels per cell
    private void setCursorFromIndex(int i) {
        // Worked example: index 10 gives x = 3*24+6 = 78 and y = 1*24+26 = 50.
        cursorScreenX = (i % 7) * 24 + 6;
        cursorScreenY = (i / 7) * 24 + 26;
    }

    private void handleListKey2(int key, int action) {
        if(key == -999) {
        	connection.send(new String[] {
        	    labels[12] + " 4",
        	    "3",
        	    Integer.toString(lastSeatIndex + 1), 
        	    Integer.toString(lastSeatRow)
        	});
        	
            highlightVisible = false;
            switchScreen(2);
        }
        else if(key == -998) {
            // The logout request goes out before resetSession() closes the connection it uses.
            sendLogoutRequest();
            highlightVisible = true;
            resetSession();
            switchScreen(0);
        }
        else {
            inputBox.handleKey(action);
        }
    }
    
    private void sendLogoutRequest() {
		// The seat index is sent one-based. Afterwards both seat fields go back to -1, so a
		// repeated call sends "0" and "-1".
		connection.send(new String[] {
		    labels[12] + " 4",
		    "1",
		    Integer.toString(lastSeatIndex + 1), 
		    Integer.toString(lastSeatRow)
		});
		lastSeatRow = -1;
		lastSeatIndex = -1;
	}
	
	private void handleScrollKey(int key, int action) {
        if(key == -998) {
            if(screenId == 6) {
                switchScreen(3);
            }
            else if(activeGame != null) {
                switchScreen(2);
            }
            else {
                busy3 = false;
                switchScreen(26);
                connection.close();
            }
        }
        else if(key == -999) {
            nextScreen = 1;
        }
        else if(action == Canvas.UP) {
            // listScrollY is a non-positive offset. One step is three quarters of the view, so
            // with listHeight 188 that is (188>>2)*3 = 141 pixels. UP clamps at 0, the top of the
            // content.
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
	
	private void handleBrowseKey(int key, int action) {
        if(key == -998) {
            if(avatarIndex == 18) {
                switchScreen(26);
            }
            else {
                switchScreen(1);
            }

            return;
        }
        
        // Digit keys are ignored on this screen.
        if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            return;
        }

        // badgeCount is the selected item, kept within 0..itemCount-1. cursorX is the first item
        // of a window of 8 (cursorX..cursorX+7), and the window shifts by 4 when the selection
        // leaves it. Every move resets introTicks.
        switch(action) {
	        case 1:
	            badgeCount -= 4;
	
	            if(badgeCount < 0) {
	                badgeCount = 0;
	            }
	            else if(badgeCount < cursorX) {
	                cursorX -= 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case Canvas.LEFT:
	            badgeCount--;
	
	            if(badgeCount < 0) {
	                badgeCount = 0;
	            }
	            else if(badgeCount < cursorX) {
	                cursorX -= 4;
	                
	                if(cursorX < 0) {
	                    cursorX = 0;
	                }
	            }
	
	            introTicks = 0;
	            break;
	
	        case Canvas.RIGHT:
	            badgeCount++;
	
	            if(badgeCount > itemCount - 1) {
	                badgeCount--;
	            }
	            else if(badgeCount > cursorX + 7) {
	                cursorX += 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case 6:
	            badgeCount += 4;
	
	            if(badgeCount > itemCount - 1) {
	                badgeCount = itemCount - 1;
	            }
	
	            if(badgeCount > cursorX + 7) {
	                cursorX += 4;
	            }
	            
	            introTicks = 0;
	            break;
	
	        case Canvas.FIRE:
	        	if(hasMore) {
                    // Avatar 18 skips game creation, but the session is still released. The back
                    // key likewise sends avatar 18 to screen 26 instead of screen 1.
                    if(avatarIndex != 18) {   
                        try {
                            activeGame = createGameScreen(avatarCodes[avatarIndex]);
                            // The menu images are dropped after the game object exists and before
                            // it starts. A failure while creating or starting it is kept in
                            // errorMessage, and releaseSession() still runs.
                            clearImageCache();
                            activeGame.start();
                        }
                        catch(Exception e) {
                            errorMessage = e.getMessage();
                        }
                    }
                    
                    releaseSession();
	        	}
	        	else {
	            int port = clientPort;
	            // Login packet, fields separated by FS characters
	            packetBuffer.setLength(0);
	            // Layout: label, space, port, then after each FS: 4, deviceId, 2, 176, 208, the
	            // pixel width of one CJK character in smallFont, fontHeight, clientVersion. The
	            // packet ends with CR.
	            packetBuffer.append(labels[0]).append(' ').append(port)
	            .append('\u001c').append(4).append('\u001c').append(deviceId);
	            
	            if(connectMode > 0){
	                // In the HTTP modes (1 and 2) a 'W' is glued onto the end of deviceId, inside
	                // the same field.
	                packetBuffer.append('W');
	            }
	            
	            loginPacket = packetBuffer.append('\u001c').append(2)
	            .append('\u001c').append(176).append('\u001c')
	            .append(208).append('\u001c').append(smallFont.charWidth('\u52c7'))
	            .append('\u001c').append(fontHeight).append('\u001c').append(clientVersion)
	            .append('\r').toString();
	            
	            setOverlay(true);
	            
	            // Any previous session is closed before it is replaced.
	            if(null != currentSession) {
	                currentSession.close();
	            }
	            
            	if(connectMode > 0){
                     boolean flag = true;
                     String actionUrl = serverAddress;
                     String newURL = proxyLibrary;
                     if(connectMode == 2)
                     {
                         flag = false;
                         newURL = "";
                         packetBuffer.setLength(0);
                         actionUrl = packetBuffer.append("http://").append(serverAddress).append('/').append(proxyLibrary).toString();
                     }
                     
                     currentSession = new HttpChatSession(actionUrl, newURL, loginPacket, this, flag);
                     // All three session fields now refer to the new session, so later sends from
                     // either path go through it.
                     activeConnection = connection = currentSession;
                     String channel = "PKZoo_Nokia_Series60_Chs";
                     setOverlay(true);

                     // Each element after the first joins the value for one request with CR and
                     // the label of the next one. This one send carries several chained requests.
                     currentSession.send(new String[] {
                         labels[1] + ' ' + channel,
                         new StringBuffer().append(deviceId).append('\r').append(labels[4])
                         .append(' ').append(userId).toString(),
                         new StringBuffer().append(nickname).append('\r').append(labels[9]).append(" 2").toString(),
                         new StringBuffer().append(userId).append('\r').append(labels[9]).append(" 1").toString(),
                         userId,
                         "0"
                     });
            	}
            	else{
            		// 如果不需要使用代理
	                if(serverUrl2.equals("")) {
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
     * entries. Other slots keep their images.
     */
    private void clearImageCache() {
        images[1] = null;
        images[2] = null;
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
}
