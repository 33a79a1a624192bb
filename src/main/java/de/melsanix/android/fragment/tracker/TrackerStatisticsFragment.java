/*
 * Shows the statistics of the track held by the host activity. onCreate casts the activity to
 * ITrackerCommon, so any other host fails with ClassCastException, and passes its track to
 * setStatistic. onViewCreated then calls setupView, which runs after the statistic is set.
 */
package de.melsanix.android.fragment.tracker;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.activity.ITrackerCommon;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.fragment.AbstractStatisticsFragment;

public class TrackerStatisticsFragment extends AbstractStatisticsFragment {

	private Track track;

	public static TrackerStatisticsFragment newInstance(final String param1, final String param2) {
		final TrackerStatisticsFragment trackerFragment = new TrackerStatisticsFragment();
		return trackerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		track = ((ITrackerCommon) getActivity()).getTrack();
		setStatistic(track);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupView();
	}

}
