package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated graphic that moves from a start position to an end position
 * in steps of one twelfth of the distance.
 */
public class Bouncer {
    private int posX;
    private int posY;
    private int endX;
    private int endY;
    private int stepX;
    private int stepY;
    private int frame;
    private Image image;
    private boolean active;
    
    /**
     * Constructs a moving graphic.
     * 
     * @param startX Starting x-coordinate
     * @param startY Starting y-coordinate
     * @param endX Ending x-coordinate
     * @param endY Ending y-coordinate
     * @param frame 1-based index of the 10-pixel wide frame in the image
     * @param image Image strip holding the frames
     * @param active Flag reported by isActive()
     */
    public Bouncer(int startX, int startY, int endX, int endY, int frame, Image image, boolean active) {
        this.posX = startX;
        this.posY = startY;
        this.endX = endX;
        this.endY = endY;
        this.frame = frame;
        this.image = image;
        // Integer division truncates toward zero. For example, a 30-pixel distance gives a step of
        // 2, and any distance under 12 gives 0.
        stepX = (this.endX - this.posX) / 12;
        stepY = (this.endY - this.posY) / 12;
        this.active = active;
    }
    
    /**
     * Gets the frame index of the graphic.
     * 
     * @return 1-based frame index in the image strip
     */
    public int getFrame() {
        return frame;
    }
    
    /**
     * Returns the flag given at construction.
     * 
     * @return the active flag
     */
    public boolean isActive() {
        return active;
    }
    
    /**
     * Renders the graphic at its current position.
     * 
     * @param g Graphics context for drawing
     */
    public void paint(Graphics g) {
        // Drawn one step behind the current position, with the clip limited to one 10x10 frame.
        // Shifting the strip left by (frame - 1) * 10 brings that frame under the clip; for
        // example, frame 3 shifts it by 20.
        g.setClip(posX - stepX, posY - stepY, 10, 10);
        g.drawImage(image, posX - (frame - 1) * 10 - stepX, posY - stepY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Advances the animation by one step, moving toward the target position.
     * Handles movement in all directions based on the step vectors.
     * 
     * @return true if the graphic moved, false if it has reached its target position
     */
    public boolean step() {
        boolean moved = false;
        if (stepY > 0) {
            if (stepX > 0) {
                // A diagonal move is made only if both axes stay strictly short of the target.
                // Movement stops before the target rather than snapping to it: from 0 to 30 with
                // step 2 it stops at 28 after 14 moves.
                if (posX + stepX < endX && posY + stepY < endY) {
                    posX += stepX;
                    posY += stepY;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (stepX < 0) {
                if (posX + stepX > endX && posY + stepY < endY) {
                    posX += stepX;
                    posY += stepY;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (stepX == 0) {
                // A vertical-only move stops when the next step would reach or pass endY.
                if (posY + stepY >= endY) {
                    moved = false;
                } else {
                    posY += stepY;
                    moved = true;
                }
            }
        } else if (stepY < 0) {
            if (stepX > 0) {
                if (posX + stepX < endX && posY + stepY > endY) {
                    posX += stepX;
                    posY += stepY;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (stepX < 0) {
                if (posX + stepX > endX && posY + stepY > endY) {
                    posX += stepX;
                    posY += stepY;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (stepX == 0) {
                if (posY + stepY <= endY) {
                    moved = false;
                } else {
                    posY += stepY;
                    moved = true;
                }
            }
        } else if (stepY == 0) {
            if (stepX > 0) {
                // A horizontal-only move stops when the next step would reach or pass endX.
                if (posX + stepX >= endX) {
                    moved = false;
                } else {
                    posX += stepX;
                    moved = true;
                }
            } else if (stepX < 0) {
                if (posX + stepX <= endX) {
                    moved = false;
                } else {
                    posX += stepX;
                    moved = true;
                }
            } else if (stepX == 0) {
                // When both steps are 0 (each distance under 12), the graphic jumps to the target
                // in one call, and the following calls return false.
                if (posY == endY && posX == endX) {
                    moved = false;
                } else {
                    posX = endX;
                    posY = endY;
                    moved = true;
                }
            }
        }
        return moved;
    }
}
