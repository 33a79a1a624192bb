package de.melsanix.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.memory.PerformanceDataItem;
import de.melsanix.android.view.adapter.PerformanceDataSplitsAdapter;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * show Performance data splits graph fragment.
 * 
 * 
 */
public abstract class AbstractPerformanceDataSplitsGraphFragment<T extends PerformanceDataItem> extends BaseFragment {

	/**
	 * Log tag, taken from the class name.
	 */
	protected static final String TAG = AbstractPerformanceDataSplitsGraphFragment.class.getSimpleName();

	// performance data splits list view.
	@InjectView(R.id.performance_data_splits_graph_listview)
	protected ListView performanceDataSplitsListView;

	// distance unit title view.
	@InjectView(R.id.performance_data_splits_graph_unit)
	protected TextView unitTitle;

	// pace title view.
	@InjectView(R.id.performance_data_splits_pace_title)
	protected TextView paceTitle;

	// the splits.
	protected List<T> splits;

	// performance data splits adapter.
	protected PerformanceDataSplitsAdapter performanceDataSplitsAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Log.d(TAG, "onCreate bundle = " + bundle);

		// initList runs before initAdapter, so an adapter built in initAdapter can use the splits
		// already set.
		this.initList();

		this.initAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle) {

		Log.d(TAG, "onCreateView bundle=" + bundle);

		// attachToRoot is false because the fragment manager attaches the returned view.
		View view = layoutInflater.inflate(R.layout.fragment_performance_data_splits_graph, group, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
	}

	/**
	 * setup spliut unit.
	 * 
	 * @param isSplitMetric
	 *            whether we sould use metric unit or not.
	 */
	public void setupSplitUnit(boolean isSplitMetric) {
		// The unit comes from the argument, not from Setting, unlike the lap fragment.
		unitTitle.setText(isSplitMetric ? R.string.performance_data_splits_graph_unit_metric
				: R.string.performance_data_splits_graph_unit_imperial);
	}

	/**
	 * setup paceTitle
	 * 
	 * @param sportsType
	 *            the sports type, sports type 12 is used when null.
	 */
	public void setupPace(SportsType sportsType) {

		// A null type falls back to sports type 12. Type 12 shows the pace title, all others the
		// speed title.
		if (sportsType == null) {
			sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
		}

		if (sportsType.sportsTypeId == SportsType.SPORTS_TYPE_RUN) {
			paceTitle.setText(getString(R.string.performance_data_splits_graph_pace));
		} else {
			paceTitle.setText(getString(R.string.performance_data_splits_graph_speed));
		}
	}

	/**
	 * initialize list.
	 */
	public abstract void initList();

	/**
	 * initialize adapter.
	 */
	public abstract void initAdapter();
}
