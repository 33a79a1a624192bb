/*
 * Draws each split as a row with its unit number, one bar for speed or pace, and a pair of bars
 * for elevation loss or gain, with every bar scaled against the whole list. The constructor scans
 * the items once through storeBestAndWorst to find the extreme speeds and elevations. getView then
 * passes those fixed extremes to calcSpeedPercentage and calcElevationPercentage to turn each item
 * into bar lengths. Because the extremes are taken only at construction, items added to the list
 * later are drawn against the old range.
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
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.view.GraphBarView;

import java.util.List;

/**
 * Adapter displaying split items as pace and elevation graph bars.
 */
public class PerformanceDataSplitsAdapter<T extends PerformanceDataItem> extends ArrayAdapter<T>
{
    public static final String TAG = PerformanceDataSplitsAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater layoutInflater;

    // values to store min/max
    private double bestSpeed = -1.0;
    /**
     * Together with the -1.0 starting value of bestSpeed, Double.MAX_VALUE lets the first item's
     * values replace both extremes.
     */
    private double worstSpeed = Double.MAX_VALUE;
    private double highElevation = -1.0;
    private double lowElevation = Double.MAX_VALUE;

    public PerformanceDataSplitsAdapter(final Context context,
                                        final int itemLayoutResource,
                                        final List<T> items)
    {
        super(context, itemLayoutResource, items);
        this.context = context;
        this.layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set best/worst data according to displayed data
        storeBestAndWorst(items);
    }

    private void storeBestAndWorst(final List<T> items)
    {
        Log.d(TAG, "storeBestAndWorst START");

        // A null list leaves all four start values in place.
        if (items != null)
        {
            for (T item : items)
            {
                // speed
                double speed = item.getSpeed();
                // With speeds of 2.5, 3.0 and 2.8, bestSpeed ends at 3.0 and worstSpeed at 2.5.
                bestSpeed = Math.max(speed, bestSpeed);
                worstSpeed = Math.min(speed, worstSpeed);
                Log.d(TAG, "speed = " + speed + ", bestSpeed = " + bestSpeed + ", worstSpeed = " + worstSpeed);

                // elevation
                double elevation = item.getElevationUpDown();
                // Elevation can be negative, as the check in getView shows. Values of -30 and 50
                // give highElevation 50 and lowElevation -30. If every value is negative,
                // highElevation stays at its start value of -1.0.
                highElevation = Math.max(elevation, highElevation);
                lowElevation = Math.min(elevation, lowElevation);
                Log.d(TAG, "elevation = " + elevation + ", highElevation = " + highElevation + ", lowElevation = " + lowElevation);
            }
            Log.d(TAG, "storeBestAndWorst END");
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        Log.d(TAG, "getView: position = " + position);

        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.list_performance_data_splits_graph_item, null);
        }

        // get views
        TextView kmTextView = (TextView) view.findViewById(R.id.graph_km_text);
        TextView paceTextView = (TextView) view.findViewById(R.id.graph_pace_text);
        GraphBarView paceGraph =
                (GraphBarView) view.findViewById(R.id.graph_pace_bar);
        // elevation
        TextView elevationTextView =
                (TextView) view.findViewById(R.id.graph_elevation_text);
        GraphBarView elevationGraphMinus =
                (GraphBarView) view.findViewById(R.id.graph_elevation_bar_minus);
        GraphBarView elevationGraphPlus =
                (GraphBarView) view.findViewById(R.id.graph_elevation_bar_plus);

        final boolean isMetric = Setting.getSetting().isMetric();

        final T performanceDataItem = getItem(position);

        // km
        kmTextView.setText(String.valueOf(performanceDataItem.getUnit()));

        SportsType sportsType = performanceDataItem.getSportsType();
        if (sportsType == null)
        {
            sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
        }
        // Any sports type except run draws a speed bar, and a run draws a pace bar.
        final boolean isSpeed = (sportsType.sportsTypeId != SportsType.SPORTS_TYPE_RUN);

        // pace
        final double speed = performanceDataItem.getSpeed();
        // The bar length is a fraction of the full bar, derived from this split's speed and the
        // list-wide extremes.
        final double paceGraphLength =
                calcSpeedPercentage(speed, worstSpeed, bestSpeed, isSpeed);
        paceTextView.setText(StringUtils.getSpeedParts(context, speed, isMetric, isSpeed)[0]);
        paceGraph.setLength(paceGraphLength);

        // elevation
        final double elev = performanceDataItem.getElevationUpDown();
        elevationTextView.setText(StringUtility.formatElevation(context, elev, isMetric, false));

        // hide both graphs
        elevationGraphMinus.setLength(0.0);
        // Both bars are reset because a recycled row may still show the other bar from its
        // previous item.
        elevationGraphPlus.setLength(0.0);

        final double target = Math.abs(elev);
        // base is the largest magnitude on either side, so gains and losses share one scale. With
        // a high of 50 and a low of -30 the base is 50, and a split of -30 gives a minus bar of
        // 0.6.
        final double base = Math.max(Math.abs(highElevation), Math.abs(lowElevation));
        // A split with zero elevation goes to the plus branch, which then gets length 0.
        if (elev < 0.0)
        {
            elevationGraphMinus.setLength(calcElevationPercentage(target, base));
        }
        else
        {
            elevationGraphPlus.setLength(calcElevationPercentage(target, base));
        }

        return view;
    }

    /**
     * In speed mode the bar is speed divided by bestSpeed, so the fastest split fills the bar; a
     * speed of 2.5 against a best of 3.0 gives about 0.83. In pace mode the ratio works out to
     * worstSpeed divided by speed, so the slowest split fills the bar and faster splits get
     * shorter bars; a worst of 2.5 with a speed of 3.0 gives about 0.83.
     */
    private double calcSpeedPercentage(final double speed,
                                       final double worstSpeed,
                                       final double bestSpeed,
                                       boolean isSpeed)
    {
        double per;
        if (isSpeed)
        {
            Log.d(TAG, "calcSpeedPercentage (speed): speed = " + speed + ", bestSpeed = " + bestSpeed);
            per = speed / bestSpeed;
            Log.d(TAG, "per: " +  per);
        }
        else
        {
            Log.d(TAG, "calcSpeedPercentage (pace): speed = " + speed + ", worstSpeed = " + worstSpeed);

            per = 1.0 / (speed / worstSpeed);

            Log.d(TAG, "per: " +  per);
        }
        return per;
    }

    /**
     * Returns 0 when either value is zero, so a flat split or a list with no elevation at all
     * never divides by zero.
     */
    private double calcElevationPercentage(final double target, final double base)
    {
        Log.d(TAG, "calcElevationPercentage: target = " + target + ", base = " + base);

        double per = 0.0;
        if (target != 0.0 && base != 0.0)
        {
            per = target / base;
        }
        Log.d(TAG, "per: " + per);
        return per;
    }
}
