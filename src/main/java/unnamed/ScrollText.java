/*
 * Wraps a text into lines that fit a given width and draws the visible rows inside a clip. Each UP
 * or DOWN game action scrolls by three quarters of the view height, and arrow boxes and
 * screen-edge triangles can be drawn as well. setText must run before paint or scroll, because it
 * fills lines and lineHeight. updateRange keeps firstLine and lastLine matched to scrollOffset, so
 * paint only draws rows that can appear. Two static helpers, drawOutlinedText and wrapText, break
 * lines by the same rule: the first draws each line with a black outline, the second collects the
 * lines into an array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    /**
     * This sets the arrow box size to 16 - 4 = 12 px and adds 8 px to the arrow area height in
     * paint.
     */
    private static final int SCROLLBAR_WIDTH = 16;
    /**
     * Added to contentHeight so the text can scroll up to this many pixels past its last line.
     */
    private static final int PADDING = 160;

    private String[] lines;
    private int wrapWidth;           // текстовая область (без скроллбара)
    private int viewHeight;
    private int viewWidth;           // полная ширина для отрисовки (с текстом + скроллбаром)

    /**
     * Stays between 0 and viewHeight - contentHeight, and is only moved by scroll.
     */
    private int scrollOffset;        // смещение в пикселях (отрицательное)
    private int lineHeight;          // высота строки в пикселях
    private int contentHeight;       // общая высота контента
    private int firstLine;           // первая видимая строка
    private int lastLine;            // последняя видимая строка

    private int mode;                // 0 = без стрелок, 1 = стрелки, 2 = стрелки + треугольники прокрутки

    private int clipHeight;          // original clip height for restore after paint

    /**
     * Read once when the class loads and shared by every instance and by wrapText.
     */
    private static Font font = GameCanvas.smallFont;

    public ScrollText(int wrapWidth, int viewHeight, int mode, int viewWidth, int clipHeight) {
        this.mode = mode;
        this.wrapWidth = wrapWidth;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.clipHeight = clipHeight;
    }

    // Длинный текст автоматически разбивается по ширине
    public void setText(String text) {
        lines = wrapText(text, wrapWidth, font);
        lineHeight = 1 + font.getHeight();  // вертикальный шаг между строками
        // Example: with a font height of 12, lineHeight is 13, and 10 lines give 10 * 13 - 1 + 160
        // = 289.
        contentHeight = lines.length * lineHeight - 1 + PADDING;
        scrollOffset = 0;
        updateRange();
    }

    private void updateRange() {
        // Example: scrollOffset -39 with lineHeight 13 gives firstLine 3. The extra +1 covers a
        // row that is only partly visible.
        firstLine = -scrollOffset / lineHeight;
        lastLine = firstLine + viewHeight / lineHeight + 1;
        // For empty text, lastLine becomes -1 and paint draws nothing. When the view is scrolled
        // into the padding, firstLine can pass lastLine, which also draws nothing.
        if (lastLine >= lines.length) lastLine = lines.length - 1;
    }

    public void paint(Graphics g, int xOff, int yOff) {
        g.setFont(font);

        // Только видимые строки
        int areaHeight = viewHeight;

        // The local areaHeight cuts off rows below viewHeight. The field clipHeight from the
        // constructor restores the clip afterwards.
        g.setClip(xOff, yOff, viewWidth, areaHeight);
        for (int i = firstLine; i <= lastLine; i++) {
            // A row's y position is its own offset plus scrollOffset. For example, row 3 with
            // offset -39 and lineHeight 13 lands exactly at yOff.
            g.drawString(lines[i], xOff,
                    lineHeight * i + yOff + scrollOffset, Graphics.TOP | Graphics.LEFT);
        }

        // Restore clip to full area
        g.setClip(0, 0, viewWidth, this.clipHeight);

        // The arrow column sits 5 px right of the text area. yOff moves up 4 and the height grows
        // by 8, so the boxes frame the text slightly above and below it.
        if (mode > 0) {
            yOff -= 4;
            areaHeight += SCROLLBAR_WIDTH / 2;
            int arrowOffset = wrapWidth + 5;

            if (mode == 2) {
                drawScrollTriangles(g, xOff + arrowOffset,
                        yOff + 12, 12, areaHeight - 24, contentHeight, -scrollOffset, viewHeight);
            }

            // The up arrow gets the first color whenever scrollOffset < 0, that is, once the text
            // has moved away from the top.
            if (isAtTop())
                drawUpArrow(g, xOff + arrowOffset, yOff, 0xFF5C4F4F);
            else
                drawUpArrow(g, xOff + arrowOffset, yOff, 0xFFB0B0B0);

            // The box is 12 px tall, so it ends at the bottom of the extended area.
            int arrowY = yOff + areaHeight - 12;
            // True while viewHeight - scrollOffset < contentHeight, which means there is still
            // content below the view.
            if (isAtBottom())
                drawDownArrow(g, xOff + arrowOffset, arrowY, 0xFF5C4F4F);
            else
                drawDownArrow(g, xOff + arrowOffset, arrowY, 0xFFB0B0B0);
        }
    }

    /**
     * keyCode is compared with the Canvas game actions UP and DOWN, so callers must pass a game
     * action, not a raw key code.
     */
    public void scroll(int keyCode) {
        if (keyCode == Canvas.UP) {
            // Example: viewHeight 100 gives (100 >> 2) * 3 = 75 px per key. UP stops at offset 0.
            scrollOffset += (viewHeight >> 2) * 3;
            if (scrollOffset > 0) scrollOffset = 0;
            updateRange();
        } else if (keyCode == Canvas.DOWN && contentHeight > viewHeight) {
            scrollOffset -= (viewHeight >> 2) * 3;
            if (contentHeight + scrollOffset < viewHeight)
                scrollOffset = viewHeight - contentHeight;
            updateRange();
        }
    }

    private boolean isAtTop() {
        return scrollOffset < 0;
    }

    private boolean isAtBottom() {
        return viewHeight - scrollOffset < contentHeight;
    }

    /**
     * Draws a 12 px rounded box with an outlined triangle pointing up: the tip is at x + 6, y + 1
     * and the base is at y + 10, from x + 1 to x + 10.
     */
    private static void drawUpArrow(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRoundRect(x, y, SCROLLBAR_WIDTH - 4, SCROLLBAR_WIDTH - 4, 4, 4);
        drawTriangleOutline(g, x + (SCROLLBAR_WIDTH - 4) / 2,
                y + 1,
                x + 1,
                y + (SCROLLBAR_WIDTH - 2) - 4,
                x + (SCROLLBAR_WIDTH - 2) - 4,
                y + (SCROLLBAR_WIDTH - 2) - 4);
    }

    /**
     * The mirror of drawUpArrow: the tip is at the bottom (y + 10) and the base is at y + 2.
     */
    private static void drawDownArrow(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRoundRect(x, y, SCROLLBAR_WIDTH - 4, SCROLLBAR_WIDTH - 4, 4, 4);
        drawTriangleOutline(g, x + (SCROLLBAR_WIDTH - 4) / 2,
                y + (SCROLLBAR_WIDTH - 2) - 4,
                x + 1,
                y + 2,
                x + (SCROLLBAR_WIDTH - 2) - 4,
                y + 2);
    }

    /**
     * Draws at fixed points on the screen's vertical centre line: a triangle between y 16 and 20
     * when scrollOffset > 0, and one ending 32 px above the screen bottom when viewHeight <
     * totalHeight.
     */
    public static void drawScrollTriangles(Graphics g, int contentX, int contentY, int triangleAreaH, int triangleAreaHeight, int totalHeight, int scrollOffset, int viewHeight) {
        g.setColor(156, 77, 8);
        if (scrollOffset > 0)
            GameCanvas.directGraphics.fillTriangle(
                    GameCanvas.screenWidth / 2,             16,
                    GameCanvas.screenWidth / 2 + 4,         20,
                    GameCanvas.screenWidth / 2 - 4,         20,
                    0xFF9C4D08);

        if (viewHeight < totalHeight)
            GameCanvas.directGraphics.fillTriangle(
                    GameCanvas.screenWidth / 2,             GameCanvas.screenHeight - 32,
                    GameCanvas.screenWidth / 2 + 4,         GameCanvas.screenHeight - 32 - 4,
                    GameCanvas.screenWidth / 2 - 4,         GameCanvas.screenHeight - 32 - 4,
                    0xFF9C4D08);
    }

    // Returns the count of rendered strings.
    public static int drawOutlinedText(Graphics g, int lineMaxLen, int x, int yOff, int lineSpacing, char separator, String text) {
        Font font = g.getFont();
        int linesDrawn = 0;
        // Uses the font already set on g, with lineSpacing added between rows.
        int lineHeight = font.getHeight() + lineSpacing;

        int start = 0;
        int endOfString = text.length();
        int lastGoodLineBreak = 0;
        boolean newLinePosFound = false;

        while (start < endOfString) {
            // Separators are skipped one at a time, so a run of them produces no empty lines.
            if (text.charAt(start) == separator) {
                start++;
            } else {
                // A line ends at the terminator, at the end of the text, or just before the first
                // character that makes it wider than lineMaxLen. The break can fall mid-word. A
                // last character alone is a line of its own.
                int offset = 1;
                // Starting at 1 means every pass uses at least one character, so the loop ends
                // even if a single character is wider than lineMaxLen. Example: in "abcdef", if
                // four characters are too wide, the first line is "abc".
                lastGoodLineBreak = 1;
                while (start + offset < endOfString) {
                    if (text.charAt(start + offset) == separator) {
                        lastGoodLineBreak = offset;
                        newLinePosFound = true;
                        break;
                    } else if (start + offset == endOfString - 1) {
                        lastGoodLineBreak = offset + 1;
                        break;
                    } else if (font.substringWidth(text, start, offset + 1)
                            > lineMaxLen) {
                        lastGoodLineBreak = offset;
                        break;
                    } else offset++;
                }

                int endOfCurLine = start + lastGoodLineBreak;

                // Four black copies shifted by 1 px left, right, up and down form the outline, and
                // the colored copy is drawn on top.
                g.setColor(0);
                g.drawString(text.substring(start, endOfCurLine), x + 1, yOff, Graphics.TOP | Graphics.LEFT);
                g.drawString(text.substring(start, endOfCurLine), x - 1, yOff, Graphics.TOP | Graphics.LEFT);
                g.drawString(text.substring(start, endOfCurLine), x, yOff + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text.substring(start, endOfCurLine), x, yOff - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xdf, 0x8f, 0x21);
                g.drawString(text.substring(start, endOfCurLine), x, yOff, Graphics.TOP | Graphics.LEFT);

                linesDrawn++;
                start += lastGoodLineBreak;
                // Steps over the separator that ended this line, so it is never drawn.
                if (newLinePosFound) {
                    start++;
                    newLinePosFound = false;
                }
                yOff += lineHeight;
            }
        }

        return linesDrawn;
    }

    /**
     * Breaks lines by the same rule as drawOutlinedText, with '\n' as the separator, and collects
     * them instead of drawing them. Empty text gives an empty array, and a line of one character
     * can be wider than maxWidth.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int pos = 0;
        int endOfText = text.length();
        int lastGoodLineBreak = 0;
        boolean newLinePosFound = false;

        while (pos < endOfText) {
            if (text.charAt(pos) == '\n') {
                pos++;
            } else {
                int offset = 1;
                lastGoodLineBreak = 1;
                while (pos + offset < endOfText) {
                    if (text.charAt(pos + offset) == '\n') {
                        lastGoodLineBreak = offset;
                        newLinePosFound = true;
                        break;
                    } else if (pos + offset == endOfText - 1) {
                        lastGoodLineBreak = offset + 1;
                        break;
                    } else if (font.substringWidth(text, pos, offset + 1) > maxWidth) {
                        lastGoodLineBreak = offset;
                        break;
                    } else {
                        offset++;
                    }
                }
                lines.addElement(text.substring(pos, pos + lastGoodLineBreak));
                pos += lastGoodLineBreak;
                if (newLinePosFound) {
                    pos += 1;
                    newLinePosFound = false;
                }
            }
        }

        // Pre-size the array since we know exactly how many lines were added
        int lineCount = lines.size();
        String[] lineArray = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lineArray[i] = (String) lines.elementAt(i);
        }
        return lineArray;
    }

    public static void drawTriangleOutline(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }
}
