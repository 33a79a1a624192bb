/*
 * Fills the splits graph page with trip items that the host activity computes, loading them on a
 * background AsyncTask. initList starts a load only when no splits exist and none is running. When
 * the task finishes, the fragment builds the adapter and attaches it to the list. The adapter is
 * built only for a non-empty list, so an empty result leaves the list without one.
 * performanceGraphAsyncTask is the single shared state marking a load in progress; onPostExecute
 * clears it.
 */
package de.melsanix.android.fragment.tracker;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.activity.ITrackerCommon;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.memory.PerformanceDataTripItem;
import de.melsanix.android.fragment.AbstractPerformanceDataSplitsGraphFragment;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.view.adapter.PerformanceDataSplitsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TrackerPerformanceDataSplitsGraphFragment extends AbstractPerformanceDataSplitsGraphFragment<PerformanceDataTripItem> {

	private static final String TAG = TrackerPerformanceDataSplitsGraphFragment.class.getSimpleName();
	
	private Track track;

	private PerformanceGraphAsyncTask performanceGraphAsyncTask;

	public TrackerPerformanceDataSplitsGraphFragment() {
	}
	
	/* (non-Javadoc)
	 * @see de.melsanix.android.fragment.AbstractPerformanceDataSplitsGraphFragment#initList()
	 */
	@Override
	public void initList() {
		track = ((ITrackerCommon)getActivity()).getTrack();
		
		// Guards against starting a second load while one runs or after splits are already set.
		if (splits == null
				&& performanceGraphAsyncTask == null) {
			performanceGraphAsyncTask = new PerformanceGraphAsyncTask();
			performanceGraphAsyncTask.execute();
		} else {
			// nothing to do.
		}
	}

	/* (non-Javadoc)
	 * @see de.melsanix.android.fragment.AbstractPerformanceDataSplitsGraphFragment#initAdapter()
	 */
	@Override
	public void initAdapter() {
		// Null or empty splits leave the adapter null, which makes setupListView do nothing.
		if (splits != null && !splits.isEmpty()) {
			performanceDataSplitsAdapter = new PerformanceDataSplitsAdapter<PerformanceDataTripItem>(getActivity(), R.layout.list_performance_data_splits_graph_item, splits);
		}
	}

	/* (non-Javadoc)
	 * @see de.melsanix.android.fragment.AbstractPerformanceDataSplitsGraphFragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		
		// While a load is still running the adapter is null here, and onPostExecute attaches it
		// later.
		if (performanceDataSplitsAdapter != null) {
			setupListView();
		}
		
		// Picks the split distance unit from the metric preference.
		setupSplitUnit(PreferencesUtils.isMetricUnits(activity));
		
		if (track != null) {
			setupPace(track.sportsType);
		}
	}

	private void setupListView() {
       	if (performanceDataSplitsAdapter != null) {
			performanceDataSplitsListView.setAdapter(performanceDataSplitsAdapter);
       	}
	}

	class PerformanceGraphAsyncTask extends AsyncTask<Void, Void, List<PerformanceDataTripItem>> {

		@Override
		protected List<PerformanceDataTripItem> doInBackground(Void... param) {
			Activity activity = TrackerPerformanceDataSplitsGraphFragment.this.getActivity();
			if (activity != null) {
				// Writes the shared splits field from the background thread; a null result becomes
				// an empty list so initList will not start another load.
				splits = ((ITrackerCommon)activity).getPerformanceDataTripItems();
				Log.d(TAG, "performanceGraphAsyncTask done.");
				if (splits == null) {
					splits = new ArrayList<PerformanceDataTripItem>();
				}
			}
			return splits;
		}

		@Override
		public void onPostExecute(List<PerformanceDataTripItem> performanceDataTripItems) {
			Activity activity = TrackerPerformanceDataSplitsGraphFragment.this.getActivity();
			// Skips the UI work if the fragment was detached while loading.
			if (activity != null) {
				initAdapter();
		        setupListView();
		        Log.d(TAG, "performanceGraphAsyncTask done.");
			}
			// Cleared in every case, so a later initList can retry when splits stayed null because
			// the activity was gone.
			performanceGraphAsyncTask = null;
		}

	}

}
