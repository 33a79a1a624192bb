/*
 * Holds the tracking screen's text as observable strings for data binding and turns raw numbers
 * into display text. setUnits and setPace fill the unit, title and pace strings, choosing pace or
 * speed wording by sport type. Two fixed lap slots are each filled either from raw lap values or
 * from a Waypoint's trip statistics. All of these methods format through StringUtils and the
 * stored Context's string resources.
 */
package de.melsanix.android.viewmodel;

import android.content.Context;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.mytracks.util.StringUtils;

import gueei.binding.observables.StringObservable;

/**
 * Track recording view model. Only contains strings that will be UI visible.
 */
public class TrackViewModel {

  public final StringObservable TotalTime = new StringObservable();
  public final StringObservable Distance = new StringObservable();
  public final StringObservable Pace = new StringObservable("00:00");
  public final StringObservable DistanceUnits = new StringObservable();
  public final StringObservable PaceTitle = new StringObservable();
  public final StringObservable PaceUnits = new StringObservable();

  /**
   * Each lap slot starts with placeholder text that stays visible until the first update of that
   * slot.
   */
  public StringObservable LapNumber1 = new StringObservable("-");
  public StringObservable LapDistance1 = new StringObservable("0");
  public StringObservable LapTime1 = new StringObservable("00:00:00");
  public StringObservable LapSpeed1 = new StringObservable("00:00");

  public StringObservable LapNumber2 = new StringObservable("-");
  public StringObservable LapDistance2 = new StringObservable("0");
  public StringObservable LapTime2 = new StringObservable("00:00:00");
  public StringObservable LapSpeed2 = new StringObservable("00:00");

  private Context context;

  public TrackViewModel(Context c) {
    context = c;
  }

  /**
   * Only DistanceUnits changes here; pace and speed units are chosen in setPace.
   */
  public void setUnits(boolean metricUnits) {
    DistanceUnits.set(metricUnits ? context.getString(R.string.distance_units_metric) : context
        .getString(R.string.distance_units_imperial));
  }

  /**
   * sportsType must not be null. Example: for a run with metricUnits true, the title becomes
   * tracker_pace, the units become pace_units_metric and reportSpeed is false; any other sport
   * gets the speed strings and reportSpeed stays true.
   */
  public void setPace(double averagePace, boolean metricUnits, SportsType sportsType) {
    boolean reportSpeed = true;
    if (sportsType.sportsTypeId == SportsType.SPORTS_TYPE_RUN) {
      PaceTitle.set(context.getString(R.string.tracker_pace));
      PaceUnits.set(metricUnits ? context.getString(R.string.pace_units_metric) : context
          .getString(R.string.pace_units_imperial));
      reportSpeed = false;
    }
    else {
      PaceTitle.set(context.getString(R.string.tracker_speed));
      PaceUnits.set(metricUnits ? context.getString(R.string.speed_units_metric) : context
          .getString(R.string.speed_units_imperial));
    }
    // Only the first element of the returned parts is shown, since the units come from PaceUnits
    // set above.
    String paceData = StringUtils.getSpeedParts(context, averagePace, metricUnits, reportSpeed)[0];
    Pace.set(paceData);
  }

  /**
   * The speed call passes metricUnits true and reportSpeed false, the same flags setPace uses for
   * a metric run, whatever was passed to setUnits.
   */
  public void updateLap1(int lapNumber, double lapDistance, long lapDuration, double lapSpeed) {
    LapNumber1.set(String.valueOf(lapNumber));
    LapDistance1.set(StringUtils.formatDistance(context, lapDistance, true, false));
    LapTime1.set(StringUtils.formatElapsedTimeWithHour(lapDuration));
    LapSpeed1.set(StringUtils.getSpeedParts(context, lapSpeed, true, false)[0]);
  }

  public void updateLap2(int lapNumber, double lapDistance, long lapDuration, double lapSpeed) {
    LapNumber2.set(String.valueOf(lapNumber));
    LapDistance2.set(StringUtils.formatDistance(context, lapDistance, true, false));
    LapTime2.set(StringUtils.formatElapsedTimeWithHour(lapDuration));
    LapSpeed2.set(StringUtils.getSpeedParts(context, lapSpeed, true, false)[0]);
  }

  /**
   * Unlike the numeric overload, the lap number goes into the tracker_lap string resource rather
   * than being shown bare, and the other values come from the waypoint's trip statistics.
   */
  public void updateLap1(Waypoint waypoint) {
    LapNumber1.set(context.getString(R.string.tracker_lap, String.valueOf(waypoint.lapNumber)));
    LapDistance1.set(StringUtils.formatDistance(context, waypoint.getTripStatistics()
        .getTotalDistance(), true, false));
    LapTime1.set(StringUtils.formatElapsedTimeWithHour(waypoint.getTripStatistics()
        .getTotalTime()));
    LapSpeed1.set(StringUtils.getSpeedParts(context, waypoint
        .getTripStatistics().getAverageSpeed(), true, false)[0]);
  }

  /**
   * Same steps as the Waypoint overload of updateLap1, but it fills the second slot.
   */
  public void updateLap2(Waypoint waypoint) {
    LapNumber2.set(context.getString(R.string.tracker_lap, String.valueOf(waypoint.lapNumber)));
    LapDistance2.set(StringUtils.formatDistance(context, waypoint.getTripStatistics()
        .getTotalDistance(), true, false));
    LapTime2.set(StringUtils.formatElapsedTimeWithHour(waypoint.getTripStatistics()
        .getTotalTime()));
    LapSpeed2.set(StringUtils.getSpeedParts(context, waypoint
        .getTripStatistics().getAverageSpeed(), true, false)[0]);
  }

  /**
   * Lists the four values of both lap slots, each rendered through the observable's own toString.
   */
  @Override
  public String toString() {
    final String lap1 = "[lap1] lapNumber=" + LapNumber1 + " distance=" + LapDistance1
        + " duration=" + LapTime1 + " speed=" + LapSpeed1;
    final String lap2 = "[lap2] lapNumber=" + LapNumber2 + " distance=" + LapDistance2
        + " duration=" + LapTime2 + " speed=" + LapSpeed2;
    return "TrackerLap@ " + lap1 + " " + lap2;
  }

}
