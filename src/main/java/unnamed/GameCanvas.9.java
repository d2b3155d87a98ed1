package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that paints the menus, tab pages, lists and bottom bar. Most helpers set a clip to cut
 * one cell from an image strip, then reset the clip to the full 176x208 area.
 */
public class GameCanvas extends Canvas implements CommandListener, ItemStateListener, Runnable, GameConstants, PlayerListener {
    public static int panelWidth = 160;
    public static int screenHeight = 136;
    /**
     * Used for triangles and for mirrored and flipped images, so it must be set before any paint
     * that reaches those calls.
     */
    public static Player2 painter = null;
    public int frameCounter;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    private static String[] menuLabels = new String[]{"\u767b \u9646", "\u6ce8 \u518c", "\u8bbe \u7f6e", "\u5e2e \u52a9", "\u79bb \u5f00"};
    private String serverAddress = "203.0.113.10:9339";
    public static Image[] images;
    private boolean busy;
    private boolean dirty;
    public int alertState;
    public static int screenId;
    private int menuIndex;
    private int cursorIndex;
    public int selectedOption;
    private int animTick;
    private ListView inputBox;
    private TextScroller marquee;
    private String[] headerFields;
    private String[] extraFields;
    private int pendingAction;
    private short[] itemIds;
    private String[] helpTexts;
    private String[] infoTexts;
    private int contactMode;
    private String statusText;
    private String inputText;
    private String lastMessage;
    private int avatarIndex;
    private int pageStart;
    private int badgeCount;
    private int cursorX;
    public static int menuCursor = 0;
    private static final String[] communityLabels = new String[]{"\u804a\u5929\u5ba4", "\u5ba0\u7269", "\u4e66\u57ce", "\u6d3b\u52a8", "\u5ba0\u7269"};
    private static final String[] personalLabels = new String[]{"\u6211\u7684\u597d\u53cb", "\u6211\u7684\u8d44\u6599", "\u6211\u7684\u5b9d\u7bb1", "\u77ed\u4fe1\u597d\u53cb", "\u516c\u544a\u680f"};
    private static final String[] shopLabels = new String[]{"\u5546\u57ce", "\u51b2\u503c"};
    private static final String[] supportLabels = new String[]{"\u65b0\u624b\u6559\u5b66", "\u5b98\u65b9\u7f51\u7ad9", "\u8054\u7cfb\u5ba2\u670d"};
    private int itemCount;

