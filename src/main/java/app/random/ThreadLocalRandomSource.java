/*
 * RandomSource whose getRandom returns whatever this instance's FormatThreadLocal, built with 15,
 * yields from get.
 */
package app.random;

import app.util.FormatThreadLocal;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
	public final FormatThreadLocal<Random> threadLocal = new FormatThreadLocal<>(15);

	@Override
	public final Random getRandom() {
		return threadLocal.get();
	}
}
