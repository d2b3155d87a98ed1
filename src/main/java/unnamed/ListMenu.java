package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list menu component that displays items with icons and labels.
 * Supports vertical scrolling, selection, and item management.
 */
public class ListMenu {
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int rowHeight = 20;
    private int itemWidth;
    private int selected;
    private int visibleRows;
    private int topIndex;
    private Font font;
    private Vector labels = new Vector();
    private Vector values;
    
    /**
     * Constructs a scrollable list menu with specified dimensions.
     * 
     * @param width Width of the list menu
     * @param height Height of the list menu
     * @param itemWidth Display width for item icons
     * @param font Font for rendering labels
     */
    public ListMenu(int width, int height, int itemWidth, Font font) {
        this.width = width;
        this.height = height;
        this.itemWidth = itemWidth;
        this.font = font;
        // Only whole 20-pixel rows count. For example, a height of 70 gives 3 visible rows and
        // leaves 10 pixels unused.
        visibleRows = height / rowHeight;
        values = new Vector();
    }
    
    /**
     * Checks if the list menu is empty.
     * 
     * @return true if no items are in the list
     */
    public boolean isEmpty() {
        return labels.isEmpty();
    }
    
    /**
     * Sets the position of the list menu.
     * 
     * @param x X-coordinate of the menu
     * @param y Y-coordinate of the menu
     */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        visibleRows = height / rowHeight;
    }
    
    /**
     * Adds a new item to the list menu.
     * 
     * @param label Text label for the item
     * @param value Associated value (can be Image, PackedSprite, or null)
     */
    public void addItem(String label, Object value) {
        labels.addElement(label);
        values.addElement(value);
    }
    
    /**
     * Removes an item from the list menu.
     * 
     * @param index Index of the item to remove
     */
    public void removeItem(int index) {
        labels.removeElementAt(index);
        values.removeElementAt(index);
        // Keeps the selection inside the list and the window when the last item is removed.
        // Removing the only item leaves selected at 0, ready for items added later.
        if (selected == labels.size() && selected > 0) {
            selected--;
            if (selected < topIndex) {
                topIndex--;
            }
        }
    }
    
    /**
     * Sets the value for a specific item.
     * 
     * @param index Index of the item
     * @param value New value for the item
     */
    public void setValue(int index, Object value) {
        values.setElementAt(value, index);
    }
    
    /**
     * Gets the currently selected item index.
     * 
     * @return Index of the selected item
     */
    public int getSelected() {
        return selected;
    }
    
    /**
     * Moves the selection up or down in the list.
     * 
     * @param direction Movement direction (Canvas.UP or Canvas.DOWN)
     */
    public void moveSelection(int direction) {
        // Keeps topIndex <= selected < topIndex + visibleRows. The window scrolls by one row when
        // the selection crosses its edge. There is no wrap at either end, and any other direction
        // is ignored.
        if (direction == Canvas.UP && selected > 0) {
            if (selected == topIndex) {
                topIndex--;
            }
            selected--;
        } else if (direction == Canvas.DOWN && selected < labels.size() - 1) {
            selected++;
            if (selected - topIndex == visibleRows) {
                topIndex++;
            }
        }
    }
    
    /**
     * Paints the list menu with items and selection indicators.
     * Displays scroll arrows when content extends beyond visible area.
     * 
     * @param g Graphics context for drawing
     */
    public void paintList(Graphics g) {
        // Half the font height centres the text in a 20-pixel row. For example, a 14-pixel font
        // puts the text top 3 pixels below the row top.
        int yOffset = font.getHeight() >> 1;
        if (!labels.isEmpty()) {
            int iconX = 35;
            int textX = 61;
            // Draws the smaller of the remaining items and visibleRows.
            int rowCount = labels.size() - topIndex;
            if (rowCount > visibleRows) {
                rowCount = visibleRows;
            }
            for (int i = 0; i < rowCount; i++) {
                int listIdx = topIndex + i;
                Object value = values.elementAt(listIdx);
                String label = GameCanvas.truncateText((String)labels.elementAt(listIdx), font, 70);
                // A null value gets no icon and no icon highlight, but its label and row
                // background are still drawn.
                if (value != null) {
                    int rowY = originY + rowHeight * i;
                    if (value instanceof Image) {
                        Image img = (Image)value;
                        // itemWidth ends up holding the width of the last icon drawn.
                        itemWidth = img.getWidth();
                        g.drawImage(img, iconX, rowY + (rowHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                    } else if (value instanceof PackedSprite) {
                        PackedSprite icon = (PackedSprite)value;
                        itemWidth = icon.getWidth();
                        // Centres the sprite on iconX both horizontally and within the row. For
                        // example, a 20-pixel-wide sprite is drawn from x 25.
                        icon.draw(g, iconX - (icon.getWidth() >> 1), rowY + (rowHeight >> 1) - (icon.getHeight() >> 1));
                    }
                    if (listIdx == selected) {
                        g.drawImage(GameCanvas.images[23], iconX, rowY + (rowHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // The clip shows half of images[76]. Unselected rows show its left half; the
                // selected row shifts the image left by half its width, so the right half appears
                // instead.
                g.setClip(textX, originY + rowHeight * (listIdx - topIndex), GameCanvas.images[76].getWidth() / 2, GameCanvas.images[76].getHeight());
                g.drawImage(GameCanvas.images[76], textX, originY + rowHeight * (listIdx - topIndex), 0);
                if (listIdx == selected) {
                    g.drawImage(GameCanvas.images[76], textX - GameCanvas.images[76].getWidth() / 2, originY + rowHeight * (listIdx - topIndex), 0);
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                // Uses i where the other lines use listIdx - topIndex; the two values are equal.
                g.drawString(label, textX + 2, originY + rowHeight * i + (rowHeight >> 1) - yOffset, Graphics.TOP | Graphics.LEFT);
                g.setColor(112, 90, 64);
                // Two 8-pixel bars with a 2-pixel gap cover 18 of the 20 row pixels.
                g.fillRect(52, originY + rowHeight * (listIdx - topIndex), 2, 8);
                g.fillRect(52, originY + rowHeight * (listIdx - topIndex) + 10, 2, 8);
            }
        }
        // An up arrow, drawn flipped, appears only when rows are hidden above. A down arrow at
        // originY + height appears only when rows are hidden below.
        if (topIndex != 0) {
            GameCanvas.directGraphics.drawImage(GameCanvas.images[27], GameCanvas.screenWidth >> 1, originY - 2, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
        }
        if (topIndex + visibleRows < labels.size()) {
            g.drawImage(GameCanvas.images[27], GameCanvas.screenWidth >> 1, originY + height, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Paints a compact version of the list menu.
     * Special handling for first item on main screen.
     * 
     * @param g Graphics context for drawing
     */
    public void paintCompactList(Graphics g) {
        int yOffset = font.getHeight() >> 1;
        if (!labels.isEmpty()) {
            int iconX = 35;
            int textX = 61;
            int rowCount = labels.size() - topIndex;
            if (rowCount > visibleRows) {
                rowCount = visibleRows;
            }
            for (int i = 0; i < rowCount; i++) {
                int listIdx = topIndex + i;
                // On screen 21, under these nextScreen and currentTab conditions, the first visible
                // row is replaced by a fixed 56x15 cut of images[20]. The cut is taken from source
                // y 75 when that row is selected and from y 60 otherwise.
                if (i == 0 && GameCanvas.screenId == 21 && GameCanvas.nextScreen != 7 && GameCanvas.nextScreen != 10 && GameCanvas.nextScreen != 11 && GameCanvas.nextScreen != 9 && GameCanvas.currentTab == 0) {
                    if (listIdx == selected) {
                        GameCanvas.drawClippedImage(g, 32, 75, GameCanvas.images[20], 0, 75, 56, 15);
                    } else {
                        GameCanvas.drawClippedImage(g, 32, 75, GameCanvas.images[20], 0, 60, 56, 15);
                    }
                } else {
                    Object value = values.elementAt(listIdx);
                    String label = GameCanvas.truncateText((String)labels.elementAt(listIdx), font, 70);
                    if (value != null) {
                        int rowY = originY + rowHeight * i;
                        if (value instanceof Image) {
                            Image img = (Image)value;
                            itemWidth = img.getWidth();
                            g.drawImage(img, iconX, rowY + (rowHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                        } else if (value instanceof PackedSprite) {
                            PackedSprite icon = (PackedSprite)value;
                            itemWidth = icon.getWidth();
                            icon.draw(g, iconX - (icon.getWidth() >> 1), rowY + (rowHeight >> 1) - (icon.getHeight() >> 1));
                        }
                        if (listIdx == selected) {
                            g.drawImage(GameCanvas.images[23], iconX, rowY + (rowHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    // Unlike paintList, this version draws no images[76] background behind the
                    // label.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.drawString(label, textX + 2, originY + rowHeight * i + (rowHeight >> 1) - yOffset, Graphics.TOP | Graphics.LEFT);
                    g.setColor(112, 90, 64);
                    g.fillRect(52, originY + rowHeight * (listIdx - topIndex), 2, 8);
                    g.fillRect(52, originY + rowHeight * (listIdx - topIndex) + 10, 2, 8);
                }
            }
        }
        if (topIndex != 0) {
            // The compact list places the up arrow 16 pixels below originY, not 2 above.
            GameCanvas.directGraphics.drawImage(GameCanvas.images[27], GameCanvas.screenWidth >> 1, originY + 16, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
        }
        if (topIndex + visibleRows < labels.size()) {
            g.drawImage(GameCanvas.images[27], GameCanvas.screenWidth >> 1, originY + height, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Clears all items from the list menu.
     */
    public void clear() {
        labels.removeAllElements();
        values.removeAllElements();
        // Resets selection and scroll together so moveSelection's window invariant holds for a
        // refilled list.
        selected = 0;
        topIndex = 0;
    }
    
    /**
     * Gets the label of a specific item.
     * 
     * @param index Index of the item
     * @return Label text of the item
     */
    public String getLabel(int index) {
        return (String)labels.elementAt(index);
    }
}
