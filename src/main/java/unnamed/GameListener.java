package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The running game as the canvas drives it: attach, setGameCode and start set it up, then the
 * canvas calls nextFrame and paint each frame and passes on key presses and server lines.
 */
public interface GameListener {
    /**
     * Processes a line received from the game server; what the game does not handle goes back to
     * the canvas.
     * 
     * @param command Tag, then the fields of the line
     */
    public void onMessage(String[] command);
    
    /**
     * Starts the game: loads its stage images and builds the game. Called once, after attach and
     * setGameCode.
     */
    public void start();
    
    /**
     * Renders the listener's graphical output.
     * 
     * @param g Graphics context for drawing
     */
    public void paint(Graphics g);
    
    /**
     * Handles a key press.
     * 
     * @param keyCode Key code
     * @param gameAction Game action of the key
     */
    public void keyPressed(int keyCode, int gameAction);
    
    /**
     * Handles a key release.
     * 
     * @param keyCode Key code
     * @param gameAction Game action of the key
     */
    public void keyReleased(int keyCode, int gameAction);
    
    /**
     * Per-frame tick of the game, called by the canvas loop while the game screen shows.
     */
    public void nextFrame();
    
    /**
     * Attaches the listener to a game canvas.
     * 
     * @param canvas The game canvas to attach to
     */
    public void attach(GameCanvas canvas);
    
    /**
     * Sets the game code (10301 and so on), which also names the stage file start loads.
     * 
     * @param gameCode Game code
     */
    public void setGameCode(short gameCode);
}