    private void drawMainTabs(Graphics graphics) {
        for (int i = 0; i < communityLabels.length; i++) {
            // Four columns 30px apart and rows 25px apart, e.g. i=4 lands at (34, 118), the start
            // of the second row.
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            // The clip is one 18px cell, and the strip images[67] is shifted left by i*18 so only
            // icon i shows. The other tab sets use icons 9-13, 14-15 and 16-18 of the same strip.
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - i * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        // With the clip top at 53, y=37 brings row 1 of images[80] (16px rows) into view. The
        // other tab sets use 21, 5 and -11 for rows 2, 3 and 4.
        graphics.drawImage(images[80], 46, 37, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        // Each title row in images[81] is 16px high and y = 53 - cursor*16, so the selected row's
        // top meets the clip top at y=53. Cursor 2 gives y=21.
        graphics.drawImage(images[81], 130, 68 - (menuCursor * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawFriendTabs(Graphics graphics) {
        for (int i = 0; i < personalLabels.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 9) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 21, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        // Offset by 9 so these title rows follow the five main-tab rows in images[81].
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 9) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawShopTabs(Graphics graphics) {
        for (int i = 0; i < shopLabels.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 14) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 5, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 14) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawSupportTabs(Graphics graphics) {
        for (int i = 0; i < supportLabels.length; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[67], (34 + 30 * (i % 4)) - (i + 16) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i == menuCursor && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, -11, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(105, 53, 51, 15);
        graphics.drawImage(images[81], 130, 68 - ((menuCursor + 16) * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawListPage(Graphics graphics) {
        int i = 0;
        int i2 = 0;
        graphics.setColor(185, 172, 164);
        graphics.fillRect(16, 108, 144, 50);
        // Only these avatarIndex values give two entries. Every other value gives one.
        if (this.avatarIndex == 0 || this.avatarIndex == 1 || this.avatarIndex == 3 || this.avatarIndex == 4 || this.avatarIndex == 5 || this.avatarIndex == 6 || this.avatarIndex == 7 || this.avatarIndex == 8 || this.avatarIndex == 11 || this.avatarIndex == 12) {
            this.itemCount = 2;
        } else {
            this.itemCount = 1;
        }
        // Shows at most 8 cells (two rows of four, 35px apart) starting at scroll offset cursorX,
        // and stops at itemCount.
        for (int i3 = 0; i3 < 8 && i3 + this.cursorX < this.itemCount; i3++) {
            int i4 = 18 + 35 * (i3 % 4);
            int i5 = 118 + 25 * (i3 / 4);
            graphics.drawImage(images[61], i4, i5, 0);
            // The entry whose absolute index equals badgeCount gets the highlight overlay and,
            // below, a different line colour.
            if (i3 + this.cursorX == this.badgeCount) {
                graphics.drawImage(images[62], i4, i5, 0);
            }
            int i6 = i3 + this.cursorX;
            graphics.setClip(((i4 + images[61].getWidth()) - 5) - 1, ((i5 + images[61].getHeight()) - 5) - 2, 5, 5);
            // The 5x5 clip sits in the cell's bottom-right corner. images[68] is a strip of 5px
            // glyphs shifted by i6*5 so glyph i6 shows, e.g. entry 1 shifts 5px left.
            graphics.drawImage(images[68], (((i4 + images[61].getWidth()) - (i6 * 5)) - 1) - 5, ((i5 + images[61].getHeight()) - 2) - 5, 0);
            graphics.setClip(0, 0, 176, 208);
            if (i3 + this.cursorX == this.badgeCount) {
                graphics.setColor(156, 77, 8);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawLine(i4 + images[61].getWidth() + 1, i5 + 7, i4 + images[61].getWidth() + 12, i5 + 7);
        }
        graphics.setColor(13369344);
        // Up arrow only when scrolled past the first entry. Down arrow only while entries remain
        // below the eight shown.
        if (this.cursorX > 0) {
            painter.fillTriangle(88, 88, 85, 91, 91, 91, 13369344);
        }
        if (this.cursorX + 8 < this.itemCount) {
            painter.fillTriangle(88, 166, 85, 163, 91, 163, 13369344);
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 53, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(99, 53, 63, 15);
        // Same 16px-row scheme as the tab titles: avatarIndex selects the row shown in the clip
        // starting at y=53.
        graphics.drawImage(images[79], 130, 68 - (this.avatarIndex * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
        drawClippedImageAt(graphics, 63, 87, images[21], 0, 16, 51, 16);
        graphics.drawImage(images[71], 15, 103, 36);
        graphics.drawImage(images[71], 161, 103, 40);
    }

    private void drawScrollList(Graphics graphics) {
        // Up to 12 cells (three rows of four) from a fixed set of 19 icons, starting at pageStart.
        for (int i = 0; i < 12 && i + this.pageStart < 19; i++) {
            graphics.setClip(34 + 30 * (i % 4), 93 + 25 * (i / 4), 18, 18);
            graphics.drawImage(images[66], (34 + 30 * (i % 4)) - (i + this.pageStart) * 18, 93 + 25 * (i / 4), 0);
            graphics.setClip(0, 0, 176, 208);
            if (i + this.pageStart == this.avatarIndex && screenId != 0) {
                graphics.drawImage(images[23], (34 + 30 * (i % 4)) - 3, (93 + 25 * (i / 4)) - 3, 0);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(13369344);
        if (this.pageStart > 0) {
            painter.fillTriangle(88, 88, 85, 91, 91, 91, 13369344);
        }
        if (this.pageStart + 11 < 19) {
            painter.fillTriangle(88, 166, 85, 163, 91, 163, 13369344);
        }
        graphics.setClip(21, 53, 51, 15);
        graphics.drawImage(images[80], 46, 53, 17);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(99, 53, 63, 15);
        graphics.drawImage(images[79], 130, 68 - (this.avatarIndex * 16) - 15, 17);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawMainScreen(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.drawImage(images[8], 0, 0, 20);
        graphics.drawImage(images[9], images[8].getWidth(), 25, 20);
        graphics.drawImage(images[10], 0, images[8].getHeight(), 20);
        graphics.drawImage(images[2], 176, (209 - (images[12].getHeight() * 2)) - images[3].getHeight(), 40);
        graphics.drawImage(images[3], 176 - (images[2].getWidth() / 2), ((210 - images[2].getHeight()) - (images[12].getHeight() * 2)) - images[3].getHeight(), 33);
        graphics.drawImage(images[11], 176 - (images[2].getWidth() / 2), ((210 - images[2].getHeight()) - (images[12].getHeight() * 2)) - (images[3].getHeight() * 2), 33);
        graphics.drawImage(images[12], 176 - (images[2].getWidth() / 2), 208, 33);
        graphics.drawImage(images[12], 176 - (images[2].getWidth() / 2), 208 - images[12].getHeight(), 33);
        graphics.drawImage(images[3], 176 - (images[2].getWidth() / 2), 208 - (images[12].getHeight() * 2), 33);
        graphics.drawImage(images[4], 0, 208 - images[4].getHeight(), 20);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208 - images[5].getHeight(), 20);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 34, 20);
        // the sprite sheet skips the row after the first entry
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                drawClippedImageAt(graphics, 6, 9 + (19 * i), images[7], 0, 16 * i, 28, 15);
            } else {
                drawClippedImageAt(graphics, 6, 9 + (19 * i), images[7], 0, 16 * (i + 1), 28, 15);
            }
        }
        if (this.menuIndex < 5) {
            if (this.menuIndex == 0) {
                // Column 28 of images[7] holds the highlighted version of each label. A menuIndex
                // of 5 or more draws no highlight.
                drawClippedImageAt(graphics, 6, 9 + (19 * this.menuIndex), images[7], 28, 16 * this.menuIndex, 28, 15);
            } else {
                drawClippedImageAt(graphics, 6, 9 + (19 * this.menuIndex), images[7], 28, 16 * (this.menuIndex + 1), 28, 15);
            }
        }
        // The text is drawn in white one pixel off in each direction, then in black on top, giving
        // an outlined caption.
        graphics.setColor(16777215);
        graphics.drawString("copyright:Example Studio", 11, 200, 36);
        graphics.drawString("copyright:Example Studio", 9, 200, 36);
        graphics.drawString("copyright:Example Studio", 10, 201, 36);
        graphics.drawString("copyright:Example Studio", 10, 199, 36);
        graphics.setColor(0);
        graphics.drawString("copyright:Example Studio", 10, 200, 36);
    }

    private void drawContactInfo(Graphics graphics) {
        // The backdrop is redrawn only while alertState is positive. The text and animation below
        // always draw.
        if (this.alertState > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(images[49], 120 - (images[49].getWidth() / 2), 10, 20);
            graphics.drawImage(images[48], 120 - (images[48].getWidth() / 2), 190, 20);
            graphics.drawImage(images[4], 0, 320 - images[4].getHeight(), 20);
            graphics.drawImage(images[5], 240 - images[5].getWidth(), 320 - images[5].getHeight(), 20);
            graphics.drawImage(images[6], 240 - images[6].getWidth(), 53, 20);
            graphics.drawImage(images[53], 0, 0, 20);
            drawClippedImage(graphics, 240 - images[53].getWidth(), 0, images[53], 0, 0, images[53].getWidth(), images[53].getHeight(), 0);
        }
        graphics.drawImage(images[48], 120 - (images[48].getWidth() / 2), 190, 20);
        if (this.contactMode == 0) {
            ListView.drawWrappedText(graphics, 200, 20, 80, 1, '\n', "\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234-300\n\u5ba2\u670dQQ\uff1a123456789");
        } else {
            ListView.drawWrappedText(graphics, 200, 20, 80, 1, '\n', "\u5b98\u65b9\u7f51\u5740\uff1a\ngames.example\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@\ngames.example");
        }
        drawClippedImageAt(graphics, 89, 218, images[51], 0, 0, this.animTick, 13);
        // animTick steps by 2 up to 62 and then drops to 0, so the reveal of images[51] repeats
        // every 32 frames. A width of 0 draws nothing that frame.
        if (this.animTick < 62) {
            this.animTick += 2;
        } else {
            this.animTick = 0;
        }
    }

    private void drawIntroBackground(Graphics graphics) {
        if (this.alertState > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(images[49], 120 - (images[49].getWidth() / 2), 10, 20);
            graphics.drawImage(images[4], 0, 320 - images[4].getHeight(), 20);
            graphics.drawImage(images[5], 240 - images[5].getWidth(), 320 - images[5].getHeight(), 20);
            graphics.drawImage(images[6], 240 - images[6].getWidth(), 53, 20);
            graphics.drawImage(images[53], 0, 0, 20);
            drawClippedImage(graphics, 240 - images[53].getWidth(), 0, images[53], 0, 0, images[53].getWidth(), images[53].getHeight(), 0);
        }
    }

    private void drawGrid(Graphics graphics) {
        if (this.alertState > 0) {
            drawFramedBox(graphics, 6, 5, 80, 25);
            graphics.drawImage(images[60], 86, 7, 0);
            graphics.drawImage(images[60], 86, 18, 0);
            graphics.drawImage(images[77], 14, 11, 0);
            drawClippedImageAt(graphics, 30, 10, images[21], 0, 64, 51, 16);
            drawBackground(graphics, 30, 165);
            graphics.drawImage(images[4], 0, 208, 36);
            graphics.drawImage(images[5], 176, 208, 40);
            graphics.setColor(144, 77, 7);
            for (int i = 0; i < 28; i++) {
                // Six columns 24px apart, each 20px frame holding a 16px icon inset 2px. Cell 27
                // lands at (90, 146).
                int i2 = 18 + ((i % 6) * 24);
                int i3 = 50 + ((i / 6) * 24);
                graphics.setClip(i2 + 2, i3 + 2, 16, 16);
                // images[52] is a strip of 16px icons, and shifting by i*16 puts icon i in the
                // clip.
                graphics.drawImage(images[52], (i2 + 2) - (i * 16), i3 + 2, 0);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawRect(i2, i3, 20, 20);
                if (i == this.cursorIndex) {
                    graphics.drawImage(images[23], i2 - 2, i3 - 2, 0);
                }
            }
        }
    }

    private void drawTextPanel(Graphics graphics) {
        drawBackdrop(graphics);
        drawBackground(graphics, 0, 190);
        graphics.setColor(212, 203, 196);
        graphics.fillRect(17, 25, 142, 140);
        graphics.drawImage(images[4], 0, 208, 36);
        graphics.drawImage(images[5], 176, 208, 40);
        graphics.setColor(0);
        this.inputBox.paint(graphics, 16, 30);
        graphics.setColor(255);
        int i = this.inputBox.getContentHeight() + 13;
    }

    private void drawBottomBar(Graphics graphics, boolean z, boolean z2) {
        int i = -1;
        int i2 = -1;
        // i picks the left softkey label and i2 the right. Screens not listed keep -1 and draw
        // neither.
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 12:
            case 13:
            case 15:
            case 19:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                i = 2;
                i2 = 0;
                break;
            case 6:
            case 7:
            case 23:
            case 24:
                i = 3;
                i2 = 0;
                break;
            case 10:
                i = 4;
                i2 = 5;
                break;
            case 14:
                i = 1;
                i2 = 0;
                break;
            default:
                break;
        }
        if (i >= 0) {
            graphics.drawImage(images[15], 0, 208, 36);
            graphics.setClip(24, 195, 24, 11);
            // images[16] holds softkey labels in 12px rows. The 11px clip shows row i, e.g. i=2
            // draws at y=171.
            graphics.drawImage(images[16], 24, 195 - (i * 12), 20);
        }
        if (i2 >= 0) {
            // Clears the left label's clip before the right bar image is drawn.
            graphics.setClip(0, 0, 176, 208);
            // Flag 2 is the one drawClippedImage uses to mirror, so the right bar is the left bar
            // flipped.
            painter.drawImage(images[15], 176, 208, 40, 2);
            graphics.setClip(128, 195, 24, 11);
            graphics.drawImage(images[16], 152, 195 - (i2 * 12), 24);
        }
        // Limits the status strip and marquee to the middle band from x 49 to 127, between the two
        // softkey labels.
        graphics.setClip(49, 0, 78, 208);
        if (z2) {
            graphics.setColor(13056);
            graphics.fillRect(0, 192, 176, 16);
            graphics.setColor(54, 41, 31);
            graphics.drawLine(0, 191, 176, 191);
            graphics.drawLine(0, 190, 176, 190);
            graphics.setColor(166, 155, 148);
            graphics.drawLine(20, 192, 136, 192);
        }
        if (z2 && this.marquee != null) {
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            if (this.marquee.scrollFinished(graphics)) {
                // move on to the next message, wrapping around
                if (this.pendingAction == this.itemIds.length - 1) {
                    this.pendingAction = 0;
                } else {
                    this.pendingAction++;
                }
                this.marquee.setText(this.helpTexts[this.pendingAction], smallFont.stringWidth(this.helpTexts[this.pendingAction]), false);
            } else {
                int textEnd = this.marquee.getTextEndX() + 3;
                // The hint is drawn right after the scrolled text, only while that end is left of
                // x=156, and clipped to end at x=126.
                if (textEnd < 156) {
                    graphics.setColor(-15363072);
                    graphics.setClip(textEnd, this.marquee.y, 126 - textEnd, smallFont.getHeight());
                    graphics.drawString("(\u6309*\u952e\u67e5\u770b)", textEnd, this.marquee.y, 20);
                    graphics.setClip(0, 0, 176, 208);
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    // draws a region of the image, mirrored horizontally
    private static void drawClippedImage(Graphics graphics, int i, int i2, Image image, int i3, int i4, int i5, int i6, int i7) {
        try {
            graphics.setClip(i, i2, i5, i6);
            // Mirroring moves source column i3 to image width minus i3 minus i5. For example,
            // width 100, i3 10 and i5 20 put the region 70px in, so the image is drawn at i-70.
            painter.drawImage(image, i - (image.getWidth() - i3 - i5), i2 - i4, i7, 2);
            graphics.setClip(0, 0, 176, 208);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // draws a region of the image, flipped vertically
    private static void drawClippedImageVertical(Graphics graphics, int i, int i2, Image image, int i3, int i4, int i5, int i6, int i7) {
        graphics.setClip(i, i2, i5, i6);
        // Flipping moves source row i4 to image height minus i4 minus i6. For example, height 64,
        // i4 0 and i6 16 give a y of i2-48.
        int height = i2 - (image.getHeight() - i4 - i6);
        painter.drawImage(image, i - i3, height, i7, 1);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawStarRating(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.drawImage(images[22], 3, 180, 36);
        graphics.drawImage(images[33], 44, 208, 36);
        graphics.drawImage(images[34], 44 + images[33].getWidth(), 208, 36);
        graphics.drawImage(images[4], 0, 208, 36);
        // A mirrored copy of images[33] closes the bar after images[34], overlapping it by one
        // pixel.
        drawClippedImage(graphics, ((44 + images[33].getWidth()) + images[34].getWidth()) - 1, 178, images[33], 0, 0, 28, 30, 0);
        graphics.drawImage(images[5], 176 - images[5].getWidth(), 208, 36);
        graphics.drawImage(images[6], 176 - images[6].getWidth(), 94, 36);
        graphics.drawImage(images[25], 3, 41, 36);
        graphics.drawImage(images[25], 160, 41, 36);
        int i = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            if (i2 < this.selectedOption) {
                graphics.drawImage(images[24], 15 + (images[24].getWidth() * i2), 41, 36);
            } else if (i2 == this.selectedOption) {
                graphics.drawImage(images[26], 15 + (images[24].getWidth() * i2), 41, 36);
                // The marker is centred over the current slot and bottom-anchored 6px above the
                // row.
                graphics.drawImage(images[47], (images[26].getWidth() >> 1) + 15 + (images[24].getWidth() * i2), 35, 33);
            } else {
                // Slots after the current one sit past i2-1 plain stars plus the one images[26]
                // slot. With widths 20 and 30, slot 3 starts at 15+40+30=85. Anchor 0 is top-left,
                // so the top is 41 minus the star height to line up with the bottom-anchored
                // stars.
                drawClippedImage(graphics, 15 + (images[24].getWidth() * (i2 - 2)) + images[24].getWidth() + images[26].getWidth(), 41 - images[24].getHeight(), images[24], i, i, 28, 34, 0);
            }
        }
    }
}
