/*
 * Fills one row per lap with the lap's unit number, its distance, its duration, and either its
 * speed or its pace. Values are formatted in metric or imperial units according to the current
 * setting. getView reuses a recycled view when one is given, but it looks up each TextView again
 * on every call. It also reads the unit setting on each call, so a change to that setting takes
 * effect on the next redraw.
 */
package de.melsanix.android.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.memory.PerformanceDataItem;
import de.melsanix.android.mytracks.util.StringUtils;

import java.util.List;

/**
 * PerformanceDataLapAdapter displays lap items.
 */
public class PerformanceDataLapAdapter<T extends PerformanceDataItem> extends ArrayAdapter<T>
{

    private static final String TAG = PerformanceDataLapAdapter.class.getSimpleName();

    private Context context;
    private List<T> trackerLaps;
    private LayoutInflater layoutInflater;

    public PerformanceDataLapAdapter(final Context context, final int itemLayoutResource,
                                     final List<T> modelObjects)
    {

        super(context, itemLayoutResource, modelObjects);
        this.context = context;
        this.trackerLaps = modelObjects;
        this.layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {

        // A row is inflated without a parent only when no recycled view is available.
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.list_performance_data_lap_item, null);
        }

        final boolean isMetric = Setting.getSetting().isMetric();

        final T performanceDataItem = getItem(position);
        Log.d(TAG, performanceDataItem.toString());

        // km
        TextView lapNumber = (TextView) view.findViewById(R.id.lap_number_textview);
        lapNumber.setText(String.valueOf(performanceDataItem.getUnit()));

        // Distance
        TextView lapDistance = (TextView) view.findViewById(R.id.lap_distance_textview);
        lapDistance.setText(StringUtils.formatDistance(context,
                performanceDataItem.getDistance(), isMetric, false));
        // Duration
        TextView lapDuration = (TextView) view.findViewById(R.id.lap_duration_textView);
        lapDuration.setText(StringUtils.formatElapsedTime(performanceDataItem.getDuration()));
        SportsType sportsType = performanceDataItem.getSportsType();
        // An item with no sports type is treated as a run, so it shows pace.
        if (sportsType == null)
        {
            sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
        }
        // Every sports type except run shows speed, and a run shows pace. For example, a lap of
        // any other type gets isSpeed set to true.
        final boolean isSpeed = (sportsType.sportsTypeId != SportsType.SPORTS_TYPE_RUN);
        // Speed or Pace
        TextView lapPace = (TextView) view.findViewById(R.id.lap_pace_textview);
        // Only the first element of the array returned by getSpeedParts is displayed.
        lapPace.setText(StringUtils.getSpeedParts(context, performanceDataItem.getSpeed(), isMetric, isSpeed)[0]);

        return view;
    }

    @Override
    public int getCount()
    {

        // Counts the list handed to the constructor, which is the same list the base adapter's
        // getItem reads from.
        return trackerLaps.size();
    }
}
