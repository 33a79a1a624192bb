/*
 * Pages through tracker menus, building one selection fragment per menu. Each fragment's arguments
 * carry the sports type id and menu text, plus the event id for event menus. The adapter records
 * the position of the last fragment built, the fragment the pager reports as primary, and every
 * fragment handed out, so removeAllFragments can remove them in one transaction. getItemPosition
 * answers POSITION_NONE for every page, so each notifyDataSetChanged, including the one in
 * setCurrentPosition, makes the pager rebuild all pages.
 */
package de.melsanix.android.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import de.melsanix.android.data.memory.TrackerMenu;
import de.melsanix.android.fragment.tracker.TrackerSelectionFragment;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public class TrackerSelectionPagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = TrackerSelectionPagerAdapter.class.getSimpleName();

	private List<TrackerMenu> trackerMenus;
	private FragmentManager fragmentManager;
	private List<Fragment> fragments;
	private int currentItem = 0;
	private RoboFragment currentFragment;

	public TrackerSelectionPagerAdapter(FragmentManager fm, List<TrackerMenu> trackerMenus) {
		super(fm);
		this.fragmentManager = fm;
		this.trackerMenus = trackerMenus;
		fragments = new ArrayList<Fragment>();
		notifyDataSetChanged();
	}

	@Override
	public RoboFragment getItem(int position) {

		Log.d(TAG, "TRACKER SELECTOR at " + position);

		TrackerMenu trackerMenu = trackerMenus.get(position);

		Bundle bundle = new Bundle();
		// Argument keys the selection fragment reads back; event_id is present only for sports
		// event menus.
		bundle.putInt("track_sports_type", trackerMenu.getSportsType().sportsTypeId);
		bundle.putString("track_menu_text", trackerMenu.getMenuText());

		if (trackerMenu.isSportsEventMenu()) {
			bundle.putInt("event_id", trackerMenu.getSportsEventId());
		}

		// This tracks the page built last, which the pager may build ahead of showing it;
		// getCurrentFragment follows the primary page instead.
		currentItem = position;
		RoboFragment selectorFragment = TrackerSelectionFragment.newInstance(bundle);
		// Every fragment handed out is kept so removeAllFragments can find it later.
		fragments.add(selectorFragment);

		return selectorFragment;
	}

	public int getCurrentPosition() {
		return currentItem;
	}

	/**
	 * Returns the fragment the pager last set as its primary (displayed) page.
	 */
	public RoboFragment getCurrentFragment() {
		return currentFragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager passes the object returned for this position, which here is always a
		// RoboFragment from getItem.
		currentFragment = (RoboFragment) object;
	}

	@Override
	public int getCount() {
		return trackerMenus.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager that no existing page keeps its place, so after
		// notifyDataSetChanged it discards the pages and asks getItem again.
		return POSITION_NONE;
	}

	public void removeAllFragments() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		for (Fragment f : fragments) {
			fragmentTransaction.remove(f);
		}
		// commitAllowingStateLoss lets the removal go through even after the host has saved its
		// state; the removal may then be missing if that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void setCurrentPosition(int currentItem) {
		// Only positions 0 to getCount() - 1 act; the given position is stored as is.
		if (currentItem >= 0 && getCount() - 1 >= currentItem) {
			this.currentItem = currentItem;
			// Given getItemPosition, this notification rebuilds every page.
			notifyDataSetChanged();
		}
	}
}
