/*
 * Plays a horizontal strip of equal-width frames, one frame per draw call, by clipping to one
 * frame and shifting the whole image left. The frame shown is startFrame + frameIndex *
 * frameStride, and frameIndex cycles through frameCount. After loopLimit full cycles a finished
 * flag is raised, which consumeFinished reads and clears once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

	private int loopCounter;
	private int frameIndex;
	private int startFrame = 0;
	private final int frameCount;
	private boolean finished;
	private Image image;
	private int loopLimit;
	private int frameWidth;
	private int frameHeight;
	private int frameStride = 1;
	public int x;
	public int y;

	/**
	 * frameWidth is the image width divided by columns. For example, a 120 px image with 6 columns
	 * gives 20 px frames. A null image throws IllegalArgumentException.
	 */
	public SpriteAnimation(Image sourceImage, int startFrame, int frameCount, int columns, int loopLimit, int frameStride) throws IllegalArgumentException {
		if (sourceImage == null) {
			throw new IllegalArgumentException();
		} else {
			this.frameCount = frameCount;
			this.image = sourceImage;
			this.startFrame = startFrame;
			this.loopLimit = loopLimit;
			this.frameStride = frameStride;
			this.frameHeight = sourceImage.getHeight();
			this.frameWidth = sourceImage.getWidth() / columns;
		}
	}

	public void draw(Graphics g) {
		// The caller's clip is saved so it can be restored after the one-frame clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Example: startFrame 2, frameIndex 1, frameStride 2 and frameWidth 20 give (2 + 2) * 20 =
		// 80, so the image is drawn at x - 80.
		int offset = startFrame + frameIndex * frameStride;
		offset *= frameWidth;

		// A zero-size frame returns before frameIndex advances, so the animation does not
		// progress.
		if (frameWidth == 0 || frameHeight == 0) {
			return;
		}

		g.setClip(x, y, frameWidth, frameHeight);
		if (image != null) {
			g.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
		}

		// Each draw advances one frame, and frameIndex wraps at frameCount. With loopLimit <= 0,
		// finished is never set.
		++frameIndex;
		if (frameIndex == frameCount) {
			frameIndex = 0;
			if (loopLimit > 0) {
				++loopCounter;
				if (loopCounter >= loopLimit) {
					finished = true;
					loopCounter = 0;
				}
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns true once for each completed run and clears the flag, so a second call returns
	 * false.
	 */
	public boolean consumeFinished() {
		boolean wasFinished;
		if ((wasFinished = finished)) {
			finished = false;
		}

		return wasFinished;
	}

	public void setPosition(int xPos, int yPos) {
		x = xPos;
		y = yPos;
	}

	/**
	 * Swaps the strip; the frame size stays the one taken from the first image.
	 */
	public void setImage(Image sourceImage) {
		image = sourceImage;
	}

	/**
	 * Returns the frame the next draw shows, counted from 0.
	 */
	public int getFrameIndex() {
		return frameIndex;
	}
}
