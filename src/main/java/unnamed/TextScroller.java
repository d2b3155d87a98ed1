package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Handles horizontal text scrolling within a clipped rectangular region.
 * Animates text movement from right to left through a specified area.
 */
public final class TextScroller {
    private String text;
    private int left;
    public int top;
    private int width;
    private int height;
    private int textWidth;
    private int offsetX;
    
    /**
     * Constructs a text scroller with specified position and dimensions.
     * 
     * @param left Left edge of the scrolling area
     * @param top Top edge of the scrolling area
     * @param width Width of the scrolling area
     * @param height Height of the scrolling area
     */
    public TextScroller(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Sets the text to scroll and its rendered width.
     * 
     * @param text Text content to scroll
     * @param textWidth Pixel width of the text
     * @param startAtLeft true to start from the left edge, false to start from the right edge
     */
    public void setText(String text, int textWidth, boolean startAtLeft) {
        this.text = text;
        this.textWidth = textWidth;
        // Starting at the right edge means the first frame draws the text just outside the clip,
        // so it slides in from the right.
        this.offsetX = startAtLeft ? left : left + width;
    }
    
    /**
     * Sets the graphics clipping rectangle for the scrolling area.
     * 
     * @param g Graphics context to configure
     */
    public void applyClip(Graphics g) {
        g.setClip(left, top, width, height);
    }
    
    /**
     * Draws one frame of the scrolling animation.
     * Advances text position and wraps when text completely exits the area.
     * 
     * @param g Graphics context for drawing
     * @return true if text has completely scrolled off the left edge
     */
    public boolean drawScrolling(Graphics g) {
        applyClip(g);
        g.drawString(text, offsetX, top, Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the full screen so later drawing is not confined to the scroll area.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        offsetX--;
        // Moving one pixel per frame, with left 10, width 100 and textWidth 50, a run from the
        // right edge ends at offsetX -41, after 151 frames.
        boolean completed = offsetX + textWidth < left;
        if (completed) {
            // A new run always restarts from the right edge, even if setText asked to start at the
            // left.
            offsetX = left + width;
        }
        return completed;
    }
    
    /**
     * Returns the right edge x-coordinate of the current text position.
     * 
     * @return Right edge position of rendered text
     */
    public int getScrollEnd() {
        // Values below left mean the text has fully left the area.
        return offsetX + textWidth;
    }
}
