/*
 * Fills the laps page of the tracker's performance pager. initList takes the current track from
 * the host activity, which must implement ITrackerCommon, and turns it into lap items. initAdapter
 * wraps that list, and onViewCreated attaches the adapter and sets the pace display from the
 * track's sports type, skipping each step whose input is null.
 */
package de.melsanix.android.fragment.tracker;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.activity.ITrackerCommon;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.memory.PerformanceDataLapWaypointItem;
import de.melsanix.android.fragment.AbstractPerformanceDataLapFragment;
import de.melsanix.android.logic.PerformanceDataLogic;
import de.melsanix.android.view.adapter.PerformanceDataLapAdapter;

public class TrackerPerformanceDataLapFragment extends AbstractPerformanceDataLapFragment<PerformanceDataLapWaypointItem> {

    private static final String TAG = TrackerPerformanceDataLapFragment.class.getSimpleName();

    private Track track;

    public TrackerPerformanceDataLapFragment() {
    }

    /*
     * (non-Javadoc)
     * @see de.melsanix.android.fragment.AbstractPerformanceDataLapFragment#initList()
     */
    @Override
    public void initList() {
        // Throws ClassCastException if the activity does not implement ITrackerCommon.
        track = ((ITrackerCommon)getActivity()).getTrack();
        laps = PerformanceDataLogic.getPerformanceDataLapWaypointItem(track);
    }

    /*
     * (non-Javadoc)
     * @see de.melsanix.android.fragment.AbstractPerformanceDataLapFragment#initAdapter()
     */
    @Override
    public void initAdapter() {
        // The adapter wraps the laps list built in initList.
        performanceDataLapAdapter = new PerformanceDataLapAdapter<PerformanceDataLapWaypointItem>(getActivity(), R.layout.list_performance_data_lap_item, laps);
    }

    /*
     * (non-Javadoc)
     * @see de.melsanix.android.fragment.AbstractPerformanceDataLapFragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        if (performanceDataLapAdapter != null) {
            lapListView.setAdapter(performanceDataLapAdapter);
        }
        // Without a track the pace setup is skipped.
        if (track != null) {
            setupPace(track.sportsType);
        }
    }
}
