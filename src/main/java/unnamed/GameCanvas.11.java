package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Main game canvas: music playback, the best-time record store, SMS sending,
// screen creation and several drawing helpers.
public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public static int layoutBase = 136;
    public long elapsedTime = 0L;
    public long timePerPurchase = 72000L;
    public long lastTime;
    public long elapsed;
    public byte pendingAction2 = 0;
    private static boolean globalFlag;
    public int currentState;
    public GameScreen activeGame;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = smallFont.getHeight();
    private static String[] mainMenuItems = {"\u767b \u9646", "\u6ce8 \u518c", "\u8bbe \u7f6e", "\u5e2e \u52a9", "\u79bb \u5f00"};
    public int connectMode = 1;
    private String socketUrl = "socket://203.0.113.1:10000";
    private String serverAddress = "203.0.113.1:9339";
    private String proxyLibrary = "MGSProxy.dll";
    public ChatSession connection;
    public static Image[] images;
    private short[] itemIds;
    private AvatarImage readIcon;
    public int alertState;
    public static int screenId;
    private String[] extraFields;
    public int clientPort = 10003;
    private int beginDelay;
    private int noteStep;
    public String userId = "";
    private String nickname = "";
    private int avatarIndex;
    private int sel2;
    private static final String[] channelNames = { "\u804a\u5929\u5ba4", "\u5ba0\u7269", "\u4e66\u57ce", "\u6d3b\u52a8", "\u5ba0\u7269" };
    private int optionSelection;
    private int selection;
    private int optionTextX;
    private int optionScrollX;
    private Player player;
    private int musicMode;
    public boolean soundOn = true;
    private static boolean musicOn = true;
    private int frameTick;
    private int colorA;
    private int colorB;
    public int cursorScreenX;
    public int cursorScreenY;
    public int cursorWidth;
    public int cursorHeight;
    private static short sessionTicks;
	public static boolean smsSent = false;
	public static String lockStr="";
    public GameLogic menu;
    public boolean touchMode = false;
    public boolean pendingLoad = false;
    public String pendingSceneName = null;
    private boolean bestTimeLoaded;
    
    /**
     * Key code 49 is the '1' key, so digit 1 selects index 0. optionSelection acts as the option
     * count.
     */
    public boolean selectByDigit(int keyCode) {
        boolean selectedOnly = false;
        int digitIndex = keyCode - 49;
        if (digitIndex < optionSelection) {
            selection = digitIndex;
            selectedOnly = true;
        }
        return selectedOnly;
    }
    public void resetOptionScroll() {
        if (selection > 4) {
            selection = 0;
        }
        optionScrollX = optionTextX;
    }
    public void playIntroMusic() {
        musicMode = 1;
        playMidi("/SE_ news.mid");
    }
    public void playLoopMusic() {
    	musicMode = 5;
        // Plays only while screenId is 3, choosing the track by avatarIndex.
        if (screenId == 3) {
            playMidi(musicFiles[avatarIndex]);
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
     * event that follows clears the field.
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
        } else if (event == CLOSED) {
            this.player = null;
        }
    }
    /**
     * Does nothing while music is off. The player is realized and prefetched before start, and
     * loop mode repeats the track without end. On failure the partly built player is closed and
     * soundOn keeps its previous value.
     */
    private void playMidi(String s) {
        if (musicOn) {
            try {
                player = Manager.createPlayer(getClass()
                        .getResourceAsStream(s), "audio/midi");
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
    /**
     * Called once per frame. frameTick cycles 0 to 5, so the two colours swap between the inner
     * and outer rings every three frames.
     */
    public void drawSelectionFrame(Graphics graphics) {
        if (frameTick < 3) {
            graphics.setColor(colorA);
            graphics.drawRoundRect(cursorScreenX - 1, cursorScreenY - 1,
                    cursorWidth + 1, cursorHeight + 1, 5, 5);
            graphics.setColor(colorB);
            graphics.drawRoundRect(cursorScreenX - 2, cursorScreenY - 2,
                    cursorWidth + 3, cursorHeight + 3, 7, 7);
        } else {
            graphics.setColor(colorB);
            graphics.drawRoundRect(cursorScreenX - 1, cursorScreenY - 1,
                    cursorWidth + 1, cursorHeight + 1, 5, 5);
            graphics.setColor(colorA);
            graphics.drawRoundRect(cursorScreenX - 2, cursorScreenY - 2,
                    cursorWidth + 3, cursorHeight + 3, 7, 7);
        }
        frameTick++;
        frameTick %= 6;
    }
    /**
     * Returns the body only for status 200 with a positive Content-Length. Otherwise, or on
     * IOException, it returns null.
     */
    public static byte[] downloadBytes(String s) {
        byte data[] = null;
        InputStream input = null;
        try {
            HttpConnection httpConnection = (HttpConnection) Connector.open(s);
            if (httpConnection.getResponseCode() == 200) {
                int length = (int) httpConnection.getLength();
                if (length > 0) {
                    data = new byte[length];
                    input = httpConnection.openInputStream();
                    input.read(data);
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
    /**
     * Expects eight digits, year then two-digit month and day. A month of "03" becomes MONTH 2.
     * Only the date fields are set, so the time of day stays at the current time. Shorter strings
     * throw.
     */
    public static Calendar parseDate(String s) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
        String s1;
        if (s.charAt(4) == '0') {
            s1 = s.substring(5, 6);
        } else {
            s1 = s.substring(4, 6);
        }
        calendar.set(Calendar.MONTH, Integer.parseInt(s1) - 1);
        String s2;
        if (s.charAt(6) == '0') {
            s2 = s.substring(7);
        } else {
            s2 = s.substring(6);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s2));
        return calendar;
    }
    // Packs a dotted IPv4 address and a port into six bytes (port big-endian)
    public static byte[] encodeAddress(String s, String s1) {
        byte bytes[] = new byte[6];
        for (int start = 0, index = 0; index < 3; index++) {
            int dot = s.indexOf('.', start);
            bytes[index] = (byte) Short.parseShort(s.substring(start, dot));
            start = dot + 1;
        }
        int lastStart = s.lastIndexOf('.') + 1;
        bytes[3] = (byte) Short.parseShort(s.substring(lastStart));
        short port = Short.parseShort(s1);
        bytes[4] = (byte) (port >> 8);
        bytes[5] = (byte) port;
        return bytes;
    }
    /**
     * Produces the layout parseDate reads. MONTH 2 and day 5 become "0305" after the year; the
     * year is not padded.
     */
    public static String formatDate(Calendar calendar) {
        String s = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        if (Integer.parseInt(s) < 10) {
            s = (new StringBuffer()).append("0").append(s).toString();
        }
        String s1 = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (Integer.parseInt(s1) < 10) {
            s1 = (new StringBuffer()).append("0").append(s1).toString();
        }
        return (new StringBuffer())
                .append(Integer.toString(calendar.get(Calendar.YEAR)))
                .append(s)
                .append(s1).toString();
    }
    /**
     * Saves the clip, narrows it to the target rectangle and shifts the image so (srcX, srcY)
     * lands at (x, y). It then restores the clip, so later drawing is not cut off. Anchor 20 is
     * TOP | LEFT.
     */
    public static void drawClippedImageAt(Graphics context, int x, int y, Image image, int srcX, int
                                          srcY, int width, int height) {
        int clipX = context.getClipX();
        int clipY = context.getClipY();
        int clipWidth = context.getClipWidth();
        int clipHeight = context.getClipHeight();
        context.clipRect(x, y, width, height);
        context.drawImage(image, x - srcX, y - srcY, 20);
        context.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns s unchanged if it fits. Otherwise it returns the longest prefix of at least one
     * character that still fits with "..." appended, or "" if even one character is too wide.
     */
    public static String truncateText(String s, Font font, int maxWidth) {
        if (font.stringWidth(s) <= maxWidth) {
            return s;
        }
        int available = maxWidth - font.stringWidth("...");
        char chars[] = s.toCharArray();
        for (int length = chars.length - 1; length > 0; length--) {
            if (font.charsWidth(chars, 0, length) <= available) {
                return (new StringBuffer()).append(new String(chars, 0, length))
                        .append("...").toString();
            }
        }
        return "";
    }
    // Splits text into plain segments and emoticon codes written as '/' followed by two digits
    private static Vector parseEmoticons(String s) {
        Vector vector = new Vector();
        char c = '/';
        int segmentStart = 0;
        int searchFrom = 0;
        int slash;
        while (searchFrom < s.length() && (slash = s.indexOf(c, searchFrom)) >= 0) {
            searchFrom = slash;
            try {
                if (searchFrom + 3 <= s.length()) {
                    byte emoticon = Byte.parseByte(s.substring(searchFrom + 1, searchFrom + 3));
                    if (searchFrom > segmentStart) {
                        vector.addElement(s.substring(segmentStart, searchFrom));
                    }
                    vector.addElement(new Byte(emoticon));
                    searchFrom += 3;
                    segmentStart = searchFrom;
                    continue;
                }
                searchFrom = s.length();
            } catch (NumberFormatException numberformatexception) {
                searchFrom++;
            }
        }
        if (segmentStart == 0) {
            vector.addElement(s);
        } else if (segmentStart < s.length()) {
            vector.addElement(s.substring(segmentStart));
        }
        return vector;
    }
    /**
     * Draws text and emoticons from parseEmoticons left to right, wrapping at right. It returns
     * the y just below the last line. Lines are as tall as an icon, or one pixel taller than the
     * font if the font is taller.
     */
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
                // The clip and source offset use 16 pixels per icon. They agree with emoticonWidth
                // only when the strip is 448 pixels wide (28 × 16).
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
     * Code 18000 yields no screen, and any code not listed falls through to "l". Any failure while
     * loading or creating the class returns null as well. The code of each created screen is kept
     * in sessionTicks.
     */
    public GameScreen createScreen(short screenCode) {
        try {
            Class screenClass = null;
            if (screenCode == 10308) {
                screenClass = Class.forName("t");
            } else if (screenCode == 10304) {
                screenClass = Class.forName("b");
            } else if (screenCode == 10301) {
                screenClass = Class.forName("f");
            } else if (screenCode == 10302) {
                screenClass = Class.forName("q");
            } else if (screenCode == 10303) { 
                screenClass = Class.forName("s");
            } else if (screenCode == 10309) {
                screenClass = Class.forName("g");
            } else if (screenCode != 18000) {
                screenClass = Class.forName("l");
            }
            if (screenClass == null) {
                return null;
            }
            GameScreen screen = (GameScreen) screenClass.newInstance();
            screen.setCanvas(this);
            screen.setScreenId(screenCode);
            sessionTicks = screenCode;
            return screen;
        } catch (Exception exception) {
            return null;
        }
    }
    private static final void drawSplash(Graphics g) {
        g.drawImage(images[0], 0, 0, 0);
    }
    /**
     * Blocks the caller until the worker thread has tried to send the text message, then returns
     * whether it succeeded. The caller holds lockStr from before the thread starts until wait()
     * releases it. So the worker's notify can only run after the caller is already waiting, and
     * the wake-up is never lost.
     */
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
                    // These steps run only after send() returns without throwing. They add
                    // timePerPurchase, which is in the same seconds unit that updateElapsed
                    // subtracts (72000 s = 20 h), switch to screen 0 and persist the new total.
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
        			// Notify only after the connection has been closed, so the caller resumes with
        			// cleanup done.
        			synchronized (lockStr) {
        				lockStr.notify();
        			}
        			System.gc();
        		}
        	}
        }.start();
        
        try {
			// wait() releases lockStr so the worker can enter its own synchronized block. An
			// interrupt is swallowed, and smsSent is returned as it stands at that moment.
			lockStr.wait();
		} catch (InterruptedException e) {
		}
        }
		return smsSent;
    }
    /**
     * Keys reach the scene only while it is active. A key code getGameAction rejects is passed on
     * with game action 0.
     */
    public void onKeyPressed(int keyCode) {
    	if (!touchMode) {
            return;
        }
        int keyState = 0;
        try {
            keyState = getGameAction(keyCode);
        } catch (Exception e) {
        }
        menu.keyPressed(keyState, keyCode);
    }
    public void onKeyReleased(int keyCode) {
    	if (!touchMode) {
            return;
        }
        int keyState = 0;
        try {
            keyState = getGameAction(keyCode);
        } catch (Exception e) {
        }
        menu.keyReleased(keyState, keyCode);
    }
    public void onPointerPressed(int x, int y) {
    	menu.pointerPressed(x, y);
    }
    public void onPointerReleased(int x, int y) {
    	menu.pointerReleased(x, y);
    }
    
/**
 * Only the scene name is used. The scene starts on the next startPendingScene call.
 */
public void setLabelText(String s, String s1, String s2){
	pendingLoad = true;
	pendingSceneName = s;
}
/**
 * The scene runner is created once and reused for later scenes. pendingLoad is cleared only after
 * the scene has started.
 */
public void startPendingScene(){
	if( ! pendingLoad ){
		return;
	}
	if( menu == null ){
		menu = new GameLogic(this);
		GameSettings.images = connectMode;
	}
	menu.prepare();
	touchMode = true;
	menu.startScene( menu.loadScene(pendingSceneName) );
	pendingLoad = false;
}
public void updateScene(){
	if( ! touchMode ){
		return;
	}
	menu.update();
}
/**
 * Checks whether the scene is still running only when no new scene is pending. Once it stops, the
 * runner is released and screen 0 is shown with alertState 1.
 */
public void paintScene(Graphics g ){
	if( ! touchMode ){
		return;
	}
	menu.paint(g);
	if( !pendingLoad ){
		touchMode = menu.isRunning();
	}
	if( !touchMode ){
		menu.release();
		menu = null;
		alertState = 1;
		switchScreen(0);
	}
}
/**
 * Reads the long from record 1. If the store is missing (created with false), or the record is
 * unreadable, elapsedTime is left unchanged and bestTimeLoaded stays false.
 */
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
/**
 * Time is taken in whole seconds and lastTime is reset to now, so the sub-second remainder is
 * dropped. Calls 1500 ms apart subtract 1 each and lose 500 ms each time. Nothing clamps
 * elapsedTime at zero, and every call rewrites the record store.
 */
public void updateElapsed() {
    elapsed = (System.currentTimeMillis() - lastTime)/1000L;
    lastTime = System.currentTimeMillis();
    elapsedTime -= elapsed;
    saveBestTime();
}
/**
 * The store holds a single 8-byte big-endian long. In an empty store addRecord gives record id 1,
 * which later calls overwrite. Any failure is ignored, leaving the previous value stored.
 */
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
/**
 * Static accessors used by the worker thread in sendActivationSms.
 */
public static String nicknameOf(GameCanvas canvas) {
    return canvas.nickname;
}
public static void saveBestTimeFor(GameCanvas canvas) {
    canvas.saveBestTime();
}
}
