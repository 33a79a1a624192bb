/*
 * Draws each split as a row showing its average and maximum heart rate, both as numbers and as
 * bars scaled against the highest value in the list. The constructor scans the items once through
 * storeBounds to raise the two ceilings. getView then divides each item's values by those ceilings
 * through calcHeartratePercentage. Since the ceilings start at 200 and only rise, the scale never
 * drops below 200, even for a list of low readings.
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
import de.melsanix.android.data.memory.PerformanceDataItem;
import de.melsanix.android.view.GraphBarView;

import java.util.List;

/**
 * Adapter displaying split items as average and maximum heart rate graph bars.
 */
public class PerformanceDataSplitsHeartrateAdapter<T extends PerformanceDataItem> extends ArrayAdapter<T>
{
    public static final String TAG = PerformanceDataSplitsHeartrateAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Both highest values start at 200, so the bars keep a fixed scale unless some split exceeds
     * it.
     */
    private double highestAvgHeartrate = 200.0;
    private double lowestAvgHeartrate = 0.0;
    private double highestMaxHeartrate = 200.0;
    private double lowestMaxHeartrate = 0.0;

    public PerformanceDataSplitsHeartrateAdapter(final Context context,
                                                 final int itemLayoutResource,
                                                 final List<T> items)
    {
        super(context, itemLayoutResource, items);
        this.context = context;
        this.layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set upper bounds according to displayed data
        storeBounds(items);
    }

    private void storeBounds(final List<T> items)
    {
        // A null list keeps both ceilings at 200.
        if (items != null)
        {
            for (T item : items)
            {
                // avg
                double heartrate = item.getAvgHearrate();
                // Average values of 140 and 210 raise highestAvgHeartrate from 200 to 210, while
                // values at or below 200 leave it unchanged.
                highestAvgHeartrate = Math.max(heartrate, highestAvgHeartrate);

                // max
                heartrate = item.getMaxHearrate();
                highestMaxHeartrate = Math.max(heartrate, highestMaxHeartrate);
            }
            Log.d(TAG, "highestAvgHeartrate = " + highestAvgHeartrate + ", lowestAvgHeartrate = " + lowestAvgHeartrate);
            Log.d(TAG, "highestMaxHeartrate = " + highestMaxHeartrate + ", lowestMaxHeartrate = " + lowestMaxHeartrate);
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        Log.d(TAG, "getView: position = " + position);

        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.list_performance_data_splits_heartrate_graph_item, null);
        }

        // current item
        final T item = getItem(position);

        // get views
        // avg heart rate
        TextView avgHeartrateTextView = (TextView) view.findViewById(R.id.graph_avg_heartrate_text);
        // The value is truncated to an int before it is displayed and before the bar is computed,
        // so 151.8 both shows and scales as 151.
        final int avgHeartrate = (int) item.getAvgHearrate();
        avgHeartrateTextView.setText(String.valueOf(avgHeartrate));

        GraphBarView avgHeartrateGraph = (GraphBarView) view.findViewById(R.id.graph_avg_heartrate_bar);
        // An average of 150 against the default ceiling of 200 gives a bar of 0.75. Against a
        // ceiling of 210 it gives about 0.71.
        final double avgHeartrateGraphLength = calcHeartratePercentage(avgHeartrate, highestAvgHeartrate);
        avgHeartrateGraph.setLength(avgHeartrateGraphLength);

        // max heart rate
        TextView maxHeartrateTextView = (TextView) view.findViewById(R.id.graph_max_heartrate_text);
        // The maximum heart rate is truncated the same way and scaled against its own ceiling,
        // separate from the average.
        final int maxHeartrate = (int) item.getMaxHearrate();
        maxHeartrateTextView.setText(String.valueOf(maxHeartrate));

        GraphBarView maxHeartrateGraph = (GraphBarView) view.findViewById(R.id.graph_max_heartrate_bar);
        final double maxHeartrateGraphLength = calcHeartratePercentage(maxHeartrate, highestMaxHeartrate);
        maxHeartrateGraph.setLength(maxHeartrateGraphLength);

        return view;
    }

    /**
     * There is no zero check, because highestValue cannot fall below 200 here: storeBounds only
     * ever raises it from that start value.
     */
    private double calcHeartratePercentage(final double heartrate,
                                           final double highestValue)
    {
        Log.d(TAG, "calcPercentage: heartrate = " + heartrate + ", highestValue = " + highestValue);
        double per = heartrate / highestValue;
        Log.d(TAG, "per: " +  per);
        return per;
    }
}
