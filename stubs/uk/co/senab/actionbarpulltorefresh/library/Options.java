/* A working replacement of ActionBar-PullToRefresh 0.9's Options and Options.Builder. */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

	/** True: the refresh starts when a pull past the threshold is released; false: as soon as it passes. */
	final boolean refreshOnUp;

	Options(boolean refreshOnUp) {
		this.refreshOnUp = refreshOnUp;
	}

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {
		private boolean refreshOnUp;

		public Builder refreshOnUp(boolean refreshOnUp) {
			this.refreshOnUp = refreshOnUp;
			return this;
		}

		public Options build() {
			return new Options(refreshOnUp);
		}
	}
}
