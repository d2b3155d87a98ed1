package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The running game as the canvas drives it. The names do not tell the roles: attach sets the
 * canvas, keyPressed(short) sets the game code, update starts the game, hide is the per-frame tick
 * and pointerPressed/pointerReleased carry key presses.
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
     * keyPressed(short).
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
     * @param x Key code
     * @param y Game action of the key
     */
    public void keyPressed(int x, int y);
    
    /**
     * Handles a key release.
     * 
     * @param x Key code
     * @param y Game action of the key
     */
    public void keyReleased(int x, int y);
    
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
     * Sets the game code (10301 and so on), which also names the stage file update loads.
     * 
     * @param key Game code
     */
    public void setGameCode(short key);
}
