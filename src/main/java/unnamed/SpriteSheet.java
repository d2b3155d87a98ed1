package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One horizontal strip of 9 equal frames plus animation settings.
 */
public class SpriteSheet {

	public Image sheet;
	public int frameWidth;
	public int frameHeight;
	public int posX;
	public int posY;
	public int frameIndex;
	public int minValue = 0;
	public int maxValue = 100;
	public int startValue = 0;
	public int animType = 4;
	public int rangeA = 50;
	public int rangeB = 50;
	public int stepA = 1;
	public int stepB = 2;
	public int cycles = 0;
	
	public SpriteSheet(int preset, Image image) {
		if(image != null) {
			sheet = image;
			// E.g. a 180-pixel-wide image gives 20-pixel frames. A null image leaves sheet null
			// and every field at its default.
			frameWidth = sheet.getWidth() / 9;
			frameHeight = sheet.getHeight();
			
			applyPreset(preset);
		}
	}
	
	/**
	 * Presets 0 to 3 only; any other value keeps the current settings.
	 */
	public void applyPreset(int preset) {
		switch (preset) {
			case 0:
				maxValue = 90;
				startValue = 0;
				animType = 4;
				rangeA = 300;
				rangeB = 50;
				stepA = 1;
				stepB = 4;
				break;
			case 1:
				maxValue = 80;
				startValue = 0;
				animType = 1;
				rangeA = 200;
				rangeB = 50;
				stepA = 1;
				stepB = 1;
				break;
			case 2:
				maxValue = 70;
				startValue = 0;
				animType = 2;
				rangeA = 200;
				rangeB = 50;
				stepA = 1;
				stepB = 2;
				break;
			case 3:
				maxValue = 100;
				startValue = 0;
				animType = 3;
				rangeA = 100;
				rangeB = 50;
				stepA = 2;
				stepB = 3;
				break;
		}
	}
}
