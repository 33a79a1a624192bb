/*
 * Base for a fragment that shows a list of split items of type T, one per row, in a heart-rate
 * list view. During onCreate the subclass first fills the splits list through initList and then
 * builds the adapter through initAdapter. Because of this order, the adapter can be built from the
 * filled list. The view methods only inflate the layout that holds the injected list view.
 */
package de.melsanix.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.melsanix.android.R;
import de.melsanix.android.data.memory.PerformanceDataItem;
import de.melsanix.android.view.adapter.PerformanceDataSplitsHeartrateAdapter;

import java.util.List;

import roboguice.inject.InjectView;

public abstract class AbstractPerformanceDataSplitsHeartrateGraphFragment<T extends PerformanceDataItem> extends BaseFragment {

	protected static final String TAG = AbstractPerformanceDataSplitsHeartrateGraphFragment.class.getSimpleName();

	protected PerformanceDataSplitsHeartrateAdapter performanceDataSplitsHeartrateAdapter;
	
	protected List<T> splits;

	@InjectView(R.id.performance_data_splits_graph_heartrate_listview)
	protected ListView performanceDataSplitsHeartrateListView;

	public AbstractPerformanceDataSplitsHeartrateGraphFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate bundle = " + savedInstanceState);

		// Must run before initAdapter, because a subclass adapter may be built over the splits
		// list this fills.
		initList();
		
		initAdapter();
	}

	public abstract void initAdapter();
	
	public abstract void initList();

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView bundle=" + savedInstanceState);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; passing true would attach it twice.
		View performanceDataSplitsHeartrateView = layoutInflater.inflate(R.layout.fragment_performance_data_splits_heartrate_graph, container, false);

		return performanceDataSplitsHeartrateView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keep the super call: RoboFragment fills the @InjectView fields here, so
		// performanceDataSplitsHeartrateListView is null until this runs.
		super.onViewCreated(view, savedInstanceState);
	}

}
