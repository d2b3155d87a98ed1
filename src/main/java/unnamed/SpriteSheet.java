/*
 * Holds a sprite sheet image cut into 9 equal-width frames, with position, frame and state fields
 * and a set of gameplay numbers. The constructor sizes one frame and applies one of four presets.
 * A preset outside 0..3, or a null image, leaves the field defaults in place.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteSheet {

	public Image sheet;
	public int width;
	public int height;
	public int state;
	public int x;
	public int y;
	public int frame = 0;
	public int oxygen = 100;
	public int oxygenUsed = 0;
	public int pushLimit = 4;
	public int oxygenGain = 50;
	public int pushCost = 50;
	public int stepA = 1;
	public int stepB = 2;
	public int bumping = 0;
	
	public SpriteSheet(int preset, Image image) {
		if(image != null) {
			sheet = image;
			// Each frame is one ninth of the sheet's width and the full height.
			width = sheet.getWidth() / 9;
			height = sheet.getHeight();
			
			// Skipped for a null image, so the numeric fields keep their initial values.
			applyPreset(preset);
		}
	}
	
	/**
	 * Each preset resets oxygenUsed to 0 and sets pushCost to 50; the other values differ by
	 * preset.
	 */
	public void applyPreset(int preset) {
		switch (preset) {
			case 0:
				oxygen = 90;
				oxygenUsed = 0;
				pushLimit = 4;
				oxygenGain = 300;
				pushCost = 50;
				stepA = 1;
				stepB = 4;
				break;
			case 1:
				oxygen = 80;
				oxygenUsed = 0;
				pushLimit = 1;
				oxygenGain = 200;
				pushCost = 50;
				stepA = 1;
				stepB = 1;
				break;
			case 2:
				oxygen = 70;
				oxygenUsed = 0;
				pushLimit = 2;
				oxygenGain = 200;
				pushCost = 50;
				stepA = 1;
				stepB = 2;
				break;
			case 3:
				oxygen = 100;
				oxygenUsed = 0;
				pushLimit = 3;
				oxygenGain = 100;
				pushCost = 50;
				stepA = 2;
				stepB = 3;
				break;
		}
	}
}
