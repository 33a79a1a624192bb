/* A working replacement of ActionBar-PullToRefresh 0.9's OnRefreshListener. */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** Called when a pull on view has started a refresh. */
	void onRefreshStarted(View view);
}
