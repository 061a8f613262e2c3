package assertions;

/**
 * Helper class that either crashes (enabled) or does nothing (disabled).
 * Its purpose is to early abort when preconditions are not met.
 */
public final class Assert {
	/**
	 * Global switch shared by every caller; while false, fail and checkNotNull return without
	 * doing anything.
	 */
	public static boolean enabled;

	/**
	 * Enables or disables this assertion helper.
	 *
	 * @param enable
	 *            Sets assertions enabled if true, disabled otherwise.
	 */
	public static void setEnabled(final boolean enable) {
		enabled = enable;
	}

	/**
	 * Forces the current execution path to be aborted, preventing any further operations.
	 *
	 * @param msg
	 *            A message to be shown when aborting the execution.
	 */
	public static void fail(final String msg) {
		// With assertions disabled, execution continues past this call, so callers must not rely
		// on it to stop.
		if (enabled) {
			throw new AssertionFailure(msg);
		}
	}

	/**
	 * Checks if the given object is <code>null</code>. If so, aborts execution.
	 *
	 * @param o
	 *            Object to check, using <code>== null</code>.
	 */
	public static void checkNotNull(final Object o) {
		if (enabled) {
			if (null == o) {
				throw new AssertionFailure();
			}
		}
	}

	/**
	 * Extends AssertionError rather than Exception, so ordinary catch (Exception) blocks do not
	 * swallow it.
	 */
	public static class AssertionFailure extends AssertionError {
		public static final long serialVersionUID = -2060234091280522349L;

		public AssertionFailure() {
			super();
		}

		public AssertionFailure(final String msg) {
			super(msg);
		}
	}
}
