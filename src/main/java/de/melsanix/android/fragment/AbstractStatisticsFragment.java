/*
 * Fills a shared statistics layout from a StatisticsInterface object. The caller first hands over
 * the data with setStatistic and then calls setupView once the injected views exist. setupView
 * picks pace or speed labels from the sports type, and metric or imperial units from the global
 * setting. It then writes every value as text. Last, it hides the sections whose data the
 * statistic reports as missing.
 */
package de.melsanix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.StatisticsInterface;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.util.StringUtility;

import roboguice.inject.InjectView;

public abstract class AbstractStatisticsFragment extends BaseFragment {

	public static final String TAG = AbstractStatisticsFragment.class.getSimpleName();

	@InjectView(R.id.statistics_root_layout)
	protected LinearLayout rootLayout;
	
	@InjectView(R.id.statistics_moving_duration_layout)
	protected RelativeLayout movingDurationLayout;
	
	@InjectView(R.id.statistics_heartrate_layout)
	protected RelativeLayout heartrateLayout;
	
	@InjectView(R.id.statistics_power_layout)
	protected RelativeLayout powerLayout;
	
	@InjectView(R.id.statistics_cadence_layout)
	protected RelativeLayout cadenceLayout;
	
	@InjectView(R.id.statistics_elevation_layout)
	protected RelativeLayout elevationLayout;
	
	@InjectView(R.id.statistics_distance_layout)
	protected RelativeLayout distanceLayout;
	
	@InjectView(R.id.statistics_total_duration_layout)
	protected RelativeLayout durationLayout;

	@InjectView(R.id.statistics_pace_layout)
	protected RelativeLayout paceLayout;

	@InjectView(R.id.statistics_avg_pace)
	protected TextView avgPaceTextView;
	

	@InjectView(R.id.statistics_max_pace)
	protected TextView maxPaceTextView;

	@InjectView(R.id.report_statistics_pace_title)
	protected TextView paceTitleTextView;
	
	@InjectView(R.id.report_statistics_pace_units)
	protected TextView paceUnitsTextView;
	
	@InjectView(R.id.statistics_distance)
	protected TextView distanceTextView;

	@InjectView(R.id.report_statistics_distance_units)
	protected TextView distanceUnitsTextView;

	@InjectView(R.id.statistics_total_duration)
	protected TextView totalDurationTextView;

	@InjectView(R.id.statistics_moving_duration)
	protected TextView movingDurationTextView;

	@InjectView(R.id.report_statistics_elevation_units)
	protected TextView elevationUnitsTextView;
	
	@InjectView(R.id.statistics_elevation_gain)
	protected TextView elevationGainTextView;

	@InjectView(R.id.report_statistics_elevation_loss_layout)
	protected ViewGroup elevationDecreaseLayout;
	
	@InjectView(R.id.statistics_elevation_loss)
	protected TextView elevationLossTextView;

	@InjectView(R.id.statistics_avg_heartrate)
	protected TextView avgHeartrateTextView;

	@InjectView(R.id.statistics_max_heartrate)
	protected TextView maxHeartrateTextView;
	
	@InjectView(R.id.report_statistics_cadence_units)
	protected TextView cadenceUnitsTextView;
	
	@InjectView(R.id.statistics_avg_cadence)
	protected TextView avgCadenceTextView;

	@InjectView(R.id.statistics_max_cadence)
	protected TextView maxCadenceTextView;
	
	@InjectView(R.id.report_statistics_power_units)
	protected TextView powerUnitsTextView;
	
	@InjectView(R.id.statistics_avg_power)
	protected TextView avgPowerTextView;

	@InjectView(R.id.statistics_max_power)
	protected TextView maxPowerTextView;

