package unnamed;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import AIM.pkon.AppDisplayHolder;

public class GameCanvas extends Canvas implements CommandListener,
        ItemStateListener, Runnable, GameConstants, PlayerListener {

    public static int viewWidth = 160;
    public static int viewHeight = 136;

    public static Player2 painter = null;
    public long idleTimeout = 72000L;
    public byte flags;
    public long startTime;
    public long lastTime;
    public int cursorPos;
    public int frameCounter;

    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = smallFont.getHeight();

    private static String[] mainMenuLabels = { "登 陆", "注 册", "设 置", "帮 助", "离 开" };

    public int connectMode = 1;

    private String serverUrl = "http://127.0.0.1:8081/lgsip";

    private String serverUrl2 = "socket://203.0.113.10:10000";

    private String gatewayAddress = "203.0.113.10:9339";

    public ChatSession currentSession;

    public static Image[] images;

    private AvatarImage[] avatars = new AvatarImage[12];

    private boolean hasSelection;

    public int alertState;

    public static int screenId;

    public static int nextScreen;

    private int menuIndex;

    private ListView bookList;

    private ChatPanel messageList;
    private String[] labels;
    private int accountSlot;
    private String[] helpTexts;
    private String[] promptTexts;
    public int currentValue;
    public String userId = "";

    private Vector[] messageLists;
    private int avatarIndex;
    private short[] avatarCodes;
    private String[] nameList;
    private int badgeCount;

    private int cursorX;
    public int[][] gridItems;
    public int[][] levelValues;
    private String[][] levelNames;
    private boolean highlightVisible;
    private int firstVisibleRow;
    public int currentPage;

    private int currentCell;

    private String[] cachedFields = new String[4];

    private int scrollOffset;

    private String chatFlag = "0";
    public ListModel listModel;

    private static final String[] chatNames = { "聊天室", "宠物", "书城", "活动", "宠物" };

    public static int currentTab;

    private int pendingCount;

    private int viewY;

    private int contentWidth;

    private int contentLimit;

    private int headerHeight;

    private int[] itemXs;

    private int[] itemYs;

    private int[] itemStates;

    private Image[] itemIcons;

    private Vector[] activeLists;

    public boolean textOverflows;

    private int dialogState;

    private String labelText;

    private String labelSubText;

    private TextScroller textScroller;
    public int profileLevel;

    private int profileId;

    private int titleX = 15;

    private int titleY = 29;
    private String profileName;

    private String profileSignature;

    private String profileLocation;

    private String profileTag;

    private String profileGuild;

    public static int cursorX2;

    public static int cursorY;

    private static int menuWidth;

    private static int menuRowHeight = fontHeight + 6;

    public static int menuBoxWidth;

    public static int menuBoxHeight;

    private static int menuFirstRowY;

    public static String[] menuItems;

    public static int commandStep;

    private int visibleOptions;

    private int optionStart;

    private int optionSelection;

    private int optionTextWidth;

    private String[] optionItems;

    private int optionTextX;

    private int optionScrollX;

    public int cursorScreenX;

    public int cursorScreenY;

    public int cursorWidth;

    public int cursorHeight;

    private void drawInfoPanel(Graphics g) {
        int i = 108;
        int j = 14;
        if (alertState > 0) {

            drawBackdrop(g);
            g.drawImage(images[35], 3, 1, 20);

            g.setClip(19, 15, 63, 15);

            // The 15-pixel-high clip shows one row of a strip with a 16-pixel pitch. avatarIndex 2
            // moves the strip up 32 pixels.
            g.drawImage(images[79], 50, 15 - avatarIndex * 16, 1 | 0x10);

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


            g.drawImage(images[61], i, j, 0);
            g.drawImage(images[62], i, j, 0);
            // This 5x5 clip shows a single 5-pixel cell. The image is shifted left by badgeCount *
            // 5 so cell badgeCount lands in the window.
            g.setClip(i + images[61].getWidth() - 5 - 1, j + images[61].getHeight()
                    - 5 - 2, 5, 5);
            g.drawImage(images[68], i + images[61].getWidth() - badgeCount * 5 - 1 - 5, j
                    + images[61].getHeight() - 2 - 5, 0);
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[42], i + 36, j, 20);
            g.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
            g.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5]
                    .getHeight(), 20);
            g.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);

            // At most 8 rows are drawn. Each row's y is 51 + (k % 8) * 14, so k = 10 draws at 79.
            // The translate is undone right after paintItem.
            for (int k = firstVisibleRow; k < firstVisibleRow + 8
                    && k < listModel.count; k++) {
                int l = 0;
                int k1 = 51 + k % 8 * 14;
                g.translate(l, k1);
                listModel.paintItem(g, k);
                g.translate(-l, -k1);
            }

            for (int i1 = 0; i1 < listModel.size; i1++) {
                // Level 1 reads source x 0 and level 3 reads x 32, so levelValues entries used
                // here must be 1 or more.
                if (gridItems[cursorPos][i1] >= 0)
                    drawImageRegion(g, 3 + i1 * 20 + 77 + 1, 51, getIcons()[55], 16 * (levelValues[cursorPos][i1] - 1), 0, 16, 16);
            }

            if (gridItems[currentPage][currentCell] >= 0) {
                String s = levelNames[currentPage][currentCell];
                g.setColor(0);

                short a6 = avatarCodes[0];
                short a2 = avatarCodes[1];
                short a3 = avatarCodes[2];
                short a1 = avatarCodes[3];
                short a4 = avatarCodes[4];
                short a5 = avatarCodes[5];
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
        drawBar(g, 30, 165);
        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);
        g.setColor(0);
        g.setColor(0xffffff);
        // Ten avatars sit in 4 columns on a 28-pixel pitch. For example, i = 5 lands at (65, 94).
        // avatars[0..9] must be non-null.
        for (int i = 0; i < 10; i++) {
            int j = i % 4 * 28 + 37;
            int k = (i >> 2) * 28 + 66;
            g.drawRect(j, k, 18, 18);
            if (i == menuIndex) {
                g.drawImage(images[23], j - 3, k - 3, 0);
            }
            avatars[i].draw(g, j + 1, k + 1);
        }

    }

    private void placeCursorOnSlot(int i) {
        // The x offset is 176 - 161 = 15 plus one image width per slot.
        cursorScreenX = i * images[24].getWidth() + 176 - 161;
        cursorScreenY = 41 - images[24].getHeight();
    }

    private void placeCursorInGrid(int i) {
        // This uses 4 columns on a 42-pixel pitch, so i = 5 gives (48, 88).
        cursorScreenX = i % 4 * 42 + 6;
        cursorScreenY = (i >> 2) * 42 + 46;
    }

    public void moveCursorTo(int i, int j) {
        int k = 18;
        // Rows use the same 14-pixel pitch as the list in drawInfoPanel, wrapping every 8 pages.
        int l = 46 + currentPage % 8 * 14;
        cursorScreenX = k + i;
        cursorScreenY = l + j;
    }

    private static void showAlert(String s) {
        Alert alert = new Alert("提 示", s, null, AlertType.INFO);

        AppDisplayHolder.display.setCurrent(alert);
    }

    // Reads a "host:port" pair, encodes it into 6 bytes and stores it in record 8 when it changed.
    private boolean syncKeyRecord() {
        // Only the masked first number fills bytes 0 to 3, lowest byte first. Bytes 4 and 5 keep
        // only the low 16 bits of the masked second number, high byte first.
        boolean flag = false;
        byte abyte0[] = readResource(serverUrl);
        if (abyte0 != null) {
            String s = new String(abyte0);
            // A value without ':' makes indexOf return -1, so substring(0, -1) throws. Non-numeric
            // parts make parseInt throw. Neither exception is caught here.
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
                // With createIfNecessary false, a missing store "a" throws
                // RecordStoreNotFoundException, so nothing is written and the method returns
                // false.
                RecordStore recordstore = RecordStore.openRecordStore("a", false);
                byte abyte2[] = recordstore.getRecord(8);
                int j1 = 0;
                // Bytes are compared only when the stored record is exactly 6 bytes long. The loop
                // stops at the first differing byte, so j1 == 6 means the two records are
                // identical.
                if (abyte2.length == 6) {
                    for (; j1 < 6 && abyte2[j1] == abyte1[j1]; j1++)
                        ;
                }
                // The record and serverUrl2 change, and true is returned, only when the stored
                // bytes differ or have another length.
                if (abyte2.length != 6 || j1 < 6) {
                    recordstore.setRecord(8, abyte1, 0, 6);
                    serverUrl2 = encodeKey(abyte1);
                    flag = true;
                }
                recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception) {
            }
        }
        return flag;
    }

    private void drawMessageBox(Graphics g) {
        int i = 65;
        int j = 159;
        int k = fontHeight + 4;
        drawBar(g, 0, 190);
        g.setColor(0xd4cbc4);
        g.fillRect(17, 25, 142, 140);
        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);
        g.setColor(2, 15, 138);
        g.setFont(boldFont);
        String s;
        // The message screen title takes priority, then help. Otherwise the title is the help text
        // for the current account slot.
        if (screenId == 23)
            s = "留 言";
        else if (nextScreen == 12)
            s = "帮 助";
        else
            s = helpTexts[accountSlot];
        g.drawString(s, 88, 15, 17);
        g.setColor(67, 68, 117);
        g.drawString("确 定", 88, j + 2, 17);
        g.setColor(94, 95, 176);
        g.setFont(smallFont);
        // On screen 23, the body shows the messages for the entry selected in messageList.
        if (screenId == 23)
            drawMessageList(g, 20, 156, 25, messageLists[messageList
                    .getSelectedIndex()], smallFont);
        else
            bookList.draw(g, 20, 35);
    }

    public void setupItems(int i, int j, int k, int l, int[] ai, Image[] aimage) {
        pendingCount = i;
        viewY = j;
        contentWidth = k;
        contentLimit = l;
        itemStates = ai;
        itemIcons = aimage;
        // ai must be non-null because its length sizes the position arrays.
        itemXs = new int[ai.length];
        itemYs = new int[ai.length];
        headerHeight = fontHeight + 10;
        int i1 = 0;
        int j1 = 0;
        if (aimage != null) {
            Image image0 = aimage[0];
            image0.getWidth();
            image0.getHeight();
        }
        // The header height (fontHeight + 10) is taken off the usable content height.
        contentLimit -= headerHeight;
        currentTab = 0;

    }

    public void drawLoginScreen(Graphics g) {
        drawBackdrop(g);

        drawBackground(g, (176 - viewWidth) / 2, images[14].getHeight());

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
        drawImageRegion(g, 74, 65, images[7], 28, 48, 28, 15);
        // Five consecutive labels starting at frameCounter are read, so frameCounter + 4 must stay
        // inside MENU_LABELS.
        for (int i = 0; i < 5; i++)
            drawText(g, MENU_LABELS[i + frameCounter], 27, 85 + i * 19, 4 | 0x10);

        g.setClip(0, 0, 176, 208);

    }

    public void drawTabs(Graphics g) {

        // Tabs are 55 pixels apart and drawn from the last to the first.
        for (int j = itemStates.length - 1; j >= 0; j--) {
            if (nextScreen == 11) {
                drawFramedBox(g, 6, 5, 80, 25);
                g.drawImage(images[60], 86, 7, 0);
                g.drawImage(images[60], 86, 18, 0);

            } else {
                drawSlotFrame(g, j, false);
            }
            if (itemIcons != null)
                g.drawImage(itemIcons[j], 10 + j * 55, 11, 0);
            // State 4 uses a different image. Other states pick row itemStates[j] * 15, and the
            // current tab uses the right-hand 28-pixel column.
            if (itemStates[j] == 4)
                drawImageRegion(g, 25 + j * 55, 10, images[21], 0, 48, 51, 16);
            else
                drawImageRegion(g, 25 + j * 55, 10, images[20], j == currentTab ? 28 : 0, itemStates[j] * 15, 28, 15);
        }

        drawBar(g, 30, 150);

        g.drawImage(images[33], 44, 208, 36);
        g.drawImage(images[34], 44 + images[33].getWidth(), 208, 36);

        g.drawImage(images[4], 0, 208, 36);
        drawClippedImage(g, 44 + images[33].getWidth() + images[34].getWidth() - 1, 178, images[33], 0, 0, 28, 30, 0);
        g.drawImage(images[5], 176 - images[5].getWidth(), 208, 36);
        g.drawImage(images[6], 176 - images[6].getWidth(), 94, 36);

        if (currentTab == 0 && nextScreen != 10 && nextScreen != 11) {
            g.setClip(90, 48, 16, 16);
            g.drawImage(images[55], 90 - (currentValue - 1) * 16, 48, 0);
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[42], 144, 48, 0);
            g.drawImage(images[72], 3, 68, 0);
        }

        g.setColor(0);
        int k = headerHeight + 18;
        java.util.Enumeration enumeration = activeLists[currentTab].elements();
        do {
            if (!enumeration.hasMoreElements())
                break;
            Object obj = enumeration.nextElement();
            // Strings stack downward by fontHeight - 3 pixels. Panels and list views are placed
            // relative to the running y, and avatars at a fixed spot.
            if (obj instanceof String) {
                g.drawString((String) obj, 24, k, 20);
                k += fontHeight - 3;
            } else if (obj instanceof AvatarImage) {
                AvatarImage avataritem = (AvatarImage) obj;
                int l = avataritem.getWidth();

                avataritem.draw(g, contentWidth - l - 27, headerHeight + 8 + 50);
            }  else if (obj instanceof ListView) {
                ((ListView) obj).draw(g, 25, k + 10);
            } else if (obj instanceof ChatPanel) {

                ChatPanel chatlist = (ChatPanel) obj;
                if (currentTab == 0) {
                    chatlist.setPosition(10, k + 20);
                } else {
                    chatlist.setPosition(10, k);
                }
                chatlist.draw(g);
            }
        } while (true);
        g.translate(-pendingCount, -viewY);


    }

    private void drawSlotFrame(Graphics g, int i, boolean flag) {
        drawFramedBox(g, 6 + i * 55, 5, 54, 25);
    }

    public static void drawFramedBox(Graphics g, int i, int j, int k, int l) {
        g.setColor(244, 228, 213);

        g.fillRect(i + 2, j + 2, k - 4, l - 4);
        g.drawImage(images[57], i, j, 0);
        // Edge tiles are laid every 10 pixels between the corners. k = 80 puts top and bottom
        // tiles at i + 10 through i + 70. painter must be set before any box is drawn.
        for (int i1 = 1; i1 < k / 10; i1++) {
            g.drawImage(images[58], i + i1 * 10, j, 0);
            painter.drawAnchored(images[58], i + i1 * 10, j + l, 0x20 | 4, 1);
        }

        for (int j1 = 1; j1 < l / 10; j1++) {
            g.drawImage(images[59], i, j + j1 * 10, 0);
            painter.drawAnchored(images[59], i + k, j + j1 * 10, 8 | 0x10, 2);
        }

        painter.drawAnchored(images[57], i + k, j, 8 | 0x10, 2);
        painter.drawAnchored(images[57], i, j + l, 0x20 | 4, 1);
        painter.drawAnchored(images[57], i + k, j + l, 0x20 | 8, 3);

    }

    public void changeTab(int i) {
        // The values 2 and 5 are Canvas.LEFT and Canvas.RIGHT. The tab index is clamped, not
        // wrapped.
        if (i == 2 && currentTab > 0)
            currentTab--;
        else if (i == 5 && currentTab < itemStates.length - 1)
            currentTab++;
        // The request is sent whenever the resulting tab is 1, even if the key left the tab
        // unchanged.
        if (currentTab == 1) {
            currentSession.send(new String[] { labels[8] + " 8",
                            userId, "0"});
        }

    }

    public void setLabelText(String s, String s1, Font font) {
        labelText = s;
        labelSubText = s1;
        int i = font.stringWidth(s);
        int j = font.stringWidth(s1);
        dialogState = 55 + i;
        // The sub text scrolls once both widths together exceed 121 pixels. With i = 40 and j =
        // 90, the scroller starts at x 95 and is 81 pixels wide.
        textOverflows = j + i > 121;
        if (textOverflows) {
            textScroller = new TextScroller(dialogState, 1, 121 - i, font.getHeight());
            textScroller.setText(s1, j, true);

        }
    }

    public void drawFocusFrame(Graphics g) {
        if (highlightVisible) {
            g.setColor(233, 143, 35);
            g.drawRoundRect(cursorScreenX - 1, cursorScreenY - 1, cursorWidth / 2
                    + 1 + 6, cursorHeight / 2 + 1 - 4, 5, 5);
        } else {
            g.drawImage(images[23], cursorScreenX + 57, 47, 20);
        }
    }

    public void setProfile(int i, String s, String s1, String s2,
                           String s3, String s4, int j) {
        profileId = i;
        profileName = s;
        profileSignature = s1;
        profileLocation = s2;
        // The fifth string goes to profileTag and the fourth to profileGuild.
        profileTag = s4;
        profileGuild = s3;
        profileLevel = j;
    }

    public void drawCredits(Graphics g) {
        int i = (176 - viewWidth) / 2;
        int j = (208 - viewHeight) / 2;

        drawBackground(g, i, j);

        g.setColor(206, 255, 255);

        ListView.drawWrappedText(g, 146, titleX, titleY + 26, 0, '\n', profileSignature);
    }

    public static final void drawBackground(Graphics g, int i, int j) {
        drawBar(g, j, viewHeight);
    }

    public static void setMenuItems(String as[], boolean flag) {
        // The selection is reset to the first item for each new menu.
        commandStep = 0;
        menuItems = as;
        menuFirstRowY = menuRowHeight + 2;
        // The box is one row per item plus 12 pixels, and 16 pixels wider than the widest label.
        // It ends 16 pixels above the bottom edge. For example, 3 items with a row height of 18
        // give a height of 66 and cursorY 126.
        menuBoxHeight = menuRowHeight * as.length + 12;

        int i = 0;
        for (int j = as.length - 1; j >= 0; j--) {
            int k = smallFont.stringWidth(as[j]);
            if (k > i) {
                i = k;
            }
        }

        menuWidth = 16 + i;
        menuBoxWidth = menuWidth;

        cursorY = 208 - menuBoxHeight - 16;
        // flag puts the box at the left edge; otherwise it is right-aligned.
        cursorX2 = flag ? 0 : 176 - menuBoxWidth;
    }

    public void drawMenuList(Graphics g) {
        g.translate(cursorX2, cursorY);
        drawFramedBox(g, 0, 0, menuBoxWidth, menuBoxHeight);

        for (int i = menuItems.length - 1; i >= 0; i--) {
            if (i == commandStep) {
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

        g.translate(-cursorX2, -cursorY);

    }

    public void moveMenuSelection(int i) {
        // Canvas.UP (1) and Canvas.DOWN (6) move the selection and wrap around at both ends.
        if (i == 1)
            if (commandStep == 0)
                commandStep = menuItems.length - 1;
            else
                commandStep--;
        else if (i == 6)
            if (commandStep == menuItems.length - 1)
                commandStep = 0;
            else
                commandStep++;
    }

    public void setOptions(String[] as) {
        optionScrollX = optionTextX = 30;
        optionTextWidth = 126;
        optionItems = as;
        int i = as.length;
        // At most 8 options are visible. The first 5 are drawn as rows, and the rest go into a
        // bottom strip of 50-pixel columns.
        visibleOptions = i > 8 ? 8 : i;

    }

    public void drawOptionBar(Graphics g) {

        int k = 20;

        drawBar(g, 0, 190);

        g.drawImage(images[4], 0, 208, 4 | 0x20);
        g.drawImage(images[5], 176, 208, 8 | 0x20);

        Font font = g.getFont();
        int l = font.getHeight();
        int j1 = optionStart;
        for (int k1 = 0; k1 < visibleOptions; k1++) {
            if (k1 < 5) {
                int i = k1 * 25 + k;
                if (k1 == optionSelection) {
                    drawScrollMark(g, 16, i, k1, true, l);
                    g.setColor(204);
                    // A selected item wider than 126 pixels scrolls left one pixel per paint. Once
                    // fully past the left edge, it restarts from x 176.
                    if (font.stringWidth(optionItems[j1]) < optionTextWidth)
                        g.drawString(optionItems[j1], optionTextX, i, 20);
                    else {
                        g.setClip(optionTextX, k1 * 25 + k, optionTextWidth, l);
                        g.drawString(optionItems[j1], optionScrollX, i, 20);
                        optionScrollX--;
                        if (optionScrollX + optionTextWidth < optionTextX)
                            optionScrollX = 176;
                        g.setClip(0, 0, 176, 208);
                    }
                } else {
                    drawScrollMark(g, 16, i, k1, false, l);
                    g.setClip(optionTextX, k1 * 25 + k, optionTextWidth, l);
                    g.setColor(51, 51, 51);
                    g.drawString(optionItems[j1], optionTextX, i, 20);
                }
            } else {
                g.setColor(51, 51, 51);
                drawScrollMark(g, 16 + (k1 - 5) * 50, 145, k1, false, l);
                // Items in the bottom strip are cut to their first 3 characters.
                if (optionItems[j1].length() < 4)
                    g.drawString(optionItems[j1], 30 + (k1 - 5) * 50, 145, 20);
                else
                    g.drawString(optionItems[j1].substring(0, 3), 30 + (k1 - 5) * 50, 145, 20);
            }
            j1++;
            // Items are shown circularly from optionStart, wrapping to index 0.
            if (j1 == optionItems.length)
                j1 = 0;
        }

    }

    private static void drawScrollMark(Graphics g, int i, int j, int k,
                                       boolean flag, int l) {
        j += 5;
        g.setClip(i, j, 5, 8);
        // The 5x8 clip shows the k-th 5-pixel cell of the strip.
        g.drawImage(images[54], i - k * 5, j, 0);
        g.setClip(0, 0, 176, 208);

    }

    public void handleOptionKey(int i) {
        switch (i) {
            case 6: // '\006'
                // With more than 5 options, the selection stays in rows 0 to 4 and the window
                // rotates circularly through the items. Otherwise the selection is clamped to the
                // visible rows.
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
                // Any move restarts the marquee at the left text edge.
                optionScrollX = optionTextX;
                break;

            case 1: // '\001'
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

    public int getSelectedIndex2() {
        // The index wraps once. With 10 items, start 8 and selection 3, the sum 11 becomes 1.
        int i = optionStart + optionSelection;
        if (i >= optionItems.length)
            i -= optionItems.length;
        return i;
    }

}
