/*
 * Scales a fixed 176×208 image up to 240×320 and draws it at the origin with drawRGB. Quality 0
 * uses a nearest-neighbour index table built once in the constructor. Any other quality averages
 * the source pixels in two passes through a temporary buffer: first across, to 240×208, then down,
 * to 240×320. Both paths reuse the same source and target buffers, so one instance must not be
 * drawn from two threads at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenScaler {
	// 将 176x208 的图像缩放到 240x320
    private int[] targetBuffer = new int[76800];
	/**
	 * Holds 176 × 208 ARGB pixels read from the source image on each call.
	 */
	private int[] sourceBuffer = new int[36608]; //176*208
	public int[] scaleMap;
	/**
	 * This is 240 × 320, the number of target pixels.
	 */
	public int pixelCount = 76800;

	public ScreenScaler() {
		scaleMap = new int[pixelCount];
		
		for(int i = 0; i < 320; i++) {
			for(int j = 0; j < 240; j++) {
				// Maps each target pixel to the source pixel at the scaled row and column; the
				// last pixel (239, 319) maps to 207 × 176 + 175 = 36607, the last source index.
				scaleMap[j + i * 240] = j * 176 / 240 + i * 208 / 320 * 176;
			}
		}
	}

	public void renderScaled(Graphics g, Image image, int quality) {
		// The image must be at least 176×208, or getRGB throws.
		image.getRGB(sourceBuffer, 0, 176, 0, 0, 176, 208);
		if(quality == 0) {
			// Each target pixel copies the source pixel chosen by scaleMap.
			for(int i = 0; i < pixelCount; i++) {
				targetBuffer[i] = sourceBuffer[scaleMap[i]];
			}
		} else {
			int alphaSum,redSum;
			int x1,x2,y1,y2;
			
			// These are the source steps per target pixel in 13-bit fixed point: 176 × 8192 / 240
			// ≈ 6007 and 208 × 8192 / 320 ≈ 5324.
			int stepX = 6007;
			int stepY = 5324;
			
			// 先横向 176 -> 240，再纵向 208 -> 320，每个目标像素取对应区间的平均值
			int[] intermediate = new int[49920];
			for(int y=0; y < 208; y++) {
				for(int x=0; x < 240; x++) {
					int counter = 0;
					alphaSum = 0;
					redSum = 0;
					int greenSum = 0;
					int blueSum = 0;
					
					// Each target column averages the source columns from x1 through x2 inclusive;
					// for x = 239 both are 175, so the last column copies one pixel.
					x1 = (x*stepX) >> 13;
					x2 = ((x+1)*stepX) >> 13;
					int offset = y * 176;
					int k = x1;
					do {
						int pixel = sourceBuffer[k + offset];
						alphaSum += (pixel & 0XFF000000) >> 24;
						redSum += (pixel & 0XFF0000) >> 16;
						greenSum += (pixel & 0XFF00) >> 8;
						blueSum += (pixel & 0XFF);
						counter++;
					} while(++k <= x2 && k + offset < sourceBuffer.length);
					// The average for each channel is packed back into one ARGB value in the
					// 240-wide intermediate row.
					intermediate[x + y*240] = (alphaSum / counter) << 24 | (redSum / counter) << 16 | (greenSum / counter) << 8 | blueSum / counter;
				}
			}
			for(int column=0; column < 240; column++) {
				for(int row=0; row < 320; row++) {
					int alpha = 0;
					int red = 0;
					int green = 0;
					int blue = 0;
					int counter = 0;
					
					// The vertical pass does the same per row; for row 319, y1 = y2 = 207, the
					// last intermediate row.
					y1 = (row*stepY) >> 13;
					y2 = ((row+1)*stepY) >> 13;
					int k = y1;

					do {
						int pixel = intermediate[column + k * 240];
						alpha += (pixel & 0XFF000000) >> 24;
						red += (pixel & 0XFF0000) >> 16;
						green += (pixel & 0XFF00) >> 8;
						blue += (pixel & 0XFF);
						counter++;
					} while(++k <= y2 && column + k * 240 < intermediate.length);
					alpha /= counter;
					red /= counter;
					green /= counter;
					blue /= counter;

					if(alpha > 255) alpha = 255;
					if(red > 255) red = 255;
					if(green > 255) green = 255;
					if(blue > 255) blue = 255;
					targetBuffer[column + row * 240] = alpha << 24 | red << 16 | green << 8 | blue;
				}
			}
		}
		// Drawn without alpha processing, so the averaged alpha values do not blend with what is
		// already drawn.
		g.drawRGB(targetBuffer, 0, 240, 0, 0, 240, 320, false);
	}
}
