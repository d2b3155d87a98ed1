package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public static int panelWidth = 160;
    public static int panelHeight = 136;    
    public static Player2 gameState = null;
    public long startTime;        
    public long elapsedTime;
    private static boolean isLoaded;        
    private static int frameCounter;            
    public int cursorY;
    public int selectedItem;
    public GameScreen chatPanel;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = GameCanvas.smallFont.getHeight();
    private static String[] menuLabels = {"\u767b \u9646", "\u6ce8 \u518c", "\u8bbe \u7f6e", "\u5e2e \u52a9", "\u79bb \u5f00"};
    
    private int menuState;
    public int loginMode = 1;                
    
    private String serverAddress = "203.0.113.104:9339";    
    private String proxyLibrary = "MGSProxy.dll";    
    public ChatSession connection;    
    public static Image[] images;        
    private Image backgroundImage;
    
    private boolean busy3;            
    private boolean isDirty;        
    private boolean dirty;        
    public int alertState;    
    public static int currentScene;    
    public static int nextScene;
    public int selectedOption;   
    private int animTick;   
    private ChatPanel searchList;        
    private ChatPanel activityList;
    private String[] labels;   
    private String[] headerFields;        
    private String[] infoTexts;        
    private int accountSlot;   
    private String[] extraFields;         
    private boolean autoRefresh = true;
    
    public int chargeLevel;    
    private int noteStep;    
    
    public String userId = "";
    private String nickname = "";        
    private String statusText;       
    private String inputText;     
    private String lastMessage;        
    private int pageCount;         
    private int pageIndex;       
    private String[] itemNames;        
    private String[] cachedFields = new String[4];    
    private Thread loopThread;            
    private StringBuffer packetBuffer = new StringBuffer();    
    private byte introTicks;
    private boolean animating;        
    public static int listHeight = 188;    
    private String chatFlag = "0";    
    public static boolean menuOpen;
    
    public Image buttonSheet;    
    
    private static final String[] networkNames = {"CMNET", "CMWAP(\u4ee3\u7406)", "CMWAP(\u76f4\u8fde)"};        
    private static final String[] chatNames = {"\u804a\u5929\u5ba4", "\u5ba0\u7269", "\u4e66\u57ce", "\u6d3b\u52a8", "\u5ba0\u7269"};        
    private static boolean musicOn = true;
        
    private static int listScrollY;    
    private static int lineY;        
    private static int lastLineY;        
    private static Vector messages = new Vector(10);        
    private static Vector messageSpans = new Vector(10);
    
    public boolean touchMode = false;
    
    /**
     * Writes userId to record 2 and, only when autoRefresh is set, nickname to record 3 of store
     * "a", then sends one HTTP request carrying userId. The store is opened without create, so a
     * missing store, or a missing record 2 or 3, ends in the RecordStoreException branch. Every
     * failure is dropped silently, so callers get no signal.
     */
    private void saveAndPing() {
        try {
            RecordStore store = RecordStore.openRecordStore("a", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            // writeUTF prefixes a 2-byte length, so a 3-character ASCII userId becomes 5 bytes.
            dataStream.writeUTF(userId);
            byte[] bytes = stream.toByteArray();
            store.setRecord(2, bytes, 0, bytes.length);
            if (autoRefresh) {
                // Without the reset, record 3 would hold the userId bytes followed by the
                // nickname.
                stream.reset();
                dataStream.writeUTF(nickname);
                byte[] nickBytes = stream.toByteArray();
                store.setRecord(3, nickBytes, 0, nickBytes.length);
            }
            store.closeRecordStore();
            Object cls = null;
            HttpConnection connection;
            // Mode 1 goes through the CMWAP gateway, the others connect directly
            if (loginMode == 1) {
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer(
                                "http://10.0.0.172:80/mobile.asp?PK=")).append(
                                userId).toString());
                connection.setRequestProperty("X-Online-Host",
                        "game.example:8081");
            } else {
                connection = (HttpConnection) Connector.open(
                        (new StringBuffer(
                                "http://game.example:8081/mobile.asp?PK=")).append(
                                userId).toString());
            }
            // Reading the response code makes the request actually go out. The body and status are
            // ignored.
            connection.getResponseCode();
            connection.close();
        } catch (RecordStoreException e) {

        } catch (IOException e) {

        }
    }

    /**
     * Each call replaces loopThread. A previously started thread sees the mismatch and leaves its
     * loop after its current frame.
     */
    public void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Clearing loopThread stops run() at its next loop check, which comes after at most one more
     * frame.
     */
    public void stopLoop() {
        loopThread = null;
    }
    
    /**
     * Frame loop. It runs only while this thread is still loopThread, and any exception ends the
     * loop for good.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == loopThread) {
                long currentTimeMillis = System.currentTimeMillis();
                if (isShown()) {
                    switch (currentScene) {
                        case 0: // '\0'
                        case 2: // '\002'
                            if (!animating || nextScene != 0)
                                break;
                            // animTick counts 0..99 and wraps, but only while animating is set and
                            // no sub scene is open.
                            animTick++;
                            if (animTick < 100)
                                break;
                            animTick = 0;
                            break;

                        case 1: // '\001'
                            if (menuOpen) {
                                // Blocks the whole frame loop for 3 seconds, so no input or timer
                                // updates happen while the menu overlay shows.
                                Thread.sleep(3000L);
                                menuOpen = false;
                                refresh();
                            }
                            // introTicks is a byte that stops at 15. It forces a full redraw on
                            // each of the first 15 frames of scene 1.
                            if (introTicks < 15) {
                                alertState = isDirty ? 2 : 1;
                                introTicks++;
                            }
                            break;

                        case 7: // '\007'
                            // At about 100 ms per frame, the wrap at 100 sends this request
                            // roughly once every 10 seconds. The first send is on the first frame
                            // of scene 7 if animTick is 0 then.
                            if (animTick == 0) {
                                connection.send(new String[] {(new StringBuffer())
                                        .append(labels[8]).append(" 1")
                                      .toString()});
                            }
                            animTick++;
                            if (animTick == 100) {
                                animTick = 0;
                            }

                            break;

                        case 12: // '\f'
                            if (menuOpen) {
                                Thread.sleep(3000L);
                                menuOpen = false;
                                refresh();
                            }
                            break;

                        case 3: // '\003'
                        case 6: // '\006'
                        case 16: // '\020'
                            chatPanel.update();
                            break;

                        case 19: // '\023'
                            switchScreen(0);
                            break;
                    }
                    // && binds tighter than ||, so this repaints when dirty is set, or when no sub
                    // scene is open and the scene is not one of those listed. The listed scenes
                    // repaint through refresh() or their own panels.
                    if (dirty
                            || nextScene == 0
                            && currentScene != 12 && currentScene != 6
                            && currentScene != 7 && currentScene != 10
                            && currentScene != 16)
                        repaint();
                }
                // Runs even when the canvas is hidden, so input and timers keep advancing in the
                // background.
                serviceRepaints();
                updateInput();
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
     * isDirty is true only while paint() is running. A request made during a paint gets alertState
     * 2, so a full redraw still happens after paint decrements it.
     */
    private void setOverlay(boolean overlay) {
        dirty = overlay;
        alertState = isDirty ? 2 : 1;
        repaint();
    }

    public void refresh() {
        alertState = isDirty ? 2 : 1;
        repaint();
    }
    
    /**
     * alertState above 0 asks for a full redraw with a black clear, and every paint lowers it by
     * one. It can go below zero, which counts the same as zero.
     */
    public void paint(Graphics graphics) {
        gameState = GraphicsWrap.wrap(graphics);
        if(touchMode){
            drawTouchScreen(graphics);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (alertState > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        // The game area is a fixed 176x208 region. Wider areas are clipped in only where the code
        // resets the clip to 240x320.
        graphics.setClip(0, 0, 176, 208);
        isDirty = true;        
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(smallFont);
        if (alertState > 0) {                
            // Full-screen sub scenes 8 to 13 replace the main scene. Other sub scenes are drawn
            // over it.
            if (nextScene != 8 && nextScene != 9 && nextScene != 12
                    && nextScene != 13 && nextScene != 10 && nextScene != 11)
                drawMainState(graphics);                
            if (nextScene != 0)
                drawSubState(graphics);                
        } else if (nextScene == 0)
            drawMainState(graphics);                
        else
            drawSubState(graphics);                
        // Image 78 is centred (anchor 3) at 88,104, the middle of the 176x208 area. menuOpen shows
        // it regardless of the other conditions.
        if (menuState == 5 && !dirty && currentScene != 9
                && currentScene != 3
                && currentScene != 7 || menuOpen)
            graphics.drawImage(images[78], 88, 104, 3);
        alertState--;
        isDirty = false;                
        switch (currentScene) {

            // Draws the touch buttons in the area right of and below the 176x208 region. The dirty
            // overlay and scene 11 skip them.
            default:
                if(dirty){
                    return;
                }                
                graphics.setClip(0, 0, 240, 320);
                // 12 buttons in one column at x=184, taken four per row from the sheet. For
                // example, i=5 uses source (48,25) and lands at y=135.
                for (int i = 0; i < 12; i++) {
                    drawImageRegion(graphics, 184, 10 + i * 25, buttonSheet, i % 4 * 48, i / 4 * 25, 48, 25);
                }                
                drawImageRegion(graphics, 64, 235, buttonSheet, 0, 75, 48, 25);
                drawImageRegion(graphics, 64, 285, buttonSheet, 48, 75, 48, 25);
                drawImageRegion(graphics, 16, 260, buttonSheet, 96, 75, 48, 25);
                drawImageRegion(graphics, 112, 260, buttonSheet, 144, 75, 48, 25);                
                drawImageRegion(graphics, 64, 260, buttonSheet, 0, 100, 48, 25);
                drawImageRegion(graphics, 0, 210, buttonSheet, 48, 100, 48, 25);
                drawImageRegion(graphics, 128, 210, buttonSheet, 48, 100, 48, 25);
                return;                
            case 11:    
                return;
        }
    }
    
    /**
     * Forces a full redraw on the first paint after the canvas becomes visible again.
     */
    public void showNotify() {
        alertState = 1;
    }
    
    private void drawSubState(Graphics graphics) {
        switch (nextScene) {

            default:
                break;

            case 8: // '\b'
            case 12: // '\f'
                drawMessageBox(graphics);
                break;

            case 9: // '\t'
            case 13: // '\r'
                drawLoginScreen(graphics);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
                drawMenuList(graphics);
                break;

            case 10: // '\n'
            case 11: // '\013'
                drawScreenFrame(graphics);
                drawTabs(graphics);
                drawBottomBar(graphics, false, false);
                break;

            case 7: // '\007'
                drawCredits(graphics);
                break;

            case 14: // '\016'
                drawHeader(graphics);
                drawImageRegion(graphics, 74, 70, images[7], 28, 64, 28, 15);
                for (int i = 0; i < 5; i++) {
                    // Reads textLines from selectedItem through selectedItem+4, so selectedItem
                    // must stay at least 5 below the array length.
                    drawText(graphics, GameConstants.textLines[i + selectedItem], 20, 90 + i * 16, 20);
                }
                break;

            case 15: // '\017'
                drawHeader(graphics);
                graphics.setColor(81, 128, 105);
                // The guide line runs down to the row marked by cursorY, with rows 20 px apart
                // starting at y=70.
                graphics.drawLine(47, 0, 47, 72 + cursorY * 20);
                graphics.drawImage(images[1], 42, 69 + cursorY * 20, 20);
                drawText(graphics, "\u58f0\u97f3", 58, 70, 4 | 0x10);
                if (musicOn) {
                    drawText(graphics, "\u5f00", 88, 70, 4 | 0x10);
                } else {
                    drawText(graphics, "\u5173", 88, 70, 4 | 0x10);
                }
                for (int i = 0; i < 3; i++) {
                    // The active network is drawn outlined. The others are drawn in the same
                    // colour without an outline.
                    if (loginMode == i) {
                        drawText(graphics, networkNames[i], 58, 90 + i * 20, 4 | 0x10);
                    } else {
                        graphics.setColor(223, 143, 33);
                        graphics.drawString(networkNames[i], 58, 90 + i * 20, 4 | 0x10);
                    }
                }

                break;
        }
    }
    
    /**
     * Text in colour 0xdf8f21 with a black outline.
     */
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
        drawScreenFrame(graphics);
        // Centres the panel horizontally: (176 - 160) / 2 = 8.
        drawBackground(graphics, (176 - panelWidth) / 2, images[14].getHeight());
        graphics.drawImage(images[14], 88, 10, 0x10 | 8);
        drawClippedImage(graphics, 88, 10, images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 0);
        graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);
        drawBottomBar(graphics, false, false);
    }
    
    /**
     * Draws over the full 240x320 screen, so the caller must widen the clip first. Anchor 33
     * places the text by its horizontal centre and bottom edge.
     */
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
        // The dirty overlay draws across the full screen, and the clip is put back to the game
        // area afterwards.
        if (dirty) {
            graphics.setClip(0, 0, 240, 320);
            drawContactInfo(graphics);
            graphics.setClip(0, 0, 176, 208);
        } else
            switch (currentScene) {

                case 0: // '\0'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                    }
                    switch (selectedOption) {

                        case 0: // '\0'
                            drawScrollList(graphics);
                            break;

                        case 1: // '\001'
                            drawMainTabs(graphics);
                            break;

                        case 2: // '\002'
                            drawFriendTabs(graphics);
                            break;

                        case 3: // '\003'
                            drawShopTabs(graphics);
                            break;

                        case 4: // '\004'
                            drawSupportTabs(graphics);
                            break;
                    }
                    drawBottomBar(graphics, true, true);
                    break;

                case 26: // '\032'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawMainTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 27: // '\033'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawFriendTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 28: // '\034'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawShopTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 29: // '\035'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawSupportTabs(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 30: // '\036'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawListPage(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 1: // '\001'
                    if (alertState > 0) {
                        drawStarRating(graphics);
                        drawScrollList(graphics);
                    }
                    drawBottomBar(graphics, false, true);
                    break;

                case 2: // '\002'
                    drawInfoPanel(graphics);
                    setTheme(-14892544, -15363072);
                    drawFocusFrame(graphics);
                    drawBottomBar(graphics, true, true);
                    break;

                case 3: // '\003'
                    chatPanel.draw(graphics);
                    // Uses the non-short-circuit &. frameCounter % 4 / 2 is 0 for counts 0 and 1
                    // and 1 for counts 2 and 3, so image 42 shows for two frames and hides for
                    // two. Wrapping at 100, a multiple of 4, keeps that rhythm.
                    if (isLoaded
                            & frameCounter
                                    % 4 / 2 == 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(images[42], 176, 0, 0x10 | 8);
                    }
                    frameCounter++;
                    if (frameCounter == 100) {
                        frameCounter = 0;
                    }
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    if (alertState > 0) {
                        drawScreenFrame(graphics);
                        drawPanelEdge(graphics, 0, 190);
                        graphics.setColor(212, 203, 196);
                        graphics.fillRect(17, 25, 142, 140);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        graphics.setClip(18, 25, 140, 140);
                        // listScrollY is 0 or negative. Moving the origin scrolls the content up
                        // inside the 140x140 clip.
                        graphics.translate(0, listScrollY);
                        int lineHeight = fontHeight + 1;
                        lineY = 23;
                        // Newest message is drawn first at the top
                        for (int index = messages.size() - 1; index >= 0; index--) {
                            int lines = ListView.drawWrapped(graphics, 140, 18, lineY, 1, '\n', (String) messages.elementAt(index));
                            lineY += lines * lineHeight;
                            lineY = drawSpans(graphics, 18, 158, lineY, (Vector) messageSpans.elementAt(index), smallFont);
                        }
                        graphics.translate(0, -listScrollY);
                        graphics.setClip(0, 0, 176, 208);
                        // Uses the content height from the previous paint, because the current
                        // height is known only after the loop. The scrollbar can therefore be one
                        // frame behind.
                        if (lastLineY > listHeight) {
                            ListView.drawScrollBar(graphics, 168, 2, 6, listHeight - 4, lastLineY, -listScrollY, listHeight);
                        }
                        lastLineY = lineY;
                        // Clearing isLoaded stops image 42 from blinking in scene 3 until it is
                        // set again.
                        isLoaded = false;
                        drawBottomBar(graphics, true, false);
                    }
                    break;

                case 8: // '\b'
                    drawScreenFrame(graphics);
                    drawContentPanel(graphics);
                    drawBottomBar(graphics, false, false);
                    break;

                case 11: // '\013'
                    graphics.setClip(0, 0, 240, 320);
                    drawPressAnyKey(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    break;

                case 12: // '\f'
                    if (alertState > 0) {
                        drawMainScreen(graphics);
                    }
                    break;

                case 9: // '\t'
                    if (alertState > 0) {
                        drawScreenFrame(graphics);
                        drawGrid(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 13: // '\r'
                case 15: // '\017'
                    if (alertState > 0) {
                        drawScreenFrame(graphics);
                        drawAvatarPicker(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 10: // '\n'
                    if (alertState > 0) {
                        drawTextPanel(graphics);
                        drawBottomBar(graphics, false, false);
                    }
                    break;

                case 14: // '\016'
                    if (alertState > 0) {
                        drawIntroBackground(graphics);                            
                        drawPanelEdge(graphics, 20, 170);
                        if (noteStep == 0) {
                            ListView.drawWrapped(graphics, 136, 25, 33, 1, '\n', "\u63d0\u793a\uff1a\n\u4e3a\u4e86\u4fdd\u969c\u60a8\u7684\u5e10\u6237\u5b89\u5168\u8bf7\u5411\u670d\u52a1\u5668\u53d1\u9001\u4fe1\u606f\u6765\u8bb0\u5f55\u4f60\u7684\u4fe1\u606f\uff08\u6b64\u4fe1\u606f\u514d\u8d39\uff09");
                        } else {
                            ListView.drawWrapped(graphics, 136, 25, 33, 1, '\n', "\u63d0\u793a\uff1a\n\u60a8\u7684\u4fe1\u606f\u5df2\u7ecf\u8bb0\u5f55\u5728\u7cfb\u7edf\u4e2d\u4e86\uff01\u975e\u5e38\u611f\u8c22\u60a8\u5bf9\u300a\u68cb\u6218\u8425\u300b\u6e38\u620f\u7684\u652f\u6301\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01");
                        }
                        drawBottomBar(graphics, true, true);
                    }
                    break;

                case 16: // '\020'
                    drawScreenFrame(graphics);
                    Config.paint(graphics);
                    break;

                case 21: // '\025'
                    if (alertState > 0) {
                        drawScreenFrame(graphics);
                        drawTabs(graphics);
                        drawBottomBar(graphics, true, false);
                    }
                    break;

                case 25: // '\031'
                    if (alertState > 0) {
                        drawScreenFrame(graphics);
                        drawFramedBox(graphics, 6, 5, 80, 25);
                        graphics.drawImage(images[60], 86, 7, 0);
                        graphics.drawImage(images[60], 86, 18, 0);
                        graphics.drawImage(images[65], 14, 11, 0);
                        drawImageRegion(graphics, 30, 10, images[21], 0, 32, 51, 16);
                        drawPanelEdge(graphics, 30, 165);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        activityList.setPosition(5, 50);
                        activityList.draw(graphics);
                        drawBottomBar(graphics, false, false);
                        // Showing this list closes any pending menu overlay without waiting for
                        // the 3-second timeout in run().
                        menuOpen = false;
                    }
                    break;
                    
                case 22: // '\026'
                    if (alertState > 0) {
                        smallFont.stringWidth("\u641c\u7d22\u7ed3\u679c");
                        smallFont.getHeight();
                        drawScreenFrame(graphics);
                        drawFramedBox(graphics, 6, 5, 80, 25);
                        graphics.drawImage(images[60], 86, 7, 0);
                        graphics.drawImage(images[60], 86, 18, 0);
                        graphics.drawImage(images[65], 14, 11, 0);
                        drawImageRegion(graphics, 30, 10, images[21], 0, 0, 51, 16);
                        drawPanelEdge(graphics, 30, 165);
                        graphics.drawImage(images[4], 0, 208, 4 | 0x20);
                        graphics.drawImage(images[5], 176, 208, 8 | 0x20);
                        searchList.setPosition(5, 50);
                        searchList.draw(graphics);
                        drawBottomBar(graphics, true, false);
                        graphics.setColor(-15363072);
                        // packetBuffer is reused on every paint. For example, pageIndex 0 of 3
                        // pages shows "1/3".
                        packetBuffer.setLength(0);
                        graphics.drawString(packetBuffer.append(pageIndex + 1).append('/').append(pageCount).toString(), 88, 208, 33);
                    }
                    break;
                    
                case 23: // '\027'
                    if (alertState > 0) {
                        drawMessageBox(graphics);
                        drawBottomBar(graphics, true, false);
                    }
                    break;
                    
                // Repeats the drawHeader layout except for image 6, then adds four fixed lines of
                // text.
                case 31: // '\037'
                    drawScreenFrame(graphics);
                    drawBackground(graphics, (176 - panelWidth) / 2, images[14]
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
                    drawScreenFrame(graphics);
                    drawBackground(graphics, (176 - panelWidth) / 2, images[14].getHeight());
                    graphics.drawImage(images[14], 88, 10, 0x10 | 8);
                    drawClippedImage(graphics, 88, 10, images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), 0);
                    graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
                    graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
                    drawBottomBar(graphics, false, false);
                    graphics.setColor(0xdf8f21);
                    // chargeLevel 1 shows only the last two lines. Any other value shows all five.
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
    
}
