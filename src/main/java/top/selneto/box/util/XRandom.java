package top.selneto.box.util;

import java.util.Random;

/**<p>
 * XRandom
 * </p>**/
public class XRandom{

	protected static Random getRandomIntRandom = new Random();

	//random value between min and max
	public static int getRandomInt(int min, int max) {
       	// Equal bounds return min. With min 0 the result is 0..max inclusive.
       	return max == min ? min : (min == 0 ? getRandomIntRandom.nextInt(max+1) : (getRandomIntRandom.nextInt(max - min + 1) + min));
	}

}
