package AIM.pkon;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MainMidlet extends MIDlet {
    /**
     * Singleton instance for access to the application from other modules.
     */
    public static MainMidlet instance;
    
    /**
     * Reference to the Display instance for managing the screen.
     */
    public static Display display;
    
    /**
     * The main game canvas instance.
     */
    private GameCanvas game;
    
    /**
     * ASCII characters of the hexadecimal digits.
     */
    private static final byte[] HEX_DIGITS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    
    /**
     * Constructs a new MainMidlet and initializes the singleton instance and display.
     */
    public MainMidlet() {
        // Both fields are static, so they always refer to the most recently constructed MIDlet.
        instance = this;
        display = Display.getDisplay(this);
    }
    
    public void startApp() {        
        // The platform may call startApp again after pauseApp; the game canvas is built only on
        // the first call, while nothing is on screen yet.
        if (display.getCurrent() == null) {            
            // Initialize and start the game canvas
            game = new GameCanvas();
            display.setCurrent(game);
            game.startLoop();
            game.loadResources();
        }
    }
    
    public void pauseApp() {        
    }

    public void destroyApp(boolean unconditional) {        
        // Stops the game before notifyDestroyed hands the MIDlet back to the platform.
        game.stopLoop();
        notifyDestroyed();
    }
    
    public static void log(String message) {}

    /**
     * Reports a code through the log, as two lowercase hex digits per byte.
     */
    public static void sendCode(String code) {
        byte[] bytes = code.getBytes();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hex.append((char) HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append((char) HEX_DIGITS[bytes[i] & 0x0F]);
        }
        log(hex.toString());
    }

    /**
     * The address the code names, or the one the MIDlet property key points it at (the jad's
     * Gateway and Server-Host), so that a run can be pointed at another machine.
     */
    public static String address(String key, String fixed) {
        String value = instance == null ? null : instance.getAppProperty(key);
        return value == null ? fixed : value;
    }
}
