package prirazo;

/**
 * Only the last signature is kept, so two signatures that alternate are never reported as
 * duplicates.
 */
public abstract class DuplicateFilter {
	public static final Object lock = new Object();

	public static String lastSignature = "";
	public static long lastTime;

	/**
	 * Builds a dedupe signature from tags + exception class + message prefix and reports it as a duplicate when
	 * the same signature was seen less than 60 seconds ago.
	 */
	public static boolean isDuplicate(Throwable error, String[] tags) {
		StringBuilder sb = new StringBuilder();
		for (String t : tags) {
			if (t != null) {
				// The separator character keeps adjacent tags and class names from running
				// together into the same signature.
				sb.append('\u001F').append(t);
			}
		}
		if (error != null) {
			sb.append('\u001F').append(error.getClass().getName());
			String msg = error.getMessage();
			if (msg != null) {
				// Messages that differ only after 160 characters produce the same signature.
				int n = Math.min(msg.length(), 160);
				sb.append('\u001F').append(msg.substring(0, n));
			}
		}
		String sig = sb.length() == 0 ? "\0empty" : sb.toString();
		long now = System.currentTimeMillis();
		synchronized (lock) {
			if (sig.equals(lastSignature) && (now - lastTime) < 60000L) {
				return true;
			}
			lastSignature = sig;
			lastTime = now;
			return false;
		}
	}
}
