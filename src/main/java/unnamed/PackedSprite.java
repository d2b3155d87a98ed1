package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PackedSprite {
    /**
     * Image containing the main sprite frames.
     */
    public Image mainImage;
    
    /**
     * Optional overlay image drawn on top of the main sprite.
     */
    public Image overlayImage;
    
    /**
     * Optional badge/icon image drawn near the top-left corner.
     */
    public Image badgeImage;
    
    /**
     * Source y offset of the frame within mainImage.
     */
    public int sourceY;
    
    /**
     * Packed source x offsets:
     * - Bits 0-9: main image source x
     * - Bits 10-19: overlay image source x
     * - Bits 20-31: badge image source x
     */
    private int packedLow;
    
    /**
     * Packed sizes and offsets:
     * - Bits 0-5: main frame width
     * - Bits 6-11: main frame height
     * - Bits 12-16: overlay width
     * - Bits 17-21: overlay height
     * - Bits 22-26: overlay x offset
     * - Bits 27-31: overlay y offset
     */
    private int packedHigh;
    
    /**
     * Packs a value into a bitfield at a specified position.
     * 
     * @param target The target bitfield to modify
     * @param value The value to pack (expected to fit in size bits)
     * @param startBit Starting bit position (0-31)
     * @param size Number of bits to pack
     * @return Modified bitfield with value packed in
     */
    public static int packBits(int target, int value, int startBit, int size) {
        // The mask clears size bits at startBit before the value is ORed in. The value is not
        // masked, so it must fit in size bits and be non-negative, or it spills into neighbouring
        // fields. For example, startBit 22 and size 5 clear 0x07C00000.
        return value << startBit | ~(-1 << 32 - startBit - size >>> 32 - size << startBit) & target;
    }
    
    /**
     * Sets the overlay x offset (bits 22-26 of packedHigh).
     * 
     * @param value The x offset
     */
    public void setOverlayX(int value) {
        packedHigh = packBits(packedHigh, value, 22, 5);
    }
    
    /**
     * Sets the overlay y offset (bits 27-31 of packedHigh).
     * 
     * @param value The y offset
     */
    public void setOverlayY(int value) {
        packedHigh = packBits(packedHigh, value, 27, 5);
    }
    
    /**
     * Sets the main image source x (bits 0-9 of packedLow).
     * 
     * @param value The source x coordinate
     */
    public void setSourceX(int value) {
        packedLow = packBits(packedLow, value, 0, 10);
    }
    
    /**
     * Sets the overlay image source x (bits 10-19 of packedLow).
     * 
     * @param value The source x coordinate
     */
    public void setOverlaySourceX(int value) {
        packedLow = packBits(packedLow, value, 10, 10);
    }
    
    /**
     * Sets the badge image source x (bits 20-29 of packedLow).
     * 
     * @param value The source x coordinate
     */
    public void setBadgeSourceX(int value) {
        packedLow = packBits(packedLow, value, 20, 10);
    }
    
    /**
     * Sets the main frame width (bits 0-5 of packedHigh).
     * 
     * @param width The main frame width in pixels
     */
    public void setWidth(int width) {
        packedHigh = packBits(packedHigh, width, 0, 6);
    }
    
    /**
     * Sets the overlay width (bits 12-16 of packedHigh).
     * 
     * @param value The overlay width in pixels
     */
    public void setOverlayWidth(int value) {
        packedHigh = packBits(packedHigh, value, 12, 5);
    }
    
    /**
     * Sets the main frame height (bits 6-11 of packedHigh).
     * 
     * @param height The main frame height in pixels (6 bits, max 63)
     */
    public void setHeight(int height) {
        packedHigh = packBits(packedHigh, height, 6, 6);
    }
    
    /**
     * Sets the overlay height (bits 17-21 of packedHigh).
     * 
     * @param value The overlay height in pixels
     */
    public void setOverlayHeight(int value) {
        packedHigh = packBits(packedHigh, value, 17, 5);
    }
    
    /**
     * Gets the overlay y offset (bits 27-31).
     * 
     * @return The overlay y offset (0-31)
     */
    public int getOverlayY() {
        // No mask is needed because >>> 27 leaves only the top 5 bits, giving 0 to 31.
        return packedHigh >>> 27;
    }
    
    /**
     * Gets the main frame width (bits 0-5).
     * 
     * @return The main frame width in pixels
     */
    public int getWidth() {
        // Shifting left then unsigned right keeps the low 6 bits, giving 0 to 63.
        return packedHigh << 26 >>> 26;
    }
    
    /**
     * Gets the main frame height (bits 6-11).
     * 
     * @return The main frame height in pixels
     */
    public int getHeight() {
        // Bits 6 to 11 are moved to the top and back down, giving 0 to 63.
        return packedHigh << 20 >>> 26;
    }
    
    /**
     * Draws this sprite at the specified position.
     * Draws:
     * 1. Main sprite frame at draw position
     * 2. Optional overlay image with offset
     * 3. Optional badge icon at top-left
     * 
     * @param g Graphics context
     * @param drawX Base X position to draw at
     * @param drawY Base Y position to draw at
     */
    public void draw(Graphics g, int drawX, int drawY) {
        // The main source x is the low 10 bits of packedLow (0 to 1023), and the source y comes
        // from sourceY.
        GameCanvas.drawClippedImage(g, drawX, drawY, mainImage, packedLow << 22 >>> 22, sourceY, getWidth(), getHeight());
        if (overlayImage != null) {
            // The overlay sits at the draw position plus its 5-bit x and y offsets. Its source x
            // is bits 10 to 19, and its size comes from bits 12 to 16 and 17 to 21.
            GameCanvas.drawClippedImage(g, (packedHigh << 5 >>> 27) + drawX, getOverlayY() + drawY, overlayImage, packedLow << 12 >>> 22, 0, packedHigh << 15 >>> 27, packedHigh << 10 >>> 27);
        }
        if (badgeImage != null) {
            // The badge is always 7x9, placed 3 right and 12 down. Its source x is every bit of
            // packedLow from bit 20 up.
            GameCanvas.drawClippedImage(g, 3 + drawX, 12 + drawY, badgeImage, packedLow >>> 20, 0, 7, 9);
        }
    }
}
