package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudPainter {

	public int tableCount;

	public int seatCount;

	private GameCanvas game;

	public HudPainter(GameCanvas game) {
		this.game = game;
	}
	
	public final void useTableFrame() {
		getGame().frameWidth = 83;
		getGame().frameHeight = 34;
	}
	
	public final void moveToTable() {
		getGame().moveCursorTo(2, 6);
	}
	
	public final void useSeatFrame() {
		getGame().frameHeight = 16;
		getGame().frameWidth = 16;
	}
	
	public final void moveToSeat(int seat) {
		// Seats are 20 pixels apart; for example, seat 2 gives x 42.
		getGame().moveCursorTo(2 + seat * 20, 19);
	}

	public GameCanvas getGame() {
		return game;
	}

	/**
	 * Draws a number of up to three digits from a strip of ten equally wide digit images.
	 */
	public final void drawDigits(Graphics graphics, Image spriteSheet, int number, int x, int y) {
		// The number must be 0 to 999. Leading zeros are dropped but inner ones kept, so 305 draws
		// 3, 0, 5 with 1-pixel gaps, and 7 draws a single digit. A 100-pixel strip gives 10-pixel
		// digits.
		int digitWidth = spriteSheet.getWidth() / 10;
		int digitHeight = spriteSheet.getHeight();
		int hundreds = number / 100;
		int tens = (number - hundreds * 100) / 10;
		int ones = (number - hundreds * 100) - (tens * 10);
		if (hundreds > 0) {
			GameCanvas.drawClippedImage(graphics, x, y, spriteSheet, hundreds * digitWidth, 0, digitWidth, digitHeight);
			GameCanvas.drawClippedImage(graphics, x + digitWidth + 1, y, spriteSheet, tens * digitWidth, 0, digitWidth, digitHeight);
			GameCanvas.drawClippedImage(graphics, x + 2 * (digitWidth + 1), y, spriteSheet, ones * digitWidth, 0, digitWidth, digitHeight);
		} else if (tens > 0) {
			GameCanvas.drawClippedImage(graphics, x, y, spriteSheet, tens * digitWidth, 0, digitWidth, digitHeight);
			GameCanvas.drawClippedImage(graphics, x + digitWidth + 1, y, spriteSheet, ones * digitWidth, 0, digitWidth, digitHeight);
		} else {
			GameCanvas.drawClippedImage(graphics, x, y, spriteSheet, ones * digitWidth, 0, digitWidth, digitHeight);
		}
	}

	public final void drawTable(Graphics g, int table) {
		g.drawImage(game.getImages()[36], 19, 0, Graphics.TOP | Graphics.LEFT);
		// table is 0-based, but the HUD shows it 1-based.
		drawDigits(g, game.getImages()[54], table + 1, 22, 4);
		for (int seat = 0; seat < seatCount; seat++) {
			// Seats with a negative seatUserIds entry are skipped. Two or fewer seats draw one images[39]; more
			// seats draw two side by side.
			if (getGame().seatUserIds[table][seat] >= 0) {
				if (seatCount <= 2) {
					g.drawImage(game.getImages()[39], 48, 4, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(game.getImages()[39], 40, 4, Graphics.TOP | Graphics.LEFT);
					g.drawImage(game.getImages()[39], 46 + game.getImages()[39].getHeight(), 4, Graphics.TOP | Graphics.LEFT);
				}
				if (getGame().seatLocked[table][seat] == 1 && getGame().slotLevels[table] != 1) {

				}
			}
		}
		if (getGame().slotLevels[table] == 1) {
		}
		if (getGame().mapType == 1) {
		}
	}

}
