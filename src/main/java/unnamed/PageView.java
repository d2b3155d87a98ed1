/*
 * Shows one Page inside a rectangle of a GameScreen2, scrolls it vertically and moves a focus
 * between its items. open sets the size, resolves the page if needed and hands it to setPage,
 * which lays the page out and builds visibleItems, the present items sorted by position; open must
 * run first because it allocates that array. Each frame, update turns KeyState into scrolling,
 * focus moves and item actions, and returns left, right or an edge overrun. paintAt then draws the
 * scrolled items and a scrollbar. Items are records of six shorts in framePage.itemData, with
 * flags at 0, y at 2, extent at 4 and an action word at 5 whose 0xf00 bits pick the kind.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PageView implements Activatable {

    public Page parentPage;
    public Page framePage;
    public String url;
    public int width;
    public int height;
    /** Vertical scroll position in 22.10 fixed point. */
    public int scrollOffset;
    /**
     * Position of the focused item inside visibleItems, or -1 when there is none.
     */
    private int focusIndex;
    /**
     * Indices of items whose items entry is non-null, sorted by y and then by slot 1; at most 128
     * fit.
     */
    private short visibleItems[];
    private int visibleCount;
    private int scrollState;
    /**
     * -1, 0 or 1: the direction of the current scroll, also returned when scrolling runs past an
     * edge.
     */
    private int scrollDirection;
    /**
     * Line steps queued from key taps, clamped to -4..4 and moved one toward zero on each frame
     * that steps.
     */
    private int scrollVelocity;
    public GameScreen2 owner;
    private String pageName;
    /**
     * Multiplier applied with dt and the font height to give the scroll amount per call.
     */
    public static int scrollStep = 5;
    public static DirectGraphics directGraphics = null;

    public PageView(GameScreen2 screen, Page page) {
        scrollOffset = 0;
        owner = screen;
        framePage = page;
    }

    public void open(PageView parent, int viewWidth, int viewHeight) {
        parentPage = (parent == null) ? null : parent.framePage;
        width = viewWidth;
        height = viewHeight;
        visibleItems = new short[128];
        // A child view with no page of its own asks the owner to resolve one against its parent's
        // page.
        if (parent != null && framePage == null) {
            framePage = owner.resolvePage(pageName, parentPage);
        }
        setPage(framePage);
    }

    private short getItemY(int i) {
        // For items with flag 0x10, a y at or below the view bottom is pushed past the content and
        // a y above wrapTop is pulled above zero, so such items sort after or before all others;
        // height 200, contentHeight 600 and stored y 210 give 810.
        short y = framePage.itemData[i * 6 + 2];
        if ((framePage.itemData[i * 6 + 0] & 0x10) != 0) {
            if (y >= height) {
                y += framePage.contentHeight;
            } else if (y < framePage.wrapTop) {
                y -= framePage.wrapTop;
            }
        }
        return y;
    }

    public void setPage(Page page) {
        trace("setPage");
        visibleCount = 0;
        framePage = page;
        if (framePage != null) {
            boolean scrollToFocus = framePage.scrollToFocus;
            // The layout width is 12 pixels narrower than the view, so a 176-wide view lays out at
            // 164.
            framePage.layoutWidth = width - 12;
            trace("framePage.layoutWidth: " + framePage.layoutWidth);
            framePage.layout(this);
            visibleCount = 0;
            // insertion sort of the present items by position
            for (int i = 0; i < framePage.itemActions.length; i++) {
                if (framePage.items[i] != null) {
                    int k;
                    // The key is (y << 16) plus slot 1, so y decides the order and slot 1 only
                    // breaks ties between equal y.
                    for (k = visibleCount++; k > 0 && (getItemY(visibleItems[k - 1]) << 16) + framePage.itemData[visibleItems[k - 1] * 6 + 1] > (getItemY(i) << 16) + framePage.itemData[i * 6 + 1]; k--) {
                        visibleItems[k] = visibleItems[k - 1];
                    }

                    visibleItems[k] = (short) i;
                }
            }

            // Without a stored focus, the first item in sorted order takes it.
            if (visibleCount > 0 && framePage.focusItem < 0) {
                framePage.focusItem = visibleItems[0];
            }
            if (scrollToFocus && framePage.focusItem >= 0) {
                // Places the focused item a third of the way down: y 300 in a 180-high view gives
                // (300 - 60) << 10 = 245760; a negative result is clamped to 0 when drawn.
                scrollOffset = (getItemY(framePage.focusItem) - height / 3) << 10;
            }
            // Toggle items (kind 512) get bit 0x8000 of their action word rewritten from the
            // page's current toggle state on every setPage.
            for (int j = 0; j < visibleCount; j++) {
                short item = visibleItems[j];
                short action = framePage.itemData[item * 6 + 5];
                if ((action & 0xf00) == 512) {
                    framePage.itemData[item * 6 + 5] = (short) ((action & 0x7fff) | (framePage.isToggleOn((String) framePage.items[item]) ? 0x8000 : 0));
                }
            }
        }

    }

    public void activate() {
        if (framePage != null) {
            owner.activeFrame = this;
            scrollVelocity = 0;
            focusIndex = -1;
            // Starting at -1 makes update ignore movement and fire until up, down and fire are all
            // released, so the key that switched frames does not also act here.
            scrollState = -1;
            synchronized (owner.inputQueue) {
                owner.inputQueue.release(Canvas.FIRE, Canvas.KEY_NUM5);
            }
            if (framePage.focusItem >= 0) {
                // selectItem finds owner.activeFrame already equal to this, so it does not call
                // activate again.
                selectItem(framePage.focusItem);
            }
        }
    }

    public boolean isItemVisible(int i) {
        // Flag 0x10 items below the view count as visible only when scrolled to the end, and those
        // above wrapTop only at the top.
        if ((framePage.itemData[i * 6 + 0] & 0x10) != 0) {
            short y = framePage.itemData[i * 6 + 2];
            if (y >= height) {
                return scrollOffset >> 10 >= framePage.contentHeight - height;
            }
            if (y < framePage.wrapTop) {
                return (scrollOffset >> 10) == 0;
            } else {
                return y < height || y >= 0;
            }
        } else {
            // Other items count as visible when they lie fully inside the window or cover all of
            // it: with the window at 100..300, y 150 extent 40 is visible and y 280 extent 40 is
            // not.
            return (i >= 0 && ((framePage.itemData[i * 6 + 2] >= scrollOffset >> 10 && framePage.itemData[i * 6 + 2] + framePage.itemData[i * 6 + 4] <= (scrollOffset >> 10) + height) || (framePage.itemData[i * 6 + 2] <= scrollOffset >> 10 && framePage.itemData[i * 6 + 2] + framePage.itemData[i * 6 + 4] >= (scrollOffset >> 10) + height)));
        }
    }

    private boolean moveFocus(int direction) {
        // Steps one place in sorted order, but only onto a fully visible item; false lets update
        // scroll instead.
        if (direction > 0 && focusIndex + 1 < visibleCount || direction < 0 && focusIndex > 0) {
            short item = visibleItems[focusIndex + ((direction < 0) ? -1 : 1)];
            if (isItemVisible(item)) {
                selectItem(item);
                return true;
            }
        }
        return false;
    }

    private void selectItem(short item) {
        // Leaving a focused item of kind 768 forces activate() even when this view is already
        // active, resetting its scroll and fire state.
        boolean reactivate = owner.activeFrame == this && framePage.focusItem != item && (framePage.itemData[framePage.focusItem * 6 + 5] & 0xf00) == 768;
        framePage.focusItem = item;
        focusIndex = -1;
        // focusIndex stays -1 if the item is not in visibleItems.
        for (int i = visibleCount - 1; i >= 0 && focusIndex < 0; i--) {
            if (visibleItems[i] == item) {
                focusIndex = i;
            }
        }

        if (owner.activeFrame != this || reactivate) {
            activate();
        }
        // Kind 768 items hold an Activatable in itemActions, activated each time the item gains
        // focus.
        if ((framePage.itemData[item * 6 + 5] & 0xf00) == 768) {
            ((Activatable) framePage.itemActions[item]).activate();
        }
    }

    public void navigate(String href) {
        int space = href.indexOf(' ');
        String target = url;
        // Only the text before the first space, when that space is not at index 0, becomes the
        // link.
        if (space > 0) {
            target = href.substring(space + 1);
            href = href.substring(0, space);
        }
        // The link is only recorded here; update refuses fire while pendingLink is non-null, and a
        // top-level view leaves targetFrame null.
        owner.pendingLink = Page.substituteValues(href);
        owner.targetFrame = (parentPage == null) ? null : this;
    }

    /**
     * The result of -2 or 2 reports left or right, and a scroll direction reports running past an
     * edge. dt scales the step, and scrollState is -1 while waiting for key release, 0 when idle,
     * and otherwise the progress toward one line.
     */
    public int update(KeyState keys, int dt) {
        int exitDirection = 0;
        if (framePage == null) {
            return 0;
        }
        int lineHeight = Page.font.getHeight();
        // Left and right are read only while idle and active, and return -2 or 2 at once, before
        // any scrolling.
        if (scrollState == 0 && owner.activeFrame == this) {
            exitDirection = keys.leftCount > 0 ? -2 : (keys.rightCount > 0 ? 2 : 0);
        }
        if (owner.activeFrame != this || exitDirection != 0) {
            return exitDirection;
        }
        boolean stepped = false;
        if (!keys.upHeld && !keys.downHeld && scrollState == 0) {
            // Taps count only while idle with no vertical key held; three down taps give velocity
            // 3, which keeps stepping down over the following frames.
            scrollVelocity += keys.downCount - keys.upCount;
        }
        boolean up = keys.upHeld || scrollVelocity < 0;
        boolean down = keys.downHeld || scrollVelocity > 0;
        // The clamp comes after up and down are derived, so a velocity of 6 still reads as down
        // this frame and then becomes 4.
        if (scrollVelocity > 4) {
            scrollVelocity = 4;
        } else if (scrollVelocity < -4) {
            scrollVelocity = -4;
        }
        if (scrollState == 0) {
            scrollDirection = down ? 1 : (up ? -1 : 0);
            // While idle, a visible neighbour takes the focus without scrolling, and -1 then waits
            // for the keys to be released.
            if ((down || up) && moveFocus(scrollDirection)) {
                scrollState = -1;
                stepped = true;
            }
        }
        if (scrollState >= 0) {
            // midLine holds while a started line is unfinished, which keeps the scroll going after
            // the key is let go.
            boolean midLine = scrollState > 0 && scrollState < lineHeight << 10;
            if (!down && !up && !midLine) {
                scrollState = 0;
            } else {
                scrollOffset += scrollDirection * (dt * scrollStep * lineHeight);
                // With a 16-pixel font, one line is 16384 units and each call adds 80*dt of them.
                scrollState += dt * scrollStep * lineHeight;
                if (scrollState >= lineHeight << 10) {
                    stepped = true;
                }
                // On release past a full line, the overshoot is taken back so the offset stops on
                // a line boundary; with 16-pixel lines a state of 16800 removes 416.
                if (midLine && !keys.upHeld && !keys.downHeld && scrollState >= lineHeight << 10) {
                    scrollOffset -= scrollDirection * (scrollState - (lineHeight << 10));
                    scrollState = 0;
                }
                // After scrolling, focus runs through each fully visible neighbour in turn, ending
                // on the last visible item in the scroll direction.
                for (; moveFocus(scrollDirection); ) {
                }
            }
        } else if (!keys.downHeld && !keys.upHeld && !keys.fireHeld) {
            scrollState = 0;
        }
        // Running past either end returns the scroll direction; drawContent clamps the offset
        // afterwards.
        if (scrollOffset >> 10 > Math.max(0, framePage.contentHeight - height) || scrollOffset < 0) {
            exitDirection = scrollDirection;
            stepped = true;
        }
        // Fire acts only when idle, with no pending link and a focus, and sets -1 so that one
        // press acts once.
        if (keys.fireCount > 0 && scrollState == 0 && owner.pendingLink == null && focusIndex >= 0) {
            scrollState = -1;
            short action = framePage.itemData[framePage.focusItem * 6 + 5];
            String s = (String) framePage.items[framePage.focusItem];
            switch (action & 0xf00) {
                default:
                    break;
                case 0:
                    navigate(s);
                    break;

                case 256:
                    // Passes the top two bits and the low byte of the action word, plus
                    // Page.getString for the item string with "" as the second argument.
                    owner.showInputBox(action & 0xc000, action & 0xff, Page.getString(s, ""));
                    break;

                case 512:
                    // Flips the stored toggle; the 0x8000 bit in the action word is refreshed only
                    // by setPage.
                    framePage.setToggle(s, !framePage.isToggleOn(s));
                    break;
            }
        }
        if (stepped) {
            if (scrollVelocity > 0) {
                scrollVelocity--;
            } else if (scrollVelocity < 0) {
                scrollVelocity++;
            }
        }
        return exitDirection;
    }

    public void paintAt(Graphics g, int x, int y) {
        if (framePage == null) {
            trace("warm: framePage==null");
        } else {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            g.translate(x, y);
            g.setClip(0, 0, width, height);
            drawContent(g);
            // Translation is undone before the old clip is restored, because setClip works in
            // translated coordinates and the saved values were read before translating.
            g.translate(-x, -y);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private void drawContent(Graphics g) {
        trace("smp_iframe: draw( Graphics g )");
        // The upper clamp runs first, so content 150 high in a 200 view first gives -51200 and
        // then 0 from the lower clamp; both clamps stop an unfinished line scroll.
        if (scrollOffset >> 10 > framePage.contentHeight - height) {
            scrollOffset = framePage.contentHeight - height << 10;
            if (scrollState > 0) {
                scrollState = 0;
                scrollVelocity = 0;
            }
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
            if (scrollState > 0) {
                scrollState = 0;
                scrollVelocity = 0;
            }
        }
        g.setColor(framePage.backgroundColor);
        // Items are drawn 2 pixels in and shifted up by the whole-pixel part of the scroll.
        framePage.paintItems(g, 2, -(scrollOffset >> 10));
        // Page flag 0x100 hides the scrollbar.
        if ((framePage.pageFlags & 0x100) == 0) {
            trace("drawVScrollbar");
            drawScrollbar(g, width - owner.scrollbarWidth, 0);
        }
    }

    private void drawScrollbar(Graphics g, int x, int y) {
        if (framePage != null && framePage.contentHeight > height) {
            // Runs only when content is taller than the view, so neither division is by zero;
            // height 200 and content 800 give a 176*200/800 = 44-pixel thumb, never under 6.
            int thumbHeight = (height - 24) * height / framePage.contentHeight;
            if (thumbHeight < 6) {
                thumbHeight = 6;
            }
            // At 300 of 600 scrollable pixels the thumb top is (200 - 44 - 12) * 300 / 600 = 72,
            // and the thumb is drawn 13 pixels lower to clear the top image.
            int thumbTop = (height - thumbHeight - 12) * (scrollOffset >> 10) / (framePage.contentHeight - height);
            g.setColor(0xc8b294);
            g.fillRect(x, y, owner.scrollbarWidth, height);
            g.drawImage(Page.images[4], x, 0, Graphics.TOP | Graphics.LEFT);
            // The Nokia DirectGraphics wrapper is needed for the flipped draw; it is fetched again
            // on each call and kept in a static field.
            directGraphics = DirectUtils.getDirectGraphics(g);
            // the same arrow image, flipped vertically, at the bottom of the bar
            directGraphics.drawImage(Page.images[4], x, y + height, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            g.setColor(0x3b281d);
            g.fillRect(x + 1, y + thumbTop + 1 + 12, owner.scrollbarWidth - 1, thumbHeight - 2 - 12);
            g.setColor(0x674634);
            g.fillRect(x + 1 + 1, y + thumbTop + 1 + 12 + 1, owner.scrollbarWidth - 1 - 2, thumbHeight - 4 - 12);
        }
    }

    public void trace(String s) {
    }
}
