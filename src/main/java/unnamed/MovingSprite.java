package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MovingSprite {
	public int x;
	public int y;

	public int targetX;
	public int targetY;

	public int stepX;
	public int stepY;

	private int frame;

	public int state;

	private Image image;

	public int counter;
	public Image altImage;
	public SpriteSheet target;

	public MovingSprite(int x, int y, int targetX, int targetY,
			int frame, Image image) {
		this.state = 0;
		this.target = new SpriteSheet(counter, altImage);
	    this.x = x;
	    this.y = y;
	    this.targetX = targetX;
	    this.targetY = targetY;
	    this.frame = frame;
	    this.image = image;
	    // Integer division truncates. For example, dx 100 gives a step of 7, so 14 steps cover 98
	    // and step() snaps to the target. A distance of 1 to 13 still steps 1, so it is reached.
	    stepX = (this.targetX - this.x) / 14;
	    stepY = (this.targetY - this.y) / 14;
	    if (stepX == 0 && this.targetX > this.x) stepX = 1;
	    if (stepY == 0 && this.targetY > this.y) stepY = 1;
	}
	
	public void drawSmall(Graphics g) {
	    g.setClip(x - stepX, y - stepY, 10, 10);
	    // Frames are 10 px wide and frame picks a 1-based frame, so frame 3 shifts by
	    // 20. The draw uses the position from one step earlier.
	    g.drawImage(image, x - 10 * (-1 + frame) - stepX, y - stepY,
	      Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawLarge(Graphics g) {
	    g.setClip(x - stepX, y - stepY, 18, 18);
	    g.drawImage(image, x - 18 * (-1 + frame) - stepX, y - stepY,
	      Graphics.TOP | Graphics.LEFT);
	}
	
	public void setTarget(SpriteSheet sheet) {
	    target.x = sheet.x;
	    target.y = sheet.y;
	    target.width = sheet.width;
	}
	
	/**
	 * Returns true while moving. State 0 moves until x >= targetX and y >= targetY, then snaps and
	 * heads for x = 0. State 1 moves left and returns false either at x <= -20 or at x between
	 * target.x - width and target.x.
	 */
	public boolean step() {
	    int rightX;

	    if (state == 0)
	    {
	        if ((x >= targetX) && (y >= targetY))
	        {
	        	x = targetX;
	        	y = targetY;
	        	targetY = targetY; targetX = 0;
	    		stepX = (targetX - x) / 14;
	    		if (stepX == 0 && x > targetX) stepX = -1;
	        	
	            state = 1;
	            return true;
	            }
	        else
	        {
	        	x += stepX;
	            y += stepY;
	            return true;
	        }
	    }
	    rightX = x + 20;
	    if (rightX <= targetX)
	    {
	        state = 0;
	        return false;
	    }
	    else
	    {
	        if ((x > target.x + target.width - target.width)
	          || (x < target.x - target.width))
	        {
	        	x += stepX;
	            return true;
	        }
	        else
	        {
	            state = 0;
	            return false;
	        }
	    }
	}
}
