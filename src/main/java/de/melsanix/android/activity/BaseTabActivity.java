/*
 * Base for tabbed activities. It wires a FragmentTabHost to the framework's tabhost, tabs and
 * tabcontent ids and registers itself as the tab-change listener.
 */
package de.melsanix.android.activity;

import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;
import android.widget.TabWidget;

public abstract class BaseTabActivity extends LemonadeActivity implements TabHost.OnTabChangeListener {

	protected FragmentTabHost fragmentTabHost;

	protected TabWidget tabWidget;

	/**
	 * Call after setContentView and before adding tabs, because it looks the views up in the
	 * layout.
	 */
	public void initTabHost() {
		fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		fragmentTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		fragmentTabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabWidget == null) {
			return;
		}
	}

	public interface UpdateTabsListener {

		/**
		 * 必要に応じてアップデートする
		 *
		 * @return 更新したらtrue
		 */
		boolean updateTabs();
	}

}
