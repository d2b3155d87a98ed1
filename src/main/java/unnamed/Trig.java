/*
 * Both methods turn degrees into radians, scale by 131072 and round with floor(x + 0.5), so ties
 * round upward: a scaled -0.5 becomes 0.
 */
package unnamed;

/**
 * Fixed-point sine and cosine of an angle in whole degrees, with 17 fraction bits: 1.0 is
 * 131072. BattleScreen multiplies these by a distance and shifts right by 17, so 90 degrees gives
 * sin 131072 and cos 0, straight up.
 */
public class Trig {

	public static long sinScale(int deg) {
		// Rounded to the nearest step, so 30 degrees gives exactly 65536.
		return (long) Math.floor(Math.sin(Math.toRadians(deg)) * 131072 + 0.5);
	}

	public static long cosScale(int deg) {
		return (long) Math.floor(Math.cos(Math.toRadians(deg)) * 131072 + 0.5);
	}
}
