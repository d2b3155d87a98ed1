/*
 * Runs a page-browsing screen that a Canvas drives by forwarding its key, pointer and paint calls
 * here. Key and pointer handlers queue input into inputQueue under its lock. tick copies that
 * queue into processedEvents, serves at most one pending link or back request, and updates
 * mainFrame with the elapsed time. Navigation goes through resolvePage and showPageFull, which
 * builds a PageView for the page and keeps a linked history stack that goBack pops. paint draws
 * the background, the page, its title, the soft-key bar and the pop-up menu from Page.images, so
 * init (which calls loadImages) must run before the first paint. The static loading flag makes
 * tick and the key handlers return at once and paint draw only the loading bar.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import AIM.pkon.MainMidlet;

public class GameScreen2 implements CommandListener {

	public static Canvas canvas;
	public boolean active = false;
	private boolean[] flags = new boolean[4];
	private boolean menuOpen = false;
	public int screenWidth,screenHeight;
	private KeyState processedEvents;//当前事件
	public KeyState inputQueue;//新的队列事件
	private TextBox inputBox;
	private Command submitCommand, cancelCommand;
	public Page currentPage;
	public PageView mainFrame, activeFrame, targetFrame;
	public String pendingLink, unservedLink;
	/**
	 * Indexes match the option passed to onMenuSelect: index 1 stops the screen, and any other
	 * index just closes the menu.
	 */
	public String[] menuLabels = {"返回页面", "游戏界面"};
	/**
	 * Static, so it is shared by every instance; paint replaces it on each normal frame, and the
	 * drawing helpers fetch it themselves only while it is still null.
	 */
	public static DirectGraphics dg= null;
	/**
	 * Zero until the first tick, which then measures a step of 0 ms.
	 */
	private long lastFrameTime;
	public boolean backRequested = false;
	/**
	 * Static, so setting it affects every instance at once.
	 */
	public static boolean loading = false;
	/**
	 * Advanced once per loading paint and kept in the range 0..5.
	 */
	public static int loadingDots;
	public int scrollbarWidth;
	public int titleHeight;
	/**
	 * True until a page is shown, and set again by menu option 1; paint draws nothing while it is
	 * set.
	 */
	public boolean stopped = true;
	public int menuSelection = 0;
	/** The last key pressed on the canvas; a text box's soft key leaves only its release here. */
	private int keyDown;

	// 当前页面的历史项，以及之前页面的历史栈（链表，栈顶为最近的一页）
	public HistoryItem currentHistory, historyStack;
	
	/**
	 * The canvas goes into a static field, so a second instance replaces it for all. The screen
	 * size is read only here.
	 */
	public GameScreen2(Canvas canvas) {
		this.canvas = canvas;
		processedEvents = new KeyState();
		inputQueue = new KeyState();
		flags[0] = true;
		flags[1] = true;
		submitCommand = new Command("提交", Command.OK, 0);
		cancelCommand = new Command("取消", Command.CANCEL, 1);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		scrollbarWidth = 12;
		if (scrollbarWidth < 4) scrollbarWidth = 4;
	}
	
	/**
	 * Both branches close the menu; option 1 also sets stopped, so paint draws nothing until
	 * showPageFull clears it.
	 */
	private void onMenuSelect(byte option){
		switch (option){
			case 1:
				System.out.println("游戏");
				menuOpen = false;
				stopped = true;
				break;
			default:
				menuOpen = false;
				break;
		}
	}

	/**
	 * Both commands are attached only to the text box built by showInputBox.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == submitCommand) {
			finishInput(true);
		} else if (command == cancelCommand) {
			finishInput(false);
		}
	}
	
	/**
	 * A "#name" link is looked up among the children of the active frame's page.
	 */
	public Page findPage(String url) {
		// Without an active frame the context page is null, so a "#name" link resolves to null.
		return resolvePage(url, activeFrame == null ? null : activeFrame.framePage);
	}
	
	/**
	 * Examples: "a" builds page a; "a#b" builds page a and returns its child b; "#b" returns child
	 * b of contextPage. Any part that cannot be found gives null instead of throwing.
	 */
	public Page resolvePage(String url, Page contextPage) {
		url = Page.normalize(url);
		Page result;
		int hashIndex = url.indexOf('#');
		
		if(hashIndex >= 0) {
			result = (hashIndex == 0 ? contextPage : createPage(url.substring(0, hashIndex)));
			
			if(result != null) {
				// The lookup result is null when no child has that name.
				result = (Page)result.children.get(url.substring(hashIndex + 1));
			}
		} else {
			result = createPage(url);
		}
		
		return result;
	}
	
	/**
	 * Any exception while building the page turns into null, so callers treat a load failure the
	 * same as a missing page.
	 */
	private Page createPage(String url) {
		try {
			return new Page(url, this);
		} catch (Exception ignored) {
			return null;
		}
	}
	
	public void showPage(Page page) {
		showPageWithParent(page, null);
	}
	
	public void showPageWithParent(Page page, PageView frame) {
		showPageFull(page, frame, true);
	}
	
	/**
	 * The order matters: the flag bits are checked first, then the history is updated, then the
	 * frame is built and made current, and the input and link state are cleared last.
	 */
	public void showPageFull(Page nextCurrentPage, PageView nextParentFrame, boolean saveHistory){
		stopped = false;
		log("showpage");
		// A null page clears whichever frame would have shown it, and leaves the history
		// untouched.
		if (nextCurrentPage == null){
			if (nextParentFrame == null){
				mainFrame = null;
			}else {
				nextParentFrame.framePage = null;
			}
			this.currentPage = null;
		}else {
log("showpage nextCurrentPage");
			// This flag bit empties the shared page cache before the new frame is built.
			if ((nextCurrentPage.flags & 0x20000000) != 0){
				Page.pageCache.clear();
			}
			// This flag bit drops all history before the push below, so the new page starts a
			// fresh history with nothing to go back to.
			if ((nextCurrentPage.flags & 0x40000000) != 0){
				historyStack = null;
				currentHistory = null;
			}
log("saveToHistory ");
			if (saveHistory){
				// The page being left is pushed onto the stack and becomes the new top;
				// currentHistory is rebuilt just below.
				if (currentHistory != null){
					currentHistory.next = historyStack;
					historyStack = currentHistory;
					currentHistory = null;
					historyStack.setScrollOffset(10);
				}
				// A page without a url is not recorded, so currentHistory stays null and the next
				// navigation pushes nothing.
				if (nextCurrentPage.url != null){
					currentHistory=new HistoryItem(this,nextCurrentPage.url,nextCurrentPage.name);
				}
			}
log("title height ");
			if (nextCurrentPage.titleImage!=null){
				titleHeight=nextCurrentPage.titleImage.getHeight();
			}else{
				// Without a title image the title bar is 19 pixels tall.
				titleHeight=19;
			}
log("start create IFrame~~~");
			PageView iFrame = new PageView(this,nextCurrentPage);//创建当前页面的PageView
			// The frame's height leaves room for the title bar and 19 more pixels, which the
			// soft-key bar uses; for example, on a 320-pixel screen with the default title height,
			// 320 - 19 - 19 = 282.
			iFrame.open(null,nextCurrentPage.customWindow ? nextCurrentPage.windowWidth:this.screenWidth,(nextCurrentPage.customWindow ? nextCurrentPage.windowHeight : this.screenHeight) - titleHeight - 19);
			iFrame.activate();
			mainFrame = iFrame;
			this.currentPage = nextCurrentPage;
log("end create IFrame~~~");
		}
		// Both key states are reset, so keys held on the old page do not act on the new one.
		processedEvents.reset();
		synchronized (inputQueue) {
			inputQueue.reset();
		}
		// Clearing links last means a link queued while the page was being built is dropped.
		pendingLink = null;
		unservedLink = null;
	}

	/**
	 * Does something only while the box is shown. Saving stores the text under the name of the
	 * input at activeFrame.framePage.inputIndex, so activeFrame must be set when save is true.
	 */
	public void finishInput(boolean save) {
		// Nothing happens unless the box is still on screen, so a second call, or a call without a
		// box, is harmless.
		if (inputBox != null && inputBox.isShown()) {
			Display.getDisplay(MainMidlet.instance).setCurrent(canvas);
			if (save) {
				// The display goes back to the canvas before saving; the text is stored under the
				// name of the input chosen by showInputBox.
				Page.saveInput((String) activeFrame.framePage.inputNames[activeFrame.framePage.inputIndex], inputBox.getString());
			}
			inputBox = null;
		}
	}

	/**
	 * Called once per frame. Each frame serves either a pending link or a back request, never
	 * both, before the page update.
	 */
	public void tick() {
		log("move");
        if (loading) return;
		long time = System.currentTimeMillis();
		if (lastFrameTime == 0L) {
			lastFrameTime = time;
		}
		int dt = (int)(time - lastFrameTime);
		lastFrameTime = time;
        // A long pause, such as 500 ms, counts as a 200 ms step, so animations do not jump.
        if (dt > 200) {
            dt = 200;
        }
		// The press state and the per-frame counts are taken under the lock, so a key event
		// arriving mid-frame waits for the next tick.
		synchronized (inputQueue) {
			processedEvents.copyFrom(inputQueue);
			inputQueue.resetCounts();
		}

        if (pendingLink != null) {
            // Links starting with ':' do not navigate; like any other link they are cleared below.
            if (pendingLink.charAt(0) != ':') {
                log("href" + pendingLink);
                Page nextPage = resolvePage(pendingLink, null);
                if (nextPage != null) {
                    // targetFrame is passed as the parent frame, but showPageFull uses the parent
                    // only when the page is null.
                    showPageWithParent(nextPage, targetFrame);
                } else {
                    // The failed link is kept in unservedLink, and the current page stays on
                    // screen.
                    unservedLink = pendingLink;
                    System.out.println("unservedLink="+pendingLink);
                }
            }
            pendingLink = null;
        } else if (backRequested) {
            goBack();
            backRequested = false;
        }
		// mainFrame is null after a first page that failed to load; paint draws the empty browser.
		if (mainFrame != null) mainFrame.update(processedEvents, dt);
		if (currentPage == null) {
			return;
		}
	}

	/**
	 * Does nothing when the stack is empty. The top item becomes currentHistory before loading, so
	 * a failed load still leaves the stack one entry shorter.
	 */
	public void goBack() {
		if (historyStack != null) {
			currentHistory = historyStack;
			historyStack = historyStack.next;
			targetFrame = null;
			System.out.println("currentHistoryItem.pageURL:" + currentHistory.url);
			Page page = resolvePage(currentHistory.url, null);
			if (page == null) {
				unservedLink = currentHistory.url;
				return;
			}
			// History is not saved here, so the page being left is dropped rather than pushed back
			// onto the stack.
			showPageFull(page, null, false);
		}
	}
	
	/**
	 * The box replaces the canvas on the display until finishInput runs. activeFrame and
	 * defaultValue must not be null.
	 */
	public void showInputBox(int inputType, int inputIndex, String defaultValue) {
		// The box's initial maximum is one more than the default text's length, so the constructor
		// accepts that text.
		inputBox = new TextBox("输入内容", defaultValue, defaultValue.length() + 1, TextField.ANY);
		// Per MIDP, a default longer than 40 characters is cut to 40 here.
		inputBox.setMaxSize(40);
		activeFrame.framePage.inputIndex = inputIndex;
		// Type 16384 maps to NUMERIC and 32768 to URL; any other value keeps ANY.
		if (inputType == 16384) {
			inputBox.setConstraints(TextField.NUMERIC);
		} else if (inputType == 32768) {
			inputBox.setConstraints(TextField.URL);
		}
		inputBox.addCommand(submitCommand);
		inputBox.addCommand(cancelCommand);
		inputBox.setCommandListener(this);
		Display.getDisplay(MainMidlet.instance).setCurrent(inputBox);
		// Keys held while the box opens are forgotten, so they do not stay pressed when the canvas
		// returns.
		synchronized (inputQueue) {
			inputQueue.reset();
		}
	}

	/**
	 * Draws back to front: the background, then the page, then the title over the page's top, then
	 * the soft keys and the menu.
	 */
	public void paint(Graphics g) {
		int titleHeaderPadding = 20;
		if (stopped){
			return;
		}
		if(loading) {
			drawLoading(g);
			return;
		}
		// The Graphics can be a new object each paint (MicroEmulator makes one per paint), so dg
		// is taken from it anew.
		dg = DirectUtils.getDirectGraphics(g);
		drawBackground(g);
		if(mainFrame != null) {
			//绘制页面
			log("paint: mainFrame");
			// The page is offset below the title bar; the current page's window position places it
			// on screen.
			mainFrame.paintAt(g, currentPage.windowX, currentPage.windowY + titleHeight);
			//绘制顶部标题栏
			if(currentPage.titleImage != null) {
				log("paint: titleImage");
				g.setColor(0x001d8a);
				// With a title image, a solid bar spans the window width (or the whole screen)
				// behind the image.
				g.fillRect(currentPage.windowX, currentPage.windowY, (currentPage.customWindow ? currentPage.windowWidth : screenWidth), titleHeight);
				g.drawImage(currentPage.titleImage, (currentPage.customWindow ? currentPage.windowX + currentPage.windowWidth/2 : screenWidth/2), currentPage.windowY, Graphics.HCENTER|Graphics.TOP);
			} else if(currentPage.title != null) {
				log("paint: title");
				int strWidth=Page.font.stringWidth(currentPage.title);
				// The label tile is the title's width plus 20 and is centred; for example, a
				// 60-pixel title on a 240-pixel screen gives x = (240 - 60 - 20) >> 1 = 80 and a
				// width of 80.
				tileImage(g, Page.images[0], (screenWidth - strWidth-titleHeaderPadding) >> 1, 0, strWidth+titleHeaderPadding, Page.images[0].getHeight());
				
				log("currentPage.window_x+:"+currentPage.windowX+"currentPage.window_y+:"+currentPage.windowY+"currentPage.window_w+:"+currentPage.windowWidth+"REQ_HEADER_HEIGHT+:"+titleHeight);
				drawOutlinedText(g, currentPage.title, screenWidth >> 1, 1, Graphics.HCENTER|Graphics.TOP, 0x3b281d, 0xFFFFFF);
				log("getClipWidth:"+g.getClipWidth());
				log("getClipWidth:"+g.getClipHeight());
				log("getClipWidth:"+g.getClipX());
				log("getClipWidth:"+g.getClipY());
				
			}
			
			//底部菜单
			String[] softKeyLabels={"菜单","返回"};
			int strWidth=Page.font.stringWidth(softKeyLabels[0]);
			// The left label is centred on one sixth of the screen width, with 5 pixels of tile on
			// each side of the text.
			tileImage(g, Page.images[0], (screenWidth / 6)-(strWidth >> 1)-5, screenHeight-Page.images[0].getHeight(), strWidth+10, Page.images[0].getHeight());
			drawOutlinedText(g, softKeyLabels[0], screenWidth / 6, screenHeight-Page.images[0].getHeight()+1, Graphics.HCENTER|Graphics.TOP, 0x3b281d, 0xFFFFFF);
			// The back label is drawn only when there is a page to go back to. It reuses the width
			// measured for the menu label.
			if(historyStack != null) {
				tileImage(g, Page.images[0], screenWidth-(screenWidth / 6)-(strWidth >> 1)-5, screenHeight-Page.images[0].getHeight(), strWidth+10, Page.images[0].getHeight());
				drawOutlinedText(g, softKeyLabels[1], screenWidth-(screenWidth / 6), screenHeight-Page.images[0].getHeight()+1, Graphics.HCENTER|Graphics.TOP, 0x3b281d, 0xFFFFFF);
			}
			if(menuOpen) {
				// The menu is drawn last, so it sits over everything else.
				drawMenu(g, menuLabels, menuSelection);
			}
			
		}
	}
	
	/**
	 * Sizes the pop-up from the item count and the longest label, anchors it above the left soft
	 * key, and highlights the selected row.
	 */
	public void drawMenu(Graphics g, String[] items, int selected) {
		if(items == null) {
			return;
		}
		int menuX;
		int menuY;
		int menuWidth = 0;
		int menuHeight = (Font.getDefaultFont().getHeight() + 4) * items.length + 8;
		// Each character is counted as the width of one wide glyph, so a label of 4 characters
		// with 12-pixel glyphs is 48 pixels wide.
		int maxTextWidth = Font.getDefaultFont().charWidth('伙');

		int i = items.length;
		while(--i >= 0) {
			int itemWidth = items[i].length() * maxTextWidth;
			if(itemWidth > menuWidth) {
				menuWidth = itemWidth;
			}
		}
		int menuRadius = 10;
		// Adds room for the frame edges; the 48-pixel example becomes 66 pixels wide.
		menuWidth += menuRadius+8;

		//菜单顶部绘制
		menuX = screenWidth / 6 - (menuWidth >> 1);
		// The menu is centred on the left soft key at one sixth of the screen width, and kept from
		// running off the left edge.
		if(menuX < 0) menuX = 0;
		// The bottom sits on top of the corner image at the foot of the screen.
		menuY = screenHeight - Page.images[2].getHeight() - menuHeight;
		drawFrame(g, menuX, menuY, menuWidth, menuHeight, 0xc8b294, Page.images[6], Page.images[8]);

		i = items.length;
		while(--i >= 0) {
			// Row i starts at menuY + 4 + i × (font height + 4); the selected row gets a filled
			// bar and a different text colour.
			if(i == selected) {
				g.setColor(0x674634);
				g.fillRect(menuX+4, menuY + 4 + i * (Font.getDefaultFont().getHeight() + 4), menuWidth-8, Font.getDefaultFont().getHeight());
				drawOutlinedText(g, items[i], menuX + (menuWidth >> 1), menuY + 4 + i * (Font.getDefaultFont().getHeight() + 4), Graphics.HCENTER|Graphics.TOP, 0x0, 0xc8b294);
			} else {
				drawOutlinedText(g, items[i], menuX + (menuWidth >> 1), menuY + 4 + i * (Font.getDefaultFont().getHeight() + 4), Graphics.HCENTER|Graphics.TOP, 0x0, 0xFFFFFF);
			}
		}
	}

	/**
	 * Draws the stroke colour one pixel up, left, right and down, then the text colour on top, and
	 * restores the caller's colour.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int strokeColor, int textColor) {
		int oldColor = g.getColor();
		g.setColor(strokeColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x-1, y, anchor);
		g.drawString(text, x+1, y, anchor);
		g.drawString(text, x, y+1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}
	
	/**
	 * Fills the whole screen, centres image 5, draws corner images 1 (top) and 2 (bottom),
	 * mirroring them on the right, then tiles images 7 and 3 as bands.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(0xf3e5d8);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(Page.images[5], screenWidth >> 1, screenHeight>>1, Graphics.VCENTER|Graphics.HCENTER);
		
		//上边角：左侧直接绘制，右侧水平翻转绘制
		g.drawImage(Page.images[1], 0, 0, Graphics.TOP|Graphics.LEFT);
		// dg is normally set by paint; this only covers a call before any paint.
		if (dg == null) {
			dg = DirectUtils.getDirectGraphics(g);
		}
		dg.drawImage(Page.images[1], screenWidth, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
		//底部边角绘制
		dg.drawImage(Page.images[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
		g.drawImage(Page.images[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		
		//背景条纹
		tileImage(g, Page.images[7], 0, Page.images[1].getHeight(), screenWidth, Page.images[7].getHeight());
		//地面条纹
		tileImage(g, Page.images[3], 0, screenHeight-Page.images[2].getHeight()-Page.images[3].getHeight(), screenWidth, Page.images[3].getHeight());
	}
	
	//重复贴图
	private void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
		// The caller's clip is saved and restored around the call, so tiles clipped to the
		// rectangle do not change later drawing.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		g.setClip(x, y, width, height);
		
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		// Whole tiles step from the rectangle's corner and the clip cuts the last ones; a zero
		// width or height draws nothing.
		for(int i = y; i - y < height; i += imgHeight) {
			for(int j = x; j - x < width; j += imgWidth) {
				g.drawImage(image, j, i, Graphics.TOP|Graphics.LEFT);
			}
		}
		
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	//重复贴图，rotation 为 1/2/3 时分别旋转 270/180/90 度
	private void tileImageRotated(Graphics g, Image img, int x, int y, int width, int height, int rotation) {
		// Tiles like tileImage, but turns each tile with DirectGraphics. An anchor of 0 counts as
		// TOP|LEFT.
		if (dg== null) {
			dg=DirectUtils.getDirectGraphics(g);
		}

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		for(int i = y; i - y < height; i += imgHeight) {
			for(int j = x; j - x < width; j += imgWidth) {
				// A rotation outside 0..3 draws nothing.
				switch (rotation) {
					case 0:
						g.drawImage(img, j, i, 0);
						break;
					case 1:
						dg.drawImage(img, j, i, 0, DirectGraphics.ROTATE_270);
						break;
					case 2:
						dg.drawImage(img, j, i, 0, DirectGraphics.ROTATE_180);
						break;
					case 3:
						dg.drawImage(img, j, i, 0, DirectGraphics.ROTATE_90);
				}
			}
		}
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Records every non-loading key as keyDown, but queues only non-soft keys while the menu is
	 * closed; soft keys take effect on release.
	 */
	public void keyPressed(int gameKey, int keyCode) {
		System.out.println("threadRun"+loading);
		if(loading){
			return;
		}
		log("keyPressed keyCode:"+keyCode);
		keyDown = keyCode;
		if (!menuOpen && keyCode != -6 && keyCode != -7) {
			synchronized (inputQueue) {
				inputQueue.press(gameKey, keyCode);
			}
		}
	}

	/**
	 * Non-soft keys move or pick in an open menu, and otherwise go to the queue.
	 */
	public void keyReleased(int gameKey, int keyCode) {
		if(loading){
			return;
		}
		log("keyReleased keyCode:"+keyCode);
		// 左右软键（-6、-7）以外的按键
		if (keyCode != -6 && keyCode != -7) {
			if (menuOpen) {
				if (gameKey == Canvas.FIRE) {
					menuOpen = false;
					onMenuSelect((byte)menuSelection);
					menuSelection = 0;
				} else if (gameKey == Canvas.RIGHT || gameKey == Canvas.DOWN) {
					// Selection wraps around: with two labels, next from 1 gives 0 and previous
					// from 0 gives 1.
					menuSelection = (menuSelection == menuLabels.length - 1 ? 0 : menuSelection + 1);
				} else if (gameKey == Canvas.LEFT || gameKey == Canvas.UP) {
					menuSelection = (menuSelection == 0 ? menuLabels.length - 1 : menuSelection - 1);
				}
			} else {
				synchronized (inputQueue) {
					inputQueue.release(gameKey, keyCode);
				}
			}
			return;
		}
		// The right soft key asks for Back, served on the next tick, or closes an open menu. The
		// left key opens the menu, or picks the current item when it is already open. A soft key
		// pressed on the text box (提交/取消) does nothing here on its release.
		if (keyCode != keyDown) return;
		// A soft key reaches here only if its press was the last key recorded.
		if(keyCode == -7) {
			if(!menuOpen) {
				backRequested = true;
			} else {
				menuOpen = false;
			}
		} else {
			if(menuOpen) {
				menuOpen = false;
				onMenuSelect((byte)menuSelection);
			} else {
				menuOpen = true;
			}
		}
		// Every soft-key release starts the menu again at its first item.
		menuSelection = 0;
	}

	/**
	 * A tap on the soft-key bar at the bottom is the soft key drawn there ("菜单" left, "返回"
	 * right); taps elsewhere on the page do nothing.
	 */
	public void pointerPressed(int x, int y) {
		// Taps outside the bar pass key code 0.
		keyPressed(0, softKeyAt(x, y));
	}

	public void pointerReleased(int x, int y) {
		int keyCode = softKeyAt(x, y);
		// Releases outside the bar are dropped.
		if (keyCode != 0) {
			keyReleased(0, keyCode);
		}
	}

	private int softKeyAt(int x, int y) {
		if (y < screenHeight - Page.images[0].getHeight()) {
			return 0;
		}
		// The bar is split into thirds; on a 240-pixel screen, x < 80 is the left key, x ≥ 160 is
		// the right key, and the middle does nothing.
		return x < screenWidth / 3 ? -6 : x >= screenWidth - screenWidth / 3 ? -7 : 0;
	}

	/**
	 * Splits at every separator and keeps empty pieces, so n separators give n + 1 strings; for
	 * example, "a,,b" gives "a", "", "b", and "" gives one empty string.
	 */
	public static String[] splitString(String str, char separator) {
		Vector result = new Vector();
		int pos = str.indexOf(separator);
		int startPos = 0;
		
		while(pos >= 0) {
			result.addElement(str.substring(startPos, pos));
			startPos = pos + 1;
			pos = str.indexOf(separator, startPos);
		}
		// The text after the last separator (or the whole string if there is none) is always
		// added.
		result.addElement(str.substring(startPos, str.length()));

		String[] strs = new String[result.size()];
		for(int i = 0; i < strs.length; i++) {
			strs[i] = (String)result.elementAt(i);
		}
		
		return strs;
	}

	/**
	 * The canvas is cleared in the static field, so this affects every instance.
	 */
	public void destroy() {
		historyStack = null;
		currentHistory = null;
		canvas = null;
		NetworkHelper.reset();
		Page.clearCache();
	}

	public void loadImages() {
		int imageCount = 9;
		Page.images  = new Image[imageCount];
		try {
			// Loads "/0.png" through "/8.png" into fixed slots; an IOException stops the loop and
			// leaves the later slots null.
			for(int i = 0; i < imageCount; i++) {
				Page.images[i] = Image.createImage("/" + i + ".png");
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void init() {
		loadImages();
	}

	public void log(String logData){
		return;
	}
	/**
	 * True from the first showPageFull until stopped is set again.
	 */
	public boolean isShowing() {
		return !stopped;
	}
	
	/**
	 * Fills the rectangle, tiles topBottom along the top and uses rotated copies for the right,
	 * bottom and left edges, then draws leftRight rotated into each corner.
	 */
	public void drawFrame(Graphics g, int x, int y, int width, int height, int bgColor, Image leftRight, Image topBottom) {
		//中间背景色
		fillArea(g, x, y, width, height, bgColor);

		//上、边框绘制
		tileImage(g, topBottom, x, y, width, topBottom.getHeight());
		// The rotated edges are tiled from each edge's top-left corner, with the clip sized to the
		// edge's strip.
		tileImageRotated(g, topBottom, x+width-topBottom.getWidth(), y, topBottom.getWidth(), height, 1);
		tileImageRotated(g, topBottom, x, y+height - topBottom.getHeight(), width, topBottom.getHeight(), 2);
		tileImageRotated(g, topBottom, x, y, topBottom.getWidth(), height, 3);

		//四角绘制
		if(dg==null){
			dg=DirectUtils.getDirectGraphics(g);
		}
		//左上角
		dg.drawImage(leftRight, x, y, 0, 0);
		// Each corner copy is turned one further quarter, so a single image serves all four
		// corners.
		dg.drawImage(leftRight, x+width-leftRight.getWidth(), y, 0, DirectGraphics.ROTATE_270);
		dg.drawImage(leftRight, x+width-leftRight.getWidth(), y+height - leftRight.getHeight(), 0, DirectGraphics.ROTATE_180);
		dg.drawImage(leftRight, x, y+height - leftRight.getHeight(), 0, DirectGraphics.ROTATE_90);
	}

	public void fillArea(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	
	/**
	 * The tile is sized for the longest label, "加载......", so the changing dots always fit.
	 */
	public void drawLoading(Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
        int padding=20;
        //加载动画
        int strWidth=Page.font.stringWidth("加载......");
        tileImage(g, Page.images[0], (screenWidth - strWidth-padding) >> 1, screenHeight-Page.images[0].getHeight(), strWidth+padding, Page.images[0].getHeight());
        
        // Each paint shows one more dot, from 0 up to 5, then starts again.
        loadingDots++;
        loadingDots %= 6;
        StringBuffer sb = new StringBuffer("加载");
        for (int i=0;i<loadingDots;++i){
        	sb.append(".");
        }
		drawOutlinedText(g, sb.toString(), screenWidth >> 1, screenHeight-Page.images[0].getHeight()+1, Graphics.HCENTER|Graphics.TOP, 0x3b281d, 0xFFFFFF);
        
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