	/**
	 * Stays null until setStatistic is called; setupView does nothing while it is null.
	 */
	private StatisticsInterface statistic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_statistics, container, false);
		return view;
	}

	public void setStatistic(StatisticsInterface stat) {
		statistic = stat;
	}

	/**
	 * Needs the injected views, so call it only after onViewCreated; calling it earlier would hit
	 * null text views.
	 */
	public void setupView() {
		if (statistic != null) {
			boolean isMetric = Setting.getSetting().isMetric();

			SportsType sportsType = statistic.getSportsType();
			// A statistic without a sports type falls back to the run type, so it is shown as
			// pace.
			if (sportsType == null) {
				sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
			}

			// sports type 12 is shown as pace, all others as speed
			boolean isSpeed = sportsType.sportsTypeId != SportsType.SPORTS_TYPE_RUN;
			
			if (isSpeed) {
				paceTitleTextView.setText(getString(R.string.statistics_speed_title));
				// Unit strings are lowercased, so the resource text may use any case.
				paceUnitsTextView.setText(isMetric ? getString(R.string.speed_units_metric).toLowerCase() : getString(R.string.speed_units_imperial).toLowerCase());
			} else {
				paceTitleTextView.setText(getString(R.string.statistics_pace_title));
				paceUnitsTextView.setText(isMetric ? getString(R.string.pace_units_metric).toLowerCase() : getString(R.string.pace_units_imperial).toLowerCase());
			}
			
			// getSpeedParts returns an array of text parts, and only the first part is shown; the
			// isSpeed flag decides whether it is formatted as speed or as pace.
			String[] avgPace = StringUtility.getSpeedParts(activity, statistic.getAvgSpeed(), isMetric, isSpeed);
			String[] maxPace = StringUtility.getSpeedParts(activity, statistic.getMaxSpeed(), isMetric, isSpeed);
			avgPaceTextView.setText(avgPace[0]);
			maxPaceTextView.setText(maxPace[0]);
			
			// Unit labels are wrapped in square brackets around the unit text from StringUtility.
			distanceUnitsTextView.setText("[" + StringUtility.getDistanceUnit(isMetric) + "]");
			distanceTextView.setText(StringUtility.formatDistance(activity, statistic.getDistance(), isMetric, false));
			// Total and moving durations both go through formatElapsedTime, so they share one
			// display format.
			totalDurationTextView.setText(StringUtility.formatElapsedTime(statistic.getTotalDuration()));
			movingDurationTextView.setText(StringUtility.formatElapsedTime(statistic.getMovingDuration()));
			elevationUnitsTextView.setText("[" + StringUtility.getElevationUnit(isMetric) + "]");
			elevationGainTextView.setText(StringUtility.formatElevation(activity, statistic.getElevationGain(), isMetric, false));
			// The elevation loss row is always hidden, whatever the statistic holds; only the gain
			// is shown.
			elevationDecreaseLayout.setVisibility(View.GONE);
			// Heart rate, cadence and power are shown as the raw number via String.valueOf, with
			// no unit conversion. Only the cadence and power unit labels depend on isMetric.
			avgHeartrateTextView.setText(String.valueOf(statistic.getAvgHeartrate()));
			maxHeartrateTextView.setText(String.valueOf(statistic.getMaxHeartrate()));
			cadenceUnitsTextView.setText("[" + StringUtility.getCadenceUnit(isMetric) + "]");
			avgCadenceTextView.setText(String.valueOf(statistic.getAvgCadence()));
			maxCadenceTextView.setText(String.valueOf(statistic.getMaxCadence()));
			powerUnitsTextView.setText("[" + StringUtility.getPowerUnit(isMetric) + "]");
			avgPowerTextView.setText(String.valueOf(statistic.getAvgPower()));
			maxPowerTextView.setText(String.valueOf(statistic.getMaxPower()));

			// Hiding comes after filling the text, so hidden sections still hold current values.
			disableViews();
		}
	}

	/**
	 * Only ever sets sections to GONE and never back to VISIBLE. If setupView is run again with
	 * another statistic, a section hidden before stays hidden.
	 */
	private void disableViews() {
		if (!statistic.hasMovingDuration()) {
			movingDurationLayout.setVisibility(View.GONE);
		}

		if (!statistic.hasHeartrate()) {
			heartrateLayout.setVisibility(View.GONE);
		}

		if (!statistic.hasCadence()) {
			cadenceLayout.setVisibility(View.GONE);
		}

		if (!statistic.hasPower()) {
			powerLayout.setVisibility(View.GONE);
		}
	}

}
