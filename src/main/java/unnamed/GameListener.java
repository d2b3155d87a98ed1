package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for handling game events and callbacks.
 * Implementations should respond to network commands and user input.
 */
public interface GameListener {
    /**
     * Processes commands received from the game server.
     * 
     * @param command Array of command strings to handle
     */
    public void onMessage(String[] command);
    
    /**
     * Performs periodic updates for the listener.
     */
    public void update();
    
    /**
     * Renders the listener's graphical output.
     * 
     * @param g Graphics context for drawing
     */
    public void paint(Graphics g);
    
    /**
     * Handles pointer press events.
     * 
     * @param x X-coordinate of the press
     * @param y Y-coordinate of the press
     */
    public void pointerPressed(int x, int y);
    
    /**
     * Handles pointer release events.
     * 
     * @param x X-coordinate of the release
     * @param y Y-coordinate of the release
     */
    public void pointerReleased(int x, int y);
    
    /**
     * Called when the listener should hide or clean up resources.
     */
    public void hide();
    
    /**
     * Attaches the listener to a game canvas.
     * 
     * @param canvas The game canvas to attach to
     */
    public void attach(GameCanvas canvas);
    
    /**
     * Handles key press events.
     * 
     * @param key Code of the pressed key
     */
    public void keyPressed(short key);
}
