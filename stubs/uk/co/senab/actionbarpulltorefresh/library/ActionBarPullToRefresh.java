/* A working replacement of ActionBar-PullToRefresh 0.9's ActionBarPullToRefresh set-up wizard. */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;
		private Options options = Options.create().build();

		/** Every child of the layout is pullable; that is also the default. */
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public SetupWizard options(Options options) {
			this.options = options;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(listener, options);
		}
	}
}
