/*
 * Builds a row for each Split in a list, with each row reporting taps to a listener. setSplits
 * clears all children, inflates one row per split showing its num field, leaves the avg and max
 * text empty, and adds a divider between consecutive rows. The listener is read at tap time, so it
 * may be set before or after setSplits.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Split;

import java.util.List;

public class HeartrateView extends LinearLayout {

    public static final String TAG = HeartrateView.class.getSimpleName();

    /**
     * スプリットがクリックされた際に呼ばれるリスナー
     */
    private SplitClickListener listener;

    /**
     * スプリットのリスト
     */
    private List<Split> splitList;

    /**
     * スプリットがクリックされた際に発生させる interface
     */
    public interface SplitClickListener {
        void onSplitClicked(Split split);
    }

    public HeartrateView(Context context) {
        super(context);
    }

    public HeartrateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartrateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(SplitClickListener listener) {
        this.listener = listener;
    }

    public void setSplits(List<Split> splits) {
        // Removing old rows first means each call replaces the rows rather than appending to them.
        removeAllViews();
        splitList = splits;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // splits must be non-null, since its size is read here before the loop.
        Log.d(TAG, "splits : " + splits.size());
        for (Split split : splits) {
            /*
             * inflate
             */
            View child = inflater.inflate(R.layout.view_heartrate_item, this, false);
            Log.d(TAG, "split : " + split.toString());
            /*
             * set view stuff
             */
            LinearLayout item = (LinearLayout) child.findViewById(R.id.heartrate_item_root);
            TextView distanceTextView = (TextView) item.findViewById(R.id.heartrate_item_distance);
            TextView avgTextView = (TextView) item.findViewById(R.id.heartrate_item_avg);
            TextView maxTextView = (TextView) item.findViewById(R.id.heartrate_item_max);
            // Concatenating with an empty string turns num into text for setText.
            distanceTextView.setText(split.num + "");
            avgTextView.setText("");
            maxTextView.setText("");
            // The click handler captures this split, so each row reports its own split.
            final Split immutableSplit = split;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSplitClicked(immutableSplit);
                    }
                }
            });
            // A divider follows every row except the last, so three splits give three rows and two
            // dividers; the divider layout is inflated straight into this view.
            addView(item);
            //区切り線
            if (splits.indexOf(split) < splits.size() - 1)
                inflater.inflate(R.layout.view_divider_line, this);
        }
    }
}
