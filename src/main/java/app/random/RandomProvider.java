package app.random;

import fallback.FallbackRandom;

import platform.SdkInfo;

/**
 * Holds the RandomSource used process-wide, chosen once when this class initializes.
 */
public abstract class RandomProvider {
	public static final RandomSource provider;

	static {
		// Below SDK 34 (or when the SDK level is unknown) the thread-local source is used
		Integer sdkInt = SdkInfo.sdkInt;
		// A null SDK level selects FallbackRandom, as does any level of 34 or above.
		provider = sdkInt != null && sdkInt < 34 ? new ThreadLocalRandomSource() : new FallbackRandom();
	}

	public RandomProvider() {
	}

	/**
	 * The marker argument is ignored, so both constructors do nothing.
	 */
	public RandomProvider(int marker) {
	}
}
