package de.melsanix.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.memory.PerformanceDataItem;
import de.melsanix.android.view.adapter.PerformanceDataLapAdapter;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * show Performance data lap fragment.
 * 
 * 
 */
public abstract class AbstractPerformanceDataLapFragment<T extends PerformanceDataItem> extends BaseFragment {

	/**
	 * Log tag, taken from the class name.
	 */
	protected static final String TAG = AbstractPerformanceDataLapFragment.class.getSimpleName();

	// 距離を表示するlap one list view
	@InjectView(R.id.performance_data_lap_listview)
	protected ListView lapListView;

	// the unit title view.
	@InjectView(R.id.performance_data_laps_distance_unit)
	protected TextView distanceTitle;

	// pace title view.
	@InjectView(R.id.performance_data_laps_pace_title)
	protected TextView paceTitle;

	// pace unit view.
	@InjectView(R.id.performance_data_laps_pace_unit)
	protected TextView paceUnit;

	// Performance data item list.
	protected List<T> laps;

	// performance data lap adapter.
	protected PerformanceDataLapAdapter performanceDataLapAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Log.d(TAG, "onCreate bundle = " + bundle);

		// initList runs before initAdapter, so an adapter built in initAdapter can use the list
		// already set. Both run before the view exists.
		this.initList();

		this.initAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle) {

		Log.d(TAG, "onCreateView bundle=" + bundle);

		// attachToRoot is false because the fragment manager attaches the returned view.
		View view = layoutInflater.inflate(R.layout.fragment_performance_data_lap, group, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);

		// Uses distanceTitle, so it must stay here after the view is created and not move into
		// onCreate.
		setupDistance();

	}

	/**
	 * setup Distance Units
	 */
	public void setupDistance() {
		distanceTitle.setText(isMetric() ? R.string.distance_units_metric : R.string.distance_units_imperial);
	}

	/**
	 * setup paceTitle and paceunit
	 * 
	 * @param sportsType
	 *            the sports type, sports type 12 is used when null.
	 */
	public void setupPace(SportsType sportsType) {

		// A null type falls back to sports type 12, which shows the pace title and units.
		if (sportsType == null) {
			sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
		}

		// sports type 12 shows pace, the others show speed.
		if (sportsType.sportsTypeId == SportsType.SPORTS_TYPE_RUN) {
			paceTitle.setText(getString(R.string.performance_data_laps_pace));
			paceUnit.setText(isMetric() ? getString(R.string.pace_units_metric)
					: getString(R.string.pace_units_imperial));
		} else {
			paceTitle.setText(getString(R.string.performance_data_laps_speed));
			paceUnit.setText(isMetric() ? getString(R.string.speed_units_metric)
					: getString(R.string.speed_units_imperial));
		}

	}

	/**
	 * get isMetric
	 * 
	 * @return whether metric units are set or not.
	 */
	public boolean isMetric() {
		// Setting is read on every call, so a unit change shows on the next setup call.
		Setting setting = Setting.getSetting();
		return setting.isMetric();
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
